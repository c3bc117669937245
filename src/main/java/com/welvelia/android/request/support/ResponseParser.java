/*
 * Wraps a parsed API response, checking its error code and reading its timestamp.
 */
package com.welvelia.android.request.support;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
   private JSONObject body;

   public ResponseParser(JSONObject body) throws ApiException {

      if (body == null) {
         throw new ApiException(999, "Empty body response");
      }
      this.body = body;
   }

   /**
    * Parses yyyyMMddHHmmss in UTC and returns seconds since the epoch, not milliseconds; null or
    * empty input gives 0.
    */
   private Long parseDate(String dateString) throws ParseException {
      Long ret = 0L;
      if (dateString != null && !dateString.isEmpty()) {
         SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
         sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
         ret = sdf.parse(dateString.replaceAll("Z$", "+0000")).getTime()  / 1000 ;
      }
      return ret;
   }

   public void checkCode() throws ApiException {
      // optInt yields 0 when code is missing or not numeric, so such responses count as success;
      // any other value throws ApiException with the message, or with an empty string if there is
      // none.
      int errorCode = body.optInt("code");
      if (errorCode != 0) {
         String message = body.optString("message");
         throw new ApiException(errorCode, message);
      }
   }

   public long getTimestamp() throws ParseException, JSONException {
      String dateString = body.getString("ts");
      return parseDate(dateString);
   }
}
