/*
 * Drives a splash step. It builds or reuses a SplashScreen, applies center, top-left and
 * bottom-right images from bundle keys, then tells a FlowListener that "/theme/splash" is done.
 * That happens at once, or after 1500 ms when animation applies. applyBundle also starts
 * ThemeContentLoader.loadSplash: loaded SplashData becomes the background image, chosen by
 * orientation and kept for later rotations. On failure the background falls back to the bundle
 * URL, then the colour, then the theme drawable. createDetached builds the screen from the
 * activity alone, without the inflater, container or toolbar used by createView.
 */
package com.welvelia.android.theme.common.view.controller;

import pt.meo.android.smarthome.R;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.drawing.DisplayUtils;
import com.welvelia.android.theme.common.view.flow.FlowListener;
import com.welvelia.android.theme.common.view.data.SplashData;
import com.welvelia.android.theme.common.view.screen.SplashScreen;
import com.welvelia.android.theme.content.loader.ThemeContentLoader;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashPage<T extends BaseApplication> extends ThemeScreen {
	private static final Logger LOG = LoggerFactory.getLogger(SplashPage.class);

	// Stockage de l'URL d'image de fond pour l'écran de splash
	protected String bgUrl;
	/**
	 * TRANSPARENT here means no colour was supplied; the failure fallback relies on that.
	 */
	protected int bgColor;
	/**
	 * Null until the loader succeeds, so rotations before then leave the image unchanged.
	 */
	protected SplashData splashData;

	// Handler utilisé pour retarder l'ouverture de l'écran d'accueil par l'écran de
	// slash.
	protected Handler handler;
	/**
	 * May stay null, in which case navigate completes without notifying anyone.
	 */
	private FlowListener listener;

	public SplashPage(ActivityController context, Bundle params) {
		super(context, params);

		// Initialisation de la configuration
		bgUrl = null;
		bgColor = Color.TRANSPARENT;
		splashData = null;

		// Création du handler de navigation
		handler = new Handler();
		listener = null;
	}

	@Override
	public void onPageConfigChanged(Configuration newConfig, boolean portrait) {
		super.onPageConfigChanged(newConfig, portrait);
		// A rotation reloads the primary image for portrait and the secondary one for landscape,
		// using the last SplashData received.
		if (screen != null && splashData != null) {
			((SplashScreen) screen).loadImage((portrait) ? splashData.getPrimary() : splashData.getSecondary(), bgColor);
		}
	}

	public void setListener(FlowListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageAction(String action) {
		super.onPageAction(action);
		if(screen != null) {
			((SplashScreen) screen).release();
			screen = null;
		}
	}

	/**
	 * With animate false the step completes immediately. With true the handler delays it by 1500
	 * ms. The listener is read when the runnable runs, so setListener calls made during the delay
	 * take effect.
	 */
	public void navigate(boolean animate) {
		if (!animate) {
			if (listener != null) {
				listener.onStepCompleted("/theme/splash");
			}
		}
		else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onStepCompleted("/theme/splash");
					}
				}
			}, 1500);
		}
	}

	public boolean applyBundle(Bundle params, final SplashScreen view) {
		// Result rules: a null bundle gives false and starts no loader. A bundle with a
		// bottom-right key ("tsc_bks_alu" or "tsc_bki_alr") gives true. Otherwise the result is
		// true only if some center, center-background or top-left key was present; for example, a
		// bundle holding only "tsc_bks_su" gives true, and one with no image keys gives false.
		boolean animate = true;
		if (params != null) {
			boolean defaultAnimation = false;

			if (params.containsKey("tsc_bks_su")) {
				String url = params.getString("tsc_bks_su");
				if (url != null) {
					view.loadCenterImage(url);
				}
				defaultAnimation = true;
			}
			else if (params.containsKey("tsc_bki_sr")) {
				view.setCenterImageResource(params.getInt("tsc_bki_sr"));
				defaultAnimation = true;
			}

			if (params.containsKey("tsc_bks_snu")) {
				String url = params.getString("tsc_bks_snu");
				if (url != null) {
					view.loadCenterBackground(url);
				}
				defaultAnimation = true;
			}
			else if (params.containsKey("tsc_bki_snr")) {
				view.setCenterBackgroundResource(params.getInt("tsc_bki_snr"));
				defaultAnimation = true;
			}
			else {
				// Without either center background key, the default wizard animation background is
				// set and animation is not forced on.
				view.setCenterBackgroundResource(R.drawable.theme_wizard_animation_bg);
			}

			if (params.containsKey("tsc_bks_lu")) {
				String url = params.getString("tsc_bks_lu");
				if (url != null) {
					view.loadTopLeftImage(url);
				}
				defaultAnimation = true;
			}
			else if (params.containsKey("tsc_bki_lr")) {
				view.setTopLeftImageResource(params.getInt("tsc_bki_lr"));
				defaultAnimation = true;
			}

			// The bottom-right image does not touch defaultAnimation; its presence simply leaves
			// animate at true.
			if (params.containsKey("tsc_bks_alu")) {
				String url = params.getString("tsc_bks_alu");
				if (url != null) {
					view.loadBottomRightImage(url);
				}
			}
			else if (params.containsKey("tsc_bki_alr")) {
				view.setBottomRightImageResource(params.getInt("tsc_bki_alr"));
			}
			else {
				animate = defaultAnimation;
			}

			bgUrl = params.getString("tsc_bks_bu");
			// A missing colour key yields TRANSPARENT, which the failure path treats as no colour.
			bgColor = params.getInt("tsc_bki_br", Color.TRANSPARENT);

			// Chargement du splash par défaut
			ThemeContentLoader loader = new ThemeContentLoader(app);
			// Both callbacks check screen for null because onPageAction may have released it
			// before the result arrives.
			loader.loadSplash(new ThemeContentLoader.SplashCallback() {
				@Override
				public void onFailure() {
					// Utilisation de l'image de fond fourni dans les paramètres de création
					if (screen != null) {
						if (bgUrl != null) {
							((SplashScreen)screen).loadImage(bgUrl, bgColor);
						}
						else {
							// With no background URL, a supplied colour is used, otherwise the
							// theme background drawable.
							int bgRes = (bgColor != Color.TRANSPARENT) ? bgColor : R.drawable.theme_bg;
							((SplashScreen) screen).setWindowBackground(bgRes);
						}
					}
				}

				@Override
				public void onLoaded(SplashData data) {
					// Stored even when the screen is gone, so a later rotation can still pick the
					// right image.
					splashData = data;
					if (screen != null) {
						// Chargement de l'image préconfigurée
						String imageUrl = (DisplayUtils.isPortrait(activity)) ? data.getPrimary() : data.getSecondary();
						((SplashScreen) screen).loadImage(imageUrl, bgColor);
					}
				}
			});
		}
		else {
			animate = false;
		}

		return animate;
	}

	@Override
	public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, String mode, Bundle params) {
		return createView(inflater, container, mode, params);
	}

	public SplashScreen createView(LayoutInflater inflater, ViewGroup container, final String mode, Bundle params) {
		// Création ou récupération du pont vers la couche des vues
		super.buildScreen(inflater, container, mode, params);
		BaseToolbarManager toolbarManager = this.obtainDelegate(mode, params);
		if (screen == null) {
			// Created once and reused on later builds until onPageAction clears it.
			screen = new SplashScreen(activity, inflater, container, toolbarManager);
		}

		// phase d'ouverture et affichage des informations à l'utilisateur
		navigate(applyBundle(params, (SplashScreen) screen));

		return (SplashScreen) screen;
	}

	public SplashScreen createDetached(Bundle params) {
		if (screen == null) {
			// This path skips super.buildScreen and the toolbar delegate, and builds the screen
			// from the activity only.
			screen = new SplashScreen(activity);
		}

		// phase d'ouverture et affichage des informations à l'utilisateur
		navigate(applyBundle(params, (SplashScreen) screen));

		return (SplashScreen) screen;
	}

	@Override
	public String[] getPermissions() {
		// Declares the single path this page answers to, the same one reported to the listener.
		return new String[] {"/theme/splash"};
	}
}
