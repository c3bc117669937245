/*
 * Mutable channel record with a static pair of methods that write a list to JSON array text and
 * read it back. serialize and deserialize use the same four keys, so a list survives a round trip.
 * Null input or any JSON error gives null in both directions.
 */
package com.welvelia.android.sea.update.model.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One notification channel of the update service: its id, its label, whether the user selected
 * it and whether it is selected by default.
 */
public class UpdateInfo {

    public String id;
    public String label;
    public boolean selected;
    public boolean defaultSelected;

    /**
     * Writes the list as a JSON array text; null for a null list.
     */
    public static String serialize(ArrayList<UpdateInfo> list) {
        if (list == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        try {
            for (UpdateInfo info : list) {
                JSONObject item = new JSONObject();
                // A null id or label drops that key, which deserialize turns back into null.
                item.put("id", info.id);
                item.put("label", info.label);
                item.put("selected", info.selected);
                item.put("defaultSelected", info.defaultSelected);
                array.put(item);
            }
        } catch (JSONException e) {
            return null;
        }
        return array.toString();
    }

    /**
     * Reads a list written by serialize; null for a null or unreadable text.
     */
    public static ArrayList<UpdateInfo> deserialize(String text) {
        if (text == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(text);
            ArrayList<UpdateInfo> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // An element that is not an object throws here, which makes the whole read return
                // null.
                JSONObject item = array.getJSONObject(i);
                UpdateInfo info = new UpdateInfo();
                // The has check keeps a missing key as null, where optString alone would return an
                // empty string.
                info.id = item.has("id") ? item.optString("id") : null;
                info.label = item.has("label") ? item.optString("label") : null;
                // A missing or non-boolean value reads as false.
                info.selected = item.optBoolean("selected");
                info.defaultSelected = item.optBoolean("defaultSelected");
                list.add(info);
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }
}
