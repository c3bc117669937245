package com.welvelia.android.drawing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.Html;

public class EmailIntentHelper {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(EmailIntentHelper.class);

	public static boolean shareByEmail(Activity activity, final String subject, final String message, int res, int names) {
		// "message/rfc822" narrows the chooser to mail applications.
		return shareByEmailWithType(activity, subject, message, "message/rfc822", res, names);
	}

	/**
	 * Envoi un mail en utilisant les applications tiers du téléphone (comme pour
	 * partager).
	 * 
	 * @param subject Sujet du mail
	 * @param message Texte affiché par le mail.
	 * @return false si aucune application ne peut envoyer le mail, true sinon
	 */
	public static boolean shareByEmailWithType(Activity activity, final String subject, final String message, String mimeType, int res, int names) {

		boolean ok = true;
		try {
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType(mimeType);

			email.putExtra(Intent.EXTRA_SUBJECT, subject);
			if ( "text/html".equals(mimeType) ) {
				// An HTML body is passed as the styled text from Html.fromHtml, not as raw markup.
				email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
			} else {
				email.putExtra(Intent.EXTRA_TEXT, message);
			}
			// res 0 means no recipient. Otherwise the string resource is used as the single
			// recipient.
			if (res != 0) {
				email.putExtra(Intent.EXTRA_EMAIL, new String[] { activity.getString(res) });
			}
			// The chooser title comes from the names resource. If no activity can handle the
			// intent, false is returned.
			activity.startActivity(Intent.createChooser(email, activity.getText(names)));
			
		} catch (ActivityNotFoundException e) {
			ok = false;
		}
		return ok;
	}

}
