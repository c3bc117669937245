package com.welvelia.android.b.c.navigation;

import android.content.Intent;
import android.os.Bundle;

/**
 * Interface for a handler able to deal with a give intent
 */
public interface IntentHandler {

    /**
     * Determine whether for the provided intent, the handler is the one which
     * should be used to navigate
     * 
     * @param intent
     *            The intent to be checked
     * @return Whether the current intent handler should be used for the provided
     *         intent or not.
     */
    boolean canHandle(Intent intent);

    /**
     * Handle the provided intent through any relevant detail
     * 
     * @param intent
     *            The intent to be processed by the current handler
     */
    void handleIntent(Intent intent);

    /**
     * Determine for an intent for which one no explicit navigator can be found, whether the
     * intent must be navigated into the initial navigator or not. In case of a {@code true} answer
     * returned by this method, the navigator will push this intent to the stack upon start and will
     * use the stack provided by {@code getStack(Intent)}
     * 
     * @param intent
     *            The intent that was passed to the application
     * @return Whether there is a need to register the intent in a stack for further navigation
     *         purpose. When answering {@code true} in this method, make sure you either return a
     *         sane stack from the {@code getStack(Intent)} method.
     */
    boolean needsStack(Intent intent);

    /**
     * {@link NavigationStack} to be used for the navigation of the current intent, independently
     * from the navigator used in the current application. Use this method along with the
     * {@code needsStack(Intent)} one to acknowledge the for an intent, a separate navigation stack
     * could be built. In case {@code needsStack(Intent}} simply answers {@code false}, make sure to
     * return just {@code null} from this method.
     * 
     * @param intent
     *            The intent URI path which navigation stack is requested
     * @return The navigation stack which is separate from the stack of the current navigation or
     *         {@code null} if no additional stack is required. Use the {@code needsStack(Intent}}
     *         method to discriminate used and unused values or use (@code null} as a default answer
     *         if no additional stack is necessary
     */
    NavigationStack getStack(Intent intent);

    /**
     * Path filter for intent data
     * 
     * @param settings
     *            The set of settings to be used for the current controller
     * @return The mapped set of settings. May be last as is or not
     *         depending on the handler implementation.
     */
    Bundle filterBundleIn(Bundle settings);
    
    /**
     * Volatile copy filter for intent data. The intent will not be preserved after
     * nor will it have any incidence.
     * 
     * @param settings
     *            The set of settings to be used for the current controller
     * @return The mapped set of settings. May be last as is or not
     *         depending on the handler implementation.
     */
    Bundle filterBundleOut(Bundle settings);
}
