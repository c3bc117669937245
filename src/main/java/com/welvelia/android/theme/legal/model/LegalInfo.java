/*
 * Read-only display record whose fields are protected so subclasses such as CrossReference share
 * them, and which are exposed only through getters.
 */
package com.welvelia.android.theme.legal.model;

/**
 * Display fields of a promoted application: its name, its description, its priority in the list,
 * its icon and its package.
 */
public class LegalInfo {

    /**
     * All fields default to null and category to 0, so an unfilled item sorts first.
     */
    protected String title;
    protected String subtitle;
    /**
     * Position in the list; lower comes first.
     */
    protected int category;
    protected String imageUrl;
    protected String packageName;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getCategory() {
        return category;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPackageName() {
        return packageName;
    }
}
