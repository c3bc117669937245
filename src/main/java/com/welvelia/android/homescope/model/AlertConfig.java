/*
 * Holds one snapshot of alert and gateway settings: the alarm mode, up to two email and two phone
 * contacts with their delivery types, backup, battery, dongle and signal status, and linked hub
 * and account details. The nested enums turn string names into constants, falling back to UNKNOWN,
 * and map constants to R.string ids for display. copyFrom copies every field except requestType.
 * copyRequestFields copies only the fields picked by the source's requestType, so the caller must
 * set that type on the source before calling it.
 */
package com.welvelia.android.homescope.model;

import java.util.Locale;

import pt.meo.android.smarthome.R;

public class AlertConfig {

	private String label = null;
	private String description = null;
	
	/**
	 * Starts as UNKNOWN rather than null, so reads before any setter still give a usable constant.
	 */
	private AlarmMode alarmMode = AlarmMode.UNKNOWN;
	private boolean planning = false;

	private String planningUrl = null;
	private String email1 = null;
	private String email2 = null;
	private String msisdn1 = null;
	private String msisdn2 = null;
	/**
	 * Both types start as UNKNOWN, so getMsisdnTypeRes can be called on them before they are set;
	 * a switch on a null enum would throw NullPointerException.
	 */
	private MsisdnType msisdn1Type = MsisdnType.UNKNOWN;
	private MsisdnType msisdn2Type = MsisdnType.UNKNOWN;

	private boolean extraRecord = false;
	private boolean gatewayUnreachable = false;
	private boolean gsmBackup = false;
	private boolean batteryBackup = false;
	private int count = 0;
	private int cameraCount = 0;
	private boolean alertSound = false;
	
	private int batteryLifeMinutes = 0;
	private int legrandDongleState = 0;
	private int dongle3gState = 0;

	private String gsmOperator = null;
	
	/**
	 * Unlike the other enum fields these start as null. Passing them to getDongleStatusRes or
	 * getBearerLabelRes before they are set makes the switch throw NullPointerException.
	 */
	private DongleStatus dongleStatus = null;
	private Bearer bearer = null;

	private int signalLevel = 0;
	private int batteryLevel = 0;
	
	private boolean batteryCharging = false;
	
	private String hueHubName = null;
	private int hueHubStatus = 0;
	private String netatmoAccount = null;
	private int netatmoAccountStatus = 0;
	private String netatmoLastUpdate = null;
	
	/**
	 * The default NOT_A_REQUEST makes copyRequestFields copy nothing from this object.
	 */
	private RequestType requestType = RequestType.NOT_A_REQUEST;

	public enum AlarmMode {
		ON, OFF, CUSTOM, TEST, UNKNOWN
	}

	public enum MsisdnType {
		SMS, OUTCALL, MMS, UNKNOWN;
		
		/**
		 * Upper-cases with Locale.US so matching does not depend on the device locale, e.g.
		 * "outcall" gives OUTCALL. A null, empty or unmatched name gives UNKNOWN, because valueOf
		 * throws IllegalArgumentException and the catch swallows it.
		 */
		public static MsisdnType fromName(final String name) {
			MsisdnType res = UNKNOWN;
			if (name != null) {
				try {
					res = MsisdnType.valueOf(MsisdnType.class, name .toUpperCase(Locale.US));
				} catch (Exception e) {
					// Ignore...
				}
			}
			return res;
		}

        /**
         * UNKNOWN has no case and keeps the preset msisdn_type_unknown id. The argument must not
         * be null, since switching on null throws.
         */
        public static int getMsisdnTypeRes(final MsisdnType msisdnType) {
            int msisdnTypeRes = R.string.msisdn_type_unknown;
            switch (msisdnType) {
                case SMS:
                    msisdnTypeRes = R.string.msisdn_type_sms;
                    break;
                case OUTCALL:
                    msisdnTypeRes = R.string.msisdn_type_outcall;
                    break;
                case MMS:
                    msisdnTypeRes = R.string.msisdn_type_mms;
                    break;
            }
            return msisdnTypeRes;
        }
	}

