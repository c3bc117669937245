/*
 * Parses a JSON object out of text that may have other characters around it.
 */
package com.welvelia.android.http2;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonExtractor {

   public static JSONObject parseJson(String json) throws JSONException {
      JSONObject ret = null;
      if(json != null && json.length() > 0) {
         // Line breaks are removed, then everything from the first '{' to the last '}' is kept, so
         // x{"a":1}y yields {"a":1}; null or empty input returns null instead of throwing.
         final String cleanedJson = json.replaceAll("\r\n", "").replaceAll("\n", "");
         int start = cleanedJson.indexOf('{');
         int end = cleanedJson.lastIndexOf('}');

         // With no '{' before a '}' in the text, a JSONException is thrown.
         if(start < 0 || end < start) {
            throw new JSONException("No JSON object found in text");
         }
         String processedJson = cleanedJson.substring(start, end + 1);
         ret = new JSONObject(processedJson);

      }
      return ret;
   }
}
