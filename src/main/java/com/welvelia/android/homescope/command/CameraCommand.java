/*
 * Describes one HTTP request to a camera as a mode number plus the few fields that mode needs, and
 * turns it into a path and query string. The constructor is private, so instances come only from
 * the static factories, and each factory sets the mode and its fields once. buildUrl switches on
 * mode and appends the endpoint and parameters to the caller's StringBuilder, always starting the
 * query with the URL-encoded MAC address of the camera. Modes 7 and 19 to 25 read the camera's
 * flags while building rather than stored fields, so their URL reflects the camera state at the
 * moment buildUrl runs.
 */
package com.welvelia.android.homescope.command;

import com.welvelia.android.homescope.model.Camera2;
import com.welvelia.android.homescope.model.Voice;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes a url command to send to a camera.
 */
public class CameraCommand {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(CameraCommand.class);

    /**
     * Supplies the MAC address for every URL, plus the flags or title read by modes 7 and 19 to
     * 25.
     */
    private final Camera2 camera;

    /**
     * Selects the buildUrl branch. The factories use 0 to 18 except 10, while newModeRequest can
     * set any value; a value with no case leaves the builder unchanged.
     */
    private int mode;

    private String direction;
    /**
     * Sent as x and y only by modes 1 and 6; they stay 0 for every other mode.
     */
    private int x, y;
    private int level;
    private int size;
    private int flag;
    /**
     * Sent as audio= by modes 11, 12, 13 and 15: the TS and record factories set 0, the FLV and
     * MP4 factories set 1.
     */
    private int audio;
    private String label;

    private Voice ttsVoice;
    /**
     * Encoded as UTF-8 in mode 17, so it must be non-null before buildUrl runs for a TTS request.
     */
    private String ttsText;
    /**
     * Appended as is after '&' for modes 12 and 13, so it must already be a URL-encoded key=value
     * fragment; null adds nothing.
     */
    private String extraParams;

    /**
     * Constructs a new instance for the given camera.
     */
    private CameraCommand(final Camera2 camera) {
        this.camera = camera;
    }

    /** build GO HOME mode */
    public static CameraCommand newHomeRequest(final Camera2 camera) {
        final CameraCommand newInstance = new CameraCommand(camera);
        // Builds /move?mac=...&m=H, which needs no field besides the camera.
        newInstance.mode = 2;
        return newInstance;
    }

    /**
     * Sets the camera mode for an instance
     *
     * @param camera the target camera
     * @param mode   the mode to use
     * @return the new instance
     */
    public static CameraCommand newModeRequest(final Camera2 camera, final int mode) {
        final CameraCommand newInstance = new CameraCommand(camera);
        // No other field is set, so this suits modes that need only the camera, such as 10, which
        // builds /cancelpan?mac=..., or 19 to 25, which read the camera's own settings.
        newInstance.mode = mode;
        return newInstance;
    }

    public static CameraCommand newMoveXyRequest(final Camera2 camera, final int x, final int y) {
        final CameraCommand newInstance = new CameraCommand(camera);
        // Mode 1 sends the given x and y with a fixed s=15, and no direction.
        newInstance.mode = 1;
        newInstance.x = x;
        newInstance.y = y;
        return newInstance;
    }

    /**
     * Builds a new zoom command for the specified camera
     *
     * @param camera the target camera
     * @param level  the zoom level
     */
    public static CameraCommand newZoomRequest(final Camera2 camera, final int level, final int x, final int y) {
        final CameraCommand newInstance = new CameraCommand(camera);
        newInstance.mode = 6;
        newInstance.level = level;
        newInstance.x = x;
        newInstance.y = y;
        return newInstance;
    }

    /**
     * Builds a new instance for a direction movement
     *
     * @param camera             the camera to address
     * @param movementDirection  the direction value sent as the "m" parameter
     * @return the new instance
     */
    public static CameraCommand newMoveDirectionRequest(final Camera2 camera, final String movementDirection) {
        final CameraCommand newInstance = new CameraCommand(camera);
        // The direction is appended without encoding, so it must be a plain token that is valid in
        // a query string.
        newInstance.mode = 0;
        newInstance.direction = movementDirection;
        return newInstance;
    }

    /**
     * Builds a new tts instance
     *
     * @param camera the camera to address
     * @return the new instance
     */
    protected static CameraCommand newTtsRequest(final Camera2 camera, final String text, final Voice voice) {
        final CameraCommand newInstance = new CameraCommand(camera);
        // Mode 17 needs non-null text; the voice may be null, in which case tts_voice is left out.
        newInstance.mode = 17;
        newInstance.ttsText = text;
        newInstance.ttsVoice = voice;
        return newInstance;
    }

