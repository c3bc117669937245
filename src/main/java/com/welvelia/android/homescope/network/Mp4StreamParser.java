/*
 * Pulls a stream URL out of an XML reply and hands it to a MessageListener. startElement clears
 * the shared text buffer and, on MP4STREAM, marks that the parser is inside the stream element and
 * sets status to "OK". characters gathers text, and endElement stores the buffered text on URL. On
 * the closing MP4STREAM it passes the last stored URL to the listener.
 */
package com.welvelia.android.homescope.network;

import com.welvelia.android.homescope.listeners.MessageListener;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Mp4StreamParser extends StatusHandler {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(Mp4StreamParser.class);

    /**
     * Compared against each start tag's hash, so an MP4STREAM start tag sets the stream state.
     */
    private final static int MP4STREAM_HASH = "MP4STREAM".hashCode();

    private MessageListener listener = null;

    private String url = null;
    private boolean inMp4Stream = false;

    private final StringBuilder textBuffer = new StringBuilder();

    public Mp4StreamParser(final MessageListener pListener) {
        listener = pListener;
    }

    /**
     * Element names handled in endElement; fromTag returns null for any other name.
     */
    private enum XmlTag {
        MP4_STREAM("MP4STREAM"),
        URL("URL");

        private final String tagName;
        private final int tagHash;

        private XmlTag(String pName) {
            tagName = pName;
            tagHash = pName.hashCode();
        }

        public static XmlTag fromTag(final String pTagName) {
            final int hash = pTagName.hashCode();
            for (final XmlTag tag : VALUES) {
                // The cheap int hash check runs first, and equals then confirms the name.
                if (tag.tagHash == hash && tag.tagName.equals(pTagName)) {
                    return tag;
                }
            }
            return null;
        }

        /**
         * Cached once because values() builds a new array on each call.
         */
        private static final XmlTag[] VALUES = values();
    }

    // =========================================================================
    // org.xml.sax.helpers.DefaultHandler Methods
    // =========================================================================
    @Override
    public void characters( final char[] ch, final int start, final int length ) {
        // Text is buffered only when collectText reports it did not consume it.
        if( !collectText( ch, start, length ) ) {
            textBuffer.append( ch, start, length );
        }
    }
    @Override
    public void endElement(String namespaceURI, final String localName, final String qName) throws SAXException {
        // Tags that finishTag handles, and any tags seen before MP4STREAM opens, are not matched
        // here.
        if( localName != null && !finishTag( namespaceURI, localName, qName ) ) {
            if( inMp4Stream ) {
                final XmlTag t = XmlTag.fromTag( localName );
            
                if (t != null) {
                    switch (t) {
                        case URL:
                            url = textBuffer.toString();
                            break;
                        case MP4_STREAM:
                            // The listener is called only when a URL element was closed earlier,
                            // so a stream element with no URL reports nothing.
                            if (listener != null && url != null) {
                                listener.onMessage(url);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    @Override
    public void startElement( final String uri, final String localName, final String qName, final Attributes atts ) {
        if( localName != null && !openTag( uri, localName, qName, atts ) ) {
            final int localHash = localName.hashCode();
            if( localHash == MP4STREAM_HASH ) {
                inMp4Stream = true;
                status = "OK";

            }
            // The buffer is reset on every opening tag, so a closing URL tag sees only the text
            // written after the last start tag.
            textBuffer.setLength( 0 );
        }
    }
}
