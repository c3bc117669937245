/*
 * Turns a "Sensors" SAX stream into two results. When that element opens, its attributes are read
 * into an AlertConfig that goes straight to the SensorListener. Its "Sensor" children become JSON
 * objects: the start tag sets keys from attributes, and child end tags add keys from the buffered
 * text. A "Sensor" joins the list only if a known device type was recorded. "sensorValues" and
 * "sensorValue" build a nested array inside the current sensor, and closing "Sensors" hands the
 * list to the JsonListListener. The text buffer is cleared at each start tag that openTag does not
 * consume, so each end tag sees only its own text.
 */
package com.welvelia.android.homescope.network;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.listeners.JsonListListener;
import com.welvelia.android.homescope.listeners.SensorListener;
import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.model.DeviceStatus;
import com.welvelia.android.homescope.model.DeviceType;
import com.welvelia.android.homescope.model.DetectorUsage;

/**
 * SAX handler for sensor list.
 */
public class SensorListHandler extends StatusHandler {

	/**
	 * Logger.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(SensorListHandler.class);

	/**
	 * Sensor hash.
	 */
	private static final int SENSORS_HASH = "Sensors".hashCode();

	/**
	 * Callback.
	 */
	private JsonListListener listener;

	/**
	 * Device callback.
	 */
	private SensorListener deviceListener;

	/**
	 * List of sensors.
	 */
	private List<JSONObject> sensors;

	/**
	 * Current sensor.
	 */
	private JSONObject currentSensor;

	/**
	 * Inside sensor section.
	 */
	private boolean inSensors;

	/**
	 * Current characters.
	 */
	private final StringBuilder text;

	/**
	 * Constructor.
	 *
	 * @param cb
	 *            callback.
	 * @param device
	 *            device callback.
	 */
	public SensorListHandler(final JsonListListener cb, final SensorListener device) {
		// Both listeners may be null: without the device listener no AlertConfig is built, and
		// without the list listener the sensors are parsed but never delivered.
		listener = cb;
		deviceListener = device;
		sensors = null;
		currentSensor = null;
		inSensors = false;
		text = new StringBuilder();
	}

	@Override
	public void characters(final char[] ch, final int start, final int length) {
		// Text arrives in chunks across calls, so it is appended, and only when collectText
		// returns false.
		if (!collectText(ch, start, length)) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String name)
			throws SAXException {
		if (localName != null && !finishTag(uri, localName, name)) {
			// Child tags are matched by local name alone, whatever their parent, so for example
			// any "name" element inside "Sensors" overwrites sname of the current sensor.
			if (inSensors) {
				// Analyze XML
				final SensorTag tag = SensorTag.fromTag(localName);
				if (tag != null) {
					switch (tag) {
						case DEVICE_TYPE:
							// Only a type other than UNKNOWN sets stype, and the SENSOR end case
							// drops sensors without stype, so a sensor whose deviceType is unknown
							// or absent never reaches the list.
							final DeviceType type = DeviceType.fromWireName(text.toString());
							if (type != DeviceType.UNKNOWN) {
								putJson(currentSensor, "stype", type.name());
							}

							break;
						case DEVICE_MODEL:
							putJson(currentSensor, "smodel", text.toString());

							break;
						case STATUS:
							// The enum constant's name is stored, not the raw text, so consumers
							// see the names of DeviceStatus constants.
							putJson(currentSensor, "sstat", DeviceStatus.parse(text.toString())
									.name());

							break;
						case DEVICE_VERSION:
							putJson(currentSensor, "sver", textOr(text, null));

							break;
						case CATEGORIES:
							putJson(currentSensor, "scats", text.toString());

							break;
						case LAST_TRIGGER_TIME:
							putJson(currentSensor, "slasttrig", textOr(text, null));

							break;
						case CUSTOM_MODE:
							// As with status, the DetectorUsage constant's name is stored rather
							// than the raw code.
							putJson(currentSensor, "smode", DetectorUsage.fromCode(text.toString())
									.name());

							break;
						case BATTERY_LEVEL:
							putJson(currentSensor, "sbatt", parseIntOr(text, -1));

							break;
						case SIGNAL_LEVEL:
							putJson(currentSensor, "ssign", parseIntOr(text, -1));

							break;
						case NAME:
							putJson(currentSensor, "sname", textOr(text, null));

							break;
						case LONG_NAME:
							putJson(currentSensor, "slname", textOr(text, null));

							break;
						case NAME_GENDER:
							putJson(currentSensor, "snamegen", textOr(text, null));

							break;
						case DEVICE_MAC:
							// Locale.US keeps lower-casing independent of the device language; for
							// example " AA:BB:CC " becomes "aa:bb:cc".
							putJson(currentSensor, "smac", text.toString().trim().toLowerCase(Locale.US));

							break;
						case ICON_BACKGROUND_MASK:
							putJson(currentSensor, "sicbm", textOr(text, null));

							break;
						case ICON_LEVEL:
							putJson(currentSensor, "siclvl", textOr(text, null));

							break;
						case ICON_ON_OUTLINE:
							putJson(currentSensor, "siconoo", textOr(text, null));

							break;
						case ICON_ON:
							putJson(currentSensor, "sicon", textOr(text, null));

							break;
						case ICON_OFF:
							putJson(currentSensor, "sicoff", textOr(text, null));

							break;
						case ICON_SYSTEM:
							putJson(currentSensor, "sicsys", textOr(text, null));

							break;
						case TRIGGER:
							putJson(currentSensor, "strig", parseIntOr(text, -1));

							break;
						case SENSOR:
							// Sensor may not have a type
							if (currentSensor.optString("stype", null) != null) {
								sensors.add(currentSensor);
							}

							break;
						case SENSOR_VALUE:
							// Set value of the last sensor value entry
							try {
								final JSONArray val = currentSensor.getJSONArray("comsubarray");
								// This fills the entry that the matching sensorValue start tag
								// just appended, so start and end pair up by position. A missing
								// comsubarray, or an empty one (index -1), throws JSONException,
								// which is swallowed, and the value is lost.
								final JSONObject lastVal = val.getJSONObject(val.length() - 1);
								lastVal.put("comsubval", textOr(text, null));
							} catch (final JSONException e) {
								// Ignore
							}
							break;
						case SENSORS:
							// Notify listener
							if (listener != null) {
								try {
									// The wrapping lets the listener's checked exception leave
									// endElement, which may only throw SAXException; an empty list
									// is still delivered.
									listener.onListLoaded(sensors);
								} catch (final ServiceException e) {
									throw new SAXException(e);
								}
							}

							break;

						default:
							// Ignore
							break;
					}
				}
			}
		}
	}

