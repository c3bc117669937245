/*
 * Immutable pair of a display name and a voice type string, whose toString returns only the name
 * so it can be shown directly as text.
 */
package com.welvelia.android.homescope.model;

/**
 * A voice a camera can speak with (text to speech): its title and the number the camera knows it
 * by.
 */
public class Voice {

    public final String name;
    public final String voiceType;

    public Voice(String name, String voiceType) {
        this.name = name;
        this.voiceType = voiceType;
    }

    @Override
    public String toString() {
        return name;
    }
}
