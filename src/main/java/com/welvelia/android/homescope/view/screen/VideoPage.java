/*
 * Plays a video full screen, either from a URL given in the page arguments or, for secure
 * playback, from a session URL that the API service builds first. buildVideoScreen creates the
 * view once, picks the URL, starts playback or the session request, hides the action bar and keeps
 * the screen on. onSuccess step 0 then plays the session URL. Lifecycle calls pause, resume or
 * suspend the player, player callbacks update the view on the UI thread, and onPageAction drops
 * the view and clears the keep-screen-on flag.
 */
package com.welvelia.android.homescope.view.screen;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.ApiService;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.enabler.media.VideoPlayer;
import com.welvelia.android.homescope.error.CodedException;
import com.welvelia.android.homescope.view.screen2.VideoScreen;

/**
 * Acts as the callback for the session URL request and as the listener for player events.
 */
public class VideoPage extends BaseScreen implements ResponseCallback, VideoPlayer.PlayerListener
{
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(VideoPage.class);

    private ApiService sessionService;

    public VideoPage(ActivityController host, Bundle args)
    {
        super(host, args);
    }

    /**
     * These keys are read back in buildVideoScreen. "use_session" makes playback wait for a session
     * URL.
     */
    public static Bundle createArguments(String url, boolean secure)
    {
        Bundle args = new Bundle();

        args.putBoolean("use_session", secure);
        args.putString("url_video", url);
        // This flag is set to true for every bundle built here.
        args.putBoolean("hvlh_bkb_fsv", true);
        return args;
    }

    @Override
    public PageHost.PageLayout getLayoutFor(String path, Bundle args)
    {
        // Only the demo path uses the outer layout; every other path, including "/video", uses the
        // inner layout.
        return "/video/demo".equals(path) ? PageHost.PageLayout.OUTER : PageHost.PageLayout.INNER;
    }


    /** VideoPlayer.PlayerListener */

    @Override
    public void onVideoSizeChanged(int width, int height) {
        // The player reports the video's dimensions, and the view resizes its surface to match.
        if (screen != null) {
            ((VideoScreen)screen).setSurfaceSize(width, height);
        }
    }

    @Override
    public void onPageConfigChanged(Configuration c, boolean visible)
    {
        super.onPageConfigChanged(c, visible);
        // A configuration change, such as rotation, suspends playback instead of tearing down the
        // view.
        if (screen != null) {
            ((VideoScreen)screen).suspendPlayback();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionService = ((HomescopeApplication)app).getApiService();
    }

    @Override
    public void onError(ServiceException rs, Object... args) {
        // No step is handled, so a failed session URL request leaves the screen without playback
        // and shows no error.
        switch ((Integer) args[0]) {
        }
    }

    @Override
    public void onDetached(ViewProvider delegate) {
        // The delegate is cast to VideoScreen, so it must be the view that buildVideoScreen
        // returned.
        bindView((VideoScreen)delegate);
    }


    public void bindView(VideoScreen vw)
    {
        super.onDetached(vw);
        vw.release();
    }


    @Override
    public void onSuccess(Object result, Object... args) {
        int step = (Integer) args[0];
        if (screen != null) {
            switch (step) {
                case 0:
                    // Step 0 is the buildSessionUrl request, and its result is the URL to play.
                    String url = (String)result;
                    ((VideoScreen)screen).play(url);
                    break;
            }
        }
    }


    @Override
    public void onPageAction(String action) {
        super.onPageAction(action);
        // Setting screen to null makes later player callbacks and session results skip their view
        // updates, and the next build creates a new VideoScreen.
        screen = null;
        // This clears the keep-screen-on flag that buildVideoScreen sets.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup parent, String path, Bundle args)
    {
        return buildVideoScreen(inflater, parent, path, args);
    }

    @Override
    public int getScreenMode(String path)
    {
        return 4;
    }


    public VideoScreen buildVideoScreen(LayoutInflater inflater, ViewGroup parent, String path, Bundle savedState)
    {
        super.buildScreen(inflater, parent, path, savedState);

        // The hardware volume keys then control the media stream while this page is built.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The player listener is attached only when the view is created, since a reused view
        // already has it.
        if (screen == null) {
            screen = new VideoScreen(activity, inflater, parent);
            ((VideoScreen)screen).setPlayerListener(this);
        }
        String url = null;
        if ("/video/demo".equals(path)) {
            // The demo path always plays an empty URL and ignores "url_video"; whether the session
            // is used still depends on "use_session" in the bundle.
            url = "";
        }
        else if (savedState != null) {
            url = savedState.getString("url_video");
        }
        // Without a bundle, or without "use_session", the URL is played directly.
        boolean secure = (savedState != null && savedState.getBoolean("use_session", false));

        if (secure) {
            // Step 0 makes onSuccess play the returned URL. Example: a bundle from
            // createArguments(url, true) goes through this request, and one from
            // createArguments(url, false) plays url at once.
            sessionService.buildSessionUrl(url, 20, this, 0);
        }
        else {
            ((VideoScreen)screen).play(url);
        }

        ((Domwatch)activity).setActionBarVisible(false);
        // The flag stays set until onPageAction clears it.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        return (VideoScreen)screen;
    }

    @Override
    public int getTimeoutSeconds(String path)
    {
        return 20;
    }


    @Override
    public void onPageResumed()
    {
        // Playback restarts before the base class handles the resume.
        if (screen != null) {
            ((VideoScreen)screen).startPlayback();
        }
        super.onPageResumed();
    }

    @Override
    public void onPagePaused() {
        // Playback pauses before the base class handles the pause.
        if (screen != null) {
            ((VideoScreen)screen).pausePlayback();
        }
        super.onPagePaused();
    }


    @Override
    public void onCompletion()
    {
        // When the video finishes, the page is left.
        getNavigator().resumeLastDefault();
    }

    @Override
    public void onPrepared()
    {
        if (screen != null) {
            // Player callbacks are posted through runOnUiThread, so the view is touched on the UI
            // thread whichever thread the player calls from.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((VideoScreen)screen).resumePlayback();
                }
            });
        }
    }

    @Override
    public void onSourceFailed() {
        if (screen != null) {
            // A failed source shows an error with code -106, posted to the UI thread, and does not
            // leave the page.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((Domwatch)activity).showError(new CodedException(-106));
                }
            });
        }
    }

    @Override
    public void onError()
    {
        // ignore
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Returning true consumes the menu key so the base class never sees it; all other keys
            // go to the base class.
            case KeyEvent.KEYCODE_MENU:
                // Consume
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    public String[] getPermissions() {
        return new String[] {
            "/video",
            "/video/demo",
        };
    }
}
