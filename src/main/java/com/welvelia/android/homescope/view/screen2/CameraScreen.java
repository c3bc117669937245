/*
 * Runs a camera video screen: it wires the layout's toggle buttons and pan/tilt touch gestures to
 * a CameraCallback, plays the stream on a SurfaceView and shows status text in a label and,
 * depending on fullscreen mode, a toast. Playback can only begin after the SurfaceHolder reports
 * the surface created, so playVideo called earlier stores a pendingAction that surfaceCreated
 * replays. The player comes from the camera model and is reachable only through a SoftReference,
 * so every use re-reads it and treats null as no player. Player callbacks drive the buffering
 * overlay, the surface size and the enabling of controls, and release must be called to unhook
 * listeners and stop the player.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welvelia.android.drawing.DisplayUtils;
import com.welvelia.android.homescope.model.Camera2;
import com.welvelia.android.homescope.enabler.media.ExoVideoPlayer;
import com.welvelia.android.homescope.enabler.media.NativeVideoPlayer;
import com.welvelia.android.homescope.enabler.media.VideoPlayer;
import com.welvelia.android.homescope.view.screen.control.PanTiltTouchListener;
import com.welvelia.android.homescope.view.widget.SFRSurfaceView;
import com.welvelia.android.theme.common.view.screen.BaseScreen;
import com.welvelia.android.theme.helper.ThemeUtils;
import com.welvelia.android.theme.widget.ThemeToast;

import java.lang.ref.SoftReference;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class CameraScreen extends BaseScreen implements SurfaceHolder.Callback, View.OnClickListener, VideoPlayer.ProgressListener, VideoPlayer.PlayerListener {

    private static final Logger LOG = LoggerFactory.getLogger(CameraScreen.class);

    /**
     * Read through get() everywhere and cleared to null in surfaceDestroyed and release, so the
     * next playVideo builds a fresh player.
     */
    protected SoftReference<VideoPlayer> playerRef;

    // Action to run once the surface has been created
    Runnable pendingAction = null;

    private final TextView bufferingText;
    private final ProgressBar progressBar;
    private final FrameLayout surfaceLayout;
    private final View commandLayout;
    private final LinearLayout commandButtons;
    private final View rotativeControl;
    private final TextView cameraInfo;
    private final ImageView zoomImage;
    private final ImageView playImage;

    private final ToggleButton cmdVideo;
    private final ToggleButton cmdTts;
    private final ToggleButton cmdAudioRec;
    private final ToggleButton cmdPhoto;
    private final ToggleButton cmdLight;
    private final ToggleButton cmdHome;
    private final ToggleButton cmdAuto;
    private final ToggleButton cmdPan360;
    private final ToggleButton cmdSetHome;

    private final SFRSurfaceView surfaceView;
    private final PanTiltTouchListener touchListener;

    private CameraCallback callback;
    private final ThemeToast toast;
    private Timer pollTimer;
    private boolean zoomed = false;
    /**
     * Resource id of the message last shown, 0 before any; setZoomVisible checks it so a zoom
     * change only rewrites the text while one of the two pan/tilt tips is showing.
     */
    private int lastMessageRes = 0;

    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed and release; playVideo defers itself
     * while this is false.
     */
    private boolean surfaceReady = false;
    /**
     * Set by the first positive progress report; the buffering animation thread stops once it is
     * true.
     */
    private boolean frameReceived = false;
    /**
     * Makes the wide-camera tip in updateTip appear at most once.
     */
    private boolean tipShown = false;
    /**
     * Mirrors the fullscreen flag and decides, in showMessage and showTextMessage, which messages
     * also appear as a toast.
     */
    private boolean toastEnabled = false;

    public CameraScreen(Activity activity, LayoutInflater inflater, ViewGroup root, boolean allowTts) {
        super(activity, inflater, root, R.layout.camera_screen);

        surfaceLayout = (FrameLayout) view.findViewById(R.id.surface_layout);
        // Inflated without attaching, so the overlay only appears once startBufferingAnimation
        // adds it and disappears when stopPolling removes it.
        bufferingText = (TextView) inflater.inflate(R.layout.video_buffering, surfaceLayout, false);

        progressBar = (ProgressBar) view.findViewById(R.id.camera_progress);

        commandLayout = view.findViewById(R.id.cmd_layout);
        commandButtons = (LinearLayout) view.findViewById(R.id.cmd_layout_buttons);

        rotativeControl = view.findViewById(R.id.camera_screen_rotative_control);
        cameraInfo = (TextView) view.findViewById(R.id.camera_info);
        zoomImage = (ImageView) view.findViewById(R.id.zoom_img);
        playImage = (ImageView) view.findViewById(R.id.play_img);
        playImage.setOnClickListener(this);

        cmdVideo = (ToggleButton) view.findViewById(R.id.cmd_video);
        cmdVideo.setOnClickListener(this);
        cmdTts = (ToggleButton) view.findViewById(R.id.cmd_tts);
        cmdTts.setOnClickListener(this);

        cmdAudioRec = (ToggleButton) view.findViewById(R.id.cmd_audiorec);
        cmdAudioRec.setOnClickListener(this);
        cmdPhoto = (ToggleButton) view.findViewById(R.id.cmd_photo);
        cmdPhoto.setOnClickListener(this);
        cmdLight = (ToggleButton) view.findViewById(R.id.cmd_light);
        cmdLight.setOnClickListener(this);
        cmdHome = (ToggleButton) view.findViewById(R.id.cmd_home);
        cmdHome.setOnClickListener(this);
        cmdAuto = (ToggleButton) view.findViewById(R.id.cmd_auto);
        cmdAuto.setOnClickListener(this);
        cmdPan360 = (ToggleButton) view.findViewById(R.id.cmd_pan360);
        cmdPan360.setOnClickListener(this);
        cmdSetHome = (ToggleButton) view.findViewById(R.id.cmd_sethome);
        cmdSetHome.setOnClickListener(this);

        toast = ThemeToast.buildToast(activity, "", Toast.LENGTH_SHORT);

        // Hides the audio recording button when TTS is not allowed or the device is a Google TV.
        if (!allowTts || ThemeUtils.isGoogleTv(this.activity)) {
            cmdAudioRec.setVisibility(View.GONE);
        }
        surfaceView = (SFRSurfaceView) view.findViewById(R.id.surface);
        // Drawing on top with a transparent pixel format keeps the video surface above the window
        // content it overlaps.
        surfaceView.setZOrderOnTop(true);

        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.setFormat(PixelFormat.TRANSPARENT);

        // Each gesture shows the progress bar and is then forwarded; gestures are dropped while no
        // callback is set. The listener is attached to the surface only by
        // setRotativeControlVisible(true) and resetPanoramic.
        touchListener = new PanTiltTouchListener(new PanTiltTouchListener.PanTiltCallback() {
            @Override
            public void onMove(int direction, int speed) {
                if (callback != null) {
                    showProgress();
                    callback.onMove(direction, speed);
                }
            }

            @Override
            public void onTap(int direction, int speed) {
                if (callback != null) {
                    showProgress();
                    callback.onTap(direction, speed);
                }
            }

            @Override
            public void onSwipe(String direction) {
                if (callback != null) {
                    showProgress();
                    callback.onSwipe(direction);
                }
            }
        }, surfaceView);
    }

    /**
     * Creates at most one timer: its task first runs after 10 s and then every 2 s on the timer
     * thread, and as soon as the player is gone or playing it posts stopPolling to the UI thread,
     * because stopPolling touches views.
     */
    private void startPolling() {
        if (pollTimer == null) {
            pollTimer = new Timer();
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final VideoPlayer player = playerRef != null ? playerRef.get() : null;
                    if (player == null || player.isPlaying()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopPolling();
                            }
                        });
                    }
                }
            }, 10000, 2000);
        }
    }

    /**
     * Also takes the buffering overlay off the surface layout, so stopping the poll ends the
     * visible buffering state; called from the timer, onVideoSizeChanged and onPlaybackEnded.
     */
    private void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (bufferingText.getParent() == surfaceLayout) {
            surfaceLayout.removeView(bufferingText);
        }
    }

    /**
     * With the pan/tilt control visible the tip depends on zoom and goes to the toast only in
     * fullscreen. Otherwise, on a phone that is neither a tablet nor a Google TV, the wide-camera
     * tip is shown once with showToast false; every later call clears the label.
     */
    private void updateTip() {
        if (rotativeControl.getVisibility() == View.VISIBLE) {
            if (zoomed) {
                showMessage(R.string.domain_video_camera_tip_unzoom, true);
            }
            else {
                showMessage(R.string.domain_video_camera_tip, true);
            }
        }
        else {
            if (!ThemeUtils.isTablet(activity) && !ThemeUtils.isGoogleTv(activity) && !tipShown) {
                showMessage(R.string.domain_video_camera_tip_wide_camera, false);
                tipShown = true;
            }
            else {
                cameraInfo.setText(null);
                tipShown = true;
            }
        }
    }

    /**
     * Portrait mode uses the two-line variant of the buffering string; the ellipsis argument is
     * appended unchanged.
     */
    private String bufferingMessage(String ellipsis) {
        final String buffering;
        if (DisplayUtils.isPortrait(activity)) {
            buffering = activity.getText(R.string.buffering_2lines) + ellipsis;
        }
        else {
            buffering = activity.getText(R.string.buffering) + ellipsis;
        }
        return buffering;
    }

    /**
     * A toast appears only when toastEnabled equals showToast: in fullscreen (true) the ordinary
     * status messages pass, while outside fullscreen (false) only the wide-camera tip, shown with
     * false, becomes a toast. The label is always updated.
     */
    private void showMessage(int messageRes, boolean showToast) {
        lastMessageRes = messageRes;
        if (toastEnabled == showToast) {
            toast.setText(messageRes);
            toast.show();
        }
        cameraInfo.setText(messageRes);
    }

    /**
     * Posting on the label runs updateTip on the UI thread after the delay; callers pass 4000 ms
     * to bring the tip back after a transient status.
     */
    private void scheduleTipUpdate(long delay) {
        cameraInfo.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateTip();
            }
        }, delay);
    }

    /**
     * Takes an already formatted string, such as one with a seconds count, and still records
     * messageRes so setZoomVisible sees the right last message.
     */
    private void showTextMessage(String message, int messageRes) {
        lastMessageRes = messageRes;
        if (toastEnabled) {
            toast.setText(message);
            toast.show();
        }
        cameraInfo.setText(message);
    }

    /**
     * Adds the overlay centred only if it has no parent yet, so repeated calls never add it twice,
     * then resets frameReceived so the new animation thread keeps running.
     */
    void startBufferingAnimation() {
        if (bufferingText.getParent() == null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            surfaceLayout.addView(bufferingText, layoutParams);
        }

        frameReceived = false;
        bufferingText.setText(bufferingMessage("..."));

        // Start animation
        new Thread() {
            // The overlay's root view stops being the activity's decor view once stopPolling
            // removes it, which ends the loop even if no frame arrives.
            private boolean isActive() {
                return !frameReceived && bufferingText.getRootView() == activity.getWindow().getDecorView();
            }

            @Override
            public void run() {
                int i = 0;
                while (isActive()) {
                    try {
                        // One step per second; an interrupt only shortens that wait.
                        sleep(1000);
                    }
                    catch (InterruptedException e) {
                        // Silent catch
                    }

                    final String ellipsis;
                    // Cycles four three-character suffixes: i = 0 gives blanks, 1 one dot, 2 two
                    // dots, 3 three dots, and i = 4 starts over.
                    switch (i % 4) {
                        case 0:
                            ellipsis = "   ";
                            break;
                        case 1:
                            ellipsis = ".  ";
                            break;
                        case 2:
                            ellipsis = ".. ";
                            break;
                        default:
                            ellipsis = "...";
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, since a frame or the overlay removal
                            // may have happened between the background check and this post.
                            if (isActive()) {
                                bufferingText.setText(bufferingMessage(ellipsis));
                            }
                        }
                    });
                    i++;
                }
            }

        }.start();
    }

    public void pausePlayer() {
        VideoPlayer player = playerRef != null ? playerRef.get() : null;
        if (player != null) {
            player.pause();
        }
    }

    public void startPlayer() {
        VideoPlayer player = playerRef != null ? playerRef.get() : null;
        if (player != null) {
            player.start();
        }
    }

    /**
     * Extends the pan/tilt callback so the same listener receives both button events and touch
     * gestures.
     */
    public interface CameraCallback extends PanTiltTouchListener.PanTiltCallback {
        void onVideoToggled(boolean checked);

        void onAudioRecToggled();
        void onTtsToggled();
        void onPhotoTaken();

        void onLightToggled();
        void onHomeToggled();
        void onAutoToggled();
        void onPan360Toggled();
        void onSetHomeRequested();

        void onPlayRequested();

        void onZoomRequested();

        void onRecordingFinished();
    }

    /**
     * Shows the command row laid out horizontally with every button's margins zeroed, and asks the
     * surface layout to fill its parent.
     */
    public void showFullscreen() {
        commandLayout.setVisibility(View.VISIBLE);
        commandButtons.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < commandButtons.getChildCount(); i++) {
            ((LinearLayout.LayoutParams) commandButtons.getChildAt(i).getLayoutParams()).setMargins(0, 0, 0, 0);
        }
        ViewGroup.LayoutParams layoutParams = surfaceLayout.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void onProgress(final int progress) {
        // Non-positive progress is ignored; the rest is posted to the UI thread because views and
        // frameReceived are touched there.
        if (progress > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first positive report marks the frame as received, which stops the
                    // ellipsis animation.
                    boolean first = !frameReceived;
                    if (first) {
                        frameReceived = true;
                    }

                    // Skip the update only when the very first progress is already 100%
                    boolean allowed = !first || progress != 100;
                    if (allowed) {
                        // For example, progress 40 shows the buffering string followed by
                        // "...40%".
                        bufferingText.setText(bufferingTextFor(progress));
                    }
                }
            });
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        // We don't need polling anymore
        stopPolling();

        // Zero dimensions are skipped, since both appear as divisors below.
        if (surfaceView != null && width != 0 && height != 0) {
            int w = surfaceLayout.getWidth();
            // Scales height to the layout width keeping the video's aspect: a 720 px wide layout
            // and a 640x480 video give h = 720 * 480 / 640 = 540.
            int h = w * height / width;
            int maxHeight = view.getHeight() - (commandLayout.getHeight());
            // If only 400 px remain below the command row, h becomes 400 and w = 400 * 640 / 480 =
            // 533 after integer division.
            if (h > maxHeight) {
                // Fit to the available height
                h = maxHeight;
                w = h * width / height;
            }
            surfaceView.setVideoSize(w, h);
            surfaceView.getHolder().setFixedSize(w, h);
        }
    }

    @Override
    public void onCompletion() {
        // The end of playback is reported to the callback as a finished recording.
        if (callback != null) {
            callback.onRecordingFinished();
        }
    }

    public void updateControls(Camera2 cam) {
        // The light toggle's checked state comes from the camera's isLocked flag, and the pan/tilt
        // control is shown only for non-legacy models.
        cmdLight.setChecked(cam.isLocked());
        cmdLight.refreshDrawableState();
        setRotativeControlVisible(!cam.isLegacyModel());
    }

    public void setListener(CameraCallback listener) {
        callback = listener;
    }

    public void playVideo(final String videoUrl, final Camera2 cam) {
        // Without a ready surface the request is stored and replayed by surfaceCreated; a later
        // call before then replaces the earlier one.
        if (surfaceReady) {
            VideoPlayer player = playerRef != null ? playerRef.get() : null;

            // One model family uses the native player and every other model the Exo player; an
            // existing player of the right type is kept, and a null reference never passes
            // instanceof, so one is always created when none exists.
            if (cam.isRc8061Model()) {
                if (!(player instanceof NativeVideoPlayer)) {
                    player = new NativeVideoPlayer(surfaceView.getHolder(), this, activity.getApplication());
                    playerRef = new SoftReference<>(player);
                }
            }
            else {
                if (!(player instanceof ExoVideoPlayer)) {
                    player = new ExoVideoPlayer(surfaceView.getHolder(), this, activity.getApplication());
                    playerRef = new SoftReference<>(player);
                }
            }

            player.setProgressListener(this);

            // Start playing video
            player.setSource(videoUrl);

            // Hide progress
            hideProgress();

            // Animate buffering text
            startBufferingAnimation();
        }
        else {
            // Clears itself before calling playVideo again, which now finds surfaceReady true and
            // plays instead of re-queuing.
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    pendingAction = null;
                    playVideo(videoUrl, cam);
                }
            };
        }
    }

    /**
     * Shows the play image so a click can restart via onPlayRequested, hides the surface and
     * disables every command until the stream is ready again.
     */
    public void onPlaybackEnded(boolean notFound) {
        hideProgress();
        stopPolling();
        playImage.setVisibility(View.VISIBLE);
        surfaceView.setVisibility(View.INVISIBLE);
        setAllControlsEnabled(false);
        showMessage(notFound ? R.string.error_video_not_found : R.string.error_video_complete, true);
    }

    /**
     * Arguments follow the button order video, tts, audio rec, photo, light, home, auto, pan 360,
     * set home.
     */
    public void setControlsEnabled(boolean video, boolean tts, boolean audioRec, boolean photo, boolean light, boolean home, boolean auto, boolean pan360, boolean sethome) {
        cmdVideo.setEnabled(video);
        cmdTts.setEnabled(tts);
        cmdAudioRec.setEnabled(audioRec);
        cmdPhoto.setEnabled(photo);
        cmdLight.setEnabled(light);
        cmdHome.setEnabled(home);
        cmdAuto.setEnabled(auto);
        cmdPan360.setEnabled(pan360);
        cmdSetHome.setEnabled(sethome);
    }

    /**
     * Checks and enables the video toggle if it is not already checked, so an ongoing recording
     * always shows as active; sec is formatted into the message.
     */
    public void showRecording(int sec) {
        if (!cmdVideo.isChecked()) {
            cmdVideo.setChecked(true);
            cmdVideo.setEnabled(true);
        }
        showTextMessage(activity.getString(R.string.domain_video_recording_in_progress, sec), R.string.domain_video_recording_in_progress);
    }

    public void setAllControlsEnabled(boolean enabled) {
        setControlsEnabled(enabled, enabled, enabled, enabled, enabled, enabled, enabled, enabled, enabled);
    }

    public void showAudioRec(int sec) {
        cmdAudioRec.setEnabled(true);
        lastMessageRes = R.string.domain_video_audio_rec_in_progress;
        showTextMessage(activity.getString(R.string.domain_video_audio_rec_in_progress, sec), lastMessageRes);
    }

    /**
     * zoomed must be updated before updateTip so the tip reflects the new state.
     */
    public void setZoomVisible(boolean visible) {
        if (visible) {
            zoomImage.setVisibility(View.VISIBLE);
        }
        else {
            zoomImage.setVisibility(View.GONE);
        }
        zoomed = visible;
        if (lastMessageRes == R.string.domain_video_camera_tip_unzoom || lastMessageRes == R.string.domain_video_camera_tip) {
            updateTip();
        }
    }

    protected String bufferingTextFor(int progress) {
        final String buffering;
        if (DisplayUtils.isPortrait(activity)) {
            buffering = activity.getText(R.string.buffering_2lines).toString();
        }
        else {
            buffering = activity.getText(R.string.buffering).toString();
        }
        // -1 yields the bare buffering text; any other value appends "..." and the percentage.
        return progress != -1 ? buffering + "..." + progress + "%" : buffering;
    }

    /**
     * Shows the progress bar and surface, hides the play image and disables every command until
     * onStreamReady re-enables them.
     */
    public void showConnecting() {
        showProgress();
        playImage.setVisibility(View.GONE);
        surfaceView.setVisibility(View.VISIBLE);
        setAllControlsEnabled(false);
        lastMessageRes = R.string.domain_video_connection_in_progress;
        showMessage(R.string.domain_video_connection_in_progress, true);
    }

    public void setTtsChecked(boolean show) {
        cmdTts.setChecked(show);
    }

    /**
     * Reached through onPrepared; starts the poll timer, enables every command and shows the
     * current tip.
     */
    public void onStreamReady() {
        startPolling();
        setAllControlsEnabled(true);
        updateTip();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every click is ignored while no callback is set.
        if (callback != null) {
            switch (id) {
                case R.id.play_img:
                    showConnecting();
                    callback.onPlayRequested();
                    break;
                case R.id.cmd_video:
                    callback.onVideoToggled(((ToggleButton) v).isChecked());
                    break;
                case R.id.cmd_tts:
                    callback.onTtsToggled();
                    break;
                case R.id.cmd_audiorec:
                    callback.onAudioRecToggled();
                    break;
                case R.id.cmd_photo:
                    showSnapshotInProgress();
                    callback.onPhotoTaken();
                    break;
                case R.id.cmd_light:
                    callback.onLightToggled();
                    break;
                case R.id.cmd_home:
                    ((ToggleButton) v).setChecked(false);
                    callback.onHomeToggled();
                    break;
                case R.id.cmd_auto:
                    ((ToggleButton) v).setChecked(false);
                    callback.onAutoToggled();
                    break;
                case R.id.cmd_pan360:
                    showPanoramic();
                    callback.onPan360Toggled();
                    break;
                case R.id.cmd_sethome:
                    showSetHome();
                    callback.onSetHomeRequested();
                    break;
            }
        }
    }

    /**
     * Fullscreen also routes status messages to toasts through toastEnabled; leaving it restores
     * the command row and a fixed video height from resources.
     */
    public void setFullscreen(boolean fullscreen) {
        toastEnabled = fullscreen;
        if (fullscreen) {
            commandLayout.setVisibility(View.GONE);
            ViewGroup.LayoutParams layoutParams = surfaceLayout.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        else {
            commandLayout.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = surfaceLayout.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = surfaceLayout.getResources().getDimensionPixelSize(R.dimen.camera_video_h);
        }
    }

    /**
     * Hiding the control leaves any touch listener already on the surface in place.
     */
    public void setRotativeControlVisible(boolean visible) {
        if (visible) {
            rotativeControl.setVisibility(View.VISIBLE);
            surfaceView.setOnTouchListener(touchListener);
        }
        else {
            rotativeControl.setVisibility(View.GONE);
        }
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    public void showRecordingImpossible() {
        setAllControlsEnabled(true);
        showMessage(R.string.domain_video_recording_impossible, true);
        scheduleTipUpdate(4000);
    }

    public void showSnapshotInProgress() {
        // Only video, TTS and audio recording are disabled; photo and the camera movement controls
        // stay enabled.
        setControlsEnabled(false, false, false, true, true, true, true, true, true);
        showMessage(R.string.domain_video_snapshot_in_progress, true);
    }

    public void showSnapshotDone() {
        cmdPhoto.setChecked(false);
        setAllControlsEnabled(true);
        showMessage(R.string.domain_video_snapshot_done, true);
        scheduleTipUpdate(4000);
    }

    public void showSnapshotFailed() {
        cmdPhoto.setChecked(false);
        setAllControlsEnabled(true);
        updateTip();
    }

    @Override
    public void onError() {

    }

    public void showRecordingStarting() {
        showMessage(R.string.domain_video_recording_starting, true);
        // Unchecks the video toggle until showRecording checks it, and enables only TTS, light,
        // home and auto meanwhile.
        cmdVideo.setChecked(false);
        setControlsEnabled(false, true, false, false, true, true, true, false, false);
    }

    @Override
    public void onPrepared() {
        onStreamReady();
    }

    public void showRecordingStopping() {
        cmdVideo.setEnabled(false);
        showMessage(R.string.domain_video_recording_stopping, true);
    }

    /**
     * A source failure is reported to the callback as a zoom request.
     */
    @Override
    public void onSourceFailed() {
        if (callback != null) {
            callback.onZoomRequested();
        }
    }

    public void showRecordingDone() {
        cmdVideo.setChecked(false);
        setAllControlsEnabled(true);
        showMessage(R.string.domain_video_recording_done, true);
        scheduleTipUpdate(4000);
    }

    public void showPlayStarted() {
        setAllControlsEnabled(true);
        updateTip();
    }

    public void showAudioRecStopping() {
        cmdAudioRec.setEnabled(false);
        lastMessageRes = R.string.domain_video_audio_rec_stopping;
        showMessage(R.string.domain_video_audio_rec_stopping, true);
    }

    public void showAudioRecDone() {
        cmdAudioRec.setChecked(false);
        setAllControlsEnabled(true);
        lastMessageRes = R.string.domain_video_audio_rec_done;
        showMessage(R.string.domain_video_audio_rec_done, true);
        scheduleTipUpdate(4000);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Nothing to do here
    }

    /**
     * Gives an existing player the newly created holder, then replays any playVideo that arrived
     * before the surface existed.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        VideoPlayer player = playerRef != null ? playerRef.get() : null;
        if (player != null) {
            player.setDisplay(holder);
        }
        surfaceReady = true;

        // Perform pending actions if any
        if (pendingAction != null) {
            pendingAction.run();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Drops any deferred playVideo, then detaches the player from the surface before stopping
        // it, and clears the reference so the next playVideo creates a new player.
        pendingAction = null;
        VideoPlayer player = playerRef != null ? playerRef.get() : null;
        if (player != null) {
            player.detach();
            player.stop();
            playerRef = null;
        }
        surfaceReady = false;
    }

    /**
     * Removes every click and touch listener and the surface callback so no event reaches this
     * screen afterwards, then stops the player and resets the surface state.
     */
    @Override
    public void release() {
        super.release();

        playImage.setOnClickListener(null);
        cmdVideo.setOnClickListener(null);
        cmdTts.setOnClickListener(null);
        cmdAudioRec.setOnClickListener(null);
        cmdPhoto.setOnClickListener(null);
        cmdLight.setOnClickListener(null);
        cmdHome.setOnClickListener(null);
        cmdAuto.setOnClickListener(null);
        cmdPan360.setOnClickListener(null);
        cmdSetHome.setOnClickListener(null);
        surfaceView.setOnTouchListener(null);

        surfaceView.getHolder().removeCallback(this);

        // Release and unreference player
        final VideoPlayer player = playerRef != null ? playerRef.get() : null;
        if (player != null) {
            player.stop();
            playerRef = null;
        }

        surfaceReady = false;
        pendingAction = null;
    }

    public void showAudioRecFailed() {
        cmdAudioRec.setChecked(false);
        setAllControlsEnabled(true);
        lastMessageRes = R.string.domain_video_audio_rec_failed;
        showMessage(R.string.domain_video_audio_rec_failed, true);
        scheduleTipUpdate(4000);
    }

    public void showSetHome() {
        lastMessageRes = R.string.domain_video_set_home_in_progress;
        showMessage(R.string.domain_video_set_home_in_progress, true);
    }

    public void resetHomeButton() {
        cmdSetHome.setChecked(false);
        updateTip();
    }

    /**
     * Leaves only the pan 360 toggle enabled and removes touch control so gestures cannot move the
     * camera during the panoramic sweep; resetPanoramic restores both.
     */
    public void showPanoramic() {
        setControlsEnabled(false, false, false, false, false, false, false, true, false);
        lastMessageRes = R.string.domain_video_panoramic_in_progress;
        showMessage(R.string.domain_video_panoramic_in_progress, true);

        // No more swipe/tap event
        surfaceView.setOnTouchListener(null);
    }

    /**
     * Reattaching the touch listener here is what re-enables gestures after showPanoramic removed
     * them.
     */
    public void resetPanoramic() {
        cmdPan360.setChecked(false);
        setAllControlsEnabled(true);
        updateTip();

        // Restore touch control
        surfaceView.setOnTouchListener(touchListener);
    }

    public void showTtsOk() {
        lastMessageRes = R.string.domain_video_tts_status_ok;
        showMessage(R.string.domain_video_tts_status_ok, true);
        scheduleTipUpdate(4000);
    }

    public void showTtsFailed() {
        lastMessageRes = R.string.domain_video_tts_status_nok;
        showMessage(R.string.domain_video_tts_status_nok, true);
        scheduleTipUpdate(4000);
    }
}
