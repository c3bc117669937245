/*
 * Builds a list of JSON objects from a SAX stream: opening a "scenarios" element starts the list,
 * and each "scenario" element opens a new object filled from its attributes. The text of its
 * "detail" and "actions" children is added when they close, and the object joins the list when
 * "scenario" closes. Closing "scenarios" hands the list to the listener. The shared text buffer is
 * emptied at every start tag that openTag does not consume, so at an end tag it holds only the
 * text read since the last such start.
 */
package com.welvelia.android.homescope.network;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.listeners.JsonListListener;

/**
 * SAX handler for scenario list.
 */
public class ScenarioListHandler extends StatusHandler {

	/**
	 * Logger.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(ScenarioListHandler.class);

	/**
	 * Scenario list hash.
	 */
	private static final int SCENARIOS_HASH = "scenarios".hashCode();

	/**
	 * Callback.
	 */
	private JsonListListener listener;

	/**
	 * List of scenarios.
	 */
	private List<JSONObject> scenarios;

	/**
	 * Current scenario.
	 */
	private JSONObject currentScenario;

	/**
	 * Inside scenario section.
	 */
	private boolean inScenarios;

	/**
	 * Current characters.
	 */
	private final StringBuilder text;

	/**
	 * Constructor.
	 *
	 * @param cb
	 *            callback.
	 */
	public ScenarioListHandler(final JsonListListener cb) {
		// scenarios stays null until a "scenarios" element opens; the listener may be null, in
		// which case the list is built but never delivered.
		listener = cb;
		scenarios = null;
		currentScenario = null;
		inScenarios = false;
		text = new StringBuilder();
	}

	@Override
	public void characters(final char[] ch, final int start, final int length) {
		// SAX may split one element's text over several calls, so text is appended rather than
		// replaced, and only when collectText returns false.
		if (!collectText(ch, start, length)) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String name)
			throws SAXException {
		if (localName != null && !finishTag(uri, localName, name)) {
			// Nothing is recorded before "scenarios" opens; inScenarios is never set back to
			// false, so elements after its closing tag are still handled.
			if (inScenarios) {
				// Analyze XML
				final ScenarioTag tag = ScenarioTag.fromTag(localName);
				if (tag != null) {
					switch (tag) {
						case DETAIL:
							// null is the fallback passed to textOr for both detail and actions.
							putJson(currentScenario, "sdet", textOr(text, null));

							break;
						case ACTIONS:
							putJson(currentScenario, "sacti", textOr(text, null));

							break;
						case SCENARIO:
							scenarios.add(currentScenario);
							// Dropping the reference keeps a later stray detail or actions element
							// from writing into an object that is already in the list.
							currentScenario = null;

							break;
						case SCENARIOS:
							// Notify listener
							if (listener != null) {
								try {
									// endElement may only throw SAXException, so the listener's
									// checked ServiceException is wrapped to abort the parse.
									listener.onListLoaded(scenarios);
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
			// A second "scenarios" element would replace the list built so far.
			if (localName.hashCode() == SCENARIOS_HASH) {
				inScenarios = true;
				scenarios = new ArrayList<JSONObject>();
				status = "OK";
			}

			// Clear text
			text.setLength(0);

			if (inScenarios) {
				// Analyze XML
				final ScenarioTag tag = ScenarioTag.fromTag(localName);
				if (tag != null) {
					switch (tag) {
						case SCENARIO:
							// Integer.MIN_VALUE is the fallback passed for the four numeric
							// attributes and "" for the name; for example <scenario id="7"
							// name="Night"> gives sid 7 and sname "Night".
							currentScenario = new JSONObject();
							putJson(currentScenario, "sact",
									getIntAttribute(attributes, "active", Integer.MIN_VALUE));
							putJson(currentScenario, "sedit",
									getIntAttribute(attributes, "editable", Integer.MIN_VALUE));
							putJson(currentScenario, "sid",
									getIntAttribute(attributes, "id", Integer.MIN_VALUE));
							putJson(currentScenario, "stid",
									getIntAttribute(attributes, "trigger_id", Integer.MIN_VALUE));
							putJson(currentScenario, "sname",
									getStringAttribute(attributes, "name", ""));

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
	 * Scenario tags.
	 */
	private static enum ScenarioTag {

		/**
		 * Scenarios tag.
		 */
		SCENARIOS("scenarios"),
		/**
		 * Scenario tag.
		 */
		SCENARIO("scenario"),
		/**
		 * Detail tag.
		 */
		DETAIL("detail"),
		/**
		 * Actions tag.
		 */
		ACTIONS("actions");

		/**
		 * Tag descriptors.
		 */
		private static final ScenarioTag[] VALUES = ScenarioTag.values();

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
		private ScenarioTag(final String t) {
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
		public static ScenarioTag fromTag(final String tag) {
			ScenarioTag result = null;
			final int hash = tag.hashCode();
			// The cached hash rejects most names cheaply, and equals confirms a match because
			// different strings can share a hash; matching is case-sensitive, so "Scenario" finds
			// nothing.
			for (final ScenarioTag descriptor : VALUES) {
				if (descriptor.tagHash == hash && descriptor.tag.equals(tag)) {
					result = descriptor;
					break;
				}
			}
			return result;
		}
	}
}
