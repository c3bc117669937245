/*
 * Models a camera parsed from JSON: id, title, model, MAC address and a set of feature and alarm
 * flags kept as 0/1 integers. fromJson needs every key and returns null if any is missing or has
 * the wrong type. Flag getters treat only 1 as true and setters write 1 or 0, so any other JSON
 * value reads as false. The thumbnail bitmap is held through a soft reference and can be cleared
 * under memory pressure. Equality and hashing use only cameraId.
 */
package com.welvelia.android.homescope.model;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Camera2 {

    private static final Logger LOG = LoggerFactory.getLogger(Camera2.class);

    /**
     * Parsed from "cid" with getInt, so it always fits in an int.
     */
    public final long cameraId;
    private String title = null;
    private String model = null;
    private String macAddress = null;
    /**
     * Each flag field holds the raw JSON integer until a setter overwrites it with 1 or 0.
     */
    private int locked = 0;
    private int motion = 0;
    private int zoneEnabled = 0;
    private int doorbell = 0;
    private int soundDetected = 0;
    private int accessPoint = 0;
    private int recording24h = 0;
    private int dayAlarm = 0;
    private int personAlarm = 0;
    private int favourite = 0;
    /**
     * With a soft reference the garbage collector may reclaim the bitmap, after which getThumbnail
     * returns null.
     */
    private SoftReference<Bitmap> thumbnail = null;

    private Camera2(final long cameraId) {
        this.cameraId = cameraId;
    }

    public static Camera2 fromJson(final JSONObject cameraJson) {

        Camera2 result;

        try {
            // If any of the fourteen keys is missing or not an int, a JSONException is thrown and
            // the result is null.
            final int id = cameraJson.getInt("cid");

            result = new Camera2(id);
            result.title = cameraJson.getString("ctit");
            result.model = cameraJson.getString("cmod");
            result.macAddress = cameraJson.getString("cma");
            result.recording24h = cameraJson.getInt("cr24");
            result.dayAlarm = cameraJson.getInt("cda");
            result.personAlarm = cameraJson.getInt("cpda");
            result.favourite = cameraJson.getInt("cf");
            result.accessPoint = cameraJson.getInt("cap");
            result.doorbell = cameraJson.getInt("cpb");
            result.soundDetected = cameraJson.getInt("cps");
            result.motion = cameraJson.getInt("clm");
            result.locked = cameraJson.getInt("cls");
            result.zoneEnabled = cameraJson.getInt("czo");

        } catch (final JSONException ex) {
            result = null;
        }

        return result;
    }

    public static List<Camera2> castToList(final Object obj) {
        // Unchecked cast; element types are not checked here.
        return (List<Camera2>) obj;
    }

    public static boolean matchesLegacyModel(final String modelName) {
        // Suffix match, so any model name ending in 8221 matches; null returns false.
        return modelName != null && modelName.endsWith("8221");
    }

    public static boolean matchesRc8061(final String modelName) {
        // Exact, case-sensitive match on one model name; null returns false.
        return modelName != null && "WIFICAM_SFR_RC8061".equals(modelName);
    }

    public void setThumbnail(final Bitmap thumbnail) {
        // Wraps the bitmap in a new soft reference on each call; passing null makes getThumbnail
        // return null.
        this.thumbnail = new SoftReference<>(thumbnail);
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setPersonAlarm(final boolean isPersonAlarm) {
        this.personAlarm = isPersonAlarm ? 1 : 0;
    }

    public boolean isDoorbell() {
        // Only exactly 1 counts as true; a JSON value of 2 reads as false, and the same holds for
        // every flag getter.
        return doorbell == 1;
    }

    public boolean isDayAlarm() {
        return dayAlarm == 1;
    }

    public void setFavourite(final boolean isFavourite) {
        this.favourite = isFavourite ? 1 : 0;
    }

    public boolean isPersonAlarm() {
        return personAlarm == 1;
    }

    public void setDayAlarm(final boolean isDayAlarm) {
        this.dayAlarm = isDayAlarm ? 1 : 0;
    }

    public boolean isFavourite() {
        return favourite == 1;
    }


    public void setLocked(final boolean locked) {
        this.locked = locked ? 1 : 0;
    }

    public boolean isSoundDetected() {
        return soundDetected == 1;
    }

    public void setMotion(final boolean motion) {
        this.motion = motion ? 1 : 0;
    }

    public boolean isZoneEnabled() {
        return zoneEnabled == 1;
    }

    public void setAccessPoint(final boolean accessPoint) {
        this.accessPoint = accessPoint ? 1 : 0;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setRecording24h(final boolean recording24h) {
        this.recording24h = recording24h ? 1 : 0;
    }

    public String getTitle() {
        return title;
    }

    public String getModel() {
        return model;
    }

    public boolean isLocked() {
        return locked == 1;
    }

    public boolean isMotion() {
        return motion == 1;
    }

    public boolean isAccessPoint() {
        return accessPoint == 1;
    }

    public boolean isRecording24h() {
        return recording24h == 1;
    }

    public Bitmap getThumbnail() {
        // Null both when no thumbnail was set and when the collector has cleared it.
        return thumbnail != null ? thumbnail.get() : null;
    }

    public boolean isLegacyModel() {
        // Delegates to the static check, so a null model gives false.
        return matchesLegacyModel(model);
    }

    public boolean isRc8061Model() {
        return matchesRc8061(model);
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = false;

        if (o instanceof Camera2) {
            final Camera2 comp = (Camera2) o;

            if (cameraId == comp.cameraId) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits with XOR of its halves.
        return (int) (cameraId ^ (cameraId >>> 32));
    }

    @Override
    public String toString() {
        // Returns an empty string, so logging a camera prints no field values.
        return "";
    }
}
