/*
 * Parses a video recording from JSON in two forms: fromJson reads the full record, while
 * fromSummaryJson reads only id, name, date and video URL. Both use the private constructor and
 * return null on any missing required key. Identity for equals and hashCode is recordingId alone.
 */
package com.welvelia.android.homescope.model;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class Recording {
    /** Logger */
    private static final Logger LOG = LoggerFactory.getLogger(Recording.class);

    public final long recordingId;

    private String name = null;
    private String date = null;
    private String picture = null;
    private String videoUrl = null;
    private int duration = 0;
    private int newCount = 0;

    private Recording(long pRecordingId) {
        recordingId = pRecordingId;
    }

    public static Recording fromJson(JSONObject pJson) {
        Recording r = null;
        try {
            // All six keys after rid are required, so a summary-shaped object without rnew, rdur
            // or rpic makes this return null.
            long recordingId = pJson.getInt("rid");
            r = new Recording(recordingId);
            r.name = pJson.getString("rname");
            r.newCount = pJson.getInt("rnew");
            r.date = pJson.getString("rdate");
            r.duration = pJson.getInt("rdur");
            r.picture = pJson.getString("rpic");
            r.videoUrl = pJson.getString("rvid");

        } catch (JSONException pE) {
            return null;
        }
        return r;
    }

    public static List<Recording> castList(Object pList) {
        return (List<Recording>) pList;
    }

    public static Recording fromSummaryJson(JSONObject pJson) {
        Recording r = null;
        try {
            long recordingId = pJson.getInt("rid");
            r = new Recording(recordingId);
            // For a summary, picture stays null and duration and newCount stay 0, so getPicture
            // returns null on these recordings.
            r.name = pJson.getString("rname");
            r.date = pJson.getString("rdate");
            r.videoUrl = pJson.getString("rvid");

        } catch (JSONException pE) {
            return null;
        }
        return r;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getPicture() {
        return picture;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Recording) {
            Recording r = (Recording) o;
            return (recordingId == r.recordingId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, as Long.hashCode does; equal ids always hash
        // alike.
        return ((int) (recordingId ^ (recordingId >>> 32)));
    }

    @Override
    public String toString() {
        return "";
    }
}
