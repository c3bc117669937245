/*
 * Parses a home record from JSON and exposes its description, its date and a picture URL resolved
 * against a Context. fromJson is the only entry point, because the constructor is private. Two
 * homes are equal when their ids match.
 */
package com.welvelia.android.homescope.model;

import android.content.Context;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

import com.welvelia.android.homescope.ui.icons.SensorIcons;

@SuppressWarnings("unused")
public final class Home {
    /** Logger */
    private static final Logger LOG = LoggerFactory.getLogger(Home.class);

    public final int homeId;

    private String description = null;
    private String picture = null;
    private String date = null;

    private Home(int pHomeId) {
        homeId = pHomeId;
    }

    public static Home fromJson(JSONObject pJson) {
        Home h = null;
        try {
            // hid, hdesc, hpic and hdate are all required; a missing one makes fromJson return
            // null rather than a partly filled home.
            int homeId = pJson.getInt("hid");
            h = new Home(homeId);
            h.description = pJson.getString("hdesc");
            h.picture = pJson.getString("hpic");
            h.date = pJson.getString("hdate");

        } catch (JSONException pE) {
            return null;
        }
        return h;
    }

    public static List<Home> castList(Object pList) {
        return (List<Home>) pList;
    }

    public String getDescription() {
        return description;
    }

    public String getLocalizedPicture(Context pContext) {
        // The raw hpic value is kept and handed to SensorIcons.resolveImageUrl on every call; no
        // URL is cached.
        return SensorIcons.resolveImageUrl(pContext, picture);
    }

    public String getDate() {
        return date;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Home) {
            Home h = (Home) o;
            return (homeId == h.homeId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return ((int) (homeId ^ (homeId >>> 32)));
    }

    @Override
    public String toString() {
        return "";
    }
}