    /** build SET HOME mode */
    public static CameraCommand newSetHomeRequest(final Camera2 camera) {
        final CameraCommand newInstance = new CameraCommand(camera);
        newInstance.mode = 3;
        return newInstance;
    }

    /**
     * Builds a snapshot request
     *
     * @param camera the target camera
     * @param size   the size value sent with the snapshot request
     * @return the new instance
     */
    protected static CameraCommand newSnapshotRequest(final Camera2 camera, final int size) {
        final CameraCommand newInstance = new CameraCommand(camera);
        // The size is sent unchanged as size= on /snapshot.
        newInstance.mode = 8;
        newInstance.size = size;
        return newInstance;
    }

    /**
     * Builds a TS video request
     *
     * @param camera      the target camera
     * @param extraParams any extra parameters to set
     * @return a new instance
     */
    protected static CameraCommand newTsRequest(final Camera2 camera, final String extraParams) {
        final CameraCommand newInstance = new CameraCommand(camera);
        newInstance.mode = 12;
        newInstance.flag = 0;
        newInstance.audio = 0;
        newInstance.extraParams = extraParams;
        return newInstance;
    }

    /** autopan preset mode */
    public static CameraCommand newAutopanRequest(final Camera2 camera) {
        final CameraCommand newInstance = new CameraCommand(camera);
        newInstance.mode = 4;
        return newInstance;
    }

    /**
     * Builds an FLV video request
     *
     * @param camera      the target camera
     * @param extraParams any extra parameters to set
     * @return a new instance
     */
    protected static CameraCommand newFlvRequest(final Camera2 camera, final String extraParams) {
        final CameraCommand newInstance = new CameraCommand(camera);
        // Same shape as the TS request but on /flv and with audio=1 instead of 0.
        newInstance.mode = 13;
        newInstance.flag = 0;
        newInstance.audio = 1;
        newInstance.extraParams = extraParams;
        return newInstance;
    }

    /**
     * Builds a calibration request
     *
     * @param camera the target camera
     * @return the new instance
     */
    public static CameraCommand newCalibrateRequest(final Camera2 camera) {
        final CameraCommand newInstance = new CameraCommand(camera);
        newInstance.mode = 5;
        return newInstance;
    }

    protected static CameraCommand newLightsRequest(final Camera2 camera) {
        CameraCommand newInstance = new CameraCommand(camera);
        newInstance.mode = 7;
        return newInstance;
    }

    protected static CameraCommand newPanRequest(Camera2 camera) {
        CameraCommand newInstance = new CameraCommand(camera);
        newInstance.mode = 9;
        return newInstance;
    }

    protected static CameraCommand newMp4Request(final Camera2 camera) {
        CameraCommand newInstance = new CameraCommand(camera);
        newInstance.mode = 11;
        newInstance.flag = 0;
        newInstance.audio = 1;
        return newInstance;
    }

    protected static CameraCommand newStopMp4Request(final Camera2 camera) {
        CameraCommand newInstance = new CameraCommand(camera);
        newInstance.mode = 14;
        return newInstance;
    }

    protected static CameraCommand newRecordRequest(final Camera2 camera) {
        CameraCommand newInstance = new CameraCommand(camera);
        newInstance.mode = 15;
        newInstance.audio = 0;
        return newInstance;
    }

    protected static CameraCommand newStopRecordRequest(final Camera2 camera) {
        CameraCommand newInstance = new CameraCommand(camera);
        newInstance.mode = 16;
        return newInstance;
    }

    protected static CameraCommand newPlaySoundRequest(final Camera2 camera) {
        CameraCommand newInstance = new CameraCommand(camera);
        newInstance.mode = 18;
        return newInstance;
    }

    public Camera2 getCamera() {
        return camera;
    }

