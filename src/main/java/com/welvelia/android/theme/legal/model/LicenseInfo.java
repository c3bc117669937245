/*
 * Immutable holder for one license source: its DeviceState, a title, a link and the content. All
 * four are set once in the constructor, are exposed as public final fields and are not checked for
 * null.
 */
package com.welvelia.android.theme.legal.model;

import com.welvelia.android.theme.content.model.DeviceState;

/**
 * <p>
 * Spécification d'une source de licenses.
 * </p>
 */
public class LicenseInfo {

    /**
     * Source
     */
    public final DeviceState source ;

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

    public LicenseInfo(DeviceState source, String title, String link, String content) {
        this.source = source;
        this.title = title;
        this.link = link;
        this.content = content;
    }

}
