/*
 * Turns alert XML into JSON objects while SAX reads it. startElement empties the text buffer and
 * opens the list, alert, recipient list or video, characters fills the buffer, and endElement
 * stores the buffer under the key of the open object. An alert's recipients and videos go to the
 * listener as soon as the alert ends. The alert list is reported once, either when ALERTS ends or
 * when finish() is called after a stream begun with start(), and listNotified stops these two
 * paths from reporting it twice.
 */
package com.welvelia.android.homescope.command;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.listeners.ItemsListener;
import com.welvelia.android.homescope.network.StatusHandler;

/**
 * SAX handler for alerts (ALU list, AOU detail, pushed alert streams):
 * <pre>
 * &lt;ALERTS&gt;
 *   &lt;ALERT&gt;&lt;ID/&gt;&lt;TEXT/&gt;&lt;DATE/&gt;&lt;SNAPSHOTURL/&gt;&lt;NEW/&gt;&lt;TIMESTAMP/&gt;
 *     &lt;RECIPIENTS&gt;&lt;RECIPIENT type="SMS"&gt;value&lt;/RECIPIENT&gt;...&lt;/RECIPIENTS&gt;
 *     &lt;VIDEOS&gt;&lt;VIDEO&gt;&lt;ID/&gt;&lt;NAME/&gt;&lt;DATE/&gt;&lt;SNAPSHOTURL/&gt;&lt;VIDEOURL/&gt;&lt;/VIDEO&gt;...&lt;/VIDEOS&gt;
 *   &lt;/ALERT&gt;...
 * &lt;/ALERTS&gt;
 * </pre>
 * Each alert becomes a JSON object with the keys of AlertDao (aid, adesc, adate, apic, anew, atime),
 * its recipients go to onItemsLoaded (rtype, rval) and its videos to onItemsUpdated (vid, vname,
 * vdate, vpic, vstr), both under the alert id, when the alert carries those sections. The alerts go
 * to onListLoaded when the ALERTS list ends, so a detail reply of a single ALERT only updates that
 * alert's recipients and videos.
 */
public class PlainAlertHandler extends StatusHandler {

    private final ItemsListener listener;

    private final StringBuilder text = new StringBuilder();

    /**
     * Null until an ALERTS element or start(); while it is null, finished alerts are not
     * collected.
     */
    private List<JSONObject> alerts;

    private boolean listNotified;

    private JSONObject currentAlert;

    private List<JSONObject> recipients;

    /**
     * Read at the RECIPIENT start tag, because attributes are only available there.
     */
    private String recipientType;

    private List<JSONObject> videos;

    private JSONObject currentVideo;

    public PlainAlertHandler(final ItemsListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a list before a pushed stream, which carries no status: the stream counts as OK.
     */
    public void start() {
        status = "OK";
        startList();
    }

    /**
     * Hands the alerts read since start() to the listener, unless the end of the list already did.
     */
    public void finish() throws ServiceException {
        if (!listNotified) {
            notifyList();
        }
    }

    private void startList() {
        alerts = new ArrayList<JSONObject>();
        listNotified = false;
    }

    private void notifyList() throws ServiceException {
        // If no list was ever started, alerts is null and nothing is delivered, but the flag is
        // still set.
        if (listener != null && alerts != null) {
            listener.onListLoaded(alerts);
        }
        listNotified = true;
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) {
        if (!collectText(ch, start, length)) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void startElement(final String uri, final String localName, final String name, final Attributes attributes)
            throws SAXException {
        if (localName != null && !openTag(uri, localName, name, attributes)) {
            // Every start tag empties the buffer, so an end tag reads only the text since its own
            // start.
            text.setLength(0);
            if ("ALERTS".equals(localName)) {
                startList();
            } else if ("ALERT".equals(localName)) {
                // Recipients and videos of the previous alert are dropped, so an alert without
                // those sections reports none.
                currentAlert = new JSONObject();
                recipients = null;
                videos = null;
            } else if ("RECIPIENTS".equals(localName)) {
                recipients = new ArrayList<JSONObject>();
            } else if ("RECIPIENT".equals(localName)) {
                recipientType = getStringAttribute(attributes, "type", null);
            } else if ("VIDEOS".equals(localName)) {
                videos = new ArrayList<JSONObject>();
            } else if ("VIDEO".equals(localName)) {
                currentVideo = new JSONObject();
            }
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String name) throws SAXException {
        if (localName == null || finishTag(uri, localName, name)) {
            return;
        }
        try {
            // An open video is checked first because VIDEO shares ID, DATE and SNAPSHOTURL with
            // ALERT; otherwise those values would land in the alert.
            if (currentVideo != null) {
                endVideoElement(localName);
            } else if ("RECIPIENT".equals(localName)) {
                // A RECIPIENT outside a RECIPIENTS element is dropped.
                if (recipients != null) {
                    final JSONObject recipient = new JSONObject();
                    putJson(recipient, "rtype", recipientType);
                    putJson(recipient, "rval", textOr(text, null));
                    recipients.add(recipient);
                }
            } else if (currentAlert != null) {
                endAlertElement(localName);
            } else if ("ALERTS".equals(localName)) {
                notifyList();
            }
        } catch (final ServiceException e) {
            // endElement may only throw SAXException
            throw new SAXException(e);
        }
    }

    private void endVideoElement(final String localName) {
        if ("VIDEO".equals(localName)) {
            if (videos != null) {
                videos.add(currentVideo);
            }
            // Cleared even when no VIDEOS list is open, so later ID and DATE tags go to the alert
            // again.
            currentVideo = null;
        } else if ("ID".equals(localName)) {
            // A missing or unreadable id is stored as 0.
            putJson(currentVideo, "vid", parseLongOr(text, 0L));
        } else if ("NAME".equals(localName)) {
            putJson(currentVideo, "vname", textOr(text, null));
        } else if ("DATE".equals(localName)) {
            putJson(currentVideo, "vdate", textOr(text, null));
        } else if ("SNAPSHOTURL".equals(localName)) {
            putJson(currentVideo, "vpic", textOr(text, null));
        } else if ("VIDEOURL".equals(localName)) {
            putJson(currentVideo, "vstr", textOr(text, null));
        }
    }

    private void endAlertElement(final String localName) throws ServiceException {
        if ("ALERT".equals(localName)) {
            // optLong gives 0 when the alert had no ID element.
            final long alertId = currentAlert.optLong("aid");
            if (listener != null) {
                if (recipients != null) {
                    listener.onItemsLoaded(alertId, recipients);
                }
                if (videos != null) {
                    listener.onItemsUpdated(alertId, videos);
                }
            }
            if (alerts != null) {
                alerts.add(currentAlert);
            }
            // Cleared so that a following ALERTS end tag reaches notifyList.
            currentAlert = null;
        } else if ("ID".equals(localName)) {
            putJson(currentAlert, "aid", parseLongOr(text, 0L));
        } else if ("TEXT".equals(localName)) {
            putJson(currentAlert, "adesc", textOr(text, null));
        } else if ("DATE".equals(localName)) {
            putJson(currentAlert, "adate", textOr(text, null));
        } else if ("SNAPSHOTURL".equals(localName)) {
            putJson(currentAlert, "apic", textOr(text, null));
        } else if ("NEW".equals(localName)) {
            // NEW is stored as an int, 0 when absent or unreadable.
            putJson(currentAlert, "anew", parseIntOr(text, 0));
        } else if ("TIMESTAMP".equals(localName)) {
            putJson(currentAlert, "atime", parseLongOr(text, 0L));
        }
    }
}
