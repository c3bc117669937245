/*
 * Turns navigation arguments into an animation mode on a view animator and moves the animation
 * keys between bundles. applyAnimation reads the seven keys that extractAnimationState copies,
 * plus a back-navigation flag and a no-animation flag. It then picks a mode by priority: forced or
 * requested no animation, then slide-in, then fade-in, then the stored mode number, whose case 1
 * goes to a FallbackAnimator or to applyDefaultAnimation. stripAnimationState removes the same
 * seven keys, so both key lists must stay in step. showView swaps a parentless view into the
 * animator as its only child.
 */
package com.welvelia.android.theme.common.view.animation;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.welvelia.android.theme.widget.SFRViewAnimator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to manage View animation inside hierarchy.
 *
 */
public class AnimationHelper {

    private static final Logger logger = LoggerFactory.getLogger(AnimationHelper.class);

    /**
     * Both methods write the mode key into the bundle they are given and return that same bundle;
     * a null bundle fails because putInt is called on it directly.
     */
    public static class AnimationModes {
        public static Bundle withNoAnimation(Bundle args) {
            return putAnimationMode(args, 0);
        }

        public static Bundle withReverseAnimation(Bundle args) {
            return putAnimationMode(args, 2);
        }
    }

    /**
     * Lets a caller choose the mode for stored mode 1 instead of applyDefaultAnimation.
     */
    public static interface FallbackAnimator {
        void onAnimationFallback(SFRViewAnimator viewAnimator, boolean backNav);
    }

    /**
     * Returns a new bundle holding only those of the seven animation keys that are present,
     * keeping each as boolean or int; null input gives an empty bundle. The get() != null checks
     * keep absent keys absent instead of writing false or 0, so later readers still fall back to
     * their own defaults, such as mode 1.
     */
    public static Bundle extractAnimationState(Bundle args) {
        Bundle bundle = new Bundle();
        if (args != null) {
            if (args.get("PVC.SIA") != null) {
                bundle.putBoolean("PVC.SIA", args.getBoolean("PVC.SIA"));
            }
            if (args.get("PVC.SRB") != null) {
                bundle.putInt("PVC.SRB", args.getInt("PVC.SRB"));
            }
            if (args.get("PVC.SRT") != null) {
                bundle.putInt("PVC.SRT", args.getInt("PVC.SRT"));
            }
            if (args.get("PVC.SRL") != null) {
                bundle.putInt("PVC.SRL", args.getInt("PVC.SRL"));
            }
            if (args.get("PVC.SRR") != null) {
                bundle.putInt("PVC.SRR", args.getInt("PVC.SRR"));
            }
            if (args.get("PVC.FIA") != null) {
                bundle.putBoolean("PVC.FIA", args.getBoolean("PVC.FIA"));
            }
            if (args.get("vlh_bki_anim") != null) {
                bundle.putInt("vlh_bki_anim", args.getInt("vlh_bki_anim"));
            }
        }
        return bundle;
    }

