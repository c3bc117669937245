/*
 * Read-only pair of entry lists, one for tablets and one for phones, each null when not filled.
 */
package com.welvelia.android.theme.content.model;

import java.util.List;

/**
 * Tutorial settings of the content server (tutorial.json): the entries shown on tablets and on
 * phones.
 */
public class TutorialSettings {

    private List<CameraSupport> tabletEntries;
    private List<CameraSupport> mobileEntries;

    public List<CameraSupport> getTabletEntries() {
        return tabletEntries;
    }

    public List<CameraSupport> getMobileEntries() {
        return mobileEntries;
    }
}
