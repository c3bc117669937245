package com.welvelia.android.homescope.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.welvelia.android.common.error.AppException;
import com.welvelia.android.homescope.listeners.SensorListener;
import com.welvelia.android.homescope.listeners.JsonListListener;
import com.welvelia.android.homescope.listeners.ZoneListListener;
import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.model.AlertConfig.AlarmMode;
import com.welvelia.android.homescope.model.Voice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the Cameras block: alert settings from its attributes, one JSON object per Camera element,
 * and the voice list.
 */
public class CameraListHandler extends StatusHandler {

	private final static Logger log = LoggerFactory.getLogger(CameraListHandler.class);

	private enum CameraTag {

		CAMERAS("Cameras"),
		VOICES("voices"),
		CAMERA("Camera"),
		TITLE("title"),
		MODEL("model"),
		LED_MODE("ledMode"),
		LED_STATUS("ledStatus"),
		ZOOM("zoom"),
		PRIVACY_BUTTON("privacyButton"),
		PIR_CAMERA("pirCamera"),
		MAC("mac"),
		ALERT_PAN("alertPan"),
		REC24("rec24"),
		DETECTION_ACTIVE("detection_active"),
		DETECTION_PROFILE("detection_profile"),
		FLIP("flip");

		/**
		 * values() returns a new array on each call, so it is kept once here.
		 */
		private final static CameraTag[] all = CameraTag.values();

		private final String tagName;
		private final int tagHash;

		CameraTag(String p_name) {
			tagName = p_name;
			tagHash = p_name.hashCode();
		}

		public static CameraTag fromTag(String p_name) {
			CameraTag result = null;
			// Matching is case-sensitive, so "Camera" and "Cameras" stay distinct. p_name must not
			// be null, and an unknown name gives null.
			final int theHash = p_name.hashCode();
			for (CameraTag tag : all) {
				// Comparaison du nom
				if (tag.tagHash == theHash && tag.tagName.equals(p_name)) {
					result = tag;
					break;
				}
			}
			return result;
		}
	}

	private JsonListListener cameraListener = null;

	private ZoneListListener voiceListener = null;

	private SensorListener alertSink = null;

	private List<JSONObject> cameras = null;

	private JSONObject currentCamera = null;

	/** Tag de camera */
	private static final int camerasTagHash = "Cameras".hashCode();
	/** Dans des caméras du serveur */
	private boolean inCameras = false;

	/** Buffer texte cache courant d'une carte */
	private final StringBuilder textBuffer = new StringBuilder();


	/**
	 * Any listener may be null; the data meant for it is then dropped.
	 */
	public CameraListHandler(JsonListListener p_cameraListener, ZoneListListener p_voiceListener, SensorListener p_alertListener) {

		super();
		// Initialisation des interfaces de réponses
		cameraListener = p_cameraListener;
		voiceListener = p_voiceListener;
		alertSink = p_alertListener;
	}


	/**
	 * Absent or non-numeric attributes fall back to their defaults. A boolean setting is true only
	 * when its value is exactly 1.
	 */
	private static void applyAlerts(SensorListener p_alertListener, Attributes att) throws SAXException {

		// Alertes des la balise de cameras
		if (p_alertListener != null) {
			final AlertConfig alertConfig = new AlertConfig();

			// alerts="1" gives ON, a missing or "0" value gives OFF, and any other integer such as
			// "2" gives UNKNOWN.
			final int alerts = getIntAttribute(att, "alerts", 0);
			switch (alerts) {
			case 1:
				alertConfig.setAlarmMode(AlarmMode.ON);
				break;
			case 0:
				alertConfig.setAlarmMode(AlarmMode.OFF);
				break;
			default:
				alertConfig.setAlarmMode(AlarmMode.UNKNOWN);
			}

			alertConfig.setEmail1(getStringAttribute(att, "alert_email", null));
			alertConfig.setEmail2(getStringAttribute(att, "alert_email2", null));
			alertConfig.setExtraRecord(getIntAttribute(att, "alert_extra_record", 0) == 1);
			alertConfig.setMsisdn1(getStringAttribute(att, "alert_msisdn", null));

			alertConfig.setPlanning(getIntAttribute(att, "planning", 0) == 1);
			alertConfig.setAlertSound(getIntAttribute(att, "alert_sound", 0) == 1);
			alertConfig.setPlanningUrl(getStringAttribute(att, "planning_url", null));

			alertConfig.setCount(getIntAttribute(att, "new_alerts", 0));

			// Envoi des données des alertes
			p_alertListener.onSensorReceived(alertConfig);
		}
	}



	@Override
	public void characters(char[] p_charArray, int p_pos, int p_length) {
		if (!collectText(p_charArray, p_pos, p_length)) {
			textBuffer.append(p_charArray, p_pos, p_length);
		}
	}

