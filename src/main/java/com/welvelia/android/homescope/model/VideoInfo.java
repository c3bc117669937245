/*
 * Represents one video entry, built only through fromJson. fromJson reads the two ids and four
 * text fields and returns null if any of these keys is missing or has the wrong type. Equality and
 * hashCode look only at videoId, so two entries with the same "vid" but different names or dates
 * count as equal in sets and maps.
 */
package com.welvelia.android.homescope.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoInfo {

	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(VideoInfo.class);
	
	public final long videoId;
	public final long audioId;
	private String name = null;
	private String date = null;
	private String pictureUrl = null;
	private String summary = null;
	private final int reserved = 0;
	
	private VideoInfo(final long videoId, final long audioId) {
		this.videoId = videoId;
		this.audioId = audioId;
	}
	
	/**
	 * json must not be null. The getters for name, date, picture and summary are non-null on any
	 * returned object, because getString throws on a missing key.
	 */
	public static VideoInfo fromJson(final JSONObject json) {
		VideoInfo res = null;
		try {
			final long videoId = json.getInt("vid");
			final long audioId = json.getInt("aid");
			res = new VideoInfo(videoId, audioId);
			res.name = json.getString("vname");
			res.date = json.getString("vdate");
			res.pictureUrl = json.getString("vpic");
			res.summary = json.getString("vstr");
		} catch (final JSONException jse) {
			res = null;
		}
		return res;
	}

	public String getName() {
		return name;
	}

	public String getDate() {
		return date;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public String getSummary() {
		return summary;
	}

	@Override
	public boolean equals(final Object o) {
		boolean res = false;
		if (o instanceof VideoInfo) {
			final VideoInfo other = (VideoInfo) o;
			res = videoId == other.videoId;
		}
		return res;
	}
	
	@Override
	public int hashCode() {
		// Folds the high 32 bits of videoId into the low 32 bits, the same as Long.hashCode, and
		// stays consistent with equals by using only videoId.
		return (int)(videoId ^ (videoId >>> 32));
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		return sb.toString();
	}
	
}
