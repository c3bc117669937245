/*
 * The launcher WebLauncherFactory hands out. launchWithError logs the user out, clears navigation
 * and opens the "/web_sdb" screen with CheckCodeClient's identifier as its url and any error as
 * "ex". loadUrl passes a URL to CheckCodeClient and forwards the outcome to a Listener.
 */
package com.welvelia.android.homescope.web;

import android.os.Bundle;

import com.welvelia.android.b.c.navigation.NavigationStack;
import com.welvelia.android.common.error.AppException;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.task.remote.CheckCodeClient;
import com.welvelia.android.theme.common.view.animation.AnimationHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdbWebLauncher extends WebLauncher {
	private static final Logger log = LoggerFactory.getLogger(SdbWebLauncher.class);

	/**
	 * Receives onClose when the code check succeeds and onError with the exception when it fails.
	 */
	public interface Listener {
		
		void onClose();
		void onError(AppException ex);
	}
	
	protected final HomescopeApplication application;
	private final CheckCodeClient pageLoader;
	
	public SdbWebLauncher(HomescopeApplication application) {
		this.application = application;
		this.pageLoader = new CheckCodeClient(application);
	}

	@Override
	public void launchWithError(AppException ex) {
		// clear back stack
        final NavigationStack stack = this.application.getNavigationStack();
        if (stack != null) {
            stack.clear();
        }

        // The logged flag is cleared before navigating, so the web screen opens in a logged-out
        // state.
        this.application.getSettingsStore().setLogged(false);
        
        final String url = CheckCodeClient.buildIdentifier();

        final Bundle arguments = new Bundle();
        AnimationHelper.AnimationModes.withReverseAnimation(arguments);
        arguments.putString("url", url);
        
        // if no exception returned, try from session manager
		if (ex == null) {
			ex = this.application.getHomeSessionManager().getLastError();
			this.application.getHomeSessionManager().clearLastError();
		}
		
        if (ex != null) {
            arguments.putSerializable("ex", ex);
        }
        
        arguments.putBoolean("AB.HT", true);
		
		this.application.getNavigator().navigate("/web_sdb", arguments);
	}

	public void loadUrl(String url, final Listener listener) {

        pageLoader.syncCheckCode(url, new CheckCodeClient.CheckCodeCallback() {
			
			@Override
			public void onSuccess() {
				listener.onClose();
			}
			
			@Override
			public void onError(AppException exception) {
				listener.onError(exception);
			}
		});
	}

	@Override
	public boolean requiresSession() {
		// This page opens without a session, which matches launchWithError marking the user logged
		// out.
		return false;
	}

	@Override
	public String getUrl() {
		// Returns the same identifier that launchWithError puts under "url".
		return CheckCodeClient.buildIdentifier();
	}
}
