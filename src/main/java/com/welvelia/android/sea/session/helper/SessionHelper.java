package com.welvelia.android.sea.session.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracking session helper.
 *
 */
public abstract class SessionHelper {

    /**
     * Logger for this helper.
     */
    private static final Logger LOG = LoggerFactory.getLogger ( SessionHelper.class );
    /**
     * Static, so every SessionHelper instance shares it for access to the "current" preferences
     * file.
     */
    protected static final Object LOCK = new Object ();

    protected abstract long getTimeOffset( Context context );

    /**
     * Escape special characters from string.
     *
     * @param s String to process
     *
     * @return Escaped string
     */
    public String escapeSpecialChars ( String s ){
        if ( s == null ){
            return null;
        }

        StringBuffer sb = new StringBuffer();
        boolean encoded = false;

        for ( int i = 0; i < s.length(); i++ ){
            char c = s.charAt(i);

            if ( c == '<' || c == '&' || c == '>' || c == '#' ){
                encoded = true;
                sb.append("c(" + (int)c + ")");
            } else if ( c > '~' ){
                encoded = true;
                sb.append("c(" + (int)c + ")");
            } else if ( c < ' ' ) {
                encoded = true;
                sb.append("c(" + (int)c + ")");
            } else {
                sb.append(c);
            }
        }

        return encoded ? sb.toString() : s;
    }

    /**
     * Save current session and its app state.
     * @param context
     * @param curSession
     * @param isBackground
     */
    public void saveSession(Context context, String curSession, boolean isBackground) {

        synchronized ( LOCK ){
            SharedPreferences mSessions = context.getSharedPreferences("com.welvelia.android.sea.current", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mSessions.edit();
            editor.putString("session", curSession);
            editor.putBoolean("background", isBackground);
            // apply() updates memory at once and writes to disk in the background.
            editor.apply();
        }
    }

    /**
     * Init new host session.
     *
     * @param context
     */
    public abstract void onSessionOpened(Context context);

    /**
     * End current host session.
     *
     * @param context
     */
    public abstract void onSessionClosed(Context context);

    /**
     * Load list of previous session from cache.
     *
     * @param context
     */
    public abstract ArrayList<?> loadSessionList(Context context) ;

    /**
     * Create session identifier.
     *
     * @param context
     */
    public String createSessionId( Context context ) {

        // Offset in seconds
        String sessionId;
        // Offset in seconds added to the clock, zero in the fallback helper.
        long currentTimeOffsetSeconds = getTimeOffset(context);

        // Init date
        Time now = new Time();
        now.set( System.currentTimeMillis() );

        // Epoch seconds. Example: clock at 1,000,000 s with offset 30 gives "1000030"; two calls
        // within one second give the same id.
        long currentTimeReferenceSeconds = now.toMillis(false) / 1000;
        sessionId = String.valueOf(currentTimeOffsetSeconds + currentTimeReferenceSeconds);

        return sessionId;
    }

    /**
     * Fetch current session from shared preferences.
     *
     * @param context
     */
    public String getSession(Context context) {

        synchronized ( LOCK ){
            SharedPreferences mSessions = context.getSharedPreferences("com.welvelia.android.sea.current", Context.MODE_PRIVATE);

            // Null when no session has been saved or after clearSession.
            return mSessions.getString("session", null);
        }

    }

    /**
     * Check app state when session was opened.
     *
     * @param context
     */
    public boolean isBackground(Context context) {

        synchronized ( LOCK ){
            SharedPreferences mSessions = context.getSharedPreferences("com.welvelia.android.sea.current", Context.MODE_PRIVATE);

            // False when nothing has been saved.
            return mSessions.getBoolean("background", false);
        }
    }


    /**
     * Clear current session
     *
     * @param context
     */
    public void clearSession(Context context) {

        synchronized ( LOCK ){
            SharedPreferences mSessions = context.getSharedPreferences("com.welvelia.android.sea.current", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mSessions.edit();
            editor.remove("session");
            editor.remove("background");
            editor.apply();
        }
    }

    /**
     * Clear all but last active session.
     *
     * @param context
     */
    public void resetSessionStore(Context context) {

        String lastSession = getSession( context );

        SharedPreferences sessions = context.getSharedPreferences("com.welvelia.android.sea.sessions", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sessions.edit();

        // Store last session info
        String lastSessionDate = (lastSession != null) ? sessions.getString(lastSession, null): null;

        // Android applies clear() before the puts in the same editor, so the restored entry
        // survives.
        editor.clear();

        // Restore last session info
        if(lastSessionDate!=null) {
            editor.putString(lastSession, lastSessionDate);
        }

        editor.apply();

        // Clear current session check
        onSessionClosed(context);
    }

}
