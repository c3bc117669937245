/*
 * A FrameLayout that works like ViewAnimator: it shows one child at a time, chosen by
 * displayedChild, and hides the rest. setDisplayedChild keeps the index inside range and calls
 * showChildWithAnimation. That method records the outgoing view as previousView and the incoming
 * view as currentView, sets visibilities and starts the in and out animations. setModeAnim picks
 * the pair of animations: slides, a two-half 3D flip, fades, or scales toward a rectangle stored
 * by setScaleRect. The flip, fade and scale listeners read previousView and currentView to change
 * visibility and clickability after the animation starts or ends, or to remove every child.
 */
package com.welvelia.android.theme.widget;

import pt.meo.android.smarthome.R;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;

import com.welvelia.android.theme.animation.Flip3dAnimation;
import com.welvelia.android.theme.helper.AnimationHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFRViewAnimator extends FrameLayout {

    private static final Logger logger = LoggerFactory.getLogger(SFRViewAnimator.class);

    /**
     * Played on the incoming child; null means it appears without animation.
     */
    Animation inAnimation;
    /**
     * Played on the outgoing child; identity checks against the flip-out fields decide whether the
     * two-half flip sequence applies.
     */
    Animation outAnimation;

    /**
     * Built once, the first time mode 3 is chosen, then reused; only the out half has a listener,
     * and that listener starts the in half.
     */
    Flip3dAnimation flipOutFirst, flipInSecond;
    Flip3dAnimation flipOutReverse, flipInReverse;

    /**
     * Outgoing and incoming views of the latest switch; the listeners below read them when an
     * animation starts or ends.
     */
    View previousView;
    View currentView;

    /**
     * Index of the shown child; setDisplayedChild keeps it within the child count by wrapping.
     */
    int displayedChild = 0;
    /**
     * True until some child has been shown, and again after every child is removed; while it is
     * true, showChild animates only if animateFirstView is set.
     */
    boolean noChildDisplayed = true;
    boolean animateFirstView = false;

    /**
     * Created on first use by the getters and then reused.
     */
    private Animation fadeInAnimation = null, fadeOutAnimation = null;

    final FlipAnimationListener flipListener = new FlipAnimationListener();

    private Animation slideInLeft, slideOutLeft;
    private Animation slideInRight, slideOutRight;

    /**
     * Pivot and ratios set by setScaleRect; modes 7 and 8 read them when building their
     * animations, so setScaleRect must be called before those modes are chosen.
     */
    private int scaleLeft = 0, scaleTop = 0;
    private float scaleWidthRatio = 0, scaleHeightRatio = 0;
    /**
     * Attached to the scale animations: the in listener shows the incoming view and makes it
     * clickable, and the out listener hides the outgoing one.
     */
    private final VisibilityAnimationListener inListener = new VisibilityAnimationListener(true);
    private final VisibilityAnimationListener outListener = new VisibilityAnimationListener(false);

    public SFRViewAnimator (final Context context) {

        this(context, null);

    }

    public SFRViewAnimator(final Context context, final AttributeSet attrs) {

        super(context, attrs);

        // The four slide animations are loaded once here so that modes 1 and 2 can switch between
        // them without reloading.
        slideInLeft = AnimationUtils.loadAnimation(context, R.anim.theme_animator_slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation(context, R.anim.theme_animator_slide_out_left);
        slideInRight = AnimationUtils.loadAnimation(context, R.anim.theme_animator_slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation(context, R.anim.theme_animator_slide_out_right);

        // Mode 0 falls to the default case, so both animations start out null.
        setModeAnim(0);// Default

    }

    /**
     * Each call builds a new animation around the given pivot and scale and attaches inListener.
     */
    public final Animation createScaleInAnimation(final int pivotX, final int pivotY, final float fromScaleX, final float fromScaleY) {

        final Animation animation = AnimationHelper.createScaleIn(getContext(), pivotX, pivotY, fromScaleX, fromScaleY);
        animation.setAnimationListener(this.inListener);

        return animation;
    }

    void showChild(final int whichChild) {

        // The first child shown is not animated unless animateFirstView was set.
        showChildWithAnimation(whichChild, !noChildDisplayed || animateFirstView);

    }

    void showChildWithAnimation(final int whichChild, final boolean animate) {

        // when we call showChild, the current view becomes the previous view
        previousView = currentView;
        // getCurrentView reads displayedChild, which setDisplayedChild has already updated, so
        // currentView is the incoming child and previousView is the one shown before.
        currentView = getCurrentView();

        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            if (i == whichChild) {

                // clearAnimation stops any animation still running on the child when no in
                // animation is played.
                if (animate && inAnimation != null) {
                    child.startAnimation(inAnimation);
                } else {
                    child.clearAnimation();
                }
                // During a flip the incoming child stays hidden; FlipAnimationListener makes it
                // visible only after the out half has ended.
                if (previousView != null && outAnimation != null) {
                    if (outAnimation == flipOutReverse || outAnimation == flipOutFirst) {
                        child.setVisibility(GONE);

                    } else {
                        child.setVisibility(VISIBLE);
                    }
                } else {
                    child.setVisibility(VISIBLE);
                }
                // Any later switch is now animated if animations are set.
                noChildDisplayed = false;

            } else {

                // For a flip the outgoing child is made visible here so that the visibility check
                // below lets its out half play.
                if (previousView == child && outAnimation != null) {

                    if (outAnimation == flipOutReverse || outAnimation == flipOutFirst) {
                        child.setVisibility(VISIBLE);
                    }

                }

                // Only children that are visible get the out animation; the others have any
                // animation cleared and are hidden right away.
                if (animate && outAnimation != null && child.getVisibility() == View.VISIBLE) {
                    child.startAnimation(outAnimation);

                } else {
                    child.clearAnimation();
                    child.setVisibility(GONE);
                }

            }
        }
    }

    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {

        super.addView(child, index, params);

        // The first child added is shown and every later one starts hidden, so only the displayed
        // child is visible.
        if (getChildCount() == 1) {
            child.setVisibility(View.VISIBLE);
        } else {
            child.setVisibility(View.GONE);
        }

        // Keeps the same view displayed when a child is inserted at or before its index. With
        // children at 0 to 2 and displayedChild 2, inserting at 1 moves the index to 3. Adding the
        // very first child at index 0 asks for index 1, which wraps back to 0. An index of -1
        // (append) changes nothing.
        if (index >= 0 && displayedChild >= index) {
            // If a child was inserted before the currently displayed
            // child, we need to increment the index by one.
            setDisplayedChild(displayedChild + 1);
        }
    }

    /**
     * Each call builds a new fade-and-scale animation and attaches outListener, which hides the
     * outgoing view when it ends.
     */
    public final Animation createScaleOutAnimation(final int pivotX, final int pivotY, final float fromScaleX, final float fromScaleY) {

        final Animation animation = AnimationHelper.createFadeOutScale(getContext(), pivotX, pivotY, fromScaleX, fromScaleY);
        animation.setAnimationListener(this.outListener);

        return animation;
    }

    @Override
    public int getBaseline() {

        // Uses the shown child's baseline so that baseline-aligned parents line up with the
        // visible content.
        return getCurrentView() != null ? getCurrentView().getBaseline() : super.getBaseline();

    }

    public View getCurrentView() {

        // With no children, or an index outside the child range, getChildAt returns null, so
        // callers must allow for null.
        return getChildAt(displayedChild);

    }

    /**
     * Returns the index of the currently displayed child.
     *
     * @return The index of the currently displayed child.
     */
    public int getDisplayedChild() {

        return displayedChild;

    }

    public final Animation getFadeInAnimation() {

        if (fadeInAnimation == null) {
            // The listener is given this animator itself, not a child, together with the visible
            // flag true.
            fadeInAnimation = AnimationHelper.createFadeIn(this);
            fadeInAnimation.setAnimationListener(new ViewRemovingAnimationListener(this, true));
        }
        return fadeInAnimation;
    }

    public final Animation getFadeOutAnimation() {

        if (fadeOutAnimation == null) {
            fadeOutAnimation = AnimationHelper.createFadeOutView(this);
            // With the visible flag false, the listener's end handler removes all children of this
            // animator after the fade.
            fadeOutAnimation.setAnimationListener(new ViewRemovingAnimationListener(this, false));
        }
        return this.fadeOutAnimation;
    }

    /**
     * Returns the current animation used to animate a View that enters the
     * screen.
     *
     * @return An Animation or null if none is set.
     *
     * @see #setInAnimation(android.view.animation.Animation)
     * @see #getOutAnimation()
     */
    public Animation getInAnimation() {

        return inAnimation;

    }

    /**
     * Returns the current animation used to animate a View that exits the
     * screen.
     *
     * @return An Animation or null if none is set.
     *
     * @see #setOutAnimation(android.view.animation.Animation)
     * @see #getInAnimation()
     */
    public Animation getOutAnimation() {

        return outAnimation;

    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onInitializeAccessibilityEvent(final AccessibilityEvent event) {

        super.onInitializeAccessibilityEvent(event);
        // Reports the class name as ViewAnimator so accessibility services treat this view like
        // the platform's animator.
        event.setClassName(ViewAnimator.class.getName());

    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo info) {

        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(ViewAnimator.class.getName());
    }

    @Override
    public void removeAllViews() {

        super.removeAllViews();
        // Resetting the flag means the next child shown follows the first-view rule again.
        displayedChild = 0;
        noChildDisplayed = true;

    }

    @Override
    public void removeView(final View view) {

        // A view that is not a child gives -1 and is ignored.
        final int index = indexOfChild(view);
        if (index >= 0) {
            removeViewAt(index);
        }
    }

    @Override
    public void removeViewAt(final int index) {

        super.removeViewAt(index);
        final int childCount = getChildCount();
        // Three cases after a removal. If no child is left, the state is reset. If the index now
        // lies past the end, the last child is shown: with 3 children, displayedChild 2 and index
        // 2 removed, child 1 is shown. If the displayed child itself was removed, the same index
        // is shown again, which now holds the next child.
        if (childCount == 0) {
            displayedChild = 0;
            noChildDisplayed = true;
        } else if (displayedChild >= childCount) {
            setDisplayedChild(childCount - 1);
        } else if (displayedChild == index) {
            setDisplayedChild(displayedChild);
        }
    }

    @Override
    public void removeViewInLayout(final View view) {

        // Sends removals made during layout through removeView so the index bookkeeping above
        // still runs.
        removeView(view);

    }

    @Override
    public void removeViews(final int start, final int count) {

        super.removeViews(start, count);
        if (getChildCount() == 0) {
            displayedChild = 0;
            noChildDisplayed = true;
        } else if (displayedChild >= start && displayedChild < start + count) {
            setDisplayedChild(displayedChild);
        }
    }

    @Override
    public void removeViewsInLayout(final int start, final int count) {

        removeViews(start, count);

    }

    /**
     * If set, the first view will animate in when the view is attached. The
     * default behavior is not to animate the first view.
     *
     * @param animate
     *            true to animate the first view
     */
    public void setAnimateFirstView(final boolean animate) {

        animateFirstView = animate;

    }

    /**
     * Shows only the specified child. The other displays Views exit the screen
     * with the {@link #getOutAnimation() out animation} and the specified child
     * enters the screen with the {@link #getInAnimation() in animation}.
     *
     * @param whichChild
     *            the index of the child to be displayed
     *
     */
    public void setDisplayedChild(final int whichChild) {

        displayedChild = whichChild;
        // Wraps out-of-range indexes: with 3 children, 3 becomes 0 and -1 becomes 2.
        if (whichChild >= getChildCount()) {
            displayedChild = 0;
        } else if (whichChild < 0) {
            displayedChild = getChildCount() - 1;
        }
        // Focus is read before the switch because hiding the old child can drop it; if a child had
        // focus, focus is requested again afterward.
        final boolean hasFocus = getFocusedChild() != null;
        showChild(displayedChild);
        if (hasFocus) {
            requestFocus(FOCUS_FORWARD);
        }
    }

    /**
     * Sets which animation to use to animate a View that enters the screen.
     *
     * @param inAnimation
     *            An animation or null
     *
     * @see #getInAnimation()
     * @see #setOutAnimation(android.view.animation.Animation)
     */
    public void setInAnimation(final Animation inAnimation) {

        this.inAnimation = inAnimation;

    }

    public void setModeAnim(final int mode) {

        switch (mode) {

            case 1: // slide, left variant
                setInAnimation(slideInLeft);
                setOutAnimation(slideOutLeft);
                break;

            case 2: // slide, right variant
                setInAnimation(slideInRight);
                setOutAnimation(slideOutRight);
                break;

            case 3: // 3D flip, out to -90 degrees

                if (flipOutFirst == null) {

                    // Each half of the flip gets half of the configured duration, so the out half
                    // and the in half together last the full duration.
                    final int duration = getContext().getResources().getInteger(R.integer.theme_animator_duration) / 2;

                    // H1->H2
                    flipOutFirst = new Flip3dAnimation(0, 0, 0, -90f, 0, 0, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
                    flipOutFirst.setDuration(duration);
                    flipOutFirst.setFillAfter(true);
                    flipOutFirst.setInterpolator(new AccelerateDecelerateInterpolator());
                    flipOutFirst.setAnimationListener(flipListener);

                    // H2->H1
                    flipInSecond = new Flip3dAnimation(0, 0, 90, 0, 0, 0, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
                    flipInSecond.setDuration(duration);
                    flipInSecond.setFillAfter(true);
                    flipInSecond.setInterpolator(new AccelerateDecelerateInterpolator());

                }

                // No in animation is set because the in half is started by flipListener once the
                // out half ends, not by showChildWithAnimation.
                setInAnimation(null);

                setOutAnimation(flipOutFirst);
                break;

            case 4: // 3D flip, out to 90 degrees

                if (flipOutReverse == null) {

                    // Same halving of the duration as in mode 3; these reverse animations are also
                    // built only once.
                    final int duration = getContext().getResources().getInteger(R.integer.theme_animator_duration) / 2;

                    // H1->H2
                    flipOutReverse = new Flip3dAnimation(0, 0, 0, 90f, 0, 0, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
                    flipOutReverse.setDuration(duration);
                    flipOutReverse.setFillAfter(true);
                    flipOutReverse.setInterpolator(new AccelerateDecelerateInterpolator());
                    flipOutReverse.setAnimationListener(flipListener);

                    // H2->H1
                    flipInReverse = new Flip3dAnimation(0, 0, -90, 0, 0, 0, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
                    flipInReverse.setDuration(duration);
                    flipInReverse.setFillAfter(true);
                    flipInReverse.setInterpolator(new AccelerateDecelerateInterpolator());

                }

                setInAnimation(null);

                setOutAnimation(flipOutReverse);

                break;

            case 5: // fade in
                setInAnimation(getFadeInAnimation());
                // The fade-in listener is tied to this animator itself, so the fade applies to the
                // container rather than to one child.
                setOutAnimation(null);
                break;

            case 6: // fade out
                setInAnimation(null);
                setOutAnimation(getFadeOutAnimation());
                break;

            case 7: // scale in from the scale rect
                // Uses the values stored by the last setScaleRect call; a new in animation is
                // built on every call, while the out animation is a plain fade from
                // AnimationHelper.
                setInAnimation(createScaleInAnimation(scaleLeft, scaleTop, scaleWidthRatio, scaleHeightRatio));
                setOutAnimation(AnimationHelper.createFadeOut(getContext()));
                break;

            case 8: // scale out to the scale rect
                setInAnimation(null);
                setOutAnimation(createScaleOutAnimation(scaleLeft, scaleTop, scaleWidthRatio, scaleHeightRatio));
                break;

            default:

                setInAnimation(null);
                setOutAnimation(null);
                break;
        }
    }

    /**
     * Sets which animation to use to animate a View that exits the screen.
     *
     * @param outAnimation
     *            An animation or null
     *
     * @see #getOutAnimation()
     * @see #setInAnimation(android.view.animation.Animation)
     */
    public void setOutAnimation(final Animation outAnimation) {

        this.outAnimation = outAnimation;

    }

    /**
     * Stores the ratios and origin used by the scale animations.
     */
    public void setScaleRect(final Rect rect) {

        // The ratios are rect size divided by view size, so the view must already be laid out;
        // with width 0 the ratio becomes infinite.
        this.scaleWidthRatio = ((rect.right - rect.left) * 1.0F) / getWidth();
        this.scaleHeightRatio = ((rect.bottom - rect.top) * 1.0F) / getHeight();
        // The pivot p is chosen so that scaling by ratio s about p maps edge 0 onto rect.left,
        // because p(1 - s) = left. With width 1000 and a rect from 100 to 300, s is 0.2 and p is
        // 100 / 0.8 = 125.
        this.scaleLeft = (int) (rect.left / (1.0F - this.scaleWidthRatio));
        this.scaleTop = (int) (rect.top / (1.0F - this.scaleHeightRatio));

    }

    final class FlipAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(final Animation animation) {

            // When the out half ends, the incoming view is shown, the outgoing view is hidden, and
            // the in half that matches the direction is started on the incoming view.
            if (animation == flipOutFirst || animation == flipOutReverse) {

                /* show horizontal front */
                currentView.setVisibility(View.VISIBLE);

                /* hide horizontal back */
                if (previousView != null) {
                    previousView.setVisibility(View.GONE);
                }

                if (animation == flipOutFirst) {
                    currentView.startAnimation(flipInSecond);
                } else {
                    currentView.startAnimation(flipInReverse);
                }

            }
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {

        }

        @Override
        public void onAnimationStart(final Animation animation) {

            // While the out half plays, only the outgoing view is visible, so the incoming view
            // does not show through the rotation.
            if (animation == flipOutFirst || animation == flipOutReverse) {

                /* show horizontal back */
                if (previousView != null) {
                    previousView.setVisibility(View.VISIBLE);
                }

                /* hide horizontal front */
                currentView.setVisibility(View.GONE);
            }
        }
    }

    final class ViewRemovingAnimationListener extends AnimationHelper.VisibilityAnimationListener {

        public ViewRemovingAnimationListener(final View possiblyRemovingView, final boolean visiblity) {

            super(possiblyRemovingView, visiblity);
        }

        @Override
        public void onAnimationEnd(final Animation animation) {

            super.onAnimationEnd(animation);
            // The view here is this animator, so the overridden removeAllViews also resets
            // displayedChild and noChildDisplayed.
            if (!visible) {
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    final class VisibilityAnimationListener implements Animation.AnimationListener {

        protected final boolean animatingIn;

        public VisibilityAnimationListener(final boolean animatingIn) {
            this.animatingIn = animatingIn;
        }

        @Override
        public void onAnimationEnd(final Animation animation) {

            // When the out animation ends, the outgoing view is hidden.
            if (!animatingIn && previousView != null) {
                previousView.setVisibility(View.GONE);
            }

        }

        @Override
        public void onAnimationRepeat(final Animation animation) {

            // none

        }

        @Override
        public void onAnimationStart(final Animation animation) {
            // When the in animation starts, the incoming view is made visible and clickable; when
            // the out animation starts, the outgoing view stops taking clicks while it animates
            // away.
            if (animatingIn) {
                if (currentView != null) {
                    currentView.setVisibility(View.VISIBLE);
                    currentView.setClickable(true);
                }
            } else {

                if (previousView != null) {
                    previousView.setClickable(false);
                }
            }

        }
    }
}
