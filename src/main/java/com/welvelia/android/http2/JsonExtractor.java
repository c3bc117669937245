package com.welvelia.android.http2;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonExtractor {

   /**
    * Returns null for null or empty input. Otherwise it parses only the text from the first '{' to
    * the last '}', after line breaks are removed.
    */
   public static JSONObject parseJson(String json) throws JSONException {
      JSONObject ret = null;
      if(json != null && json.length() > 0) {
         final String cleanedJson = json.replaceAll("\r\n", "").replaceAll("\n", "");
         int start = cleanedJson.indexOf('{');
         int end = cleanedJson.lastIndexOf('}');

         // With no '{' in the text, start is -1 and substring throws
         // StringIndexOutOfBoundsException rather than JSONException.
         String processedJson = cleanedJson.substring(start, end + 1);
         ret = new JSONObject(processedJson);

      }
      return ret;
   }
}