    public StringBuilder buildUrl(StringBuilder sb) throws UnsupportedEncodingException {
        // The MAC is encoded once and reused by every branch, for example 00:11 becomes 00%3A11. A
        // null MAC would make encode throw before anything is appended.
        String cameraMacAdress = URLEncoder.encode(camera.getMacAddress(), "UTF-8");
        // Appends to whatever sb already holds and returns that same builder, so a caller can
        // prefix a base address. Example for mode 0 with direction U:
        // /move?mac=00%3A11&m=U&d=25&s=15.
        switch (mode) {
            case 0:
                // d=25 and s=15 are fixed for every direction move; only m varies.
                sb.append("/move").append("?").append("mac=").append(cameraMacAdress).append("&m=").append(direction).append("&d=").append(25).append("&s=").append(15);
                break;
            case 1:
                sb.append("/move").append("?").append("mac=").append(cameraMacAdress).append("&x=").append(x).append("&y=").append(y).append("&s=").append(15);
                break;
            case 2:
                sb.append("/move").append("?").append("mac=").append(cameraMacAdress).append("&m=").append("H");
                break;
            case 3:
                sb.append("/move").append("?").append("mac=").append(cameraMacAdress).append("&m=").append("SH");
                break;
            case 4:
                sb.append("/move").append("?").append("mac=").append(cameraMacAdress).append("&preset=").append("autopan");
                break;
            case 5:
                sb.append("/move").append("?").append("mac=").append(cameraMacAdress).append("&preset=").append("calibrate");
                break;
            case 6:
                sb.append("/zoom").append("?").append("mac=").append(cameraMacAdress)
                        .append("&level=").append(level)
                        .append("&x=").append(x)
                        .append("&y=").append(y);
                break;
            case 7:
                // The action follows the camera's locked flag: true sends action=off, false sends
                // action=on.
                boolean lockBitSet = camera.isLocked();
                sb.append("/lights").append("?").append("mac=").append(cameraMacAdress)
                        .append("&action=").append((lockBitSet ? "off" : "on"));
                break;
            case 8:
                sb.append("/snapshot").append("?").append("mac=").append(cameraMacAdress).append("&size=").append(size);
                break;
            case 9:
                sb.append("/pan").append("?").append("mac=").append(cameraMacAdress);
                break;
            case 10:
                sb.append("/cancelpan").append("?").append("mac=").append(cameraMacAdress);
                break;
            case 11:
                sb.append("/mp4").append("?").append("mac=").append(cameraMacAdress);
                sb.append("&audio=").append(audio);
                if (label != null) {
                }
                break;
            case 12:
                sb.append("/ts").append("?").append("mac=").append(cameraMacAdress);
                sb.append("&audio=").append(audio);
                // extraParams comes after audio, so the caller's fragment always follows the fixed
                // parameters.
                if (extraParams != null) {
                    sb.append("&").append(extraParams);
                }
                if (label != null) {
                }
                break;
            case 13:
                sb.append("/flv").append("?").append("mac=").append(cameraMacAdress);
                sb.append("&audio=").append(audio);
                if (extraParams != null) {
                    sb.append("&").append(extraParams);
                }
                break;
            case 14:
                sb.append("/stopmp4").append("?").append("mac=").append(cameraMacAdress);
                break;
            case 15:
                sb.append("/record").append("?").append("mac=").append(cameraMacAdress);
                sb.append("&audio=").append(audio);
                break;
            case 16:
                sb.append("/stoprecord").append("?").append("mac=").append(cameraMacAdress);
                break;
            case 17:
                sb.append("/tts").append("?").append("mac=").append(cameraMacAdress);
                // The text is URL-encoded here, while the voice type is appended as it is.
                sb.append("&tts_text=").append(URLEncoder.encode(this.ttsText, "UTF-8"));
                if (ttsVoice != null) {
                    sb.append("&tts_voice=").append(ttsVoice.voiceType);
                }
                break;
            case 18:
                sb.append("/playsound").append("?").append("mac=").append(cameraMacAdress);
                break;
            case 19:
                sb.append("/camsettings").append("?").append("mac=").append(cameraMacAdress);
                // Mode 19 sends the camera's current title, URL-encoded, as the new name.
                sb.append("&name=").append(URLEncoder.encode(camera.getTitle(), "UTF-8"));
                break;
            case 20:
                sb.append("/camsettings").append("?").append("mac=").append(cameraMacAdress);
                // Modes 20 to 25 each send one camsettings parameter taken from a camera flag, as
                // 1 for true and 0 for false.
                sb.append("&da=").append(camera.isDayAlarm() ? 1 : 0);
                break;
            case 21:
                sb.append("/camsettings").append("?").append("mac=").append(cameraMacAdress);
                sb.append("&led_mode=").append(camera.isMotion() ? 1 : 0);
                break;
            case 22:
                sb.append("/camsettings").append("?").append("mac=").append(cameraMacAdress);
                sb.append("&alert_pan=").append(camera.isAccessPoint() ? 1 : 0);
                break;
            case 23:
                sb.append("/camsettings").append("?").append("mac=").append(cameraMacAdress);
                sb.append("&rec24=").append(camera.isRecording24h() ? 1 : 0);
                break;
            case 24:
                sb.append("/camsettings").append("?").append("mac=").append(cameraMacAdress);
                // Unlike its neighbours, dp sends 4 when isPersonAlarm is true and 2 otherwise.
                sb.append("&dp=").append(camera.isPersonAlarm() ? 4 : 2);
                break;
            case 25:
                sb.append("/camsettings").append("?").append("mac=").append(cameraMacAdress);
                sb.append("&flip=").append(camera.isFavourite() ? 1 : 0);
                break;
        }
        return sb;
    }

    public int getMode() {
        return mode;
    }

    @Override
    public String toString() {
        return "";
    }
}