	public enum DongleStatus {
		DONGLE_NOT_FOUND, NO_SIM, PIN_OK, PIN_NOK, PUK, ERROR, UNKNOWN;
		/**
		 * Same lookup as MsisdnType.fromName: "pin_ok" gives PIN_OK, and null or any unmatched
		 * text gives UNKNOWN.
		 */
		public static DongleStatus fromName(final String name) {
			DongleStatus res = UNKNOWN;
			if (name != null) {
				try {
					res = DongleStatus.valueOf(DongleStatus.class, name.toUpperCase(Locale.US));
				} catch (Exception e) {
					// Ignore...
				}
			}
			return res;
		}

        /**
         * ERROR and UNKNOWN have no case and keep the preset gateway dongle error string. A null
         * argument throws from the switch.
         */
        public static int getDongleStatusRes(final DongleStatus dongleStatus) {
            int dongleStatusRes = R.string.domain_system_gateway_dongle_3g_error;
            switch (dongleStatus) {
                case PIN_OK:
                    dongleStatusRes = R.string.domain_system_gateway_dongle_3g_pinok;
                    break;
                case PIN_NOK:
                    dongleStatusRes = R.string.domain_system_gateway_dongle_3g_pinnok;
                    break;
                case DONGLE_NOT_FOUND:
                    dongleStatusRes = R.string.domain_system_gateway_dongle_3g_notfound;
                    break;
                case NO_SIM:
                    dongleStatusRes = R.string.domain_system_gateway_dongle_3g_nosim;
                    break;
                case PUK:
                    dongleStatusRes = R.string.domain_system_gateway_dongle_3g_puk;
                    break;
            }
            return dongleStatusRes;
        }
	}

	public enum Bearer {
		UMTS, EDGE, GPRS, UNKNOWN;
		/**
		 * Case-insensitive lookup through Locale.US: "edge" gives EDGE, and null or unmatched text
		 * gives UNKNOWN.
		 */
		public static Bearer fromName(final String name) {
			Bearer res = UNKNOWN;
			if (name != null) {
				try {
					res = Bearer.valueOf(Bearer.class, name.toUpperCase(Locale.US));
				} catch (Exception e) {
					// Ignore and map to UNKNOWN...
				}
			}
			return res;
		}

        /**
         * EDGE and GPRS share the 2G label and UMTS gets the 3G label. The default branch lets the
         * compiler see bearerLabelRes as always assigned.
         */
        public static int getBearerLabelRes(final Bearer bearer) {
            int bearerLabelRes;
            switch (bearer) {
                case EDGE:
                case GPRS:
                    bearerLabelRes = R.string.bearer_2g;
                    break;
                case UMTS:
                    bearerLabelRes = R.string.bearer_3g;
                    break;
                case UNKNOWN:
                default:
                    bearerLabelRes = R.string.bearer_unknown;
                    break;
            }
            return bearerLabelRes;
        }
	}

	public enum ToggleState {
		ON, OFF;
	}

	/**
	 * Names the single field, or field group, that a pending change targets. copyRequestFields
	 * reads it to decide what to copy.
	 */
	public enum RequestType {
		ALERT_REQUEST, PLANNING_REQUEST, PLANNING_REQUEST_FROM_ALARM_MODE, NOT_A_REQUEST,
		MSISDN1_REQUEST, MSISDN1_TYPE_REQUEST, MSISDN2_REQUEST, MSISDN2_TYPE_REQUEST, EMAIL1_REQUEST, EMAIL2_REQUEST,
		ALERT_SOUND, ALARM_MODE_REQUEST
	}
	
	/**
	 * Copies every field through copyFrom, so source must not be null. The new object's
	 * requestType stays at NOT_A_REQUEST.
	 */
	public AlertConfig(AlertConfig source) {
		copyFrom(source);
	}

	public AlertConfig() {
	}