    public static void applyAnimation(SFRViewAnimator viewAnimator, Bundle args, boolean forceNoAnimation, FallbackAnimator fallbackAnimator) {

        // These defaults apply when args is null: forward navigation, animation allowed, no slide
        // or fade, empty scale rectangle, mode 1.
        boolean backNav = false;
        boolean useNoAnimation = false;
        boolean slideInAnimation = false;
        boolean fadeInAnimation = false;
        // Animation mode, fallback animation (1) by default
        int animMode = 1;
        Rect scaleRect = new Rect();

        if (args != null) {
            backNav = args.getBoolean("loading_view_back", false);
            useNoAnimation = args.getBoolean("BZS.WA", false);
            slideInAnimation = args.getBoolean("PVC.SIA", false);
            scaleRect.left = args.getInt("PVC.SRL", 0);
            scaleRect.right = args.getInt("PVC.SRR", 0);
            scaleRect.top = args.getInt("PVC.SRT", 0);
            scaleRect.bottom = args.getInt("PVC.SRB", 0);
            fadeInAnimation = args.getBoolean("PVC.FIA", false);
            animMode = args.getInt("vlh_bki_anim", 1);
        }

        // The flags are checked in priority order. For example, PVC.SIA true with vlh_bki_anim 0
        // takes the slide branch and gives mode 7, or 8 when going back, because the stored mode
        // is read only when neither the slide nor the fade flag is set.
        if (forceNoAnimation || useNoAnimation) {
            viewAnimator.setModeAnim(0);
        } else {
            // The rectangle is set on every animated path, even when all four sides are 0 because
            // their keys were absent.
            viewAnimator.setScaleRect(scaleRect);

            if (slideInAnimation) {
                if (backNav) {
                    viewAnimator.setModeAnim(8);
                } else {
                    viewAnimator.setModeAnim(7);
                }
            } else if (fadeInAnimation) {
                viewAnimator.setModeAnim(5);
            } else {
                // Stored values outside 0 to 4 fall to default and leave the animator's current
                // mode untouched.
                switch (animMode) {
                    case 0:
                        viewAnimator.setModeAnim(0);
                        break;
                    case 1:
                        // Fallback animation
                        if (fallbackAnimator != null) {
                            fallbackAnimator.onAnimationFallback(viewAnimator, backNav);
                        } else {
                            applyDefaultAnimation(viewAnimator, backNav);
                        }
                        break;
                    case 2:
                        viewAnimator.setModeAnim(5);
                        break;
                    case 3:
                        if (backNav) {
                            viewAnimator.setModeAnim(4);
                        } else {
                            viewAnimator.setModeAnim(3);
                        }
                        break;
                    case 4:
                        viewAnimator.setScaleRect(scaleRect);
                        if (backNav) {
                            viewAnimator.setModeAnim(8);
                        } else {
                            viewAnimator.setModeAnim(7);
                        }
                        break;
                    default:
                        // nothing to do
                        break;
                }
            }
        }
    }

    public static void applyDefaultAnimation(SFRViewAnimator viewAnimator, boolean backNav) {
        if (backNav) {
            viewAnimator.setModeAnim(2);
        } else {
            viewAnimator.setModeAnim(1);
        }
    }

    /**
     * Returns false and changes nothing when the view is already a child of the animator. A
     * parentless view is appended at index equal to the old child count, shown, and then every
     * earlier child is removed. For example, with 2 children the view goes to index 2, is
     * displayed, and removeViews(0, 2) leaves it alone at index 0.
     */
    public static boolean showView(SFRViewAnimator mAnimator, View view) {
        boolean childVisible = false;
        int currentViewIndex = mAnimator.getChildCount();
        if (view.getParent() != mAnimator) {
            final View referenceChild = view;
            if (referenceChild.getParent() == null) {
                // Clearing views that are still animating out from an earlier swap keeps them from
                // drawing over the newly added child.
                mAnimator.clearDisappearingChildren();
                mAnimator.addView(referenceChild);
                mAnimator.setDisplayedChild(currentViewIndex);
                mAnimator.removeViews(0, currentViewIndex);
                childVisible = true;
            } else {
                childVisible = true;
            }
        }

        return childVisible;
    }

    /**
     * Copies every entry into a new bundle and then removes the seven animation keys, so the
     * caller's bundle is not modified; null input gives an empty bundle. The keys
     * loading_view_back and BZS.WA are not removed and pass through.
     */
    public static Bundle stripAnimationState(Bundle arguments) {
        // Clean Bundle
        Bundle bundle = new Bundle();
        if (arguments != null) {
            bundle.putAll(arguments);
            bundle.remove("PVC.SIA");
            bundle.remove("PVC.SRB");
            bundle.remove("PVC.SRT");
            bundle.remove("PVC.SRL");
            bundle.remove("PVC.SRR");
            bundle.remove("PVC.FIA");
            bundle.remove("vlh_bki_anim");
        }
        return bundle;
    }

    private static Bundle putAnimationMode(Bundle args, int mode) {
        args.putInt("vlh_bki_anim", mode);
        return args;
    }
}
