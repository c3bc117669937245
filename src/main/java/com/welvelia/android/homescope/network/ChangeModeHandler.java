package com.welvelia.android.homescope.network;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe pour la réponse du ChangeMode
 *
 */
public class ChangeModeHandler extends StatusHandler {

	private final static Logger log = LoggerFactory.getLogger(ChangeModeHandler.class);

	/**
	 * Only the CHANGEMODECONNECT tag is known.
	 */
	enum ModeTag {

		CHANGEMODECONNECT("CHANGEMODECONNECT");

		/** Tableau des tags */
		private final static ModeTag[] all = ModeTag.values();
		/** Nom du tag */
		private final String tagName;
		/** Hash du tag */
		private final int tagHash;

		/**
		 * Constructeur par défaut
		 * @param p_name Nom du tag
		 */
		ModeTag(String p_name){
			tagName = p_name;
			tagHash = p_name.hashCode();
		}

		/**
		 * Retourne le tag en fonction du nom pour traitement
		 * @param p_name Choix du tag
		 * @return ModeTag le tag
		 */
		public static ModeTag fromTag(String p_name) {
			// Comparaison avec les valeurs
			ModeTag result = null;
			// p_name must not be null. An unknown name returns null.
			final int theHash = p_name.hashCode();
			for (ModeTag tag : all) {
				// Comparaison du nom
				if (tag.tagHash == theHash && tag.tagName.equals(p_name)) {
					result = tag;
					break;
				}
			}
			return result;
		}
	}

	/** Buffer texte courant */
	private final StringBuilder textBuffer = new StringBuilder();

	@Override
	public void characters(char[] p_charArray, int p_pos, int p_length) {
		// Text captured by the parent for status or description does not reach this buffer.
		if (!collectText(p_charArray, p_pos, p_length)) {
			textBuffer.append(p_charArray, p_pos, p_length);
		}
	}

	@Override
	public void endElement(String p_uri, String p_localName, String p_qName)
			throws SAXException {

		if (p_localName != null) {
			// Generique pour STATUS, ERROR et DESCRIPTION
			if (!finishTag(p_uri, p_localName, p_qName)) {

				// Récupération en fonction du tag
				ModeTag modeTag = ModeTag.fromTag(p_localName);

				if (modeTag != null) {

					// CHANGEMODECONNECT carries no data. The result depends only on the status and
					// description read by the parent.
					switch (modeTag) {
					// Fin du bloc CHANGEMODECONNECT, rien à traiter
					case CHANGEMODECONNECT:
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
			Attributes p_atts) {

		// The buffer is cleared on every opening tag the parent does not take.
		if (p_localName != null) {
			// Generique pour STATUS, ERROR et DESCRIPTION
			if (!openTag(p_uri, p_localName, p_qName, p_atts)) {
				// RAZ du buffer
				textBuffer.setLength(0);
			}
		}
	}
}
