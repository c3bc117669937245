/*
 * Maps a string key to a value by switching on the key's hashCode and returning the inherited hash
 * method applied to the constant tied to that code. A first switch covers most codes, and codes it
 * does not match go on to a second switch that covers three more. Some cases nest switches on
 * constant selectors, so each of those cases takes one fixed branch. Any exception raised along
 * the way, including the one a null key causes, is swallowed, and the method then returns an empty
 * string, as it does for any unmatched code.
 */
package com.welvelia.android.homescope.util;

import com.welvelia.android.device.SecurityHasher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves keys to their stored values.
 */
public class KeyResolver extends SecurityHasher {

    /**
     * Internal logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(KeyResolver.class);

    /**
     * Retrieve the value stored for a key.
     *
     * @param key the key to get
     * @return the stored value, or an empty string when the key is unknown or cannot be resolved
     */
    public static String resolveKey(final String key) {
        // The try spans both switches, so a NullPointerException from key.hashCode() on a null
        // key, or any exception thrown inside hash, ends in the empty string returned at the
        // bottom rather than reaching the caller.
        try {
            // The label lets the inner switches leave the whole first switch with break lookup;
            // control then goes on to the second switch, not straight to the empty-string return.
            lookup:
            switch (key.hashCode()) {
                // Keys are matched only by hash code and the strings themselves are never
                // compared, so any two keys with equal hashCode values resolve to the same value.
                // A key whose code is 2131 takes this nested path.
                case 2131:
                    // Only the branches matching the constant selectors are reachable.
                    switch (0) {
                        case 0:
                            // With the outer selector at 0 and this selector at 2, a key with code
                            // 2131 returns the value built from the constant under case 2 below.
                            switch (2) {
                                case 0:
                                    return hash("78C6F4093956B3EA3511EE49D9BF869426728EAEEB1FEC5B066E13AD6DA82F82");
                                case 1:
                                    return hash("F56C4A2AA99DBEBA69D4C7CDA16DEB68AA29AC03881EB7163CD98E158AB9A308");
                                case 2:
                                    return hash("1A4B1FBF29096AD588EF0E995588C65064AB39B7DC2F43F211DB700E6A98D4D3");
                                default:
                                    // If this selector held a value with no case, break lookup
                                    // would leave the first switch and the key would then be tried
                                    // against the second switch.
                                    break lookup;
                            }
                        // This branch and the next one are taken only if the outer selector is
                        // changed from 0; each of their inner switches again resolves to its case
                        // 2.
                        case 1:
                            switch (2) {
                                case 0:
                                    return hash("8BC1EF23A228EC10FF9E25B52FEBE691921DF4C3DF12097D9BFE3783161CB39F");
                                case 1:
                                    return hash("6E24D5169CB45F0500D21605B2AB4BF797FE84A4AC0B71F4F9D1C95C773053135A063F6C553E326EA8B716157A48FAA4");
                                case 2:
                                    return hash("371C30CA0AC803F1E30ABB3B323378FC7698E4FF105D4B704A340D4812CAAABD");
                                default:
                                    break lookup;
                            }
                        case 2:
                            switch (2) {
                                case 0:
                                    return hash("8EFA886773CF8F32BF157EB0E0A4C1A4EEDD69FF0FE5F48099AFEFAC02E88396");
                                case 1:
                                    return hash("386E049B465101E431F4A4586B4D78CD97FE84A4AC0B71F4F9D1C95C773053135A063F6C553E326EA8B716157A48FAA4");
                                case 2:
                                    return hash("2E914F1EE1B51743EE996915FBD51F7A7698E4FF105D4B704A340D4812CAAABD");
                                default:
                                    break lookup;
                            }
                        default:
                            break;
                    }
                    // Leaving this case through its break also sends the key on to the second
                    // switch rather than returning.
                    break;
                // A single-level case: a key whose hashCode is 64658 returns hash of this constant
                // at once, with no further checks.
                case 64658:
                    return hash("A47BB9544E89C31E66E3ADBA597691CB2F032660BF85ACF4ED877C5E551AE801");
                case 64906:
                    return hash("435C33D66883BCCF15E2311770F1ABF06EF1224A17786B82A04053CBE1CB331F5A063F6C553E326EA8B716157A48FAA4");
                case 64999:
                    return hash("7228F7F2EA8F4012A4B4AE92EF61E3106D5B6B289ED97BFAC6CC121191F261E0");
                case 65092:
                    return hash("3D6A0270CCFE29B468D00C39755BE0DC8AC446B396F91296DBE464E32FBBD559");
                case 65123:
                    return hash("1EC282C6EA3C40059EEE2C134EAF8A94E62640D2CAED7D7F13BD1E4B727909DC");
                case 71633:
                    return hash("2587863DB2B48E57B89E77D6B8DD243BE0730A3D5EB86600A4C8ABDD349A07502C8DBE37B46C91E20CC20999116D49011CD7006936C9EA789701C37C1CDADA39");
                case 71910:
                    return hash("AF17CBA2442207193A3E03DF5209BB158B6C00619B826E1145EB91DDE883AC2C296D84E3BB769DD749BC970115345B13");
                case 75552:
                    // With selector 2, the shared label for cases 0 and 1 is skipped, so code
                    // 75552 returns the value under case 2.
                    switch (2) {
                        case 0:
                        case 1:
                            return hash("2EC5F47C48CAFB98BA603DB6DD1FBB1A31873FA217ACE301247A994EC07DE2256D5B6B289ED97BFAC6CC121191F261E0");
                        case 2:
                            return hash("36DAA390E37298DFDD7D98B6B907E039414D1AAAA80B16AD9A3143BC45DFBA95");
                        default:
                            break;
                    }
                    break;
                case 75570:
                    // As with 75552, selector 2 picks the case 2 constant for code 75570.
                    switch (2) {
                        case 0:
                        case 1:
                            // These shorter constants go through the same hash call as the longer
                            // ones; the method treats every constant the same way, whatever its
                            // length.
                            return hash("EB7AADCAAC5C530810D766B2EDBA6116");
                        case 2:
                            return hash("65A4B58EE57138714B98F936FFBCBE91");
                        default:
                            break;
                    }
                    break;
                case 80995:
                    return hash("85E3BA6DB32FFA82ABA8EAE8907301D3D83E7F202F6FC0110089431D067037BC");
                case 81243:
                    return hash("3A7C7CE70FA259A4517D641D0D1F5E3A71C9010E47AC387EC3140E3CD24BC7D4");
                case 81925:
                    return hash("6C038CBEF02FE4FBC4C975A8A818A222");
                case 81984:
                    return hash("B15A5641EC6ED406307357A895B1312432708C06EB65D1DD79D4DA22E0E84B3D03C9F6EA4A8E29BB1C1B422340006F02");
                case 81987:
                    return hash("DEC857B6DFB492608F70064962897FCEE62640D2CAED7D7F13BD1E4B727909DC");
                case 83777:
                    return hash("308442163A1AF9425806E6D4AAFDD1D700354EBB87E1B9EE7A3F554BA25F8392");
                case 83782:
                    return hash("7E3B2A65F07C163F6ACC39C33EC6B66574204D0F401FAED37E0F4A7F84998EBAA981CB614B221E7D50CA3D814ACCB666486DCED0DA1BFB91855410FE3F0E4D74C855DC1B9BC98AA3B7407691BFA407067DBE7436F1B911697E8D36EA994B16E9E94C59654DA61D14D08D2CD349F76776A28AB87F4DC04B8956827747EA5DB42ECE2CD823074B2FBAA39B4991745802D7");
                case 83827:
                    return hash("0BE2D0061E90370AC8C7FBEAB38D29822F032660BF85ACF4ED877C5E551AE801");
                case 83829:
                    return hash("4C1E90EDA60DA047BD35E97FF70A0810");
                case 84247:
                    return hash("28635B709CEBD1B97E51A5F6617AC0951CD7006936C9EA789701C37C1CDADA39");
                case 84340:
                    return hash("8FC25C574B3B4E9722168E4A4C406DB95EA0C4C3CDA292DED2D7F2B93EE1BAC72DFF661D2BA1A914E8A56A82BC210EF0");
                case 87219:
                    return hash("5137CE7166B82ABE10704A76F65E9E72");
                case 87227:
                    // Here each selector value has its own constant, and with selector 2 the third
                    // one is used.
                    switch (2) {
                        case 0:
                            return hash("2FFFFEEDDCCFB89A037E9EE76F041685");
                        case 1:
                            return hash("016BDCD9C05505781133DABF0308CD5F8343774BD5F29F708797BCDF185708EA");
                        case 2:
                            return hash("E99C1954F523C327EB4D3700BBA6F98935034BB519471136F9C0029C046557AF");
                        default:
                            break;
                    }
                    break;
                case 2004080:
                    return hash("E06B74D83402B367F963ADE768A34CBA558EBDB1C11CFA7CC431081D3D01FE06");
                case 2011768:
                    return hash("F1F9A033DA3F650A6E327557A91F70D95A2BB492618C86181520E7D249D4B4FAEB50F0F7153B54F04926FE91FFB14ABE");
                case 2014651:
                    return hash("F1F9A033DA3F650A6E327557A91F70D9275D63A3E37139CB9ADC9D96B3A4F49F");
                case 2018880:
                    return hash("1EC282C6EA3C40059EEE2C134EAF8A942ABBBFB3AEBC558FD98DC2F3B178DB482F032660BF85ACF4ED877C5E551AE801");
                case 2196059:
                    return hash("D1C3919D4DCC4BF6FF087226406B20BC111ECEAA7F61326FB388E81C0214300D85C85F0FA2C439B8427DBB1CC9256A610DC7F5ECA6F342D0D2C50CCA409092E8");
                case 2196063:
                    return hash("1A669A28935714B95C5E296B67111371");
                case 2220305:
                    return hash("7BEF738626ADD81F46DF257B82DA18799AC40FCB1A100F83660975D43929A8D23663D664EAEF77B3354FF4244A3C675CC20F26FCF69FFAFC3F7B87E5EEC4DEB6");
                case 2228779:
                    return hash("6D111414C4F871FC1C41F4F5E96081F8CB57BC8506461B29223C41CB8F73418DAE6146D4E6D546B3DD70A075E2264C04161813761F100087B133F41F7CA8C588AAA43837FB6748790A62AD0ED9C453FE");
                case 2228782:
                    return hash("6D111414C4F871FC1C41F4F5E96081F81B3B4D5D2ACE3CC7D354D0A96E54957D81E64467CDFE9D4195CD8D96C2DC75D0");
                case 2228791:
                    return hash("6D111414C4F871FC1C41F4F5E96081F81B3B4D5D2ACE3CC7D354D0A96E54957D4F0BAFE1713727F148913217292CDD4A5964333DFB7EAFBB4C4B899189ABB3A4B5CEE38735717432FBADB3DF6EE88918");
                case 2229066:
                    return hash("C2B24018F42493A6B7EA5836D51F79A28090BCD31F7A2AE619FF326A5A785347");
                case 2448180:
                    return hash("25EA07E719F8EA60DC23708E0F7E2209");
                case 2448290:
                    return hash("BE2D929B64E6119A11C2FAA19BFDB839792E447060C592F348DBDC1FD6FEA76F");
                case 2448354:
                    return hash("6E3025A641D5F7908DC17788331D4729AAAA9876450A966CC90CEFA4661E509300354EBB87E1B9EE7A3F554BA25F8392");
                case 2448373:
                    return hash("6E3025A641D5F7908DC17788331D4729177D5FF94F5C49A6FB8A3C197953CA43E61116D894D7F2C67EA77F1F5E9FF5C32F032660BF85ACF4ED877C5E551AE801");
                case 2518215:
                    return hash("4E7AD8D3BB4C202CB7FC4B74C300956FFE84BE7223E9503BDB52926CE12E0EA65A410E53BE650E72CC439AB0BB6A8CD5");
                case 2539605:
                    return hash("EAA712132AF25A4864407E727D01A4491C5788E4B5B2D5C9D0325AB3CC8D858C");
                case 2597009:
                    return hash("0D948A5BCC09F698E72BF30CEB4A5C13AFECC7CCEAFCEFE4F4596D779B7DF12B");
                case 2597014:
                    return hash("0D948A5BCC09F698E72BF30CEB4A5C13E441C29B4669AD520C8FF18365D1D2F7DEC7C71ADFFC309C8104F01231D7BB490E1607547C9041A8E011055393297F0109058C3CDB1C72680238B9DF96226070");
                case 2597325:
                    return hash("C53F1B3478DFA7CCD02C193B20F3919A");
                case 2611429:
                    return hash("C701E5E3D961B5DCCA20F30040B4F8E105B737C966BFCF664A7671289E21B5A6");
                case 2611725:
                    return hash("28635B709CEBD1B97E51A5F6617AC095F3B531312F9E94BAAEF81D71A8083FA5");
                case 80507517:
                    return hash("0D948A5BCC09F698E72BF30CEB4A5C13248F4C710F944B2D543234FC641E5C40");
                case 80954367:
                    return hash("C701E5E3D961B5DCCA20F30040B4F8E19338A98AC50969E553A19F45ACD38E44C707D5271AF65772000980A52DFD304D");
                // As in the other nested cases, selector 2 fixes the branch to case 2 for this
                // code.
                case 1285669199:
                    switch (2) {
                        case 0:
                            return hash("29CC5FAE0B8579D2D9AE244304342A6D3E35F07F4F119C46DF512E1D79FE735D");
                        case 1:
                            return hash("EC4240D1BC83A784AF50249FBF40B6E413B8D376BB24D53C54EDBB274F5F0668");
                        case 2:
                            return hash("BD85B768A4CBF01ABCF139F81021476F6312941F5AFC63446114B7C71298F7DA");
                        default:
                            break;
                    }
                    break;
                // Codes the first switch does not match leave it here and are tried once more in
                // the second switch.
                default:
                    break;
            }
            // This selector always enters case 2, so every key that reaches this point is checked
            // against three more codes. One of them is negative because String.hashCode wraps
            // around on int overflow.
            switch (2) {
                case 2:
                    switch (key.hashCode()) {
                        case -1853915411:
                            return hash("C6DF3E2F5107E663042D25F43C282A62F4F8896124A2E22B61A2425B92A20812");
                        case 69513475:
                            return hash("8CECC748B58E4D79C822AF132DDC87CC652D35AB0B648FC1DE85A239C4B1A253AAFCCFB9AA152A9626CC0D7F14BA52B540133566DDB6235CBFD88184FBC0013C0E3EAA40986B1B9BCB3AD6282A34E2675A063F6C553E326EA8B716157A48FAA4");
                        case 69513493:
                            return hash("2562E12D060A39832D934B74B25BFA8EF6D4031262CA093E929AD537448517F2");
                        // A code matched by neither switch falls out to the empty-string return.
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        catch (final Exception e) {
        }

        // The empty string is both the not-found result and the result after any swallowed
        // exception, so callers cannot tell the two apart.
        return "";
    }

}
