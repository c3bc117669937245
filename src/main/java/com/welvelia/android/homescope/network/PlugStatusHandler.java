package com.welvelia.android.homescope.network;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.command.ShutterCommand;
import com.welvelia.android.homescope.listeners.ResponseListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gestions de l'xml retourné par le serveur
 * Correspond au bloc PLUGCONTROL.
 *
 */
public class PlugStatusHandler extends StatusHandler {

	/**
	 * Shared logger for this handler.
	 */
	private final static Logger log = LoggerFactory.getLogger(PlugStatusHandler.class);

	/**
	 * Enumeration pour la gestion des tags
	 */
	private enum PlugTag {

		STATUS("STATUS"),
		ACTION("ACTION"),
		LEVEL("LEVEL"),
		CONSO("CONSO"),
		ONOFF("ONOFF");

		/** Tableau des tags */
		private final static PlugTag[] all = PlugTag.values();
		/** Nom du tag */
		private final String tagName;
		/** Hash du tag */
		private final int tagHash;

		/**
		 * Constructeur par défaut
		 * @param p_name Nom du tag
		 */
		PlugTag(String p_name) {
			tagName = p_name;
			// The hash is cached so that fromTag can skip a name with a single int comparison
			// before calling equals.
			tagHash = p_name.hashCode();
		}

		/**
		 * Retourne le tag en fonction du nom pour traitement
		 * @param p_name Choix du tag
		 * @return PlugTag le tag
		 */
		public static PlugTag fromTag(String p_name) {
			// Comparaison avec les valeurs
			PlugTag result = null;
			// p_name must not be null. Returns null when no tag matches, so callers check for
			// null.
			final int theHash = p_name.hashCode();
			for (PlugTag tag : all) {
				// Comparaison du nom
				if (tag.tagHash == theHash && tag.tagName.equals(p_name)) {
					result = tag;
					break;
				}
			}
			return result;
		}
	}

	/** Hash de l'erreur UNKNOWN_ID */
	private final static int unknownIdHash = "UNKNOWN_ID".hashCode();
	/** Hash de l'erreur UNREACHABLE_PLUG */
	private final static int unreachablePlugHash = "UNREACHABLE_PLUG".hashCode();
	/** Hash de l'erreur BUSY */
	private final static int busyHash = "BUSY".hashCode();
	/** Hash de l'erreur NO_REPLY */
	private final static int noReplyHash = "NO_REPLY".hashCode();
	/** Hash de l'erreur USB_LEGRAND_NOT_DETECTED */
	private final static int usbNotDetectedHash = "USB_LEGRAND_NOT_DETECTED".hashCode();

	/** Tag de PlugControl */
	private final static int plugControlHash = "PLUGCONTROL".hashCode();

	/** Interface de réponse de la prise */
	private ResponseListener listener = null;

	/** Gestion au niveau du Json de la commande */
	private JSONObject currentPlug = null;
	/** Action du xml */
	private String action = null;
	/** Dans une prise du serveur */
	private boolean inPlug = false;

	/** Buffer texte cache courant d'une prise */
	private final StringBuilder textBuffer = new StringBuilder();

	/**
	 * Constructeur avec l'interface de réponse
	 * @param p_sensorListener Interface de réponse
	 */
	public PlugStatusHandler(ResponseListener p_sensorListener) {
		super();
		listener = p_sensorListener;
	}

	/**
	 * Permet de vérifier si le contenu est une erreur
	 * @param p_tagStatusHash Valeur du status
	 * @param p_description Description de l'erreur
	 */
	@Override
	protected boolean checkError(String p_tagStatusHash, String p_description)throws ServiceException {

		// Only the description chooses the code: UNKNOWN_ID gives -121, BUSY -122, NO_REPLY -123,
		// UNREACHABLE_PLUG -124 and USB_LEGRAND_NOT_DETECTED -125. Any other description goes to
		// the parent check.
		if (p_description != null && p_description.hashCode() == unknownIdHash) {
			// Erreur
			throw new HomeCommandException(-121);
		} else if (p_description != null && p_description.hashCode() == unreachablePlugHash) {
			// Erreur
			throw new HomeCommandException(-124);
		} else if (p_description != null && p_description.hashCode() == busyHash) {
			// Erreur
			throw new HomeCommandException(-122);
		} else if (p_description != null && p_description.hashCode() == noReplyHash) {
			// Erreur
			throw new HomeCommandException(-123);
		} else if (p_description != null && p_description.hashCode() == usbNotDetectedHash) {
			// Erreur
			throw new HomeCommandException(-125);
		}

		// Verification des erreurs generales
		return super.checkError(p_tagStatusHash, p_description);
	}

	/**
	 * Text reaches the plug buffer only when the parent is not capturing STATUS, error or
	 * description text.
	 */
	@Override
	public void characters(char[] p_charArray, int p_pos, int p_length) {
		if (!collectText(p_charArray, p_pos, p_length)) {
			textBuffer.append(p_charArray, p_pos, p_length);
		}
	}

	/**
	 * The PLUGCONTROL close is handled before the tag switch. ACTION must therefore close inside
	 * the block to be sent with it, and a missing action falls back to STATUS.
	 */
	@Override
	public void endElement(String p_uri, String p_localName, String p_qName)
			throws SAXException {

		if (p_localName != null) {
			// Generique pour STATUS, ERROR et DESCRIPTION
			if (!finishTag(p_uri, p_localName, p_qName) && inPlug) {

				// Le bloc PlugControl est terminé
				if (p_localName.hashCode() == plugControlHash && listener != null && currentPlug != null) {
					// On envoie l'ordre à l'ihm
					try {
						// The ServiceException is wrapped so it can cross the SAX parser. fetch then
						// reports it as a HomeCommandException with code -1.
						listener.handleResponse(currentPlug, ShutterCommand.Action.parseAction(action, ShutterCommand.Action.STATUS));

					} catch (ServiceException e) {
						// Problème d'envoie
						throw new SAXException(e);
					}
				}

				// Récupération en fonction du tag
				PlugTag plugTag = PlugTag.fromTag(p_localName);

				if (plugTag != null) {

					switch (plugTag) {
					// Action
					case ACTION:
						// An empty ACTION element stores a null action.
						this.action = textOr(textBuffer, null);
						break;

					// Niveau
					case LEVEL:
						// Integer.MIN_VALUE marks an empty or non-numeric value, for example "" or
						// "50%".
						putJson(currentPlug, "aulev", parseIntOr(textBuffer, Integer.MIN_VALUE));
						break;

					case ONOFF:
						putJson(currentPlug, "auono", parseIntOr(textBuffer, Integer.MIN_VALUE));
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

				// Le bloc PlugControl
				if (p_localName.hashCode() == plugControlHash) {
					// Début d'une prise
					inPlug = true;
					// Each PLUGCONTROL block starts a new JSON object. inPlug is only ever set,
					// never cleared.
					currentPlug = new JSONObject();
					action = null;
					// Insertion de l'UID de la prise
					try {
						// A missing or non-numeric uid makes parseInt throw, so "sid" is left out.
						final int plugUid = Integer.parseInt(p_atts.getValue("uid"));
						currentPlug.put("sid", plugUid);
					} catch (Exception e) {
						// Ne rien faire, il n'y a pas de sid
					}
				}

				// RAZ du buffer
				textBuffer.setLength(0);
			}
		}
	}
}
