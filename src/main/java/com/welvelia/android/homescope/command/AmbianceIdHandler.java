package com.welvelia.android.homescope.command;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.welvelia.android.homescope.network.StatusHandler;

/**
 * SAX handler for the reply of the HUCA request (custom colour creation), which gives the id the
 * server chose: {@code <customcolor><id>N</id></customcolor>}.
 */
public class AmbianceIdHandler extends StatusHandler {

    private final StringBuilder text = new StringBuilder();

    /**
     * -1, the id of an unset Ambiance, until the reply gives one.
     */
    private long ambianceId = -1L;

    public long getAmbianceId() {
        return ambianceId;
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
            text.setLength(0);
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String name) throws SAXException {
        if (localName != null && !finishTag(uri, localName, name) && "id".equals(localName)) {
            ambianceId = parseLongOr(text, ambianceId);
        }
    }
}
