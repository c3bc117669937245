/*
 * Extends Device2 with comfort sub-readings, each a ComfortIndicator keyed by SensorValueType.
 * fromJson fills the base fields, then walks the required "comsubarray" and keeps only entries
 * that carry an icon or a value. getSubItem looks one up by type, and listSubItems returns them in
 * the enum's declaration order rather than the JSON order.
 */
package com.welvelia.android.homescope.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Station extends Device2 {

    private static final Logger LOG = LoggerFactory.getLogger(Station.class);
    /**
     * At most one indicator per value type; a later array entry with the same type replaces an
     * earlier one.
     */
    private final Map<SensorValueType, ComfortIndicator> subItems = new HashMap<>();

    protected Station(final int deviceId) {
        super(deviceId);
    }

    public static Station fromJson(final JSONObject jsonItem) {

        Station result;

        try {
            final int deviceId = jsonItem.getInt("sid");

            result = new Station(deviceId);
            fillFromJson(result, jsonItem);
            // A missing array, or a sub-item without "comsubnam", throws JSONException and makes
            // the whole station null.
            final JSONArray subItemArray = jsonItem.getJSONArray("comsubarray");
            for (int i = 0; i < subItemArray.length(); ++i) {

                final JSONObject subItemObject = subItemArray.getJSONObject(i);
                final SensorValueType valueType = SensorValueType.fromDisplayName(subItemObject.getString("comsubnam"));
                final String displayIcon = subItemObject.optString("comsubico", null);
                final String label = subItemObject.optString("comsubval", null);

                // Entries with neither icon nor value are skipped, so getSubItem returns null for
                // their type.
                if(label != null || displayIcon != null) {
                    result.subItems.put(valueType, new ComfortIndicator(valueType, displayIcon, label));
                }
            }
        } catch (final JSONException ex) {
            result = null;
        }
        return result;
    }

    public static List<Station> castToList(final Object obj) {
        return (List<Station>) obj;
    }

    @Override
    public String toString() {
        return "";
    }

    public ComfortIndicator getSubItem(final SensorValueType valueType) {
        return subItems.get(valueType);
    }

    public boolean hasClimateSensor() {
        final DeviceType deviceType = getType();

        // Only these two device types count as climate sensors.
        return deviceType == DeviceType.TEMP_HUM
                || deviceType == DeviceType.NETATMO;
    }

    public List<ComfortIndicator> listSubItems() {

        final List<ComfortIndicator> itemList = new ArrayList<>();

        // Walks the enum rather than the map, so the output order follows SensorValueType
        // declaration order.
        for (final SensorValueType t : SensorValueType.values()) {
            final ComfortIndicator item = subItems.get(t);

            if (item != null) {
                itemList.add(item);
            }
        }
        return itemList;
    }
}
