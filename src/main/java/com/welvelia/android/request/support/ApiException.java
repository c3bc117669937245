/*
 * Checked exception for errors reported by the API, keeping the numeric error code with the
 * message.
 */
package com.welvelia.android.request.support;

public class ApiException extends Exception {
   private final int code;

   public ApiException(int errorCode, String message) {
      super(message);
      this.code = errorCode;
   }

   public int getCode() {
      return code;
   }

}
