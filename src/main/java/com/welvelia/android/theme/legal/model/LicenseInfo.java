package com.welvelia.android.theme.legal.model;

/**
 * <p>
 * Spécification d'une source de licenses.
 * </p>
 */
public class LicenseInfo {

    /**
     * Source
     */
    public final LicenseSource source ;

    /**
     * Titre
     */
    public final String title ;

    /**
     * Lien
     */
    public final String link ;

    /**
     * Contenu
     */
    public final String content ;

    /**
     * Fields are final and set once. No argument is checked, so any of them may be null.
     */
    public LicenseInfo(LicenseSource source, String title, String link, String content) {
        this.source = source;
        this.title = title;
        this.link = link;
        this.content = content;
    }

}
