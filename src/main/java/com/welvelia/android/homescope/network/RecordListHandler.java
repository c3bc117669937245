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
 * SAX handler for record list.
 */
public class RecordListHandler extends StatusHandler {

	/**
	 * Logger.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(RecordListHandler.class);

	/**
	 * Root list name hash.
	 */
	private static final int LIST_HASH = "LISTENR".hashCode();

	/**
	 * Callback.
	 */
	private JsonListListener listener;
	/**
	 * Current characters.
	 */
	private final StringBuilder text;
	/**
	 * List of records.
	 */
	private List<JSONObject> records;
	/**
	 * Current record.
	 */
	private JSONObject currentRecord;
	/**
	 * Inside list section.
	 */
	private boolean inList;

	/**
	 * Constructor.
	 *
	 * @param cb
	 *            callback.
	 */
	public RecordListHandler(final JsonListListener cb) {
		listener = cb;
		records = null;
		currentRecord = null;
		inList = false;
		text = new StringBuilder();
	}

	/**
	 * Call at the beginning of the list.
	 */
	public void startList() {
		inList = true;
		// Each LISTENR start replaces the list, so records from an earlier list are dropped.
		records = new ArrayList<JSONObject>();
		status = "OK";
	}

	/**
	 * Call at the end of the list.
	 *
	 * @throws ServiceException
	 *             on error.
	 */
	public void notifyListener() throws ServiceException {
		// Notify listener
		if (listener != null) {
			// Passes records as they stand, which is null if no LISTENR has started.
			listener.onListLoaded(records);
		}
	}

	@Override
	public void characters(final char[] ch, final int start, final int length) {
		if (!collectText(ch, start, length)) {
			text.append(ch, start, length);
		}
	}

	@SuppressWarnings("boxing")
	@Override
	public void endElement(final String uri, final String localName, final String name)
			throws SAXException {
		// Record fields are read only after a LISTENR start has set inList, which is never
		// cleared.
		if (localName != null && !finishTag(uri, localName, name) && inList) {
			// Analyze XML
			final RecordListTag tag = RecordListTag.fromTag(localName);
			if (tag != null) {
				switch (tag) {
					case ENR:
						// Adds the object created at the matching ENR start. Field ends write into
						// that same object, so every field tag has to sit inside an ENR.
						records.add(currentRecord);

						break;
					case TIMESTAMP:
						// Numeric fields pass -1 as the parse default, so -1 marks a missing or
						// unreadable value.
						putJson(currentRecord, "rtime", parseLongOr(text, -1L));

						break;
					case NOMCAM:
						putJson(currentRecord, "rname", textOr(text, null));

						break;
					case ENRDATE:
						putJson(currentRecord, "rdate", textOr(text, null));

						break;
					case SNAPSHOTURL:
						putJson(currentRecord, "rpic", textOr(text, null));

						break;
					case VIDEOURL:
						putJson(currentRecord, "rvid", textOr(text, null));

						break;
					case DUREE:
						putJson(currentRecord, "rdur", parseIntOr(text, -1));

						break;
					case ID:
						putJson(currentRecord, "rid", parseLongOr(text, -1L));

						break;
					case NEW:
						putJson(currentRecord, "rnew", parseIntOr(text, -1));

						break;
					case LISTENR:
						try {
							notifyListener();
						} catch (final ServiceException e) {
							// endElement may only throw SAXException, so the listener's checked
							// ServiceException is wrapped to stop the parse.
							throw new SAXException(e);
						}

						break;
					default:
						// Ignore
						break;
				}
			}
		}
	}

	@Override
	public void startElement(final String uri, final String localName, final String name,
			final Attributes attributes) throws SAXException {
		if (localName != null && !openTag(uri, localName, name, attributes)) {
			// Listener list
			if (localName.hashCode() == LIST_HASH) {
				// Runs before the lookup below, so the LISTENR element itself is handled with
				// inList already set.
				startList();
			}

			// Clear text
			text.setLength(0);

			if (inList) {
				// Starting new record
				final RecordListTag tag = RecordListTag.fromTag(localName);
				if (tag != null) {
					switch (tag) {
						case ENR:
							currentRecord = new JSONObject();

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
	 * Record list tags.
	 */
	private static enum RecordListTag {

		/**
		 * List tag.
		 */
		LISTENR("LISTENR"),
		/**
		 * Record tag.
		 */
		ENR("ENR"),
		/**
		 * Record date tag.
		 */
		ENRDATE("ENRDATE"),
		/**
		 * Camera name tag.
		 */
		NOMCAM("NOMCAM"),
		/**
		 * Snapshot URL tag.
		 */
		SNAPSHOTURL("SNAPSHOTURL"),
		/**
		 * Video URL tag.
		 */
		VIDEOURL("VIDEOURL"),
		/**
		 * Duration tag.
		 */
		DUREE("DUREE"),
		/**
		 * Record ID tag.
		 */
		ID("ID"),
		/**
		 * Record new flag tag.
		 */
		NEW("NEW"),
		/**
		 * Record timestamp tag.
		 */
		TIMESTAMP("TIMESTAMP");

		/**
		 * Tag descriptors.
		 */
		private static final RecordListTag[] VALUES = RecordListTag.values();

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
		private RecordListTag(final String t) {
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
		public static RecordListTag fromTag(final String tag) {
			RecordListTag result = null;
			final int hash = tag.hashCode();
			for (final RecordListTag descriptor : VALUES) {
				if (descriptor.tagHash == hash && descriptor.tag.equals(tag)) {
					result = descriptor;
					break;
				}
			}
			return result;
		}
	}
}
