package com.welvelia.android.logging;

import android.content.Context;
import android.net.Uri;

import com.welvelia.android.drawing.DebugConfig;
import com.welvelia.android.device.PrefsHelper;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Toggles file logging in debug builds only. Outside DebugConfig.DEBUG every method does nothing
 * and handleLogUrl returns false.
 */
public class LogController {

    private static final Logger log = LoggerFactory.getLogger(LogController.class);

    /**
     * This is null outside debug builds. Every use sits behind the same DEBUG check, so the null
     * key is never passed to PrefsHelper.
     */
    private static final String loggingPrefKey = DebugConfig.DEBUG ? "loggingFileEnabled" : null;

    /**
     * Apply the stored setting about log file writing in the preferences
     * @param ctx Context application
     */
    public static void applyLoggingPreference(Context ctx) {

        if (DebugConfig.DEBUG) {
            if (PrefsHelper.getPersistentBool(ctx, loggingPrefKey, false)) {
                enableLogging(ctx);
            } else {
                disableLogging(ctx);
            }
        }

    }

    /**
     * Gestion des directives de logs via une URL
     * @param ctx Contexte d'exécution
     * @param url Url appelée
     * @return TRUE si la requête a été consommée par ce handler
     */
    public static boolean handleLogUrl(Context ctx, String url) {
        boolean requestConsumed = false;
        // Only the URL path is compared, so any scheme or host carrying /lf/0 or /lf/1 is
        // consumed. Other paths return false.
        if (DebugConfig.DEBUG && url != null) {
            Uri u = Uri.parse(url);
            String path = u.getPath();
            if ("/lf/0".equals(path)) {
                disableLogging(ctx);
                requestConsumed = true;
            } else if ("/lf/1".equals(path)) {
                enableLogging(ctx);
                requestConsumed = true;
            }
        }

        return requestConsumed;
    }

    /**
     * Activation de l'écriture dans un fichier de log
     * @param ctx Contexte applicatif
     */
    public static void enableLogging(Context ctx) {

        if (DebugConfig.DEBUG) {
            // The preference is stored before the reflective call, so the choice persists even
            // when the log class cannot be loaded.
            PrefsHelper.setPersistentBool(ctx, loggingPrefKey, true);
            try {
                // The class is looked up by name at runtime. A missing class or method, or an
                // error inside startLog, is swallowed. startLog is invoked with a null receiver,
                // so it must be static.
                Class<?> clazz = Class.forName("com.welvelia.android.g.b.b");
                Method m = clazz.getMethod("startLog", Context.class);
                m.invoke(null, ctx);
            } catch (Exception e) {
                // NOP
            }
        }

    }

    /**
     * Arrêt de l'écriture dans un fichier de log
     * @param ctx Contexte applicatif
     */
    public static void disableLogging(Context ctx) {

        if (DebugConfig.DEBUG) {
            PrefsHelper.setPersistentBool(ctx, loggingPrefKey, false);
            try {
                Class<?> clazz = Class.forName("com.welvelia.android.g.b.b");
                Method m = clazz.getMethod("stopLog");
                m.invoke(null);
            } catch (Exception e) {
                // NOP
            }
        }

    }
}
