package com.welvelia.android.drawing;

import android.app.Activity;
import android.view.Display;

public class DisplayUtils {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(DisplayUtils.class);

	/**
	 * Not read in this class.
	 */
	protected static int orientation = 0;

	/**
	 * Indique si l'affichage est en mode portrait
	 * 
	 * (donc au format 320 x 480 etc..).
	 * 
	 * @param activity Activity courante
	 * @return true si l'affichage est en format portrait, false sinon
	 */
	@SuppressWarnings("deprecation")
	public static boolean isPortrait(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		// A square display counts as portrait. The deprecated getters are the reason for the
		// warning suppression.
		return display.getHeight() >= display.getWidth();
	}
	
}
