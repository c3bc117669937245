/*
 * Parses colour-list replies with SAX into Ambiance objects. startElement empties the text buffer
 * and opens the list or the current colour, and characters fills the buffer. endElement then
 * copies the buffer into a field of the current colour, or adds the finished colour to the list.
 * Tags that the StatusHandler base consumes through openTag, finishTag and collectText are skipped
 * here.
 */
package com.welvelia.android.homescope.command;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.welvelia.android.homescope.model.Ambiance;
import com.welvelia.android.homescope.network.StatusHandler;

/**
 * SAX handler for the custom colour (ambiance) list of the HULI request:
 * {@code <customcolors><customcolor><id/><label/><color/><brightness/></customcolor>...</customcolors>},
 * the colour as six hex digits (as Ambiance.getHexColor sends it).
 */
public class AmbianceListHandler extends StatusHandler {

    /**
     * Holds only the text since the last start tag, so each leaf end tag sees its own content.
     */
    private final StringBuilder text = new StringBuilder();

    /**
     * Stays null until a customcolors list starts, so a reply without list erases nothing.
     */
    private List<Ambiance> ambiances;

    /**
     * The colour being read; fields that end outside a customcolor are ignored because it is null
     * there.
     */
    private Ambiance current;

    public List<Ambiance> getAmbiances() {
        return ambiances;
    }

    /**
     * Parses a colour given as hex digits, with or without a leading '#'.
     */
    static int parseColor(final String value, final int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // Every '#' is removed and the value is masked to 24 bits: "#FF8800" gives 0xFF8800,
            // and so does "1FF8800". Eight digits such as "80FF8800" exceed int and fall back to
            // the default, as does an empty string.
            return Integer.parseInt(value.trim().replace("#", ""), 16) & 0x00FFFFFF;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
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
            if ("customcolors".equals(localName)) {
                ambiances = new ArrayList<Ambiance>();
            } else if ("customcolor".equals(localName)) {
                current = new Ambiance();
            }
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String name) throws SAXException {
        if (localName != null && !finishTag(uri, localName, name) && current != null) {
            if ("customcolor".equals(localName)) {
                // A reply with a single customcolor has no customcolors element, so the list is
                // created on first use.
                if (ambiances == null) {
                    ambiances = new ArrayList<Ambiance>();
                }
                ambiances.add(current);
                current = null;
            } else if ("id".equals(localName)) {
                current.setAmbianceId(parseLongOr(text, -1L));
            } else if ("label".equals(localName)) {
                current.setLabel(textOr(text, null));
            } else if ("color".equals(localName)) {
                // An unreadable colour or brightness keeps the value the Ambiance already had.
                current.setColor(parseColor(textOr(text, null), current.getColor()));
            } else if ("brightness".equals(localName)) {
                current.setBrightness(parseIntOr(text, current.getBrightness()));
            }
        }
    }
}
