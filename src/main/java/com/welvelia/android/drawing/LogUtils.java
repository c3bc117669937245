package com.welvelia.android.drawing;

/**
 * All log method bodies are empty, so they have no effect even when DEBUG is true.
 * stackTraceToString gives the trace as Android's Log prints it (the crash screen and report show it).
 */
public class LogUtils {

	/**
	 * Retourne la trace de l'exception.
	 * 
	 * @param t Throwable à parser.
	 * @return La trace, vide pour null.
	 */
	public static String stackTraceToString(Throwable t) {
		return android.util.Log.getStackTraceString(t);
	}

	public static void logDebug(org.slf4j.Logger logger, String message) {
		if (DebugConfig.DEBUG) {
		}
	}

	public static void logDebugArgs(org.slf4j.Logger logger, String message, Object... args) {
		if (DebugConfig.DEBUG) {
		}
	}

	public static void logInfo(org.slf4j.Logger logger, String message) {
		if (DebugConfig.DEBUG) {
		}
	}

	public static void logWarning(org.slf4j.Logger logger, String message) {
		if (DebugConfig.DEBUG) {
		}
	}

}
