/*
 * Shows a single full image whose location arrives in the page arguments, optionally through a
 * session step first. createView builds or reuses the ImageScreen, hides the action bar, and
 * either asks the API service for a session URL (command 0) or loads the bitmap straight away
 * (command 1), with this object as the callback. onSuccess chains the two steps: a command 0
 * result is loaded as a bitmap under command 1, and a command 1 result is shown. Errors for either
 * command go to the host, and callbacks do nothing once onPageAction has nulled screen.
 */
package com.welvelia.android.homescope.view.screen;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.view.screen2.ImageScreen;
import com.welvelia.android.theme.common.view.controller.ThemeScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageController extends ThemeScreen implements ResponseCallback {

    private static final Logger LOG = LoggerFactory.getLogger(ImageController.class);

    public ImageController(ActivityController activity, Bundle arguments) {
        super(activity, arguments);
    }

    /**
     * Packs the image location and the session choice under the keys createView reads back, plus
     * one extra flag set to true.
     */
    public static Bundle createArguments(String path, boolean useSession) {
        Bundle args = new Bundle();
        args.putBoolean("use_session", useSession);
        args.putString("url_image", path);
        args.putBoolean("hvlh_bkb_fsv", true);
        return args;
    }

    @Override
    public void onError(ServiceException error, Object... args) {

        // args[0] is the command number given with the request: 0 for the session URL, 1 for the
        // bitmap load.
        int command = (int) args[0];
        if (screen != null) {
            switch (command) {
                // No break here, so a session URL failure is reported the same way as a bitmap
                // failure.
                case 0:

                case 1:
                    if (error == null) {
                        // A null error is replaced with ServiceException(-3) so the host always
                        // receives an exception.
                        error = new ServiceException(-3);
                    }
                    host.showError(error);
                    break;
            }
        }
    }

    @Override
    public void onDetached(ViewProvider provider) {
        ImageScreen view = (ImageScreen) provider;
        bindImageView(view);
    }

    public void bindImageView(ImageScreen view) {
        super.onDetached(view);
        view.release();
    }

    @Override
    public void onSuccess(Object result, Object... args) {
        int command = (int) args[0];
        if (screen != null) {
            switch (command) {
                case 0:
                    // Command 0 yields the session URL as a String, which is fed into the same
                    // bitmap load createView uses for direct paths.
                    String path = (String) result;
                    ((HomescopeApplication) app).getImageLoader().loadBitmapAsync(path, 21, 1, this, 1);
                    break;

                case 1:
                    ((ImageScreen) screen).setImage((Bitmap) result);
                    break;

            }
        }
    }

    @Override
    public void onPageAction(String assignedUrl) {
        super.onPageAction(assignedUrl);
        screen = null;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String assignedUrl, Bundle arguments) {
        return createView(inflater, container, assignedUrl, arguments);
    }

    public ImageScreen createView(LayoutInflater inflater, ViewGroup container, String assignedUrl, Bundle arguments) {
        super.buildScreen(inflater, container, assignedUrl, arguments);

        if (screen == null) {
            screen = new ImageScreen(activity, inflater, container);
        }

        // Without arguments no request is made and the view stays empty.
        if (arguments != null) {
            String path = arguments.getString("url_image");
            // A missing flag reads as false, so the image is loaded directly unless the caller
            // asked for the session step.
            boolean sessionRes = arguments.getBoolean("use_session", false);

            if (sessionRes) {
                ((HomescopeApplication) app).getApiService().buildSessionUrl(path, 21, this, 0);
            } else {
                ((HomescopeApplication) app).getImageLoader().loadBitmapAsync(path, 21, 1, this, 1);
            }

        }

        ((Domwatch) activity).setActionBarVisible(false);
        return (ImageScreen) screen;
    }

    @Override
    public String[] getPermissions() {
        return new String[]{"/image"};
    }
}