	@Override
	public void endElement(String p_uri, String p_localName, String p_qName)
			throws SAXException {

		if (p_localName != null) {
			// Generique pour STATUS, ERROR et DESCRIPTION
			if (!finishTag(p_uri, p_localName, p_qName) && inCameras) {

				// Récupération dans l'enum du tag en fonction du nom de la balise
				CameraTag cameraTag = CameraTag.fromTag(p_localName);

				if (cameraTag != null) {

					switch (cameraTag) {

					// Fin d'une camera
					case CAMERA:
						// Ajout de la caméra dans la liste
						cameras.add(currentCamera);
						break;

					// Fin du tag OF CAMERAS
					case CAMERAS:

						if (cameraListener != null) {
							// On envoie la liste de caméras
							try {
								// The list holds every Camera closed since the Cameras element
								// opened.
								cameraListener.onListLoaded(cameras);
							} catch (AppException e) {
								// Erreur
								throw new SAXException(e);
							}
						}

						break;

					// Récupération de la MAC de la carte
					case MAC:
						final String mac = textOr(textBuffer, null);
						putJson(currentCamera, "cma", mac == null ? null : mac.toLowerCase(Locale.US));
						break;

					// Alerte panoramique
					case ALERT_PAN:
						// A missing or non-numeric integer value is stored as 0.
						putJson(currentCamera, "cap", parseIntOr(textBuffer, 0));
						break;

					// Titre de la caméra
					case TITLE:
						putJson(currentCamera, "ctit", textOr(textBuffer, null));
						break;

					// Modèle de la camera
					case MODEL:
						putJson(currentCamera, "cmod", textOr(textBuffer, null));
						break;

					// Mode enregistrement 24h
					case REC24:
						putJson(currentCamera, "cr24", parseIntOr(textBuffer, 0));
						break;

					// Présence d'un capteur de mouvement
					case PIR_CAMERA:
						putJson(currentCamera, "cps", parseIntOr(textBuffer, 0));
						break;

					// Mode de la LED
					case LED_MODE:
						putJson(currentCamera, "clm", parseIntOr(textBuffer, 0));
						break;

					// LED de la caméra
					case LED_STATUS:
						putJson(currentCamera, "cls", parseIntOr(textBuffer, 0));
						break;

					// Zoom
					case ZOOM:
						putJson(currentCamera, "czo", parseIntOr(textBuffer, 0));
						break;

					// Présence d'un bouton privatif
					case PRIVACY_BUTTON:
						putJson(currentCamera, "cpb", parseIntOr(textBuffer, 0));
						break;

					// Flip de l'image
					case FLIP:
						putJson(currentCamera, "cf", parseIntOr(textBuffer, 0));
						break;

					// Modes de détections
					case DETECTION_PROFILE:
						// Only profile 4 is stored as 1. "3" gives 0, and an empty value defaults
						// to 2 and also gives 0.
						putJson(currentCamera, "cpda", parseIntOr(textBuffer, 2)== 4 ? 1 : 0);
						break;

					case DETECTION_ACTIVE:
						putJson(currentCamera, "cda", parseIntOr(textBuffer, 0));
						break;

					// Les voix disponibles
					case VOICES:

						// Liste des voix
						final List<Voice> voices = new ArrayList<Voice>();

						// Finalisation de la chaine
						int pos = 0;
						// The trailing '|' ends the last entry like the others. "1;A|2;B" becomes
						// "1;A|2;B|" and yields Voice("A","1") and Voice("B","2").
						textBuffer.append('|');

						// Syntaxe attendue : numero;titre|numero;titre
						final String names = textBuffer.toString();

						while (true) {
							final int sep = names.indexOf('|', pos);
							// Fin de chaine
							if (sep <= pos) {
								break;
							}

							// Within each entry, the part before ';' is the number and the part
							// after it is the title.
							final int space = names.indexOf(';', pos);

							final String phoneNumber = names.substring(pos, space);
							final String firstTitle = names.substring(space + 1, sep);

							voices.add(new Voice(firstTitle, phoneNumber));
							pos = sep + 1;
						}

						// Envoie en listener
						if (voiceListener != null) {
							voiceListener.onZonesReceived(voices);
						}
						break;

					default:
						break;
					}
				}

			}
		}
	}

	@Override
	public void startElement(String p_uri, String p_localName, String p_qName,
			Attributes p_atts) throws SAXException {

		if (p_localName != null) {
			// Generique pour Status, ERROR et DESCRIPTION
			if (!openTag(p_uri, p_localName, p_qName, p_atts)) {

				// Le bloc Cameras
				if (p_localName.hashCode() == camerasTagHash) {
					// Création de la List de caméra
					inCameras = true;
					// A new list is made on each Cameras opening, so cameras from an earlier block
					// are not carried over. The alerts are sent here, from the opening tag's
					// attributes.
					cameras = new ArrayList<JSONObject>();

					// Insertion des alertes
					applyAlerts(alertSink, p_atts);
				}

				// RAZ du buffer
				textBuffer.setLength(0);

				// The buffer is cleared first, so each element's text is what was read since its
				// own opening tag.
				if (inCameras) {
					// Récupération du tag en fonction de la chaine
					CameraTag cameraTag = CameraTag.fromTag(p_localName);

					if (cameraTag != null) {

						switch (cameraTag) {

						// Début d'une caméra
						case CAMERA:
							currentCamera = new JSONObject();

							// Insertion de l'UID de la caméra
							try {
								// A missing or non-numeric id leaves "cid" out of the camera
								// object.
								final int cameraUid = Integer.parseInt(p_atts.getValue("id"));
								currentCamera.put("cid", cameraUid);
							} catch (Exception e) {
								// Rien à faire
							}
							break;

						default:
							break;
						}
					}
				}
			}
		}
	}
}
