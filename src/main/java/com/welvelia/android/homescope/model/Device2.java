/*
 * Holds one sensor or device parsed from JSON: its identity, radio and battery readings, detector
 * mode, categories, status and icon names. fromJson reads the sid key for the id, then
 * fillFromJson copies every other field onto that same object; the protected constructor lets
 * subclasses reuse fillFromJson with their own instance. After parsing, only mode and name can
 * change, through their setters. The icon names are kept raw and turned into URLs on each call by
 * SensorIcons.resolveImageUrl with the caller's Context. Equality and hashing use deviceId alone.
 */
package com.welvelia.android.homescope.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

import com.welvelia.android.homescope.ui.icons.SensorIcons;

public class Device2 {
    /** Logger */
    private static final Logger LOG = LoggerFactory.getLogger(Device2.class);

    public final int deviceId;

    private int routerDeviceId = -1;
    private String macAddress = null;
    private DeviceType type = DeviceType.UNKNOWN;
    private String model = null;
    private String version = null;
    private String name;

    private String longName;
    private String nameGen;
    private boolean nameable;

    private int battery = 0;
    private int signal = 0;
    private DetectorUsage mode = DetectorUsage.UNKNOWN;
    private String lastTrigger = null;

    private int triggerValue;
    private List<Category> categories = new ArrayList<>();
    private DeviceStatus status = DeviceStatus.UNKNOWN;

    private String iconBrand = null;
    private String iconSystem = null;
    private String iconOn = null;
    private String iconOff = null;
    private String iconLevel = null;
    private String iconBm = null;
    private String iconOnOff = null;

    protected Device2(int pDeviceId) {
        deviceId = pDeviceId;
    }

    /**
     * Keys read with get methods are required: a missing stype, sname, slname, snamegen, sbatt,
     * ssign, smode, strig, scats or sstat throws JSONException. pDevice is then left filled only
     * up to that key. The same object is returned so callers can chain.
     */
    protected static Device2 fillFromJson(Device2 pDevice, JSONObject pJson) throws JSONException {
        // routerDeviceId stays -1 when srrdid is absent; optional string keys read with a null
        // fallback leave the field null rather than empty.
        pDevice.routerDeviceId = (int)pJson.optLong("srrdid", -1);
        pDevice.macAddress = pJson.optString("smac", null);
        // stype must be an exact DeviceType constant name, because valueOf is used here rather
        // than DeviceType.fromWireName. An unknown name throws IllegalArgumentException, which the
        // JSONException catch in fromJson does not handle.
        String type = pJson.getString("stype");
        pDevice.type = DeviceType.valueOf(type);
        pDevice.model = pJson.optString("smodel", null);
        pDevice.version = pJson.optString("sver", null);
        pDevice.name = pJson.getString("sname");

        pDevice.longName = pJson.getString("slname");
        pDevice.nameGen = pJson.getString("snamegen");
        pDevice.nameable = pJson.optBoolean("snameable", false);

        pDevice.battery = (int)pJson.getLong("sbatt");
        pDevice.signal = (int)pJson.getLong("ssign");
        // smode is matched the same way, against DetectorUsage constant names.
        String mode = pJson.getString("smode");
        pDevice.mode = DetectorUsage.valueOf(mode);
        pDevice.lastTrigger = pJson.optString("slasttrig", null);
        pDevice.triggerValue = (int)pJson.getLong("strig");

        pDevice.categories = Category.parseCategories(pJson.getString("scats"));
        // Case is ignored; an empty or unknown sstat (a sensor listed without a status) gives UNKNOWN.
        pDevice.status = DeviceStatus.parse(pJson.getString("sstat"));
        pDevice.iconBrand = pJson.optString("sicbrand", null);
        pDevice.iconSystem = pJson.optString("sicsys", null);
        pDevice.iconOn = pJson.optString("sicon", null);
        pDevice.iconOff = pJson.optString("sicoff", null);
        pDevice.iconLevel = pJson.optString("siclvl", null);
        pDevice.iconBm = pJson.optString("sicbm", null);
        pDevice.iconOnOff = pJson.optString("siconoo", null);
        return pDevice;
    }

    public static Device2 fromJson(JSONObject pJson) {
        Device2 d = null;
        try {
            // deviceId comes from sid; any JSONException, in the id or in fillFromJson, discards
            // the half-built device and returns null.
            int deviceId = pJson.getInt("sid");
            d = new Device2(deviceId);
            fillFromJson(d, pJson);
        } catch (JSONException pE) {
            return null;
        }
        return d;
    }

    public static List<Device2> castList(Object pList) {
        return (List<Device2>) pList;
    }

    /**
     * Returns the same name field as getName, including any value set by setName.
     */
    public String getDisplayName() {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setMode(DetectorUsage mode) {
        this.mode = mode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean hasCategory(Category pCategory) {
        // Relies on Category equality through List.contains; an empty categories list gives false
        // for every category.
        return this.categories.contains(pCategory);
    }

    public boolean hasCustomIcons() {
        // Both the iconBm and the iconOnOff names must be non-empty; either one alone is not
        // enough.
        return !TextUtils.isEmpty(iconBm) && !TextUtils.isEmpty(iconOnOff);
    }

    public boolean isPirCamera() {
        return type == DeviceType.PIR_CAMERA;
    }

    public boolean isNameable() {
        return nameable;
    }

    public int getBattery() {
        return battery;
    }

    public int getSignal() {
        return signal;
    }

    public DetectorUsage getMode() {
        return mode;
    }

    public String getMac() {
        return macAddress;
    }

    public DeviceStatus getStatus() {
        return status;
    }

    public DeviceType getType() {
        return type;
    }

    public String getModel() {
        return model;
    }

    public String getLocalizedIconBrand(Context pContext) {
        return SensorIcons.resolveImageUrl(pContext, iconBrand);
    }

    public String getLocalizedIconSystem(Context pContext) {
        return SensorIcons.resolveImageUrl(pContext, iconSystem);
    }

    public String getLocalizedIconOn(Context pContext) {
        return SensorIcons.resolveImageUrl(pContext, iconOn);
    }

    public String getLocalizedIconOff(Context pContext) {
        return SensorIcons.resolveImageUrl(pContext, iconOff);
    }

    public String getLocalizedIconLevel(Context pContext) {
        return SensorIcons.resolveImageUrl(pContext, iconLevel);
    }

    public String getLocalizedIconBm(Context pContext) {
        return SensorIcons.resolveImageUrl(pContext, iconBm);
    }

    public String getLocalizedIconOnOff(Context pContext) {
        return SensorIcons.resolveImageUrl(pContext, iconOnOff);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Device2) {
            Device2 d = (Device2) o;
            // Two devices with the same id are equal even if every other field differs, so lookups
            // still match after setName or setMode.
            return (deviceId == d.deviceId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return deviceId;
    }

    @Override
    public String toString() {
        return "";
    }
}
