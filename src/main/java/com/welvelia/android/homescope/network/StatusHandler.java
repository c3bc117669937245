/*
 * Pulls the result of a server reply out of the XML: it records the text of the first status
 * element and of any error or description element. openTag starts copying character data into a
 * private buffer and finishTag stores it. Subclasses call collectText, openTag and finishTag first
 * and handle an element themselves only when those return false. fetch clears this state, lets the
 * superclass parse, then judges success from the recorded status.
 */
package com.welvelia.android.homescope.network;

import java.net.HttpURLConnection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.core.task.CancelableTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe de base pour gestionner le contenu des réponses du serveur.
 * Toutes les réponses commencent par la balise STATUS (ou status).
 * Si c'est une erreur, la balise error ou une balise de description donne le détail.
 *
 */
public class StatusHandler extends XmlResponseHandler {

	private final static Logger log = LoggerFactory.getLogger(StatusHandler.class);

	private static final int statusTagHash = "status".hashCode();

	private static final int statusUpperHash = "STATUS".hashCode();

	private static final int errorTagHash = "error".hashCode();

	private static final int descriptionUpperHash = "DESCRIPTION".hashCode();

	private static final int descriptionTagHash = "description".hashCode();

	private static final int descTagHash = "DESC".hashCode();

	private static final int descShortHash = "desc".hashCode();

	protected String status = "";

	protected String description = "";

	protected boolean statusSeen = false;

	private final StringBuilder textBuffer = new StringBuilder();

	private boolean capturing = false;

	/**
	 * Permet de vérifier si le contenu est une erreur
	 * @param p_tagStatusHash Valeur du status
	 * @param p_description Description de l'erreur
	 */
	protected boolean checkError(String p_tagStatusHash, String p_description) throws ServiceException {

		// Never returns normally: it throws whatever TagErrors.checkError builds.
		// PlugStatusHandler overrides this to map its own descriptions to codes first.
		throw TagErrors.checkError(p_tagStatusHash, p_description);
	}

	@Override
	protected boolean finishTag(String uri, String localName, String qName) {

		boolean handled = false;

		final int hash = localName != null ? localName.hashCode() : 0;

		// The else branch takes every error element, and takes a description, DESCRIPTION, DESC or
		// desc element only while status is not exactly "OK" and no description is stored yet. For
		// example, with status "KO", a first <DESC>busy</DESC> is stored and a second DESC element
		// goes to the subclass.
		if (hash != errorTagHash && ("OK".equals(status) || !"".equals(description)
				|| hash != descriptionUpperHash && hash != descriptionTagHash && hash != descTagHash && hash != descShortHash)) {

			// Only the first status element is kept. Later STATUS elements return false and reach
			// the subclass, as PlugStatusHandler's own STATUS tag does.
			if ((hash == statusTagHash || hash == statusUpperHash) && !statusSeen) {

				capturing = false;
				status = textBuffer.toString();
				statusSeen = true;

				handled = true;
			}
		} else {

			// Balise d'erreur ou de description
			capturing = false;
			description = textBuffer.toString();
			handled = true;
		}

		return handled;
	}

	@Override
	protected boolean openTag(String uri, String localName, String qName, Attributes attributes) {

		boolean handled = false;

		final int hash = localName != null ? localName.hashCode() : 0;

		if (hash != errorTagHash && ("OK".equals(status) || !"".equals(description)
				|| hash != descriptionUpperHash && hash != descriptionTagHash && hash != descTagHash && hash != descShortHash)) {

			// Returns false for status, so subclasses still run their own start logic, such as
			// clearing their buffers.
			if ((hash == statusTagHash || hash == statusUpperHash) && !statusSeen) {

				capturing = true;
				textBuffer.setLength(0);
			}
		} else {

			// Balise d'erreur ou de description
			capturing = true;
			textBuffer.setLength(0);
			handled = true;
		}

		return handled;
	}

	@Override
	public boolean fetch(HttpURLConnection p_connection, String p_charset, CancelableTask.RequestListener p_requestListener) throws ServiceException {

		// Par défaut on n'a pas de status ni de description
		status = "";
		// Every field is reset so a reused handler keeps nothing from an earlier response.
		statusSeen = false;
		description = "";
		capturing = false;
		textBuffer.setLength(0);

		super.fetch(p_connection, p_charset, p_requestListener);

		// Success is checked ignoring case, so "ok" also passes. Any other status goes to
		// checkError, which throws.
		return "OK".equalsIgnoreCase(status) || checkError(status, description);
	}

	@Override
	protected boolean collectText(char[] p_charArray, int p_pos, int p_length)	{
		boolean handled = false;
		if (capturing) {
			textBuffer.append(p_charArray, p_pos, p_length);
			handled = true;
		}
		return handled;
	}

	/**
	 * The base handler only runs the shared capture and ignores the returned flag.
	 */
	@Override
	public void characters(char p_charArray[], int p_pos, int p_length) {
		if (collectText(p_charArray, p_pos, p_length)) {
		}
	}

	@Override
	public void endElement(String p_uri, String p_localName, String p_qName) throws SAXException {
		if (finishTag(p_uri, p_localName, p_qName)) {
		}
	}

	@Override
	public void startElement(String p_uri, String p_localName, String p_qName, Attributes attributes) throws SAXException {
		if (openTag(p_uri, p_localName, p_qName, attributes)) {
		}
	}

}
