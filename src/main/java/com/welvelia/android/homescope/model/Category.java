/*
 * Lists device categories by their lower-case labels and turns a comma-separated label string into
 * a list of categories. Unrecognised labels map to UNKNOWN, which the parser drops.
 */
package com.welvelia.android.homescope.model;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum Category {

    ALARM("alarm"),
    VIDEO("video"),
    AUTOMATION("automation"),
    COMFORT("comfort"),
    ENERGY("energy"),
    /**
     * Fallback for unmatched labels; it never appears in parseCategories output.
     */
    UNKNOWN("");

    private static final Logger LOG = LoggerFactory.getLogger(Category.class);

    private final String label;

    Category(final String label) {
        this.label = label;
    }

    /**
     * Splits on commas, skips empty tokens, and keeps both order and duplicates; tokens are not
     * trimmed or lower-cased, e.g. "alarm,,video, energy,alarm" gives [ALARM, VIDEO, ALARM].
     */
    public static List<Category> parseCategories(final String stringList) {

        final List<Category> result = new ArrayList<>();

        for (final StringTokenizer tk = new StringTokenizer(stringList, ","); tk.hasMoreTokens(); ) {

            final String strValue = tk.nextToken();

            try {
                final Category category = findByLabel(strValue);

                if (category != UNKNOWN) {
                    result.add(category);
                }
            } catch (final Exception ignored) {
                // do not add
            }
        }
        return result;
    }

    /**
     * Exact, case-sensitive match; UNKNOWN's empty label matches only an empty string, which the
     * tokenizer never produces.
     */
    private static Category findByLabel(final String label) {
        for (final Category category : Category.values()) {
            if (category.label.equals(label)) {
                return category;
            }
        }
        return UNKNOWN;
    }

    public String getLabel() {
        return label;
    }
}
