/*
 * Builds themed HTML snippets for the assistance page and parses assistance XML into paragraphs
 * with SAX. The static getters fill their caches on the first call and return the cached string
 * afterwards, whatever Context is passed later. getHelpHtml reuses the head from getHeadCss. While
 * parsing, startElement opens a paragraph, characters accumulates text, and endElement stores the
 * body or adds the finished paragraph to paragraphList.
 */
package com.welvelia.android.theme.settings.assistance;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.welvelia.android.theme.helper.ThemeUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class AssistanceXmlHandler extends DefaultHandler {

    private class ParagraphList {
        protected String title;
        protected List<Paragraph> paragraphs = new LinkedList<Paragraph>();
    }

    private class Paragraph {
        protected String title;
        protected String imageId;
        protected String body;
    }

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(AssistanceXmlHandler.class);

    /**
     * These caches are shared by the whole process. They are filled once and never cleared by this
     * class.
     */
    private static String cachedHtml = null;
    private static String cachedText = null;
    private static String cachedHead = null;

    private ParagraphList paragraphList;
    private Paragraph currentParagraph;
    private final StringBuilder textBuffer = new StringBuilder();

    public static String getHelpHtml(Context ctx) {
        if (cachedHtml == null) {
            String html = getHeadCss(ctx);
            // The default assistance text is appended after the head as a centred heading, and the
            // html element is closed.
            html += "<center><h3><b>" + ctx.getString(R.string.theme_assistance_default) + "</b></h3></center></html>";
            cachedHtml = html;
        }

        return cachedHtml;
    }

    public static String getHeadCss(Context ctx) {
        if (cachedHead == null) {
            // One integer resource supplies the font size for all four heading styles.
            String fontSize = String.valueOf(ctx.getResources().getInteger(R.integer.theme_help_assistance_css_text_size));

            String color_tl = ThemeUtils.toHexColor(ContextCompat.getColor(ctx,
                    R.color.theme_color_normal_h1));
            String color_h2 = ThemeUtils.toHexColor(ContextCompat.getColor(ctx,
                    R.color.theme_color_normal_h2));
            String color_h3 = ThemeUtils.toHexColor(ContextCompat.getColor(ctx,
                    R.color.theme_color_text));
            String color_h4 = ThemeUtils.toHexColor(ContextCompat.getColor(ctx,
                    R.color.theme_color_text));

            // The format string receives a colour followed by a size four times, in this order:
            // title, h2, h3 and h4. h3 and h4 share the text colour.
            cachedHead = ctx.getString(R.string.theme_assistance_head_without_title, color_tl, fontSize, color_h2, fontSize, color_h3,
                    fontSize, color_h4, fontSize);
        }

        return cachedHead;
    }

    public AssistanceXmlHandler() {
        super();
        this.paragraphList = new ParagraphList();
    }

    @Override
    public synchronized void characters(char[] ch, int start, int length) {
        textBuffer.append(ch, start, length);
    }

    @Override
    public synchronized void endElement(String uri, String localName, String qName) {
        // Elements are matched on localName, so the parser must be namespace-aware for these names
        // to be non-empty.
        if (localName.equals("DataSheetParagraph")) {
            this.paragraphList.paragraphs.add(currentParagraph);
            currentParagraph = null;
        } else if (localName.equals("body")) {
            // The body is all characters received since the last end tag, trimmed.
            currentParagraph.body = textBuffer.toString().trim();
        }

        // The buffer is cleared at every end tag, so text from one element does not carry into the
        // next body.
        textBuffer.setLength(0);
    }

    @Override
    public synchronized void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (localName.equals("DataSheetParagraphList")) {
            this.paragraphList.title = attributes.getValue("title");
            if (paragraphList.title != null) {
                // The title is uppercased using the device's default locale.
                paragraphList.title = paragraphList.title.toUpperCase(Locale.getDefault());
            }
        } else if (localName.equals("DataSheetParagraph")) {
            currentParagraph = new Paragraph();
            currentParagraph.title = attributes.getValue("title");
            currentParagraph.imageId = attributes.getValue("imageId");
        }
    }
}
