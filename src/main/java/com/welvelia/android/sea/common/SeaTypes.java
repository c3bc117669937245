package com.welvelia.android.sea.common;

/**
 * App types.
 *
 */
public class SeaTypes {
 /**
   * NPS survey variants.
   *
   */
    public enum NpsVariant {
        /**
         * NPS survey variants.
         */
        NPS_X,
        NPS_Y
    }

    /**
     * NPS dialog screen events to track.
     */
    public enum NpsEvent {
        /**
         * Values passed to SessionListener.handleNpsEvent.
         */
        TIMEOUT_PARTICIPATE_TOAST,
        DISMISS_PARTICIPATE_TOAST,
        DISMISS_NPS_SCREEN,
        REDIRECT_TO_STORE
    }

    /**
     * Init app protocol versions.
     */
    public enum InitAppVersion {
        /**
         * Protocol versions returned by AppManager.getInitVersion.
         */
        INIT_APP_V3,
        INIT_APP_V4
    }
}
