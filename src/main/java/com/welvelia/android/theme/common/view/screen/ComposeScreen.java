package com.welvelia.android.theme.common.view.screen;

import pt.meo.android.smarthome.R;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvelia.android.theme.common.view.animation.AnimationHelper;
import com.welvelia.android.theme.helper.DisplayMetricsHelper;
import com.welvelia.android.theme.ui.BaseToolbarManager;
import com.welvelia.android.theme.widget.SFRViewAnimator;
import com.welvelia.android.theme.widget.ThemeGestureFrameLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code ComposeScreen} extends {@link BaseScreen} to provide a finer control on graphical elements
 * positioning and animation.
 * A {@link #mainAnimator} is used to display the content view; also defines three groups to display an
 * optional {@link #shortcutLayout}, a {@link #rightLayout} on the right side, and an
 * optional {@link #rightOverlayLayout} on top of the {@link #rightLayout}.
 */
public class ComposeScreen extends BaseScreen {

    private static final Logger LOG = LoggerFactory.getLogger(ComposeScreen.class);

    private final SFRViewAnimator mainAnimator;
    private final FrameLayout shortcutLayout;
    private final ThemeGestureFrameLayout rightLayout;
    private final ThemeGestureFrameLayout rightOverlayLayout;
    private final GestureDetectorCompat rightGestureDetector;
    private final GestureDetectorCompat overlayGestureDetector;

    private final View closeOverlayButton;
    private final View closeRightButton;

    private boolean overlayEnabled;
    private boolean rightEnabled;
    /**
     * Last visibility set for each group, indexed as in getGroup: 0 shortcut, 1 right, 2 right
     * overlay, 3 main. A call matching the stored state changes nothing, so any direct visibility
     * change must also update this array, as attachView does.
     */
    private boolean[] visibilityState = { false, false, false, false };

    public ComposeScreen(Activity activity, LayoutInflater inflater, ViewGroup container, BaseToolbarManager manager) {
        /*
         * The compose screen is composed of three layers; the main BaseScreen content layout, the right layer,
         * and a right overlay which is displayed on top of the other two layers.
         */
        super(activity, inflater, container, R.layout.theme_compose_screen, manager);

        /*
         * We first start by fetching each view element of interest for easier
         * management.
         */
        this.mainAnimator = (SFRViewAnimator) this.view.findViewById(R.id.theme_compose_main);
        this.shortcutLayout = (FrameLayout) this.view.findViewById(R.id.theme_compose_shortcut);
        this.rightLayout = (ThemeGestureFrameLayout) this.view.findViewById(R.id.theme_compose_right);
        // The elevation is a dimension resource converted to whole pixels. The overlay below uses
        // the same value.
        ViewCompat.setElevation(this.rightLayout, inflater.getContext().getResources().getDimensionPixelSize(R.dimen.theme_compose_elevation));

        /*
         * For the right layer, we dedicate 40% of the screen width to it, and set that as the layout
         * parameters of the right layout container.
         */
        int rightLayoutWidth = (int) (DisplayMetricsHelper.getDisplayMetrics(inflater.getContext()).widthPixels * 0.4);
        // Example: a 1080 px wide display gives 432 px. The cast truncates, so 1079 px gives 431
        // px, not 431.6.
        ViewGroup.LayoutParams params = this.rightLayout.getLayoutParams();
        // Params are null when the view has no layout params yet. The width is then left to the
        // layout.
        if (params != null) {
            params.width = rightLayoutWidth;
        }

        /*
         * We do the same for the overlay: same elevation and same width, its height is left to its layout.
         */
        this.rightOverlayLayout = (ThemeGestureFrameLayout) this.view.findViewById(R.id.theme_compose_right_overlay);
        ViewCompat.setElevation(this.rightOverlayLayout,
                inflater.getContext().getResources().getDimensionPixelSize(R.dimen.theme_compose_elevation));
        params = this.rightOverlayLayout.getLayoutParams();
        if (params != null) {
            params.width = rightLayoutWidth;
        }

        // The overlay group (2) starts hidden.
        setGroupVisible(false, 2);

        // Create the default gesture detector for the simple right layout gesture of a swipe to the right.
        this.rightGestureDetector = new GestureDetectorCompat(this.rightLayout.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;

                // Only a mostly horizontal, left-to-right fling closes the group. For example, dx
                // 200 with dy 50 closes it, while dx -200, or dx 50 with dy 200, returns false and
                // leaves the fling unconsumed.
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (diffX > 0) {
                        setRightVisible(false);
                        result = true;
                    }
                }

                return result;
            }
        });

        // Create the default gesture detector for the overlay, which allows to swipe the overlay to the right to close it.
        this.overlayGestureDetector = new GestureDetectorCompat(this.rightOverlayLayout.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;

                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Same rule as the right group: a mostly horizontal, left-to-right fling hides the
                // overlay.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (diffX > 0) {
                        setRightOverlayVisible(false);
                        result = true;
                    }
                }

                return result;
            }
        });

        /*
         * Create default buttons used to close overlay and right layouts, so they can be attached to the
         * views shown in these groups.
         */
        this.closeOverlayButton = inflater.inflate(R.layout.theme_close_button, this.rightOverlayLayout, false);
        // The button is inflated without being attached. attachView adds it to the overlay group
        // only while overlayEnabled is set.
        this.closeOverlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRightOverlayVisible(false);
            }
        });

        this.closeRightButton = inflater.inflate(R.layout.theme_close_button, this.rightLayout, false);
        this.closeRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRightVisible(false);
            }
        });
    }

    /**
     * Single point of control for the different {@link ViewGroup} elements of the {@link ComposeScreen}.
     *
     * @param visible   Visibility flag for the group.
     * @param which     Value that defines the group: 0 shortcut, 1 right, 2 right overlay, 3 main.
     */
    private void setGroupVisible(boolean visible, int which) {
        // which must be 0 to 3. Any other value throws ArrayIndexOutOfBoundsException on
        // visibilityState below.
        ViewGroup group = getGroup(which);

        // The view is touched only when the requested state differs from the stored one.
        if (!(visible == this.visibilityState[which])) {
            if (visible) {
                group.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so a hidden group takes no layout space.
                group.setVisibility(View.GONE);
            }

            this.visibilityState[which] = visible;
        }
    }

    /**
     * Returns the {@link ViewGroup} element for the given {@code which} value.
     *
     * @param which     The value that defines the element of interest: 0 shortcut, 1 right, 2 right overlay, 3 main.
     * @return {@link ViewGroup}
     */
    public ViewGroup getGroup(int which) {
        // Any which outside 0 to 3 gives null. attachView relies on this to reject unknown groups.
        ViewGroup result = null;

        // Select the correct ViewGroup depending on the "which" value; defaults to null
        switch (which) {
            case 0:
                result = this.shortcutLayout;
                break;

            case 1:
                result = this.rightLayout;
                break;

            case 2:
                result = this.rightOverlayLayout;
                break;

            case 3:
                result = this.mainAnimator;
                break;
        }

        return result;
    }

    /**
     * Sets the {@link ComposeScreen#rightLayout} visibility.
     *
     * @param visible   Visibility flag.
     */
    public void setRightVisible(boolean visible) {
        setGroupVisible(visible, 1);
    }

    /**
     * Attaches view to the group numbered as in getGroup. A view already in that group only makes
     * the group visible, and a view with another parent is left untouched. Every path returns
     * true.
     */
    public boolean attachView(int group, View view, Bundle animationBundle) {
        boolean result = false;

        // Check for group existence, cannot proceed if defined group does not exist
        ViewGroup viewGroup = getGroup(group);
        if (viewGroup == null) {
            return true;
        }

        // Keep a track of child count for later group clearing
        int childCount = viewGroup.getChildCount();

        // Check if the given view is already attached to given group
        if (view.getParent() == viewGroup) {

            // If the view is already attached, just ensure view is visible and do nothing...
            viewGroup.setVisibility(View.VISIBLE);
            this.visibilityState[group] = true;

        } else {
            /*
             * Attach the view, keeping in mind if it needs to be part of the screen overlay or part of the
             * right layout area of the screen.
             */
            if (view.getParent() == null) {
                if (viewGroup instanceof SFRViewAnimator) {
                    // If the target is an SFRViewAnimator, we apply given animation
                    AnimationHelper.applyAnimation((SFRViewAnimator) viewGroup, animationBundle, false, null);
                }

                /* Remove any pending views from the group, it is likely they were on their way out but we want to move on */
                viewGroup.clearDisappearingChildren();

                // Add the view as a child of the group
                viewGroup.addView(view);

                // For the main animator we remove all pre-existing views so as to not be stacking them
                if (group == 3) {
                    // childCount was taken before addView, so it counts only the old children.
                    // Example: two old children plus the new one make three, and removeViews(0, 2)
                    // keeps only the new view.
                    viewGroup.removeViews(0, childCount);
                }

                if (this.overlayEnabled) {
                    // For the overlay group, the close button is kept on top and the previous views are removed
                    if (group == 2) {
                        if (this.closeOverlayButton.getParent() != null) {
                            // We are already attached to the view
                            this.closeOverlayButton.bringToFront();

                            // The attached button is one of the childCount old children.
                            // bringToFront moves it last, so removing childCount - 1 from index 0
                            // keeps the new view and the button. Example: [A, close] plus B gives
                            // [A, close, B], then [A, B, close], then [B, close].
                            viewGroup.removeViews(0, childCount - 1);
                        } else {
                            // Attach the close button and drop the previous views
                            viewGroup.addView(this.closeOverlayButton);

                            // The button is added after the new view, so removing the first
                            // childCount children leaves [new view, close].
                            viewGroup.removeViews(0, childCount);
                        }
                    }
                }

                if (this.rightEnabled) {
                    /*
                     * For the right group, we attach its associated close button
                     */
                    if (group == 1) {
                        if (this.closeRightButton.getParent() != null) {
                            // We are already attached to the view
                            this.closeRightButton.bringToFront();

                            // Same arithmetic as the overlay group: the button is moved last, and
                            // everything before the new view is dropped.
                            viewGroup.removeViews(0, childCount - 1);
                        } else {
                            // Attach the close button and drop the previous views
                            viewGroup.addView(this.closeRightButton);

                            viewGroup.removeViews(0, childCount);
                        }
                    }
                }

                // The view and the stored state are updated together so later setGroupVisible
                // calls compare against the real state.
                viewGroup.setVisibility(View.VISIBLE);
                this.visibilityState[group] = true;
                result = true;
            } else {
                // The view belongs to another parent and is left untouched
                result = true;
            }
        }

        return result;
    }

    /**
     * Same as setOverlayGestureEnabled for the right group: the fling closes it, and attachView
     * adds its close button.
     */
    public void setRightGestureEnabled(boolean enabled) {
        if (enabled) {
            this.rightLayout.setGestureDetector(this.rightGestureDetector);
            this.rightEnabled = true;
        } else {
            this.rightLayout.setGestureDetector(null);
            this.rightEnabled = false;
        }
    }

    /**
     * Sets the {@link ComposeScreen#rightOverlayLayout} visibility.
     *
     * @param visible   Visibility flag.
     */
    public void setRightOverlayVisible(boolean visible) {
        setGroupVisible(visible, 2);
    }

    /**
     * Besides the fling gesture, this flag decides whether attachView adds the close button to the
     * overlay group.
     */
    public void setOverlayGestureEnabled(boolean enabled) {
        if (enabled) {
            this.rightOverlayLayout.setGestureDetector(this.overlayGestureDetector);
            this.overlayEnabled = true;
        } else {
            this.rightOverlayLayout.setGestureDetector(null);
            this.overlayEnabled = false;
        }
    }

    @Override
    public void release() {
        super.release();

        // The detectors and the anonymous click listeners refer back to this screen, so they are
        // detached when it is released.
        this.rightLayout.setGestureDetector(null);
        this.rightOverlayLayout.setGestureDetector(null);

        this.closeRightButton.setOnClickListener(null);
        this.closeOverlayButton.setOnClickListener(null);
    }
}
