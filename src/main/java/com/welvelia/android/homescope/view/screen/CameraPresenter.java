/*
 * Drives a live camera page: it builds a CameraScreen, loads the camera by the id from the config
 * bundle, and turns each gesture reported through CameraScreen.CameraCallback into a command on
 * the HomescopeCommandService, tagged with an ACTION_ code as its first extra argument. Responses
 * come back through onSuccess and onError, which switch on that code and touch the screen only
 * while `screen` is non-null, so clearing it in onPageAction turns late responses into no-ops.
 * Loading comes first: the ACTION_LOAD result sets `camera`, which later commands use, and then
 * requests the stream URL. Video and audio recording each run a one-second countdown thread that
 * shares the countingDown flag or the AudioRecorder state with the UI thread and ends the
 * recording when time runs out.
 */
package com.welvelia.android.homescope.view.screen;

import android.Manifest;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.b.error.SfrException;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.CameraCommand;
import com.welvelia.android.homescope.command.HomescopeCommandService;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.model.Camera2;
import com.welvelia.android.homescope.model.Voice;
import com.welvelia.android.homescope.network.HomeCommandException;
import com.welvelia.android.homescope.enabler.media.AudioRecorder;
import com.welvelia.android.homescope.error.CodedException;
import com.welvelia.android.homescope.view.adapter.VoiceDataAdapter;
import com.welvelia.android.homescope.view.screen2.CameraScreen;
import com.welvelia.android.theme.helper.SnackbarWrapper;
import com.welvelia.android.theme.helper.ThemeUtils;
import com.welvelia.android.theme.widget.ThemeDialog;
import com.welvelia.android.theme.widget.ThemeToast;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class CameraPresenter extends BaseScreen implements ResponseCallback, CameraScreen.CameraCallback {

    private static final Logger LOG = LoggerFactory.getLogger(CameraPresenter.class);

    /**
     * Request codes passed as arguments[0] when enqueuing and echoed back to onSuccess and onError
     * to tell responses apart, so the values only need to differ from one another; ACTION_MOVE is
     * shared by onMove and onSwipe.
     */
    private static final int ACTION_LOAD = 0;
    private static final int ACTION_SMARTY = 1;
    private static final int ACTION_RECORD = 3;
    private static final int ACTION_RECORD_STOP = 4;
    private static final int ACTION_TTS = 5;
    private static final int ACTION_AUDIO_REC = 6;
    private static final int ACTION_LOCK_MOVEMENTS = 7;
    private static final int ACTION_SNAP = 8;
    private static final int ACTION_PAN = 9;
    private static final int ACTION_MOVE = 14;
    private static final int ACTION_MOVE_HOME = 11;
    private static final int ACTION_SET_HOME = 13;
    private static final int ACTION_AUTOPAN = 12;
    private static final int ACTION_ZOOM = 15;

    /**
     * Request codes for ActivityCompat.requestPermissions, matched again in onPermissionResult to
     * resume the action that asked for the permission.
     */
    private static final int PER_AUDIO_REC = 1;
    private static final int PER_SNAP = 2;

    /**
     * Countdown lengths in seconds; each countdown thread ticks once per second, so a video
     * recording is stopped after about 60 ticks and an audio clip after about 10.
     */
    private static final int RECORD_TIMEOUT = 60;
    private static final int AUDIO_REC_TIMEOUT = 10;

    private HomescopeCommandService commander;
    private Camera2 camera;
    private int cameraId;

    /**
     * Rebuilt by showTtsDialog on every createCameraView call and only shown from onTtsToggled.
     */
    private ThemeDialog ttsDialog = null;
    private boolean tabletMode = false;

    private File recordedFile;
    private AudioRecorder audioRecorder;

    /**
     * Decided once in the constructor and handed to every new CameraScreen.
     */
    private boolean microphoneAvailable = true;

    /**
     * Tag of the view currently built; a non-null value together with a live screen makes
     * createCameraView tear the previous page down first.
     */
    private String viewTag = null;
    /**
     * Set when the server confirms a recording (ACTION_RECORD) and cleared by stopRecording; the
     * countdown thread polls it, so clearing it ends that loop.
     */
    private boolean countingDown = false;
    /**
     * Flipped by each tap; its new value picks the zoom level (1 or 0) and is sent back as
     * arguments[1] with ACTION_ZOOM.
     */
    private boolean mirrored = false;

    public CameraPresenter(ActivityController controller, Bundle args) {
        super(controller, args);
        // hasMicrophone reads this.activity, so the base constructor must already have set it.
        microphoneAvailable = hasMicrophone();
    }

    @Override
    public int getTitleRes(String viewTag) {
        return -1;
    }

    @Override
    public int getScreenMode(String viewTag) {
        // Tablets and Google TV get mode 0, every other device mode 4.
        return ThemeUtils.isTablet(app) || ThemeUtils.isGoogleTv(app) ? 0 : 4;
    }

    @Override
    public int getTimeoutSeconds(String viewTag) {
        return 3;
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        // createCameraView uses commander for the voice list and the load request, so it relies on
        // onCreate having run first.
        commander = ((HomescopeApplication) app).getCommandService();
    }

    /**
     * Tears the page down: an active countdown is ended with a stop-record command, the MP4 stream
     * is stopped, and screen and viewTag are cleared so pending responses and countdown threads
     * see a null screen. The keep-screen-on flag is cleared even when no screen was built.
     */
    @Override
    public void onPageAction(String backTag) {
        super.onPageAction(backTag);

        if (this.screen != null) {
            if (this.camera != null) {
                // Sends the stop-record command so a recording does not outlive the page.
                if (countingDown) {
                    stopRecording();
                }
                commander.enqueueStopMp4(camera, 3, null);
            }
            this.screen = null;
            this.viewTag = null;
        }

        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPageConfigChanged(Configuration newConfig, boolean portrait) {
        super.onPageConfigChanged(newConfig, portrait);

        // In tablet mode the screen stays fullscreen. Otherwise it is fullscreen in landscape (the
        // host hands the portrait flag).
        if (this.screen != null && !tabletMode) {
            setOrientation((CameraScreen) this.screen, !portrait);
        }
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String viewTag, Bundle config) {
        return createCameraView(inflater, container, viewTag, config);
    }

    /**
     * Builds the page in a fixed order: tear down any live screen, create the CameraScreen, build
     * the TTS dialog, read the config, set the fullscreen state, then start loading. The config
     * keys read are tablet_mode, camera_title, camera_wide and camera_id; with a null config
     * cameraId keeps its previous value, 0 on the first build.
     */
    public CameraScreen createCameraView(LayoutInflater inflater, ViewGroup container, String viewTag, Bundle config) {
        super.buildScreen(inflater, container, viewTag, config);

        // A second build while a screen is live goes through the normal exit path, so the old
        // stream is stopped and any recording ended before the fields are replaced.
        if (this.screen != null && this.viewTag != null) {
            onPageAction(this.viewTag);
        }

        this.screen = new CameraScreen(activity, inflater, container, microphoneAvailable);
        this.viewTag = viewTag;

        // The dialog's buttons refer to this.screen, so it is built after the new screen is
        // assigned.
        showTtsDialog();

        ((CameraScreen) this.screen).setListener((CameraScreen.CameraCallback) this);

        // camera_wide set to true hides the rotative control, since the visibility passed below is
        // its negation.
        boolean defaultZoomStopVisibility = false;
        tabletMode = false;
        if (config != null) {
            tabletMode = config.getBoolean("tablet_mode", false);

            if (config.containsKey("camera_title")) {
                String title = config.getString("camera_title");
                activity.setTitle(title);
            }

            defaultZoomStopVisibility = config.getBoolean("camera_wide", false);

            // The id is stored as a long and cast to int, which keeps only its low 32 bits.
            cameraId = (int) config.getLong("camera_id");
        }

        // Tablet mode is always fullscreen; otherwise landscape means fullscreen, the same rule
        // onPageConfigChanged applies on rotation.
        if (tabletMode) {
            ((CameraScreen) this.screen).showFullscreen();
        } else {
            Configuration conf = activity.getResources().getConfiguration();
            boolean landscape = conf.orientation == Configuration.ORIENTATION_LANDSCAPE;
            setOrientation((CameraScreen) this.screen, landscape);
        }

        ((CameraScreen) this.screen).setRotativeControlVisible(!defaultZoomStopVisibility);

        // Needs cameraId and the new screen set above; a successful load then triggers the stream
        // request.
        loadCamera();

        AppReporter.logPageView(app, "video_live", null);

        // Keeps the display awake while the live view is open; onPageAction clears the flag again.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return (CameraScreen) this.screen;
    }

    @Override
    public void onPageDestroyed() {
        super.onPageDestroyed();
    }

    /**
     * The player follows the page's resume and pause; the null check covers the gap between
     * onPageAction and the next build.
     */
    @Override
    public void onPageResumed() {
        if (this.screen != null) {
            ((CameraScreen) this.screen).startPlayer();
        }
        super.onPageResumed();
    }

    @Override
    public void onPagePaused() {
        if (this.screen != null) {
            ((CameraScreen) this.screen).pausePlayer();
        }
        super.onPagePaused();
    }

    @Override
    public String[] getPermissions() {
        return new String[]{"/domain/camera"};
    }

    /**
     * The work is posted to the UI thread because it touches views, and the screen check runs
     * there at execution time because the page may have been left in the meantime.
     */
    @Override
    public void onZoomRequested() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (CameraPresenter.this.screen != null) {
                    ((CameraScreen) CameraPresenter.this.screen).onPlaybackEnded(false);
                    ((Domwatch) activity).showError(new CodedException(-103));
                }
            }
        });
    }

    /**
     * Same posting and late null check as onZoomRequested, but only the playback state is reset
     * and no error is shown.
     */
    @Override
    public void onRecordingFinished() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (CameraPresenter.this.screen != null) {
                    ((CameraScreen) CameraPresenter.this.screen).onPlaybackEnded(false);
                }
            }
        });
    }

    @Override
    public void onMove(int movX, int movY) {
        // A successful move only hides the progress indicator; a failed one falls to the default
        // branch of onError and is shown through showError.
        commander.enqueueCommand(CameraCommand.newMoveXyRequest(camera, movX, movY), 3, this, ACTION_MOVE);
    }

    @Override
    public void onSwipe(String direction) {
        commander.enqueueCommand(CameraCommand.newMoveDirectionRequest(camera, direction), 3, this, ACTION_MOVE);
    }

    /**
     * The same analytics event is logged for both start and stop.
     */
    @Override
    public void onVideoToggled(boolean start) {
        AppReporter.logUserAction(app, "cam_start_recording_video", null);
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    /**
     * If RECORD_AUDIO is granted, recording toggles at once; otherwise a snackbar asks from its OK
     * button when a rationale is due, or the request is made directly. Either way the answer
     * arrives in onPermissionResult with PER_AUDIO_REC.
     */
    @Override
    public void onAudioRecToggled() {
        if (this.screen != null) {
            AppReporter.logUserAction(app, "cam_start_recording_audio", null);
            int permissionResult = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                    SnackbarWrapper.make(((CameraScreen) this.screen).getView(), R.string.domain_video_recorder_permission_record, 0)
                            .setAction(R.string.theme_btn_ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, PER_AUDIO_REC);
                                }
                            }).show();

                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, PER_AUDIO_REC);
                }
            } else {
                startAudioRecording();
            }
        }
    }

    @Override
    public void onLightToggled() {
        AppReporter.logUserAction(app, "cam_toggle_light", null);
        // The result is a Boolean lock state handled under ACTION_LOCK_MOVEMENTS in onSuccess; an
        // error with that code changes nothing on screen but still reaches showError.
        commander.enqueueLights(camera, 3, this, ACTION_LOCK_MOVEMENTS);
    }

    /**
     * Same permission flow as onAudioRecToggled, with WRITE_EXTERNAL_STORAGE and PER_SNAP; once
     * granted, the snapshot is enqueued directly.
     */
    @Override
    public void onPhotoTaken() {
        if (this.screen != null) {
            AppReporter.logUserAction(app, "cam_take_snapshot", null);
            int permissionResult = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    SnackbarWrapper.make(((CameraScreen) this.screen).getView(), R.string.domain_video_recorder_permission_external_storage, 0)
                            .setAction(R.string.theme_btn_ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PER_SNAP);
                                }
                            }).show();

                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PER_SNAP);
                }
            } else {
                commander.enqueueSnapshot(camera, true, 3, 3, this, ACTION_SNAP);
            }
        }
    }

    /**
     * Resumes the action that asked for a permission; grantResults can be empty when the request
     * was interrupted, hence the length check, and an empty array counts as a denial.
     */
    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onPermissionResult(requestCode, permissions, grantResults);

        if (screen != null) {

            switch (requestCode) {
                case PER_AUDIO_REC:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startAudioRecording();
                    } else {
                        ((CameraScreen) this.screen).showAudioRecFailed();
                    }
                    break;
                case PER_SNAP:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        commander.enqueueSnapshot(camera, true, 3, 3, this, ACTION_SNAP);
                    } else {
                        ((CameraScreen) this.screen).showSnapshotFailed();
                    }
                    break;

                default:
                    break;
            }
        }


    }

    @Override
    public void onTtsToggled() {
        AppReporter.logUserAction(app, "cam_send_tts", null);
        // ttsDialog is built in createCameraView, so this expects a view to have been built.
        ttsDialog.show();
    }

    @Override
    public void onSetHomeRequested() {
        AppReporter.logUserAction(app, "cam_set_home", null);
        commander.enqueueCommand(CameraCommand.newSetHomeRequest(camera), 3, this, ACTION_SET_HOME);
    }

    @Override
    public void onHomeToggled() {
        AppReporter.logUserAction(app, "cam_go_home", null);
        commander.enqueueCommand(CameraCommand.newHomeRequest(camera), 3, this, ACTION_MOVE_HOME);
    }

    @Override
    public void onPlayRequested() {
        AppReporter.logUserAction(app, "cam_play", null);
        commander.enqueueSmartRequest(camera, 3, this, ACTION_SMARTY);
    }

    @Override
    public void onAutoToggled() {
        AppReporter.logUserAction(app, "cam_autopan", null);
        commander.enqueueCommand(CameraCommand.newAutopanRequest(camera), 3, this, ACTION_AUTOPAN);
    }

    @Override
    public void onPan360Toggled() {
        AppReporter.logUserAction(app, "cam_360", null);
        commander.enqueuePan(camera, 3, this, ACTION_PAN);
    }

    /**
     * arguments[0] is the ACTION_ code given when enqueuing, and results arriving after the page
     * was left are dropped. The result is a String URL for ACTION_SMARTY and ACTION_PAN, a Camera2
     * for ACTION_LOAD and a Boolean for ACTION_LOCK_MOVEMENTS.
     */
    @Override
    public void onSuccess(Object result, Object... arguments) {
        int requestId = (Integer) arguments[0];

        if (this.screen != null) {
            switch (requestId) {

                case ACTION_SMARTY:
                    playVideo((String) result);

                    break;
                case ACTION_PAN:
                    openPanorama((String) result);

                    break;
                // Load chain: a non-null camera refreshes the controls and at once requests the
                // stream URL, which comes back as ACTION_SMARTY and is played; a null result
                // leaves the screen as it is.
                case ACTION_LOAD:
                    this.camera = (Camera2) result;
                    if (this.camera != null) {
                        ((CameraScreen) this.screen).updateControls(camera);
                        commander.enqueueSmartRequest(camera, 3, this, ACTION_SMARTY);
                    }
                    break;
                case ACTION_TTS:
                    ((CameraScreen) this.screen).showTtsOk();
                    break;
                case ACTION_SNAP:
                    ((CameraScreen) this.screen).showSnapshotDone();
                    break;
                case ACTION_AUDIO_REC:
                    ((CameraScreen) this.screen).showAudioRecDone();
                    break;
                // The countdown starts only once the server confirms the recording started, not
                // when the button is pressed.
                case ACTION_RECORD:
                    startRecordingTimer();
                    break;
                case ACTION_RECORD_STOP:
                    ((CameraScreen) this.screen).showRecordingDone();
                    break;
                case ACTION_LOCK_MOVEMENTS:
                    boolean isLocked = (Boolean) result;
                    // Updates the lock flag on the camera set by ACTION_LOAD and redraws the
                    // controls from it.
                    camera.setLocked(isLocked);
                    ((CameraScreen) this.screen).updateControls(camera);
                    break;
                case ACTION_SET_HOME:
                    ((CameraScreen) this.screen).resetHomeButton();
                    break;
                case ACTION_MOVE:
                    ((CameraScreen) this.screen).hideProgress();
                    break;
                // arguments[1] is the mirrored value captured when the tap was enqueued, not the
                // current field, so each answer reflects its own request.
                case ACTION_ZOOM:
                    boolean isMirrored = (Boolean) arguments[1];
                    ((CameraScreen) this.screen).hideProgress();
                    ((CameraScreen) this.screen).setZoomVisible(isMirrored);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each action code resets its own piece of UI, and the error then goes to the activity's
     * showError unless a branch cleared output. In tablet mode, load or stream failures caused by
     * a HomeCommandException show a toast instead.
     */
    @Override
    public void onError(ServiceException error, Object... arguments) {
        int action = (Integer) arguments[0];

        if (this.screen != null) {
            SfrException output = error;
            switch (action) {
                case ACTION_PAN:
                    ((CameraScreen) this.screen).resetPanoramic();
                    break;
                case ACTION_LOCK_MOVEMENTS:
                    break;
                case ACTION_TTS:
                    ((CameraScreen) this.screen).showTtsFailed();
                    break;
                case ACTION_SNAP:
                    ((CameraScreen) this.screen).showSnapshotFailed();
                    break;
                case ACTION_LOAD:
                case ACTION_SMARTY:
                    ((CameraScreen) this.screen).onPlaybackEnded(true);
                    if (tabletMode && error instanceof HomeCommandException) {
                        ThemeToast.buildToast(activity, R.string.error_camera_unreachable, Toast.LENGTH_LONG).show();
                        output = null;
                    }
                    break;
                case ACTION_RECORD:
                    ((CameraScreen) this.screen).showRecordingImpossible();
                    break;
                // A HomeCommandException with code -134 is handled like a completed stop. Any
                // other failure puts the screen back to the playing state and replaces the error
                // with a HomeCommandException with an empty message.
                case ACTION_RECORD_STOP:
                    if (error instanceof HomeCommandException && error.getCode() == -134) {
                        ((CameraScreen) this.screen).showRecordingDone();
                        output = null;
                    } else {
                        ((CameraScreen) this.screen).showPlayStarted();
                        output = new HomeCommandException("");
                    }
                    break;
                case ACTION_AUDIO_REC:
                    ((CameraScreen) this.screen).showAudioRecFailed();
                    break;
                default:
                    break;
            }

            if (output != null) {
                ((Domwatch) activity).showError(output);
            }
        }
    }

    /**
     * Taps alternate the zoom level at point (x, y): mirrored starts false, so the first tap sends
     * 1, the second 0, the third 1 again.
     */
    @Override
    public void onTap(int x, int y) {
        mirrored = !mirrored;
        commander.enqueueCommand(CameraCommand.newZoomRequest(camera, mirrored ? 1 : 0, x, y),
                3, this, ACTION_ZOOM, mirrored);
    }

    /**
     * Keeps the host's fullscreen state and the screen's layout in step.
     */
    private void setOrientation(CameraScreen stage, boolean landscape) {
        setFullscreen(landscape);
        stage.setFullscreen(landscape);
    }

    private void sendTts(String text, Voice voice) {
        commander.enqueueTts(camera, text, voice, 3, this, ACTION_TTS);
    }

    /**
     * Without a URL or a loaded camera, playback ends with onPlaybackEnded(true), the same call
     * onError makes for load and stream failures.
     */
    private void playVideo(String url) {
        AppReporter.logEvent(app, "app_event", "app_play_cam", url);
        if (url != null && this.camera != null) {
            ((CameraScreen) this.screen).playVideo(url, this.camera);

        } else {
            ((CameraScreen) this.screen).onPlaybackEnded(true);
        }
    }

    /**
     * The panoramic control is reset in every case; navigation to /panoramic happens only when a
     * URL came back.
     */
    private void openPanorama(String url) {
        ((CameraScreen) this.screen).resetPanoramic();
        if (url != null) {
            Bundle args = new Bundle();
            args.putString("panoramic_url", url);
            args.putBoolean("hvlh_bkb_fsv", true);
            getNavigator().navigate("/panoramic", args);
        }
    }

    /**
     * Builds a non-cancelable dialog whose voice list is read from commander at build time. The
     * positive slot carries the cancel label and the negative slot the send action; both unset the
     * TTS toggle on the screen when they close the dialog.
     */
    private void showTtsDialog() {
        ttsDialog = new ThemeDialog(this.activity);
        ttsDialog.setTitle(R.string.domain_video_tts_dialog_title);
        LayoutInflater li = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = li.inflate(R.layout.tts_dialog, ttsDialog.getContentPanel(), false);

        final EditText edittext = (EditText) dialogView.findViewById(R.id.edittext);
        final Spinner spinner = (Spinner) dialogView.findViewById(R.id.voice_choice);
        spinner.setAdapter(new VoiceDataAdapter(activity, commander.getVoices()));
        ttsDialog.setCustomView(dialogView);

        ttsDialog.setCancelable(false);
        ttsDialog.setPositiveButton(R.string.theme_btn_cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((CameraScreen) CameraPresenter.this.screen).setTtsChecked(false);
                ttsDialog.dismiss();
            }

        });

        ttsDialog.setNegativeButton(R.string.domain_video_tts_dialog_send, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String message = edittext.getText().toString();
                Voice voice = (Voice) spinner.getSelectedItem();

                // Empty text or no selected voice keeps the dialog open and shows a toast.
                if (!message.equals("") && voice != null) {
                    sendTts(message, voice);
                    ((CameraScreen) CameraPresenter.this.screen).setTtsChecked(false);
                    ttsDialog.dismiss();
                } else {
                    ThemeToast.buildToast(activity, R.string.domain_video_tts_missing_argument, Toast.LENGTH_LONG).show();
                }
            }

        });
    }

    /**
     * The connecting state is shown first, and the reply continues in onSuccess or onError under
     * ACTION_LOAD.
     */
    private void loadCamera() {

        ((CameraScreen) this.screen).showConnecting();
        commander.enqueueLoadById(cameraId, 3, this, ACTION_LOAD);
    }

    private void startRecording() {

        ((CameraScreen) this.screen).showRecordingStarting();
        commander.enqueueRecord(camera, 3, this, ACTION_RECORD);
    }

    /**
     * Can be called from the countdown thread, so the screen update is posted to the UI thread.
     * countingDown is cleared first so the countdown loop stops and its final check does not send
     * a second stop.
     */
    private void stopRecording() {
        countingDown = false;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((CameraScreen) CameraPresenter.this.screen).showRecordingStopping();
            }
        });
        commander.enqueueStopRecord(camera, 3, this, ACTION_RECORD_STOP);
    }

    /**
     * A background thread sleeps one second per tick and posts the remaining seconds, so from 60
     * the screen shows 59, 58 and so on. The loop ends when the screen goes null, countingDown is
     * cleared or the count reaches 0.
     */
    private void startRecordingTimer() {
        countingDown = true;
        ((CameraScreen) screen).showRecording(RECORD_TIMEOUT);

        new Thread() {
            private int secondsLeft = RECORD_TIMEOUT;

            private boolean shouldContinue() {
                return screen != null && countingDown && secondsLeft > 0;
            }

            @Override
            public void run() {

                while (shouldContinue()) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException ie) {
                        //ignored
                    }
                    secondsLeft--;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, because the page may have been left
                            // or the recording stopped between posting and running.
                            if (shouldContinue()) {
                                ((CameraScreen) screen).showRecording(secondsLeft);
                            }
                        }
                    });
                }

                // Still set only when the loop ended without stopRecording having run, for
                // instance at 0 seconds; the stop is then sent from here.
                if (countingDown) {
                    stopRecording();
                }
            }
        }.start();
    }

    /**
     * recordedFile is the file returned by the last toggleRecording; its path goes to
     * enqueuePlaySound, and the result returns as ACTION_AUDIO_REC.
     */
    private void sendRecordedFile() {
        if (this.screen != null) {
            ((CameraScreen) this.screen).showAudioRecStopping();
        }
        commander.enqueuePlaySound(camera, recordedFile.getAbsolutePath(), 3, this, ACTION_AUDIO_REC);
    }

    /**
     * Scans the device's system features for FEATURE_MICROPHONE, skipping entries without a name;
     * the result is false if none matches.
     */
    private boolean hasMicrophone() {
        PackageManager pckManager = this.activity.getPackageManager();
        FeatureInfo[] featureInfo = pckManager.getSystemAvailableFeatures();
        for (FeatureInfo f : featureInfo) {
            if (null != f.name) {
                if (f.name.equals(PackageManager.FEATURE_MICROPHONE)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The recorder is created once and reused, always writing record_tmp.amr under
     * HomeScope/Audiorec in the cache directory. Each call toggles it: still recording afterwards
     * starts the countdown, otherwise the clip has just ended and is sent, so a second press
     * within 10 seconds stops and sends early.
     */
    private void startAudioRecording() {
        if (audioRecorder == null) {
            File cacheDir = new File(this.activity.getCacheDir().getPath(), "HomeScope/Audiorec");

            // mkdirs returns false when the directory already exists, the usual case after the
            // first recording, so the result is not checked.
            cacheDir.mkdirs();
            File file = new File(cacheDir, "record_tmp.amr");
            audioRecorder = new AudioRecorder(file.getPath());
        }

        try {
            recordedFile = audioRecorder.toggleRecording();
            if (audioRecorder.isRecording()) {
                startAudioCountdown();
            } else {
                sendRecordedFile();
            }
        } catch (IOException e) {
            ((CameraScreen) this.screen).showAudioRecFailed();
        }
    }

    /**
     * Same one-second loop as the video timer, driven by audioRecorder.isRecording(). When time
     * runs out with the recorder still on, it is toggled off on this thread and the sending is
     * posted to the UI thread. A clip stopped early was already sent by startAudioRecording, so
     * the check below skips it.
     */
    private void startAudioCountdown() {
        ((CameraScreen) screen).showAudioRec(AUDIO_REC_TIMEOUT);

        new Thread() {
            private int secondsLeft = AUDIO_REC_TIMEOUT;

            private boolean shouldContinue() {
                return screen != null && audioRecorder.isRecording() && secondsLeft > 0;
            }

            @Override
            public void run() {

                while (shouldContinue()) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException ie) {
                        //ignored
                    }

                    secondsLeft--;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (shouldContinue()) {
                                ((CameraScreen) screen).showAudioRec(secondsLeft);
                            }
                        }
                    });
                }

                if (audioRecorder.isRecording()) {
                    try {
                        recordedFile = audioRecorder.toggleRecording();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sendRecordedFile();
                            }
                        });
                    } catch (IOException e) {
                        //ignored
                    }
                }
            }
        }.start();
    }

    @Override
    public void onDetached(ViewProvider delegate) {
        bindCameraView((CameraScreen) delegate);
    }

    /**
     * The base class handles the detach first, then the screen's resources are released.
     */
    public void bindCameraView(CameraScreen delegate) {
        super.onDetached(delegate);
        // Release runs after the base class has handled the detach.
        delegate.release();
    }
}
