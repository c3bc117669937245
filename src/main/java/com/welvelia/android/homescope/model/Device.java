/*
 * Extends Device2 with unit, power, level, color and ambiance data read from optional JSON keys.
 * fromJson builds the base part through fillFromJson, reads each extra key with a default, and
 * copies id, color and brightness into an owned Ambiance whose comparison mode depends on whether
 * the type is HUE_LUX. updateAmbiance keeps the raw fields and that Ambiance in step afterwards.
 * getStatusText and getName build display text from status, power state and unit name.
 */
package com.welvelia.android.homescope.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Device extends Device2 {

    private static final Logger LOG = LoggerFactory.getLogger(Device.class);

    private String unitName = null;
    private String macAddress = null;
    private boolean enabled = false;
    /**
     * Integer.MIN_VALUE marks a value absent from the JSON, for this and the int fields below.
     */
    private int level = Integer.MIN_VALUE;
    private int powerState = Integer.MIN_VALUE;
    private int hidden = Integer.MIN_VALUE;
    private int brightness = Integer.MIN_VALUE;
    private int color = Integer.MIN_VALUE;
    /**
     * Starts at Integer.MIN_VALUE, but fromJson replaces it with -1 when "auidcc" is missing,
     * which is Ambiance's unset id.
     */
    private long ambianceId = Integer.MIN_VALUE;

    /**
     * Owned instance that is never replaced; updateAmbiance copies into it, so references obtained
     * from getAmbiance see the changes.
     */
    private final Ambiance ambiance = new Ambiance();

    protected Device(final int deviceId) {
        super(deviceId);
    }

    public static Device fromJson(final JSONObject jsonItem) {

        Device result;

        try {
            // Only "sid" is required here; a missing sid, or any JSONException from fillFromJson,
            // makes the result null.
            final int deviceId = jsonItem.getInt("sid");

            result = new Device(deviceId);
            fillFromJson(result, jsonItem);
            result.unitName = jsonItem.optString("aunam", null);
            result.macAddress = jsonItem.optString("aumac", null);
            result.ambianceId = jsonItem.optLong("auidcc", -1);
            // A missing "auc" defaults to 1, so a device is enabled unless the key says otherwise.
            result.enabled = (int) jsonItem.optLong("auc", 1) == 1;
            result.level = (int) jsonItem.optLong("aulev", Integer.MIN_VALUE);
            result.powerState = (int) jsonItem.optLong("auono", Integer.MIN_VALUE);
            result.hidden = (int) jsonItem.optLong("auhid", Integer.MIN_VALUE);
            result.brightness = (int) jsonItem.optLong("aubri", Integer.MIN_VALUE);
            result.color = (int) jsonItem.optLong("aucol", Integer.MIN_VALUE);
            result.ambiance.setAmbianceId(result.ambianceId);
            // setColor masks to 24 bits, so the ambiance color drops any high byte the raw color
            // field keeps, and an absent color (MIN_VALUE) becomes 0 there.
            result.ambiance.setColor(result.color);
            result.ambiance.setBrightness(result.brightness);
            // HUE_LUX devices compare ambiances by brightness rather than by id.
            result.ambiance.setBrightnessOnly(result.getType() == DeviceType.HUE_LUX);

        } catch (final JSONException ex) {
            result = null;
        }

        return result;
    }

    public static List<Device> castToList(final Object obj) {
        return (List<Device>) obj;
    }

    public String getStatusText(final Context context) {

        String result;

        // An unreachable or unknown status always shows the off text; otherwise the level text
        // comes first and on/off is the fallback.
        if (getStatus() != DeviceStatus.UNREACHABLE && getStatus() != DeviceStatus.UNKNOWN) {
            result = getLocalizedIconLevel(context);
            if (TextUtils.isEmpty(result)) {
                // Only powerState 1 counts as on; an absent state (MIN_VALUE) shows the off text.
                result = powerState == 1 ? getLocalizedIconOn(context) : getLocalizedIconOff(context);
            }
        } else {
            result = getLocalizedIconOff(context);
        }
        return result;
    }

    public void updateAmbiance(final Ambiance ambiance) {
        this.ambianceId = ambiance.getAmbianceId();
        this.color = ambiance.getColor();
        this.brightness = ambiance.getBrightness();
        // copyFrom also copies the source's label and brightnessOnly flag, which replaces the
        // HUE_LUX-based flag set in fromJson.
        this.ambiance.copyFrom(ambiance);
    }

    @Override
    public String getMac() {
        return macAddress;
    }

    public int getLevel() {
        return level;
    }

    public int getPowerState() {
        return powerState;
    }

    @Override
    public String getName() {
        // With unitName "Hall" the result is getDisplayName() + " (Hall)"; an empty or null unit
        // name falls back to the inherited name.
        return TextUtils.isEmpty(unitName) ? super.getName() : getDisplayName() + " (" + unitName + ")";
    }

    public Ambiance getAmbiance() {
        return ambiance;
    }

    @Override
    public String toString() {
        return "";
    }

    public boolean isActive() {
        // Active when the device has custom icons or its type supplies a non-zero background icon
        // resource.
        return hasCustomIcons() || getType().getBackgroundIcon() != 0;
    }
}
