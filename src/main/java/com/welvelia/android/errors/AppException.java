/*
 * Unchecked exception type with an optional message, so callers need not declare it.
 */
package com.welvelia.android.errors;

/**
 * Custom exception objects
 */
public class AppException extends RuntimeException {

   public AppException() {
      super();
   }

   public AppException(String message) {
      super(message);
   }
}
