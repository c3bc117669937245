/*
 * Parses a scenario from JSON through the private constructor. sid, sname and sdet are required,
 * so a missing one makes fromJson return null; the remaining keys are optional. Only the name is
 * exposed through a getter.
 */
package com.welvelia.android.homescope.model;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

public final class Scenario {
    /** Logger */
    private static final Logger LOG = LoggerFactory.getLogger(Scenario.class);

    public final int scenarioId;

    private String name = null;
    private String details = null;
    private String activeText = null;
    private int active = 0;
    private int editable = 0;
    private int triggerId = Integer.MIN_VALUE;

    private Scenario(int pScenarioId) {
        scenarioId = pScenarioId;
    }

    public static Scenario fromJson(JSONObject pJson) {
        Scenario s = null;
        try {
            int scenarioId = pJson.getInt("sid");
            s = new Scenario(scenarioId);
            s.name = pJson.getString("sname");
            s.details = pJson.getString("sdet");
            s.activeText = pJson.optString("sacti", null);
            // A missing or non-numeric sact, sedit or stid leaves Integer.MIN_VALUE as a marker,
            // not the 0 set in the field declarations. activeText stays null when sacti is absent.
            s.active = pJson.optInt("sact", Integer.MIN_VALUE);
            s.editable = pJson.optInt("sedit", Integer.MIN_VALUE);
            s.triggerId = pJson.optInt("stid", Integer.MIN_VALUE);

        } catch (JSONException pE) {
            return null;
        }
        return s;
    }

    public static List<Scenario> castList(Object pList) {
        return (List<Scenario>) pList;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "";
    }
}
