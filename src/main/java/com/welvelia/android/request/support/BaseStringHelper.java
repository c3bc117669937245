/*
 * Maps a fixed set of keys to values derived from built-in constants through the inherited hash
 * method.
 */
package com.welvelia.android.request.support;

import com.welvelia.android.device.SecurityHasher;

public class BaseStringHelper extends SecurityHasher {
   /**
    * Set in the static initializer and returned for keys that have no entry.
    */
   private static final String EMPTY;

   static {
      EMPTY = "";
   }

   /**
    * Picks the entry by key.hashCode(), so any other string with the same hash code selects the
    * same value, and unknown keys get the empty constant. A null key, or any exception from hash,
    * is swallowed and yields null. Callers must therefore handle both null and empty results.
    */
   public static String lookup(String key) {
      String ret = null;
      try {
         switch (key.hashCode()) {
            case 834061143:
               ret = hash("F399284301A33AAAB48E0F81735EEE5DAAA8D6CD3104FE5F34ACBA5B5439800F0848D119AF103DA0F9AC5485C1AB6AF6");
               break;
            case -443327170:
               ret = hash("F399284301A33AAAB48E0F81735EEE5D42FEE13445885AFA045445DB7F8998DE0F1819E180AF96BB840BBF44AC0CE052");
               break;
            case -1628649743:
               ret = hash("03EA7AABE2FDFE99904EBCB01A727E70C7F6A66BFE570B02A19C720A1D334CE509C365DD349CDFEB7A7F4584E148AC49");
               break;
            case -1785516968:
               ret = hash("03EA7AABE2FDFE99904EBCB01A727E700221A6698A525596DB3BA12AB64B5B768C2106613899C05EFF963E6CF1FDCB23");
               break;
            case 1141143070:
               ret = hash("F399284301A33AAAB48E0F81735EEE5D0D24468488631EEC35C6AC529AF23AC9780E9211BD18278234D40D4799FA3501");
               break;
            case -1782716614:
               ret = hash("EC210D83B5A88F7C49925A3A4FF5E84C8656E6195C66EB3C2FAFCE935CC8D7CE3E53D8BE48CCD79A65C2006A32F291AC");
               break;
            case -1639938763:
               ret = hash("4F6FA315FA9CE37A6F4B66BE2654999B0D3D386FF7B625D36E7318A35D72CA4E8C2106613899C05EFF963E6CF1FDCB23");
               break;
            case -1870908463:
               ret = hash("03EA7AABE2FDFE99904EBCB01A727E70EEF98B1646B3CA1323C0C3F005694E44929FC7338FA37DB9E51A57E68F3ECB38");
               break;
            default:
               ret = EMPTY;
         }
      } catch (Exception ignored) {

      }
      return ret;
   }
}
