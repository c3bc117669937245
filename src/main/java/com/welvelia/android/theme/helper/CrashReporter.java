package com.welvelia.android.theme.helper;

import pt.meo.android.smarthome.R;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.google.firebase.crash.FirebaseCrash;
import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.theme.common.activity.UncaughtExceptionActivity;
import com.welvelia.android.drawing.LogUtils;

/**
 * Becomes the process-wide default uncaught exception handler. Every exception it handles ends
 * with the process being killed.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    /**
     * Logger
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(CrashReporter.class);

    ///////////////////////////////////////////////////////////////////////////
    // Installation
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Indique si le reporter a été installé ou non
     */
    private boolean               installed        = false;

    /**
     * Référence vers l'action par défaut de l'exception handler
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Context pour les actions globales
     */
    private Context context = null;

    /**
     * Installe ce reporter pour traiter les exceptions levées
     *
     * @param context
     *            Le contexte
     */
    public void install(final Context context) {
        // Keeps the handler that was in place at install time, so uninstall and crashAndExit can
        // put it back.
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        installed = true;

        // Définit cette classe comme gestionnaire des exceptions levées
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Supprime le reporter d'erreur ; l'UncaughtExceptionHandler initiale sera
     * restaurée
     */
    public void uninstall() {
        // The previous handler is restored only if install ran. The references are cleared in
        // every case.
        if (installed) {
            // Replace l'uncaught exception handler à sa valeur d'origine
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
            installed = false;
        }
        defaultHandler = null;
        context = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Base
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Permet d'agir sur l'exception avant son affichage à l'utilisateur
     *
     * @param t La tracee brute
     */
    protected void onReport(Throwable t) {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Crash
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Permet de résumer la trace en vue de son utilisation pour une remontée
     * d'incident
     *
     * @param t le throwable a résumer
     * @return la stacktrace résumée
     */
    private String summarize(Throwable t) {
        String summarized = "";
        String crash = LogUtils.stackTraceToString(t);
        try {
            // replaceAll takes regular expressions, so each dot matches any character. Order
            // matters: full exception names must be replaced before the generic "Exception" rule.
            // For example, "java.lang.NullPointerException" becomes "NPE", but
            // "java.lang.IllegalStateException" becomes "java.lang.IllegalStateE". filter runs
            // first, so it still sees full names.
            summarized= filter(crash)
                    .replaceAll("com.welvelia.android", "S")
                    .replaceAll("android.view", "V")
                    .replaceAll("android.widget", "W")
                    .replaceAll("android.database.sqlite", "D")
                    .replaceAll("android.app.ActivityThread", "T")
                    .replaceAll("java.lang.reflect.Method", "R")
                    .replaceAll("com.android.internal.os.ZygoteInit", "Z")
                    .replaceAll("android.os", "O")
                    .replaceAll("java.lang.NullPointerException", "NPE")
                    .replaceAll("java.lang.IndexOutOfBoundsException", "IOOBE")
                    .replaceAll("java.lang.OutOfMemoryError", "OOME")
                    .replaceAll("Exception", "E")
                    .replaceAll("caused by", "C"
                    );

            // The summary is capped at its first 1000 characters. If anything in the shortening
            // throws, t.toString() is used instead.
            if (summarized.length() > 1000) {
                summarized = summarized.substring(0, 1000);
            }
        }
        catch (Exception e) {
            summarized = t.toString();
        }

        return summarized;
    }

    /**
     * Permet de filtrer la trace
     * @param trace la trace avant filtre
     * @return la trace après filtre
     */
    protected String filter(String trace) {
        // Hook for subclasses. It runs on the full stack trace before abbreviation. By default the
        // trace is returned unchanged.
        return trace;
    }

    /**
     * Traite l'exception levée pour crasher avec ou sans la fenêtre habituelle
     *
     * @param t
     *            Le tracee
     */
    private void crashAndExit(Throwable t) {
        // Reporting is isolated so that a failure in onReport or FirebaseCrash still lets the
        // crash screen start and the process exit.
        try {
            onReport(t);
            FirebaseCrash.report(t);
        }
        catch(Throwable e) {
            // Uncaught exception handler exception
        }

        try {
            if (context != null) {
                Intent intent = new Intent(context, UncaughtExceptionActivity.class);
                intent.putExtra("extraKeyThrowable", t);
                intent.putExtra("uea_bkb_st", shouldShowDetails());

                if (context instanceof Activity) {
                    // Nothing to do
                }
                else {
                    // Starting an activity from a non-Activity context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);

                // The lifecycle callbacks run after the crash screen has been started and before
                // the process is killed.
                if (context instanceof Activity) {
                    if (context.getApplicationContext() instanceof BaseApplication) {
                        ((BaseApplication) context.getApplicationContext()).onActivityStopped(context);
                    }
                }
                else if (context instanceof Application) {
                    ((Application) context).onTerminate();
                }
            }
        }
        catch(Throwable e) {
            // Uncaught exception handler exception
        }

        // Put back the default crash handler
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);

        // Kill the process
        Process.killProcess(Process.myPid());

        // Exit the VM with a failed status
        System.exit(10);
    }

    /**
     * Subclass hook. Its value is passed to the crash screen under "uea_bkb_st". By default it is
     * false.
     */
    protected boolean shouldShowDetails() {
        return false;
    }

    /**
     * Traite l'exception non capturée en rapportant le problème à la session et en
     * affichant la popup "reporter" du crash
     *
     * @param thread La thread qui a causé le crash
     * @param t Le tracee du crash
     */
    @Override
    public void uncaughtException(Thread thread, final Throwable t) {
        // The summary must be computed here, because crashAndExit kills the process and never
        // returns.
        String trace = summarize(t);

        if (context != null) {
            // Report to the Session
            Application applicationContext = (Application) context.getApplicationContext();
            if (applicationContext instanceof BaseApplication) {
                ((BaseApplication) applicationContext).getSessionManager().logError(context.getString(R.string.key_uncaught_exception), trace);
            }
        }

        crashAndExit(t);
    }

    /**
     * Rapporte l'exception à la session puis termine l'application
     *
     * @param t L'exception à rapporter
     */
    public void reportException(Throwable t) {
        // Report to the Session
        if (context != null) {
            // Records t.toString() rather than a summary. An OutOfMemoryError gets its own key;
            // anything else is filed as an internal error. The process then terminates exactly as
            // for an uncaught crash.
            Application applicationContext = (Application) context.getApplicationContext();
            if (applicationContext instanceof BaseApplication) {
                if (t instanceof OutOfMemoryError) {
                    ((BaseApplication) applicationContext).getSessionManager().logError(context.getString(R.string.key_out_of_memory), t.toString());
                }
                else {
                    ((BaseApplication) applicationContext).getSessionManager().logError(context.getString(R.string.key_internal_error), t.toString());
                }
            }
        }

        crashAndExit(t);
    }
}
