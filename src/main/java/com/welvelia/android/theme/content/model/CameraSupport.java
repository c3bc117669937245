/*
 * Read-only tutorial entry holding an order, a name and a numeric type kept in the field named
 * text, exposed only through getters.
 */
package com.welvelia.android.theme.content.model;

/**
 * One tutorial entry of the content server: its position, its image file name, and its type
 * (0 for a title/background image, 1 for a body image).
 */
public class CameraSupport {

    private int order;
    private String name;
    private int text;

    public int getOrder() {
        return order;
    }

    public String getName() {
        return name;
    }

    public int getText() {
        return text;
    }
}
