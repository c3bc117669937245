/*
 * Describes one comfort reading as a sensor value type, an icon name and a unit. The icon name is
 * used two ways. getIconRes looks it up in a static table of known file names and full image
 * addresses that map to bundled drawables. getLocalizedName hands it to
 * SensorIcons.resolveImageUrl. Several keys share one drawable: "temp_picto.png" and
 * "picto_normal.png" both give comfort_temp_picto.
 */
package com.welvelia.android.homescope.model;

import android.content.Context;

import com.welvelia.android.homescope.ui.icons.SensorIcons;

import java.util.HashMap;

import pt.meo.android.smarthome.R;

public class ComfortIndicator {
	
	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ComfortIndicator.class);
	
	private final SensorValueType type;
	private final String iconName;
	private final String unit;
	
	/**
	 * Filled once at class load and only read afterwards. Keys must equal iconName exactly,
	 * including case and the full address for the URL entries.
	 */
	private final static HashMap<String, Integer> iconsByName = new HashMap<String, Integer>();
	static {
		iconsByName.put("hum_high.png", R.drawable.comfort_hum_high);
		iconsByName.put("humide.png", R.drawable.comfort_hum_high);
		iconsByName.put("hum_normal.png", R.drawable.comfort_hum_normal);
		iconsByName.put("https://home.sfr.fr/img/apps/confort/humidity_normal.png", R.drawable.comfort_hum_normal);
		iconsByName.put("hum_low.png", R.drawable.comfort_hum_low);
		iconsByName.put("sec.png", R.drawable.comfort_hum_low);
		iconsByName.put("temp_high.png", R.drawable.comfort_temp_high);
		iconsByName.put("chaud.png", R.drawable.comfort_temp_high);
		iconsByName.put("temp_normal.png", R.drawable.comfort_temp_normal);
		iconsByName.put("https://home.sfr.fr/img/apps/confort/temperature_normal.png", R.drawable.comfort_temp_normal);
		iconsByName.put("temp_low.png", R.drawable.comfort_temp_low);
		iconsByName.put("froid.png", R.drawable.comfort_temp_low);
		iconsByName.put("temp_picto.png", R.drawable.comfort_temp_picto);
		iconsByName.put("picto_normal.png", R.drawable.comfort_temp_picto);
	}
	
	public ComfortIndicator(final SensorValueType type, final String iconName, final String unit) {
		this.type = type;
		this.iconName = iconName;
		this.unit = unit;
	}
	
	public SensorValueType getType() {
		return type;
	}
	
	public String getLocalizedName(final Context ctx) {	
		return SensorIcons.resolveImageUrl(ctx, iconName);
	}
	
	/**
	 * An unknown iconName gives 0 as the no-icon value. A null iconName also gives 0, since
	 * HashMap.get accepts a null key and finds no entry.
	 */
	public int getIconRes() {
		final Integer iconRes = iconsByName.get(iconName);
		return (iconRes == null) ? 0 : iconRes;
	}
	
	public String getUnit() {
		return unit;
	}

}
