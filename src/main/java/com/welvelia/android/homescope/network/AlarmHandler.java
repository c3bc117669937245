package com.welvelia.android.homescope.network;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import com.welvelia.android.homescope.listeners.SwitchStateListener;
import com.welvelia.android.homescope.listeners.SwitchStateListener.SwitchState;

/**
 * SAX handler for alarm state.
 */
public class AlarmHandler extends StatusHandler {

	/**
	 * Logger.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(AlarmHandler.class);

	/**
	 * Alarm hash.
	 */
	private static final int ALARM_HASH = "ALARM".hashCode();

	/**
	 * Callback.
	 */
	private SwitchStateListener callback;

	/**
	 * Alarm state.
	 */
	private SwitchState state;

	/**
	 * Inside alarm section.
	 */
	private boolean inAlarmSection;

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
	public AlarmHandler(final SwitchStateListener cb) {
		callback = cb;
		// Stays UNKNOWN unless an ASKFORPLANNING end is seen, so the listener can be told UNKNOWN.
		state = SwitchState.UNKNOWN;
		inAlarmSection = false;
		text = new StringBuilder();
	}

	@Override
	public void characters(final char[] ch, final int start, final int length) {
		// Characters join this handler's buffer only when the base class collectText returns
		// false.
		if (!collectText(ch, start, length)) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String name)
			throws SAXException {
		if (localName != null && !finishTag(uri, localName, name)) {
			// Tags before the first ALARM start are skipped. Once set, the flag is never cleared,
			// so later elements of any name are analysed too.
			if (inAlarmSection) {
				// Analyze XML
				final AlarmTag tag = AlarmTag.fromTag(localName);
				if (tag != null) {
					switch (tag) {
						case ASKFORPLANNING:
							// Text holds only this element's content because the buffer is cleared
							// on each start.
							state = SwitchState.parse(text.toString());

							break;
						case ALARM:
							// Notify listener
							if (callback != null) {
								// Reports the state parsed last. An ASKFORPLANNING that ends after
								// the ALARM end is never reported.
								callback.onSwitchState(state);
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

	@Override
	public void startElement(final String uri, final String localName, final String name,
			final Attributes attributes) {
		if (localName != null && !openTag(uri, localName, name, attributes)) {
			if (localName.hashCode() == ALARM_HASH) {
				inAlarmSection = true;
				// The base-class status is set to OK as soon as an ALARM element opens.
				status = "OK";
			}

			// Clear text
			text.setLength(0);
		}
	}

	/**
	 * Alarm state tags.
	 */
	private static enum AlarmTag {

		/**
		 * Alarm tag.
		 */
		ALARM("ALARM"),
		/**
		 * Planning tag.
		 */
		ASKFORPLANNING("ASKFORPLANNING");

		/**
		 * Tag descriptors.
		 */
		private static final AlarmTag[] VALUES = AlarmTag.values();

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
		private AlarmTag(final String t) {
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
		public static AlarmTag fromTag(final String tag) {
			AlarmTag result = null;
			final int hash = tag.hashCode();
			for (final AlarmTag descriptor : VALUES) {
				if (descriptor.tagHash == hash && descriptor.tag.equals(tag)) {
					result = descriptor;
					break;
				}
			}
			return result;
		}
	}
}