	/**
	 * All fields are primitives, Strings or enum constants, so sharing references still leaves the
	 * two objects independent. requestType is not copied and keeps this object's value.
	 */
	public void copyFrom(AlertConfig source) {
		setLabel(source.getLabel());
		setDescription(source.getDescription());
		setEmail1(source.getEmail1());
		setEmail2(source.getEmail2());
		setMsisdn1(source.getMsisdn1());
		setMsisdn2(source.getMsisdn2());
		setMsisdn1Type(source.getMsisdn1Type());
		setMsisdn2Type(source.getMsisdn2Type());
		setPlanning(source.isPlanning());
		setAlarmMode(source.getAlarmMode());
		setPlanning(source.isPlanning());
		setPlanningUrl(source.getPlanningUrl());
		setExtraRecord(source.isExtraRecord());
		setGatewayUnreachable(source.isGatewayUnreachable());
		setGsmBackup(source.isGsmBackup());
		setBatteryBackup(source.isBatteryBackup());
		setCount(source.getCount());
		setCameraCount(source.getCameraCount());
		setAlertSound(source.isAlertSound());
		setBatteryCharging(source.isBatteryCharging());
		setBatteryLevel(source.getBatteryLevel());
		setBatteryLifeMinutes(source.getBatteryLifeMinutes());
		setDongle3gState(source.getDongle3gState());
		setLegrandDongleState(source.getLegrandDongleState());
		setBearer(source.getBearer());
		setGsmOperator(source.getGsmOperator());
		setDongleStatus(source.getDongleStatus());
		setSignalLevel(source.getSignalLevel());
		setHueHubName(source.getHueHubName());
		setHueHubStatus(source.getHueHubStatus());
		setNetatmoAccount(source.getNetatmoAccount());
		setNetatmoAccountStatus(source.getNetatmoAccountStatus());
		setNetatmoLastUpdate(source.getNetatmoLastUpdate());
	}

