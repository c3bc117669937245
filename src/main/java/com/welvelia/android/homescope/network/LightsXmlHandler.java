/*
 * SAX handler that reads an on/off lights state from a LIGHTS element and reports it to a
 * StateListener when that element closes. startElement marks entry into LIGHTS and clears the text
 * buffer, characters accumulates text, and endElement reads the STATUS value. Tags are matched
 * through the LightsElement enum. The inherited status field is set to "OK" once LIGHTS is seen.
 */
package com.welvelia.android.homescope.network;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.welvelia.android.homescope.listeners.StateListener;

public class LightsXmlHandler extends StatusHandler {

    private static final Logger logger = LoggerFactory.getLogger(LightsXmlHandler.class);

    private static final int lightsHash = "LIGHTS".hashCode();

    private StateListener listener = null;

    /**
     * Stays true when no STATUS element precedes the closing LIGHTS tag, so the listener then
     * receives on.
     */
    private boolean lightsOn = true;

    private boolean inLights = false;

    private final StringBuilder text = new StringBuilder();

    public LightsXmlHandler(StateListener listener) {
        this.listener = listener;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName != null) {
            if (inLights) {
                final LightsElement element = LightsElement.fromTag(localName);
                if (element != null) {
                    switch (element) {
                        case STATUS:
                            // Only text that parses to 1 means on. Any other number, and text that
                            // falls back to 0, means off.
                            lightsOn = parseIntOr(text, 0) == 1;
                            break;
                        case LIGHTS:
                            status = "OK";
                            if (listener != null) {
                                listener.onStateChanged(lightsOn);
                            }
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (localName != null) {
            if (!openTag(uri, localName, qName, attributes)) {
                if (localName.hashCode() == lightsHash) {
                    inLights = true;
                    status = "OK";
                }
                // The buffer is cleared at every element start that openTag does not claim, so at
                // a leaf's end it holds only that leaf's text.
                text.setLength(0);
            }
        }
    }

    private static enum LightsElement {
        LIGHTS("LIGHTS"),
        STATUS("STATUS");

        private final int labelHash;
        private final String label;

        private LightsElement(String label) {
            this.label = label;
            this.labelHash = label.hashCode();
        }

        private static final LightsElement[] allValues = LightsElement.values();

        public static LightsElement fromTag(final String label) {
            final int hash = label.hashCode();
            for (LightsElement value : allValues) {
                // The stored hash is a cheap first filter and equals confirms the match. An
                // unknown tag returns null, which endElement ignores.
                if (value.labelHash == hash && value.label.equals(label)) {
                    return value;
                }
            }
            return null;
        }
    }
}
