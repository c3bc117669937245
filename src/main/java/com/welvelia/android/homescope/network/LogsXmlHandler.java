/*
 * SAX handler that turns a LOGS response into a list of JSONObject entries, one per LOG element,
 * and delivers the list to a JsonListListener when LOGS closes. startElement creates the list on
 * LOGS and a fresh entry on each LOG. characters collects the text that collectText does not take.
 * endElement copies the DATE, TIMESTAMP, ICON and TEXT children into the current entry, under the
 * keys hdate, htime, hpic and hdesc, before the closing LOG appends it.
 */
package com.welvelia.android.homescope.network;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.listeners.JsonListListener;

public class LogsXmlHandler extends StatusHandler {

    private static final Logger logger = LoggerFactory.getLogger(LogsXmlHandler.class);

    private static final int logsHash = "LOGS".hashCode();

    private JsonListListener listener = null;

    private List<JSONObject> logs = null;

    private JSONObject currentLog = null;

    private boolean inLogs = false;

    private final StringBuilder text = new StringBuilder();

    public LogsXmlHandler(JsonListListener listener) {
        this.listener = listener;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (!collectText(ch, start, length)) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName != null) {
            if (!finishTag(uri, localName, qName)) {
                if (inLogs) {
                    final LogElement element = LogElement.fromTag(localName);
                    if (element != null) {
                        switch (element) {
                            case LOGS:
                                if (listener != null) {
                                    try {
                                        listener.onListLoaded(logs);
                                    } catch (ServiceException e) {
                                        // The listener's ServiceException is wrapped because SAX
                                        // callbacks may only throw SAXException. The parse then
                                        // aborts, and the cause stays reachable through
                                        // getException.
                                        throw new SAXException(e);
                                    }
                                }
                                break;
                            case LOG:
                                // Clearing currentLog after adding it keeps a later child outside
                                // any LOG from modifying an entry already in the list.
                                logs.add(currentLog);
                                currentLog = null;
                                break;
                            case DATE:
                                putJson(currentLog, "hdate", textOr(text, null));
                                break;
                            case TIMESTAMP:
                                // -1L is the fallback handed to parseLongOr for a timestamp whose
                                // text is not a long.
                                putJson(currentLog, "htime", parseLongOr(text, -1L));
                                break;
                            case ICON:
                                putJson(currentLog, "hpic", textOr(text, null));
                                break;
                            case TEXT:
                                putJson(currentLog, "hdesc", textOr(text, null));
                                break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException
    {
        if (localName != null) {
            if (!openTag(uri, localName, qName, attributes)) {
                // Seeing LOGS sets status to "OK" even when it holds no LOG entries; the listener
                // then gets an empty list.
                if (localName.hashCode() == logsHash) {
                    inLogs = true;
                    logs = new ArrayList<>();
                    status = "OK";
                }
                // The buffer is cleared before the LOG check, so each child's text starts empty
                // and never carries over from the previous element.
                text.setLength(0);

                // A LOG is only recognised after LOGS has started, because the list that LOG's end
                // appends to is created there.
                if (inLogs) {
                    final LogElement element = LogElement.fromTag(localName);
                    if (element != null) {
                        switch (element) {
                            case LOG:
                                currentLog = new JSONObject();
                                break;
                        }
                    }
                }
            }
        }
    }

    private static enum LogElement {
        LOGS("LOGS"),
        LOG("LOG"),
        DATE("DATE"),
        ICON("ICON"),
        TEXT("TEXT"),
        TIMESTAMP("TIMESTAMP");

        private final int labelHash;
        private final String label;

        private LogElement(final String label) {
            this.label = label;
            this.labelHash = label.hashCode();
        }

        private static final LogElement[] allValues = LogElement.values();

        public static LogElement fromTag(final String label) {
            final int hash = label.hashCode();
            for (LogElement value : allValues) {
                if (value.labelHash == hash && value.label.equals(label)) {
                    return value;
                }
            }
            return null;
        }
    }

}
