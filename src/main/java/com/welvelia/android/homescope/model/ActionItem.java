/*
 * Builds an action from a JSON object and compares actions by their id alone. fromJson is the only
 * way to create one, because the constructor is private. value and actionType are set only there
 * and are read back through getters.
 */
package com.welvelia.android.homescope.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action item
 *
 */

public final class ActionItem {
    /** Logger */
    private static final Logger LOG = LoggerFactory.getLogger(ActionItem.class);

    public final long actionId;

    private String value = null;
    private AlertConfig.MsisdnType actionType = null;

    private ActionItem(long pActionId) {
        actionId = pActionId;
    }

    public static ActionItem fromJson(JSONObject pJson) {
        ActionItem a = null;
        try {
            // aid and rval are required, so a missing key makes fromJson return null. rtype is
            // optional, and optString passes an empty string to fromName when it is absent.
            long actionId = pJson.getInt("aid");
            a = new ActionItem(actionId);
            a.value = pJson.getString("rval");
            a.actionType = AlertConfig.MsisdnType.fromName(pJson.optString("rtype"));

        } catch (JSONException pE) {
            return null;
        }
        return a;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ActionItem) {
            ActionItem a = (ActionItem) o;
            return (actionId == a.actionId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, as Long.hashCode does, so equal ids always
        // hash alike.
        return ((int) (actionId ^ (actionId >>> 32)));
    }

    @Override
    public String toString() {
        return "";
    }

    public String getValue() {
        return value;
    }

    public AlertConfig.MsisdnType getActionType() {
        return actionType;
    }
}
