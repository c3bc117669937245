package com.welvelia.android.homescope.model;

import pt.meo.android.smarthome.R;

/**
 * Lists the kinds of sensor value. Each kind carries a label string resource, a display name used
 * for parsing and for toString, and an API name. fromDisplayName scans a cached copy of values()
 * for an exact display-name match. The two weather kinds have a null API name.
 */
public enum SensorValueType {

	TEMPERATURE(R.string.sensor_value_type_temperature, "Temperature", "temperature"),
	HUMIDITY(R.string.sensor_value_type_humidity, "Humidity", "humidity"),
	CO2(R.string.sensor_value_type_co2, "Co2", "co2"),
	PRESSURE(R.string.sensor_value_type_pressure, "Pressure", "pressure"),
	NOISE(R.string.sensor_value_type_sound, "Noise", "noise"),
	WEATHER_CITY(R.string.sensor_value_type_weather_city, "Ville", null),
	WEATHER_VIEW(R.string.sensor_value_type_weather_view, "Visuel", null);
	;

	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SensorValueType.class);
	
	/**
	 * Cached because values() builds a new array on every call, and fromDisplayName would
	 * otherwise do so on each lookup.
	 */
	private static final SensorValueType[] allValues = SensorValueType.values();
	
	private final int labelResId;
	private final String displayName;
	private final String apiName;
	
	private SensorValueType(final int labelResId, final String displayName, final String apiName) {
		this.labelResId = labelResId;
		this.displayName = displayName;
		this.apiName = apiName;
	}
	
	/**
	 * Matching is exact and case-sensitive: "Co2" gives CO2 but "CO2" gives null. A null or
	 * unmatched name returns null, since equals(null) is false for each candidate.
	 */
	public static SensorValueType fromDisplayName(final String displayName) {
		for (SensorValueType candidate : allValues) {
			if (candidate.displayName.equals(displayName)) {
				return candidate;
			}
		}
		return null;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public int getLabelRes() {
		return labelResId;
	}

	/**
	 * @return value type name as used in Api - or null if value type is not supported by Api
	 */
	public String getApiName() {
		return apiName;
	}
	
	@Override
	public String toString() {
		return displayName;
	}
	
}
