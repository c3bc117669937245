/*
 * Models an announcement parsed from JSON with short key names, with video details and action
 * options attached later through setters. Three factories read overlapping key sets and return
 * null rather than a partial object when a required key is missing or has the wrong type. Identity
 * is the numeric id alone: equals and hashCode ignore every other field.
 */
package com.welvelia.android.homescope.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Announcement {

    private static final Logger LOG = LoggerFactory.getLogger(Announcement.class);

    /**
     * Read from "aid" with getInt, so only values in int range are parsed.
     */
    public final long announcementId;
    private String description = null;
    private String date = null;
    private String picture = null;
    /**
     * Non-zero means new; it stays 0 in objects built by parseBasic.
     */
    private int newFlag = 0;
    /**
     * Filled only through setDetails and setOptions; both lists stay null until then.
     */
    private List<VideoInfo> details = null;
    private List<ActionItem> options = null;

    private Announcement(final long announcementId) {
        this.announcementId = announcementId;
    }

    /**
     * Requires all five keys aid, adesc, anew, adate and apic; if any one is missing, the whole
     * result is null.
     */
    public static Announcement parseFull(final JSONObject announcementJson) {
        Announcement result;

        try {
            // getInt throws JSONException for a missing or non-numeric key, and the catch turns
            // that into a null result.
            final int id = announcementJson.getInt("aid");

            result = new Announcement(id);
            result.description = announcementJson.getString("adesc");
            result.newFlag = announcementJson.getInt("anew");
            result.date = announcementJson.getString("adate");
            result.picture = announcementJson.getString("apic");

        } catch (final JSONException ex) {
            result = null;
        }

        return result;
    }

    /**
     * Reads only aid, adesc and adate, so picture stays null and isNew returns false.
     */
    public static Announcement parseBasic(final JSONObject announcementJson) {
        Announcement result;

        try {
            final int id = announcementJson.getInt("aid");

            result = new Announcement(id);
            result.description = announcementJson.getString("adesc");
            result.date = announcementJson.getString("adate");

        } catch (final JSONException ex) {
            result = null;
        }

        return result;
    }

    public static List<Announcement> castToList(final Object obj) {
        // Unchecked cast; element types are not checked here.
        return (List<Announcement>) obj;
    }

    /**
     * Reads the same five keys as parseFull in a different order, so it accepts and rejects the
     * same input.
     */
    public static Announcement parseAlt(final JSONObject announcementJson) {
        Announcement result;

        try {
            final int id = announcementJson.getInt("aid");

            result = new Announcement(id);
            result.description = announcementJson.getString("adesc");
            result.date = announcementJson.getString("adate");
            result.picture = announcementJson.getString("apic");
            result.newFlag = announcementJson.getInt("anew");

        } catch (final JSONException ex) {
            result = null;
        }

        return result;
    }

    public String getDescription() {
        return description;
    }

    public void setDetails(final List<VideoInfo> details) {
        this.details = details;
    }

    public String getDate() {
        return date;
    }

    public void setOptions(final List<ActionItem> options) {
        this.options = options;
    }

    public String getPicture() {
        return picture;
    }

    public boolean isNew() {
        // Any non-zero value counts as new, not only 1.
        return newFlag != 0;
    }

    public List<VideoInfo> getDetails() {
        return details;
    }

    public List<ActionItem> getOptions() {
        return options;
    }


    @Override
    public boolean equals(final Object o) {
        boolean result = false;

        if (o instanceof Announcement) {
            final Announcement other = (Announcement) o;

            if (announcementId == other.announcementId) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves.
        return (int) (announcementId ^ (announcementId >>> 32));
    }

    @Override
    public String toString() {
        // Returns an empty string, so logging an announcement prints no field values.
        return "";
    }
}