	/**
	 * Applies only the change described by the source's requestType and leaves every other field
	 * of this object as it was. A null requestType on the source throws from the switch.
	 */
	public void copyRequestFields(AlertConfig source) {
		final RequestType requestType = source.getRequestType();
		switch (requestType) {
		// A full alert request moves both emails, both numbers and both number types in one step.
		case ALERT_REQUEST:
			setEmail1(source.getEmail1());
			setEmail2(source.getEmail2());
			setMsisdn1(source.getMsisdn1());
			setMsisdn2(source.getMsisdn2());
			setMsisdn1Type(source.getMsisdn1Type());
			setMsisdn2Type(source.getMsisdn2Type());
			break;
		case PLANNING_REQUEST:
		// Both planning variants copy only the planning flag; planningUrl is left alone.
		case PLANNING_REQUEST_FROM_ALARM_MODE:
			setPlanning(source.isPlanning());
			break;
		case EMAIL1_REQUEST:
			setEmail1(source.getEmail1());
			break;
		case EMAIL2_REQUEST:
			setEmail2(source.getEmail2());
			break;
		case MSISDN1_REQUEST:
			setMsisdn1(source.getMsisdn1());
			break;
		case MSISDN1_TYPE_REQUEST:
			setMsisdn1Type(source.getMsisdn1Type());
			break;
		case MSISDN2_REQUEST:
			setMsisdn2(source.getMsisdn2());
			break;
		case MSISDN2_TYPE_REQUEST:
			setMsisdn2Type(source.getMsisdn2Type());
			break;
		case ALARM_MODE_REQUEST:
			setAlarmMode(source.getAlarmMode());
			break;
		case ALERT_SOUND:
			setAlertSound(source.isAlertSound());
			break;
		// Nothing is copied, which matches the default requestType.
		case NOT_A_REQUEST:
			break;
		}
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setAlarmMode(AlarmMode alarmMode) {
		this.alarmMode = alarmMode;
	}

	public void setPlanning(boolean planning) {
		this.planning = planning;
	}

	public void setPlanningUrl(String planningUrl) {
		this.planningUrl = planningUrl;
	}

	public void setEmail1(String email1) {
		this.email1 = email1;
	}

	public void setEmail2(String email2) {
		this.email2 = email2;
	}

	public void setMsisdn1(String msisdn1) {
		this.msisdn1 = msisdn1;
	}

	public void setMsisdn2(String msisdn2) {
		this.msisdn2 = msisdn2;
	}

	public void setMsisdn1Type(MsisdnType msisdn1Type) {
		this.msisdn1Type = msisdn1Type;
	}

	public void setMsisdn2Type(MsisdnType msisdn2Type) {
		this.msisdn2Type = msisdn2Type;
	}

	public void setExtraRecord(boolean extraRecord) {
		this.extraRecord = extraRecord;
	}

	public void setGatewayUnreachable(boolean gatewayUnreachable) {
		this.gatewayUnreachable = gatewayUnreachable;
	}

	public void setGsmBackup(boolean gsmBackup) {
		this.gsmBackup = gsmBackup;
	}

	public void setBatteryBackup(boolean batteryBackup) {
		this.batteryBackup = batteryBackup;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setCameraCount(int cameraCount) {
		this.cameraCount = cameraCount;
	}

	public void setAlertSound(boolean alertSound) {
		this.alertSound = alertSound;
	}

	public void setBatteryLifeMinutes(int batteryLifeMinutes) {
		this.batteryLifeMinutes = batteryLifeMinutes;
	}

	public void setLegrandDongleState(int legrandDongleState) {
		this.legrandDongleState = legrandDongleState;
	}

	public void setDongle3gState(int dongle3gState) {
		this.dongle3gState = dongle3gState;
	}

	public void setGsmOperator(String gsmOperator) {
		this.gsmOperator = gsmOperator;
	}

	public void setDongleStatus(DongleStatus dongleStatus) {
		this.dongleStatus = dongleStatus;
	}

	public void setBearer(Bearer bearer) {
		this.bearer = bearer;
	}

	public void setSignalLevel(int signalLevel) {
		this.signalLevel = signalLevel;
	}

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public void setBatteryCharging(boolean batteryCharging) {
		this.batteryCharging = batteryCharging;
	}

	public void setHueHubName(String hueHubName) {
		this.hueHubName = hueHubName;
	}

	public void setHueHubStatus(int hueHubStatus) {
		this.hueHubStatus = hueHubStatus;
	}

	public void setNetatmoAccount(String netatmoAccount) {
		this.netatmoAccount = netatmoAccount;
	}

	public void setNetatmoAccountStatus(int netatmoAccountStatus) {
		this.netatmoAccountStatus = netatmoAccountStatus;
	}

	public void setNetatmoLastUpdate(String netatmoLastUpdate) {
		this.netatmoLastUpdate = netatmoLastUpdate;
	}

	public void setRequestType(RequestType requestType) {
		this.requestType = requestType;
	}
	
	public String getDescription() {
		return description;
	}

	public AlarmMode getAlarmMode() {
		return alarmMode;
	}

	public boolean isPlanning() {
		return planning;
	}

	public String getPlanningUrl() {
		return planningUrl;
	}

	public String getEmail1() {
		return email1;
	}

	public String getEmail2() {
		return email2;
	}

	public String getMsisdn1() {
		return msisdn1;
	}

	public String getMsisdn2() {
		return msisdn2;
	}

	public MsisdnType getMsisdn1Type() {
		return msisdn1Type;
	}

	public MsisdnType getMsisdn2Type() {
		return msisdn2Type;
	}

	public boolean isExtraRecord() {
		return extraRecord;
	}

	public boolean isGatewayUnreachable() {
		return gatewayUnreachable;
	}

	public boolean isGsmBackup() {
		return gsmBackup;
	}

	public boolean isBatteryBackup() {
		return batteryBackup;
	}

	public int getCount() {
		return count;
	}

	public int getCameraCount() {
		return cameraCount;
	}

	public boolean isAlertSound() {
		return alertSound;
	}

	public RequestType getRequestType() {
		return requestType;
	}

	public int getBatteryLifeMinutes() {
		return batteryLifeMinutes;
	}

	public int getLegrandDongleState() {
		return legrandDongleState;
	}

	public int getDongle3gState() {
		return dongle3gState;
	}

	public String getGsmOperator() {
		return gsmOperator;
	}

	public DongleStatus getDongleStatus() {
		return dongleStatus;
	}

	public Bearer getBearer() {
		return bearer;
	}

	public int getSignalLevel() {
		return signalLevel;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public boolean isBatteryCharging() {
		return batteryCharging;
	}

	public String getHueHubName() {
		return hueHubName;
	}

	public int getHueHubStatus() {
		return hueHubStatus;
	}

	/**
	 * Any nonzero hub status counts, negative values included.
	 */
	public boolean hasHueHub() {
		return hueHubStatus != 0;
	}

	public String getNetatmoAccount() {
		return netatmoAccount;
	}

	public int getNetatmoAccountStatus() {
		return netatmoAccountStatus;
	}

	public String getNetatmoLastUpdate() {
		return netatmoLastUpdate;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		return sb.toString();
	}
}
