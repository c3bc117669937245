/*
 * Base for navigator containers that animate their views. animate passes the view animator and
 * arguments to AnimationHelper.applyAnimation with this container as the fallback, so the stored
 * mode 1 (also the default when no mode key is present) ends in onAnimationFallback.
 * filterBundleIn keeps only the animation keys of incoming arguments, and filterBundleOut removes
 * them before the parent's own filtering.
 */
package com.welvelia.android.theme.common.view.animation;

import android.os.Bundle;

import com.welvelia.android.b.c.navigation.AbstractNavigator;
import com.welvelia.android.theme.widget.SFRViewAnimator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for containers on which we want to apply animation.
 *
 */
public abstract class AbstractAnimationContainer extends AbstractNavigator
        implements AnimationHelper.FallbackAnimator {
    private static final Logger logger = LoggerFactory.getLogger(AbstractAnimationContainer.class);

    public void animate(SFRViewAnimator v, Bundle args, boolean forceNoAnimation) {
        AnimationHelper.applyAnimation(v, args, forceNoAnimation, this);
    }

    /**
     * Picks mode 2 for back navigation and 1 otherwise, the same choice as
     * AnimationHelper.applyDefaultAnimation; subclasses can override this to change the fallback
     * case.
     */
    @Override
    public void onAnimationFallback(final SFRViewAnimator viewAnimator, final boolean backNav) {
        if (backNav) {
            viewAnimator.setModeAnim(2);
        } else {
            viewAnimator.setModeAnim(1);
        }
    }

    /**
     * Destroy callback for the container, to be invoked from the activity owning it.
     */
    public void onDestroy() {
    }

    @Override
    public Bundle filterBundleIn(Bundle arguments) {
        return AnimationHelper.extractAnimationState(arguments);
    }

    @Override
    public Bundle filterBundleOut(Bundle arguments) {
        // Stripping comes first, so the parent filter never sees the animation keys.
        return super.filterBundleOut(AnimationHelper.stripAnimationState(arguments));
    }
}
