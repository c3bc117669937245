package com.welvelia.android.drawing;

/**
 * All log method bodies are empty, so they have no effect even when DEBUG is true.
 * stackTraceToString always returns "".
 */
public class LogUtils {

	/**
	 * Retourne toujours une chaine vide.
	 * 
	 * @param t Throwable à parser.
	 * @return Une chaine vide.
	 */
	public static String stackTraceToString(Throwable t) {
		return "";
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