	@SuppressWarnings("boxing")
	@Override
	public void startElement(final String uri, final String localName, final String name,
			final Attributes attributes) throws SAXException {
		if (localName != null && !openTag(uri, localName, name, attributes)) {
			// Alarm device
			if (localName.hashCode() == SENSORS_HASH) {
				inSensors = true;
				// Each "Sensors" element starts a fresh list, replacing any earlier one.
				sensors = new ArrayList<JSONObject>();
				readAlarmDevice(deviceListener, attributes);
			}

			// Clear text
			text.setLength(0);

			// Analyze XML
			if (inSensors) {
				final SensorTag tag = SensorTag.fromTag(localName);
				if (tag != null) {
					switch (tag) {
						case SENSOR:
							currentSensor = new JSONObject();

							// sid is always written, as -1 when the fallback applies, while
							// rrd_id, nameable and brand only add keys when present.
							final int id = getIntAttribute(attributes, "id", -1);
							putJson(currentSensor, "sid", id);

							final int rrdId = getIntAttribute(attributes, "rrd_id", -1);
							if (rrdId != -1) {
								putJson(currentSensor, "srrdid", rrdId);
							}
							final int nameable = getIntAttribute(attributes, "nameable", -1);
							if (nameable != -1) {
								// nameable="1" gives true and any other number gives false; when
								// the fallback -1 is returned, the key is left out.
								putJson(currentSensor, "snameable", nameable == 1);
							}

							final String brand = getStringAttribute(attributes, "brand", null);
							if (brand != null) {
								putJson(currentSensor, "sicbrand", brand);
							}

							break;
						case AUTOMATION:
							// SAX returns null for an absent attribute, so without "controllable"
							// the sensor gets none of the au keys.
							if (attributes.getValue("controllable") != null) {
								putJson(currentSensor, "auc",
										getIntAttribute(attributes, "controllable", Integer.MIN_VALUE));
								putJson(currentSensor, "auono",
										getIntAttribute(attributes, "on_off", Integer.MIN_VALUE));
								putJson(currentSensor, "aulev",
										getIntAttribute(attributes, "level", Integer.MIN_VALUE));
								putJson(currentSensor, "aumac",
										getStringAttribute(attributes, "mac", ""));
								putJson(currentSensor, "aunam",
										getStringAttribute(attributes, "unitname", ""));
								putJson(currentSensor, "auhid",
										getIntAttribute(attributes, "hub_id", Integer.MIN_VALUE));
								putJson(currentSensor, "aubri",
										getIntAttribute(attributes, "brightness", Integer.MIN_VALUE));
								putJson(currentSensor, "auidcc",
										getIntAttribute(attributes, "custom_color_id", -1));
								// White is the result both when no color is given and when
								// parseColor rejects the text; for example "#FF0000" gives
								// 0xFFFF0000, while "notacolor" throws IllegalArgumentException
								// and keeps white.
								int iColor = Color.WHITE;
								final String color = getStringAttribute(attributes, "color",
										"#FFFFFF");
								try {
									iColor = Color.parseColor(color);
								} catch (final IllegalArgumentException iae) {
									// Invalid color, keep white
								}
								putJson(currentSensor, "aucol", iColor);
							}

							break;

						case SENSOR_VALUES:
							try {
								// A new empty array replaces any earlier one, so values from a
								// repeated "sensorValues" block are discarded.
								currentSensor.put("comsubarray", new JSONArray());
							} catch (final JSONException jsone) {
								// Ignore
							}

							break;

						case SENSOR_VALUE:
							try {
								final JSONArray val = currentSensor.getJSONArray("comsubarray");
								final JSONObject newVal = new JSONObject();
								// getValue returns null for a missing attribute, and org.json's
								// put with a null value leaves the key out.
								newVal.put("comsubnam", attributes.getValue("name"));
								newVal.put("comsubico", attributes.getValue("icon"));
								val.put(newVal);
							} catch (final JSONException jsone) {
								// Ignore
							}

							break;
						default:
							// Ignore
							break;
					}
				}
			}
		}
	}

