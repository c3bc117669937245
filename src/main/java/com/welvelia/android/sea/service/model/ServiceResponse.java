/*
 * Holds the fields of a parsed service response: version and time values, a status record, lists
 * of detail, key-value, item and error nodes, and two lists of ServiceEntry objects. getStatus
 * turns the status code string into a VersionStatus constant. StatusInfo, ErrorInfo, Detail and
 * ItemRef are inner classes, so each instance needs an enclosing ServiceResponse; KeyValue is
 * static and can be built on its own.
 */
package com.welvelia.android.sea.service.model;

import java.util.ArrayList;
import java.util.List;

import com.welvelia.android.sea.common.StoreData;
import com.welvelia.android.sea.update.model.data.ServiceEntry;

/**
 * Parsed service response.
 * 
 */
public class ServiceResponse extends StoreData {

	/**
	 * Version check status values.
	 * 
	 */
	public static enum VersionStatus { OK, SHOULD_WORK, SHOULD_UPGRADE, MUST_UPGRADE, NOT_COMPATIBLE, ERROR }
	
	/**
	 * Status info. 
	 * 
	 */
	public class StatusInfo {
		/**
		 * Defaults to OK, so a response whose status is never filled in reports OK from getStatus
		 * unless hasDetail returns true.
		 */
		public String statusCode = "OK";
		public String message = null;
		public String detail = null;
		public String extra = null;

		@Override
		public String toString() {
			return "";
		}
	}
	
	/**
	 * Error provider.
	 */
	public static enum Provider { NPS }

	/**
	 * Error info. 
	 * 
	 */
	public class ErrorInfo {
		public Provider error = null;
		public int code = 0;

		@Override
		public String toString() {
			return "";
		}
	}
	
	/**
	 * Generic detail node.
	 * 
	 */
	public class Detail {
		public String id;
		public String name;
		public String version;
		public String iconUrl;
		public String url;
		public String category;
		public String description;
		public String author;
		public String license;
		public int size;

		@Override
		public String toString() {
			return "";
		}
	}
	
	/**
	 * Generic name/value pair.
	 */
	public static class KeyValue {
		public String name = null;
		public String value = null;

		public KeyValue(String n, String v) {
			name = n;
			value = v;
		}
		
		@Override
		public String toString() {
			return "";
		}
	}
	
	/**
	 * Generic item reference.
	 * 
	 */
	public class ItemRef {
		@Override
		public String toString() {
			return "";
		}
	}
	
    public String version;
    public long serverTime;
    public long localTime;
    /**
     * The status and every collection start non-null, and the collections start empty, so code
     * filling them can add entries without null checks.
     */
    public StatusInfo status = new StatusInfo();
	public List<Detail> urlInfos = new ArrayList<Detail>();
	public List<KeyValue> pairs = new ArrayList<KeyValue>();
	public List<ItemRef> items = new ArrayList<ItemRef>();
	public List<ErrorInfo> errors = new ArrayList<ErrorInfo>();

	public ArrayList<ServiceEntry> bundles = new ArrayList<ServiceEntry>();
    public ArrayList<ServiceEntry> alternates = new ArrayList<ServiceEntry>();

	/**
	 * Returns version check status.
	 * 
	 * @return the status constant
	 */
	public VersionStatus getStatus() {
		// hasDetail takes precedence over the status code: when it returns true, the result is
		// ERROR whatever the code says.
		if (hasDetail()) {
			return VersionStatus.ERROR;
		} else if (status.statusCode.equalsIgnoreCase("OK")) {
			return VersionStatus.OK;
		} else if (status.statusCode.equalsIgnoreCase("SHOULD_WORK")) {
			return VersionStatus.SHOULD_WORK;
		} else if (status.statusCode.equalsIgnoreCase("SHOULD_UPGRADE")) {
			return VersionStatus.SHOULD_UPGRADE;
		} else if (status.statusCode.equalsIgnoreCase("MUST_UPGRADE")) {
			return VersionStatus.MUST_UPGRADE;
		} else if (status.statusCode.equalsIgnoreCase("NOT_COMPATIBLE")) {
			return VersionStatus.NOT_COMPATIBLE;
		} else {
			// Codes are matched ignoring case, so "must_upgrade" maps to MUST_UPGRADE; any code
			// other than the five listed, such as "UPGRADE", ends here as ERROR.
			return VersionStatus.ERROR;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		return sb.toString();
	}
	
}
