/*
 * Runs a background thread with its own Android message loop, through which log entries are
 * handled one at a time off the caller's thread. Message code 0 carries a tag, text and optional
 * throwable in a Bundle, and code 1 stops the loop. The static handler exists only between the
 * loop starting and the stop message, so senders must check it for null.
 */
package com.welvelia.android.logging;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogWriter {

    public static final Logger log = LoggerFactory.getLogger(LogWriter.class);

    public static String currentTag = null;
    public static final AtomicBoolean logStarted = new AtomicBoolean(false);

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.getDefault());
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static LogThread logThread = null;

    // Contrôle des logs dans un thread dédié

    private static class LogThread extends Thread {
        /**
         * Set on the log thread inside run, so it is null until that thread has prepared its
         * Looper.
         */
        public static LogHandler handler;

        @Override
        public void run() {
            // Must come before the handler is built, because a no-argument Handler binds to the
            // current thread's Looper.
            Looper.prepare();
            handler = new LogHandler();
            Looper.loop();
        }

        private static void writeEntry(String tag, String msg, Throwable error) {
        }

        public static class LogHandler extends Handler {

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 0 :
                        Bundle data = msg.getData();
                        // Bundle keys are "t" for the tag, "m" for the text and "e" for a
                        // Serializable throwable; a missing "e" arrives as null.
                        writeEntry(data.getString("t"), data.getString("m"), (Throwable) data.getSerializable("e"));
                        break;
                    case 1 :
                        // Quitting ends Looper.loop, so run returns and the thread finishes.
                        Looper.myLooper().quit();
                        handler = null;
                        break;
                    default:
                        // NOP
                }
            }
        }
    }
}