	/**
	 * Reads an alarm device.
	 *
	 * @param deviceListener
	 *            device callback.
	 * @param attributes
	 *            extracted attributes.
	 * @throws SAXException
	 *             on error.
	 */
	private static void readAlarmDevice(final SensorListener deviceListener,
			final Attributes attributes) throws SAXException {
		// The whole config is built only when there is someone to receive it.
		if (deviceListener != null) {
			// Create config
			final AlertConfig config = new AlertConfig();

			// Common
			final String mac = getStringAttribute(attributes, "mac", null);
			config.setLabel(mac);
			config.setDescription(getStringAttribute(attributes, "model_type", null));
			config.setMsisdn2(getStringAttribute(attributes, "alert_msisdn2", null));

			// Alarm mode
			final String mode = attributes.getValue("alarm_mode");
			// The attribute is upper-cased and passed to valueOf, so a value with no matching
			// constant throws IllegalArgumentException, which is not caught here and ends the
			// parse; an absent attribute gives UNKNOWN.
			config.setAlarmMode(mode != null ? AlertConfig.AlarmMode.valueOf(mode.toUpperCase(Locale.US))
					: AlertConfig.AlarmMode.UNKNOWN);

			// Common information
			config.setEmail1(getStringAttribute(attributes, "alert_email", null));
			config.setEmail2(getStringAttribute(attributes, "alert_email2", null));
			// Flags are true only for the value 1; any other number, or the fallback 0 when
			// absent, gives false.
			config.setBatteryBackup(getIntAttribute(attributes, "battery_backup", 0) == 1);
			// Nb cameras
			config.setCameraCount(getIntAttribute(attributes, "nb_camera", 0));
			config.setExtraRecord(getIntAttribute(attributes, "alert_extra_record", 0) == 1);
			config.setGatewayUnreachable(getIntAttribute(attributes, "gateway_unreachable", 0) == 1);
			config.setGsmBackup(getIntAttribute(attributes, "gsm_backup", 0) == 1);
			// MSISDN 1
			config.setMsisdn1(getStringAttribute(attributes, "alert_msisdn", null));
			// MSISDN 2
			config.setMsisdn2(getStringAttribute(attributes, "alert_msisdn2", null));
			// MSISDN 1 type
			final String smsType = attributes.getValue("alert_msisdn_type");
			// The same valueOf rule as alarm_mode applies to both MSISDN types.
			config.setMsisdn1Type(smsType != null ? AlertConfig.MsisdnType.valueOf(smsType.toUpperCase(Locale.US))
					: AlertConfig.MsisdnType.UNKNOWN);
			// MSISDN 2 type
			final String sms2Type = attributes.getValue("alert_msisdn2_type");
			config.setMsisdn2Type(sms2Type != null ? AlertConfig.MsisdnType.valueOf(sms2Type.toUpperCase(Locale.US))
					: AlertConfig.MsisdnType.UNKNOWN);
			// Planning
			config.setPlanning(getIntAttribute(attributes, "planning", 0) == 1);
			// Planner URL
			config.setPlanningUrl(getStringAttribute(attributes, "planning_url", null));

			// Alert count
			config.setCount(getIntAttribute(attributes, "new_alerts", 0));

			// Alarm device information
			config.setBatteryCharging(getIntAttribute(attributes, "bat_charging", 0) == 1);
			config.setBatteryLevel(getIntAttribute(attributes, "bat_level", 0));
			config.setBatteryLifeMinutes(getIntAttribute(attributes, "bat_low_power_life", 0));
			config.setDongle3gState(getIntAttribute(attributes, "dongle_3g", 0));
			config.setGsmOperator(getStringAttribute(attributes, "gsm_operator", null));
			// The raw attribute value, null when absent, goes to fromName unchanged, with no
			// upper-casing.
			config.setBearer(AlertConfig.Bearer.fromName(attributes.getValue("gsm_bearer")));
			config.setDongleStatus(AlertConfig.DongleStatus.fromName(attributes.getValue("gsm_pin_status")));
			config.setSignalLevel(getIntAttribute(attributes, "gsm_rssi", 0));
			config.setLegrandDongleState(getIntAttribute(attributes, "dongle_legrand", 0));
			config.setHueHubName(getStringAttribute(attributes, "hue_hub_name", null));
			config.setHueHubStatus(getIntAttribute(attributes, "hue_hub_status", 0));
			config.setNetatmoAccount(getStringAttribute(attributes, "netatmo_account", null));
			config.setNetatmoAccountStatus(getIntAttribute(attributes, "netatmo_account_status", 0));
			config.setNetatmoLastUpdate(getStringAttribute(attributes, "netatmo_acccount_last_update", null));

			// Notify listener
			deviceListener.onSensorReceived(config);
		}
	}

