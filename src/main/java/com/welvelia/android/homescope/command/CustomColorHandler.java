package com.welvelia.android.homescope.command;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.welvelia.android.homescope.model.Ambiance;
import com.welvelia.android.homescope.network.StatusHandler;

/**
 * SAX handler for the reply of the HUS request (colour set on a bulb), which gives the colour the
 * bulb now has: {@code <customcolor><id/><label/><color/><brightness/></customcolor>}.
 */
public class CustomColorHandler extends StatusHandler {

    private final StringBuilder text = new StringBuilder();

    private final Ambiance result = new Ambiance();

    public Ambiance getResult() {
        return result;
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
        if (localName != null && !finishTag(uri, localName, name)) {
            if ("id".equals(localName)) {
                result.setAmbianceId(parseLongOr(text, -1L));
            } else if ("label".equals(localName)) {
                result.setLabel(textOr(text, null));
            } else if ("color".equals(localName)) {
                result.setColor(AmbianceListHandler.parseColor(textOr(text, null), result.getColor()));
            } else if ("brightness".equals(localName)) {
                result.setBrightness(parseIntOr(text, result.getBrightness()));
            }
        }
    }
}
