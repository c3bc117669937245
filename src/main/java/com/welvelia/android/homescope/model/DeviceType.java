/*
 * Maps each device type to its wire name and to the icons the UI draws for it. Each constant holds
 * base icons chosen per device by deviceIndex, optional state icons chosen by stateIndex, a
 * fallback icon and a background icon. Constants override deviceIndex, stateIndex or isActive
 * where their picture depends on the device. The static helpers look up the device's type, then
 * call those hooks, with iconAt and pickIcon absorbing bad indexes. fromWireName turns a server
 * string back into a constant.
 */
package com.welvelia.android.homescope.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public enum  DeviceType {
    PIR_DETECTOR("PIR_DETECTOR", R.drawable.detecteur_mouvement_on),
    KEYPAD("KEYPAD", R.drawable.detecteur_clavier_on),
    MAGNETIC("MAGNETIC", R.drawable.detecteur_ouverture_on),
    REMOTE("REMOTE", R.drawable.detecteur_telecommande_on),
    SMOKE("SMOKE", R.drawable.detecteur_fumee_on),
    SIREN("SIREN", R.drawable.detecteur_sirene_interieure_on),
    FLOOD("FLOOD", R.drawable.detecteur_inondation_on),
    PIR_CAMERA("PIR_CAMERA", new int[] {R.drawable.detecteur_camera_on,
            R.drawable.detecteur_camera_fixe_on}) {
        @Override
        protected int deviceIndex(Device2 pDevice) {
            return (Camera2.matchesLegacyModel(pDevice.getModel())) ? 1 : 0;
        }
    },
    SOLAR_SIREN("SOLAR_SIREN", R.drawable.detecteur_sirene_exterieure_on),
    ON_OFF_PLUG("ON_OFF_PLUG", R.drawable.detecteur_prise_on,
            new int[] {R.drawable.icn_domotique_prise_selected,
                    R.drawable.icn_domotique_prise_enabled},
            R.drawable.icn_domotique_prise_enabled) {
        @Override
        protected int stateIndex(Device pDevice) {
            // Power state 1 selects index 0, the selected icon; any other value, 0 included,
            // selects index 1, the enabled icon.
            return (pDevice.getPowerState() == 1) ? 0 : 1;
        }
    },
    ON_OFF_SWITCH("ON_OFF_SWITCH", R.drawable.detecteur_prise_on,
            new int[] {R.drawable.icn_domotique_prise_selected,
                    R.drawable.icn_domotique_prise_enabled},
            R.drawable.icn_domotique_prise_enabled) {
        @Override
        protected int stateIndex(Device pDevice) {
            return (pDevice.getPowerState() == 1) ? 0 : 1;
        }
    },
    SHUTTER_COMMAND_ZED("SHUTTER_COMMAND_ZED", R.drawable.volet_centralise_on,
            new int[] {R.drawable.icn_domotique_volets_0_selected,
                    R.drawable.icn_domotique_volets_25_selected,
                    R.drawable.icn_domotique_volets_50_selected,
                    R.drawable.icn_domotique_volets_75_selected,
                    R.drawable.icn_domotique_volets_100_selected},
            R.drawable.icn_domotique_volets_enabled) {
        @Override
        protected int stateIndex(Device pDevice) {
            // Maps the level to one of five icons in steps of 25, with rounding. Level 60 gives
            // 2.4, rounded to 2, the 50 icon, and level 110 rounds to 4. A level of 113 or more
            // gives 5 and one of -13 or less gives -1; both fall outside the array, so pickIcon
            // returns the fallback.
            return Math.round((float) pDevice.getLevel() / 25);
        }

        @Override
        protected boolean isActive(Device pDevice) {
            return true;
        }
    },
    SHUTTER_COMMAND("SHUTTER_COMMAND", R.drawable.detecteur_volets_on,
            new int[] {R.drawable.icn_domotique_volets_0_selected,
                    R.drawable.icn_domotique_volets_25_selected,
                    R.drawable.icn_domotique_volets_50_selected,
                    R.drawable.icn_domotique_volets_75_selected,
                    R.drawable.icn_domotique_volets_100_selected},
            R.drawable.icn_domotique_volets_enabled) {
        @Override
        protected int stateIndex(Device pDevice) {
            return Math.round((float) pDevice.getLevel() / 25);
        }

        @Override
        protected boolean isActive(Device pDevice) {
            return true;
        }
    },
    LED_BULB("LED_BULB", R.drawable.detecteur_ampoule_on,
            new int[] {R.drawable.icn_domotique_ampoule_selected,
                    R.drawable.icn_domotique_ampoule_enabled},
            R.drawable.icn_domotique_ampoule_enabled) {
        @Override
        protected int stateIndex(Device pDevice) {
            return (pDevice.getPowerState() == 1) ? 0 : 1;
        }
    },
    HUE_BULB("LED_BULB_HUE", R.drawable.detecteur_ampoule_philips_on,
            new int[] { R.drawable.icn_domotique_ampoule_philips_enabled },
            R.drawable.icn_domotique_ampoule_philips_enabled,
            R.drawable.icn_domotique_ampoule_philips_background) {
        @Override
        protected boolean isActive(Device pDevice) {
            // Needs both power state 1 and a brightness above 0, so a powered bulb dimmed to 0 is
            // drawn as disabled; getAmbiance must return a non-null value here.
            boolean lightOn = pDevice.getPowerState() == 1;
            boolean brightOn = pDevice.getAmbiance().getBrightness() > 0;
            return lightOn && brightOn;
        }
    },
    HUE_LUX("LED_BULB_DIMMER", R.drawable.detecteur_ampoule_philips_on,
            new int[] { R.drawable.icn_domotique_ampoule_philips_enabled },
            R.drawable.icn_domotique_ampoule_philips_enabled,
            R.drawable.icn_domotique_ampoule_philips_background) {
        @Override
        protected boolean isActive(Device pDevice) {
            boolean lightOn = pDevice.getPowerState() == 1;
            boolean brightOn = pDevice.getAmbiance().getBrightness() > 0;
            return lightOn && brightOn;
        }
    },
    WALL_SWITCH("WALL_SWITCH", R.drawable.detecteur_interrupteur_on,
            new int[] { R.drawable.icn_domotique_interrupteur_enabled},
            R.drawable.icn_domotique_interrupteur_enabled),
    TEMP_HUM("TEMP_HUM", R.drawable.detecteur_sonde_temperature_on),
    /**
     * Wire names differ from constant names for HUE_BULB, HUE_LUX, NETATMO and WEATHER, so
     * fromWireName and valueOf accept different strings.
     */
    NETATMO("netatmo", R.drawable.detecteur_netatmo_on),
    WEATHER("METEO", 0),
    /**
     * UNKNOWN has the empty wire name and no icon, and fromWireName returns it for any unmatched
     * name.
     */
    UNKNOWN("", 0);

    /** Logger */
    private static final Logger LOG = LoggerFactory.getLogger(DeviceType.class);

    private final String wireName;
    /**
     * Cached String hash of wireName, so fromWireName can reject most constants with an int
     * compare before calling equals.
     */
    private final int nameHash;
    private final int[] iconIds;
    private final int[] selectedIconIds;
    private final int fallbackIcon;
    private final int backgroundIcon;

    /**
     * The shorter constructors wrap a single image id in a one-element array. They default the
     * state icons to null and the fallback and background icons to 0, and they all end in the last
     * constructor.
     */
    private DeviceType(String pActionName, int pImageId) {
        this(pActionName, pImageId, null, 0);
    }

    private DeviceType(String pActionName, int pImageId, int[] pSelectedIconIds, int pFallbackIcon) {
        this(pActionName, new int[] { pImageId }, pSelectedIconIds, pFallbackIcon);
    }

    private DeviceType(String pActionName, int pImageId, int[] pSelectedIconIds, int pFallbackIcon,
                       int pBackgroundIcon) {
        this(pActionName, new int[] { pImageId }, pSelectedIconIds, pFallbackIcon, pBackgroundIcon);
    }

    private DeviceType(String pName, int[] pIconIds) {
        this(pName, pIconIds, null, 0);
    }

    private DeviceType(String pName, int[] pIconIds, int[] pSelectedIconIds, int pFallbackIcon) {
        this(pName, pIconIds, pSelectedIconIds, pFallbackIcon, 0);
    }

    private DeviceType(String pName, int[] pIconIds, int[] pSelectedIconIds, int pFallbackIcon,
                       int pBackgroundIcon) {
        wireName = pName;
        nameHash = pName.hashCode();

        iconIds = pIconIds;
        selectedIconIds = pSelectedIconIds;
        fallbackIcon = pFallbackIcon;
        backgroundIcon = pBackgroundIcon;
    }

    private int iconAt(int pIndex) {
        // A null or empty base icon list yields 0; an index outside the list falls back to the
        // first icon instead of throwing.
        if (iconIds == null || iconIds.length == 0) {
            return 0;
        }
        if (pIndex < 0 || pIndex >= iconIds.length) {
            pIndex = 0;
        }
        return iconIds[pIndex];
    }

    private int pickIcon(boolean pUnavailable, int pIndex) {
        // The fallback icon wins when the device is unavailable, when there are no state icons, or
        // when the index is outside them. Types built with only a base icon therefore always get a
        // fallback of 0.
        return (pUnavailable || selectedIconIds == null || selectedIconIds.length == 0 || pIndex < 0 || pIndex >= selectedIconIds.length) ? fallbackIcon : selectedIconIds[pIndex];
    }

    public static DeviceType fromWireName(String pName) {
        // pName must not be null, since hashCode is called on it. Matching is exact and
        // case-sensitive, so "NETATMO" returns UNKNOWN.
        int nameHash  = pName.hashCode();

        for (DeviceType type : values()) {
            if (type.nameHash == nameHash && type.wireName.equals(pName)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public static int iconFor(Device2 pDevice) {
        DeviceType type = pDevice.getType();
        return type.iconAt(type.deviceIndex(pDevice));
    }

    public static int statusIconFor(Device pDevice) {
        DeviceType type = pDevice.getType();
        DeviceStatus status = pDevice.getStatus();
        // An UNREACHABLE or UNKNOWN status forces the fallback icon; stateIndex is still evaluated
        // first, as an argument of pickIcon.
        boolean unavailable = (status == DeviceStatus.UNREACHABLE)
                || (status == DeviceStatus.UNKNOWN);
        return type.pickIcon(unavailable, type.stateIndex(pDevice));
    }

    public static boolean hasError(Device2 pDevice) {
        // Any status other than OK counts, including UNKNOWN and UNREACHABLE.
        return pDevice.getStatus() != DeviceStatus.OK;
    }

    public static int backgroundIconFor(Device pDevice) {
        DeviceType type = pDevice.getType();
        // 0 for every type except HUE_BULB and HUE_LUX.
        return type.getBackgroundIcon();
    }

    public static boolean isEnabledFor(Device pDevice) {
        DeviceType type = pDevice.getType();
        return type.isActive(pDevice);
    }

    public int getBackgroundIcon() {
        return backgroundIcon;
    }

    /**
     * Default hooks give state index 0, base index 0, and enabled only when the power state is 1;
     * constants override only what differs.
     */
    protected int stateIndex(Device pDevice) {
        return 0;
    }

    protected int deviceIndex(Device2 pDevice) {
        return 0;
    }

    protected boolean isActive(Device pDevice) {
        return pDevice.getPowerState() == 1;
    }
}
