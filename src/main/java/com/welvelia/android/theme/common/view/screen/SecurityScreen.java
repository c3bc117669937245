/*
 * Shows the security help layout, fills the personal-data description with the brand name, and
 * passes clicks on the privacy-policy view to a PrivacyListener. Clicks with no listener set are
 * ignored, and setPrivacyVisible can remove the privacy entry from the layout altogether.
 */
package com.welvelia.android.theme.common.view.screen;

import pt.meo.android.smarthome.R;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.theme.ui.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityScreen extends BaseScreen {

    private static final Logger LOG = LoggerFactory.getLogger(SecurityScreen.class);
    protected final View privacyView;
    protected PrivacyListener privacyListener = null;

    public interface PrivacyListener {
        public void onPrivacyClick();
    }

    public SecurityScreen(Activity activity, LayoutInflater inflater, ViewGroup parent, BaseToolbarManager themeController) {
        super(activity, inflater, parent, R.layout.theme_help_security, themeController);

        TextView personalDataText = (TextView) view.findViewById(R.id.theme_security_description_personal);
        // The brand name string is the single format argument of
        // theme_security_description_personal.
        personalDataText.setText(activity.getString(
                R.string.theme_security_description_personal,
                activity.getString(R.string.theme_brand_name)));

        privacyView = view.findViewById(R.id.theme_security_privacy_policy);
        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (privacyListener != null) {
                    privacyListener.onPrivacyClick();
                }
            }
        });

    }

    public void setListener(PrivacyListener privacyListener) {
        this.privacyListener = privacyListener;
    }

    public void setPrivacyVisible(boolean display) {
        // Uses GONE rather than INVISIBLE, so hiding the entry also frees its space in the layout.
        privacyView.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    @Override
    public void release() {
        super.release();
        // Clearing the click handler means the view no longer calls into this screen after
        // release.
        privacyView.setOnClickListener(null);
    }
}