	/**
	 * Sensor tags.
	 */
	private static enum SensorTag {

		/**
		 * Sensors tag.
		 */
		SENSORS("Sensors"),

		/**
		 * Sensor tag.
		 */
		SENSOR("Sensor"),
		/**
		 * Device MAC tag.
		 */
		DEVICE_MAC("deviceMac"),
		/**
		 * Device type tag.
		 */
		DEVICE_TYPE("deviceType"),
		/**
		 * Device model tag.
		 */
		DEVICE_MODEL("deviceModel"),
		/**
		 * Device version tag.
		 */
		DEVICE_VERSION("deviceVersion"),
		/**
		 * Name tag.
		 */
		NAME("name"),
		/**
		 * Long name tag.
		 */
		LONG_NAME("long_name"),
		/**
		 * Name gender tag.
		 */
		NAME_GENDER("name_gender"),
		/**
		 * Battery level tag.
		 */
		BATTERY_LEVEL("batteryLevel"),
		/**
		 * Signal level tag.
		 */
		SIGNAL_LEVEL("signalLevel"),
		/**
		 * Custom mode tag.
		 */
		CUSTOM_MODE("customMode"),
		/**
		 * Last trigger time tag.
		 */
		LAST_TRIGGER_TIME("lastTriggerTime"),
		/**
		 * Status tag.
		 */
		STATUS("status"),
		/**
		 * Categories tag.
		 */
		CATEGORIES("categories"),
		/**
		 * Trigger tag.
		 */
		TRIGGER("trigger"),
		/**
		 * Automation tag.
		 */
		AUTOMATION("automation"),
		/**
		 * Icons tag.
		 */
		ICONS("icons"),
		/**
		 * Icon system tag.
		 */
		ICON_SYSTEM("system"),
		/**
		 * Icon on tag.
		 */
		ICON_ON("on"),
		/**
		 * Icon off tag.
		 */
		ICON_OFF("off"),
		/**
		 * Icon level tag.
		 */
		ICON_LEVEL("level"),
		/**
		 * Icon background mask tag.
		 */
		ICON_BACKGROUND_MASK("mask"),
		/**
		 * Icon on outline tag.
		 */
		ICON_ON_OUTLINE("outline"),
		/**
		 * Sensor values tag.
		 */
		SENSOR_VALUES("sensorValues"),

		/**
		 * Sensor value tag.
		 */
		SENSOR_VALUE("sensorValue");

		/**
		 * Tag descriptors.
		 */
		private static final SensorTag[] VALUES = SensorTag.values();

		/**
		 * Tag name.
		 */
		private final String tag;

		/**
		 * Tag name hash code.
		 */
		private final int tagHash;

		/**
		 * Constructor.
		 *
		 * @param t
		 *            tag name.
		 */
		private SensorTag(final String t) {
			// The hash is computed once per constant so that fromTag does not recompute it on
			// every lookup.
			tag = t;

			// Cache hash code
			tagHash = tag.hashCode();
		}

		/**
		 * Returns the tag descriptor for a given tag name.
		 *
		 * @param tag
		 *            tag name.
		 * @return tag descriptor or <code>null</code> if not found.
		 */
		public static SensorTag fromTag(final String tag) {
			SensorTag result = null;
			final int hash = tag.hashCode();
			// A linear scan over every constant runs for each element; the hash test filters
			// cheaply and equals confirms it, and the match is case-sensitive, so "sensors" does
			// not match "Sensors".
			for (final SensorTag descriptor : VALUES) {
				if (descriptor.tagHash == hash && descriptor.tag.equals(tag)) {
					result = descriptor;
					break;
				}
			}
			return result;
		}
	}
}
