package com.welvelia.android.homescope.network;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.welvelia.android.homescope.model.PasswordRecovery;

/**
 * SAX handler for SSO identifiers.
 */
public class SsoIdsHandler extends StatusHandler {

	/**
	 * Logger
	 */
	private static final Logger LOG = LoggerFactory.getLogger(SsoIdsHandler.class);

	/**
	 * Current characters
	 */
	private final StringBuilder text;

	/**
	 * List of IDs
	 */
	private List<PasswordRecovery> ids;

	/**
	 * Current ID
	 */
	private PasswordRecovery currentId;

	/**
	 * SSO status.
	 */
	private boolean sso;

	/**
	 * Default constructor.
	 */
	public SsoIdsHandler() {
		// Text is built per element; ids and currentId stay null until the matching ids and id
		// starts are seen.
		text = new StringBuilder();
		ids = null;
		currentId = null;
		sso = false;
	}

	/**
	 * Returns the ids.
	 *
	 * @return the ids.
	 */
	public List<PasswordRecovery> getIds() {
		return ids;
	}

	/**
	 * Returns the SSO status.
	 *
	 * @return the SSO status.
	 */
	public boolean isSso() {
		return sso;
	}

	@Override
	public void characters(final char[] ch, final int start, final int length) {
		if (!collectText(ch, start, length)) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String name)
			throws SAXException {
		// An id end relies on the ids start having created the list and the id start having
		// created currentId. Ends of ids and ResetLoginId change nothing.
		if (localName != null && !finishTag(uri, localName, name)) {
			// Analyze XML
			final SsoIdsTag tag = SsoIdsTag.fromTag(localName);
			if (tag != null) {
				switch (tag) {
					case ID:
						// Set id
						currentId.setAddress(textOr(text, null));
						// Add id
						ids.add(currentId);

						break;
					case SSO:
						// Only a parsed value of 1 sets sso. Anything else, including the default
						// 0, leaves it false.
						sso = parseIntOr(text, 0) == 1;

						break;
					default:
						// Ignore
						break;
				}
			}
		}
	}

	@SuppressWarnings("boxing")
	@Override
	public void startElement(final String uri, final String localName, final String name,
			final Attributes attributes) {
		if (localName != null && !openTag(uri, localName, name, attributes)) {
			// Clear text
			text.setLength(0);

			// Analyze XML
			final SsoIdsTag tag = SsoIdsTag.fromTag(localName);
			if (tag != null) {
				switch (tag) {
					case ID:
						currentId = new PasswordRecovery();
						currentId.setChannel(getStringAttribute(attributes, "type", null));

						break;
					case IDS:
						// A second ids element replaces the list and drops the ids read so far.
						ids = new ArrayList<PasswordRecovery>();

						break;
					default:
						// Ignore
						break;
				}
			}
		}
	}

	/**
	 * SSO identifiers tag.
	 */
	private static enum SsoIdsTag {

		/**
		 * Password reset login tag.
		 */
		RESET_LOGIN_ID("ResetLoginId"),
		/**
		 * SSO status tag.
		 */
		SSO("sso"),
		/**
		 * SSO IDs tag.
		 */
		IDS("ids"),
		/**
		 * SSO ID tag.
		 */
		ID("id");

		/**
		 * Tag descriptors.
		 */
		private static final SsoIdsTag[] VALUES = SsoIdsTag.values();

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
		private SsoIdsTag(final String t) {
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
		public static SsoIdsTag fromTag(final String tag) {
			SsoIdsTag result = null;
			// The cached hash filters cheaply and equals confirms, so a hash collision never
			// yields a wrong tag. A null name would throw, so callers check localName first.
			final int hash = tag.hashCode();
			for (final SsoIdsTag descriptor : VALUES) {
				if (descriptor.tagHash == hash && descriptor.tag.equals(tag)) {
					result = descriptor;
					break;
				}
			}
			return result;
		}
	}
}
