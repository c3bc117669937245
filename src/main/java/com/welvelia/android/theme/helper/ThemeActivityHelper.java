/*
 * Hosts an activity's pages in a themed layout, in one of four layout slots (HUB, INNER_RIGHT,
 * INNER, OUTER), optionally inside a swipe slider with left and right side views. configure must
 * run before onCreate: it inflates the themed root and sets the content view, and onCreate then
 * moves that content into the root and finds the outer and inner animators. navigateTo is the
 * central path: it resolves the page being left, runs the transition hooks, inflates the target
 * page into the container for its slot, animates it in, records its key per slot, and updates the
 * drawer indicator, action bar and slider. The drawer toggles in toggleListeners and the
 * pendingSlide runnable are shared state used by the dispatch helpers and by scheduleSlide.
 */
package com.welvelia.android.theme.helper;

import pt.meo.android.smarthome.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SFRDrawerLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.app.PageHost;
import com.welvelia.android.b.c.navigation.NavigationStack;
import com.welvelia.android.b.c.navigation.Navigator;
import com.welvelia.android.b.c.screen.StateSaver;
import com.welvelia.android.drawing.DisplayUtils;
import com.welvelia.android.theme.common.LifecycleListener;
import com.welvelia.android.theme.common.view.animation.AbstractAnimationContainer;
import com.welvelia.android.theme.common.view.controller.ThemeScreen;
import com.welvelia.android.theme.slide.SwipeItem;
import com.welvelia.android.theme.widget.SFRViewAnimator;
import com.welvelia.android.theme.widget.TipsOverlayView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Registered as a handler with the application's navigator. Subclasses customise behaviour through
 * the empty hooks onIndicatorReady, prepareTransition, onBeforeTransition and onAfterTransition.
 */
public class ThemeActivityHelper extends AbstractAnimationContainer {

    private final static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ThemeActivityHelper.class);

    /**
     * Snapshot of the flags in a transition bundle. A missing key or a null bundle yields false,
     * so a navigation without a bundle changes no action bar visibility and triggers no
     * bezel-driven slide.
     */
    protected static class TransitionState {

        public final boolean loadingViewBack;
        public final boolean bzsSideA;
        public final boolean bzsSideB;
        public final boolean bzsOrigin;
        public final boolean abStart;
        public final boolean abHome;

        public TransitionState(Bundle bundle) {
            if (bundle != null) {
                loadingViewBack = bundle.getBoolean("loading_view_back", false);
                bzsSideA = bundle.getBoolean("BZS.SA", false);
                bzsSideB = bundle.getBoolean("BZS.SB", false);
                bzsOrigin = bundle.getBoolean("BZS.OR", false);
                abStart = bundle.getBoolean("AB.ST", false);
                abHome = bundle.getBoolean("AB.HT", false);
            } else {
                loadingViewBack = false;
                bzsSideA = false;
                bzsSideB = false;
                bzsOrigin = false;
                abStart = false;
                abHome = false;
            }
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Attached to both animators in onCreate. navigateTo calls setPending before it plays a
     * transition, and the end of a layout animation then tells that page it is ready.
     */
    public static class PendingAnimationListener implements Animation.AnimationListener {

        protected PageHost screen = null;
        protected String screenKey = null;
        protected Bundle savedBundle = null;

        /**
         * Only the page and key decide whether onAnimationEnd fires. The bundle is stored but
         * never read in this class.
         */
        public void setPending(final PageHost pScreen, final String pScreenKey, final Bundle pBundle) {
            screen = pScreen;
            screenKey = pScreenKey;
            savedBundle = pBundle;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Nothing is cleared here, so a later animation end with no new setPending notifies
            // the same page again. Before the first setPending, nothing is notified.
            if (screen != null && screenKey != null) {
                screen.onPageReady();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Adapts slider open, slide and close events either to a real ActionBarDrawerToggle or, when
     * none exists, to the action bar's up arrow. Each constructor fills one field and leaves the
     * other null.
     */
    public static class DrawerToggleWrapper implements SwipeItem.Listener {

        public final ActionBarDrawerToggle drawerToggle;
        public final ActionBar actionBar;

        public DrawerToggleWrapper(ActionBar pActionBar) {
            drawerToggle = null;
            actionBar = pActionBar;
        }

        public DrawerToggleWrapper(ActionBarDrawerToggle pDrawerToggle) {
            drawerToggle = pDrawerToggle;
            actionBar = null;
        }

        @Override
        public void onOpen() {
            if (drawerToggle != null) {
                // With no toggle, an open slider hides the up arrow here and onClose shows it
                // again. onSlide has no effect in that case.
                drawerToggle.onDrawerOpened((View) null);
            } else if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }

        @Override
        public void onSlide(View parentView, float slideOffset) {
            if (drawerToggle != null) {
                drawerToggle.onDrawerSlide(parentView, slideOffset);
            }
        }

        @Override
        public void onClose() {
            if (drawerToggle != null) {
                drawerToggle.onDrawerClosed(null);
            } else if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Minimal MenuItem that carries only a group id and an item id. Every other getter returns
     * null, false or zero, and every setter stores nothing and returns null, so callers may only
     * read the ids. createDrawerToggle uses it to turn a toolbar navigation click into a home
     * item.
     */
    public static class StubMenuItem implements MenuItem {

        private final int groupId;

        private final int itemId;

        public StubMenuItem(int pGroupId, int pItemId) {
            groupId = pGroupId;
            itemId = pItemId;
        }

        @Override
        public boolean collapseActionView() {
            return false;
        }

        @Override
        public boolean expandActionView() {
            return false;
        }

        @Override
        public ActionProvider getActionProvider() {
            return null;
        }

        @Override
        public View getActionView() {
            return null;
        }

        @Override
        public char getAlphabeticShortcut() {
            return 0x00;
        }

        @Override
        public int getGroupId() {
            return groupId;
        }

        @Override
        public Drawable getIcon() {
            return null;
        }

        @Override
        public Intent getIntent() {
            return null;
        }

        @Override
        public int getItemId() {
            return itemId;
        }

        @Override
        public ContextMenu.ContextMenuInfo getMenuInfo() {
            return null;
        }

        @Override
        public char getNumericShortcut() {
            return 0x00;
        }

        @Override
        public int getOrder() {
            return 0;
        }

        @Override
        public SubMenu getSubMenu() {
            return null;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public CharSequence getTitleCondensed() {
            return null;
        }

        @Override
        public boolean hasSubMenu() {
            return false;
        }

        @Override
        public boolean isActionViewExpanded() {
            return false;
        }

        @Override
        public boolean isCheckable() {
            return false;
        }

        @Override
        public boolean isChecked() {
            return false;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public boolean isVisible() {
            return false;
        }

        @Override
        public MenuItem setActionProvider(ActionProvider actionProvider) {
            return null;
        }

        @Override
        public MenuItem setActionView(int resId) {
            return null;
        }

        @Override
        public MenuItem setActionView(View view) {
            return null;
        }

        @Override
        public MenuItem setAlphabeticShortcut(char c) {
            return null;
        }

        @Override
        public MenuItem setCheckable(boolean result) {
            return null;
        }

        @Override
        public MenuItem setChecked(boolean checked) {
            return null;
        }

        @Override
        public MenuItem setEnabled(boolean enabled) {
            return null;
        }

        @Override
        public MenuItem setIcon(int iconRes) {
            return null;
        }

        @Override
        public MenuItem setIcon(Drawable icon) {
            return null;
        }

        @Override
        public MenuItem setIntent(Intent intent) {
            return null;
        }

        @Override
        public MenuItem setNumericShortcut(char c) {
            return null;
        }

        @Override
        public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
            return null;
        }

        @Override
        public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
            return null;
        }

        @Override
        public MenuItem setShortcut(char c, char c1) {
            return null;
        }

        @Override
        public void setShowAsAction(int actionEnum) {
        }

        @Override
        public MenuItem setShowAsActionFlags(int actionEnum) {
            return null;
        }

        @Override
        public MenuItem setTitle(int title) {
            return null;
        }

        @Override
        public MenuItem setTitle(CharSequence title) {
            return null;
        }

        @Override
        public MenuItem setTitleCondensed(CharSequence title) {
            return null;
        }

        @Override
        public MenuItem setVisible(boolean visible) {
            return null;
        }
    }

    /**
     * Queued slide request posted by scheduleSlide on the inherited handler. Mode 0 closes the
     * slider, 1 opens it, 2 resets it, and any other value does nothing.
     */
    protected class SlideRunnable implements Runnable {

        private final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SlideRunnable.class);

        private final int slideMode;

        SlideRunnable(int pSlideMode) {
            slideMode = pSlideMode;
        }

        private void performSlide() {
            // Captures the slider field before the null check. With no slider, the run only clears
            // pendingSlide.
            final SwipeItem currentSlider = slider;
            try {
                if (currentSlider != null) {
                    switch (slideMode) {
                        case 0:
                            slider.close();
                            break;
                        case 1:
                            slider.open();
                            break;
                        case 2:
                            slider.reset();
                            break;
                        default:
                            break;
                    }
                }
            } catch (IllegalArgumentException ex) {
                // ignored
            }
        }

        @Override
        public void run() {
            performSlide();
            // Clearing the field lets a later scheduleSlide post again, even with the same mode.
            pendingSlide = null;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * The activity whose content view this helper replaces and whose window, inflater and
     * application it uses.
     */
    protected final Activity activity;

    /**
     * Looked up by id in onCreate, so it stays null until then, or for good if the themed layout
     * has no such view.
     */
    protected Toolbar toolbar;

    /**
     * Set only by configure when the slider is enabled. The methods that use it check
     * sliderEnabled or a null value first, except createDrawerToggle.
     */
    protected SwipeItem slider;

    /**
     * The first child of the activity's content container, taken out in onCreate and re-hosted
     * inside the themed root.
     */
    protected View originalContent;

    protected View themeRootView;

    /**
     * The last view passed to setLeftView or setRightView. onCreate requires it to be set when the
     * slider is enabled.
     */
    protected View sideView;

    protected final AppCompatDelegate actionBarHost;

    protected LayoutInflater inflater;

    /**
     * Set in the constructor from BaseApplication. It supplies the navigation stack and the
     * default back behaviour.
     */
    protected Navigator navigator;

    protected SFRViewAnimator outerAnimator = null;

    protected SFRViewAnimator innerAnimator = null;

    /**
     * Layout slot of the page shown last. It stays null until the first navigation that passes the
     * isCurrentScreen check.
     */
    protected PageHost.PageLayout currentMode = null;

    /**
     * One page key per slot, written by rememberScreen and read by getScreenKey, getActiveKeys and
     * onConfigurationChanged.
     */
    protected String hubScreenKey = null;

    protected String innerScreenKey = null;

    protected String innerRightScreenKey = null;

    protected String outerScreenKey = null;

    /**
     * Drawer toggles that receive sync, configuration, options and indicator dispatch. Null
     * entries are pruned whenever any dispatch loop runs.
     */
    protected final ArrayList<ActionBarDrawerToggle> toggleListeners = new ArrayList<ActionBarDrawerToggle>();

    /**
     * Maps a page key to the slider lock value to restore when that page is left. syncSliderState
     * fills and drains it.
     */
    protected final HashMap<String, Boolean> selectionStates = new HashMap<String, Boolean>();

    protected boolean sliderEnabled = false;

    /**
     * Id of the inner SFRViewAnimator that onCreate looks up after the themed root is attached.
     */
    protected int contentId = 0;

    protected boolean configured = false;

    /**
     * Receives the slider state in onCreate and the target mode after each navigation. Its hub and
     * inner-right states listen to the slider.
     */
    protected final NavigationModeManager layoutHelper = new NavigationModeManager();

    /**
     * At most one slide request waits on the handler at a time. scheduleSlide replaces or keeps
     * it.
     */
    protected SlideRunnable pendingSlide = null;

    /**
     * When non-null, it is installed into each drawer toggle created in onCreate or
     * createDrawerToggle.
     */
    protected DrawerArrowDrawable navigationIcon = null;

    /**
     * While shown, back and menu key-ups are consumed in onKeyUp without any other handling.
     */
    protected TipsOverlayView overlayView = null;

    protected PendingAnimationListener animationListener = new PendingAnimationListener();

    protected ThemeActivityHelper(AppCompatActivity pActivity) {
        // Uses the AppCompatActivity's own delegate as the action bar host.
        this(pActivity, pActivity.getDelegate());
    }

    protected ThemeActivityHelper(Activity pActivity, AppCompatDelegate pActionBarHost) {
        activity = pActivity;
        inflater = activity.getLayoutInflater();
        // The navigator comes only from a BaseApplication. Any other application type throws
        // IllegalArgumentException, so every constructed helper has a navigator.
        actionBarHost = pActionBarHost;
        final Application application = activity.getApplication();
        if (application instanceof BaseApplication) {
            this.navigator = ((BaseApplication) application).getNavigator();
            // Registration starts at construction. onPause and onResume then drop and restore it,
            // and onDestroy drops it.
            navigator.registerHandler(this);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public PageHost findScreen(final String pScreenKey) {
        // Looks the key up in the page registry inherited from the superclass.
        return screens.findScreen(pScreenKey);
    }

    /**
     * Calls syncState on each toggle. The iterator's own remove drops null entries while looping,
     * so the list is cleaned without a ConcurrentModificationException. The three dispatch helpers
     * below use the same pattern.
     */
    private void syncToggleListeners(final List<ActionBarDrawerToggle> pToggleListeners) {
        final Iterator<ActionBarDrawerToggle> toggleIt = pToggleListeners.iterator();
        while (toggleIt.hasNext()) {
            final ActionBarDrawerToggle toggle = toggleIt.next();
            if (toggle == null) {
                toggleIt.remove();
            } else {
                toggle.syncState();
            }
        }
    }

    /**
     * Forwards a configuration change to every non-null toggle and removes null entries.
     */
    private static void dispatchConfigurationChanged(final List<ActionBarDrawerToggle> pToggleListeners, final Configuration pNewConfig) {
        final Iterator<ActionBarDrawerToggle> toggleIt = pToggleListeners.iterator();
        while (toggleIt.hasNext()) {
            final ActionBarDrawerToggle toggle = toggleIt.next();
            if (toggle == null) {
                toggleIt.remove();
            } else {
                toggle.onConfigurationChanged(pNewConfig);
            }
        }
    }

    /**
     * Offers the item to every toggle. Their boolean results are ignored, so a toggle never marks
     * the item as handled.
     */
    private static void dispatchOptionsItem(final List<ActionBarDrawerToggle> pToggleListeners,
                                            final MenuItem pItem) {
        final Iterator<ActionBarDrawerToggle> toggleIt = pToggleListeners.iterator();
        while (toggleIt.hasNext()) {
            final ActionBarDrawerToggle toggle = toggleIt.next();
            if (toggle == null) {
                toggleIt.remove();
            } else {
                toggle.onOptionsItemSelected(pItem);
            }
        }
    }

    /**
     * Shows or hides the drawer indicator on every toggle. updateNavigationState passes true only
     * when the stack holds at most one entry.
     */
    protected static void dispatchDrawerVisibility(final List<ActionBarDrawerToggle> pToggleListeners,
                                                   final boolean pVisible) {
        final Iterator<ActionBarDrawerToggle> toggleIt = pToggleListeners.iterator();
        while (toggleIt.hasNext()) {
            final ActionBarDrawerToggle toggle = toggleIt.next();
            if (toggle == null) {
                toggleIt.remove();
            } else {
                toggle.setDrawerIndicatorEnabled(pVisible);
            }
        }
    }

    /**
     * Chooses the parent view used when a page view is inflated for a slot. HUB and INNER_RIGHT
     * use the slider only when it is an SFRDrawerLayout, and otherwise the window's decor view,
     * like any unmatched mode. A null mode throws NullPointerException at the switch.
     */
    protected ViewGroup resolveContainer(PageHost.PageLayout pMode) {
        final ViewGroup output;
        switch (pMode) {
            case INNER:
                output = innerAnimator;
                break;
            case OUTER:
                output = outerAnimator;
                break;
            case HUB:
            case INNER_RIGHT:
                if (slider instanceof SFRDrawerLayout) {
                    output = (ViewGroup) slider;
                } else {
                    output = (ViewGroup) activity.getWindow().getDecorView();
                }
                break;
            default:
                output = (ViewGroup) activity.getWindow().getDecorView();
                break;
        }
        return output;
    }

    /**
     * Records a key in its slot. Every slot other than OUTER also clears outerScreenKey, so once
     * an inline page takes over, the old outer page no longer counts as active or current.
     */
    protected void rememberScreen(final String pScreenKey, final PageHost.PageLayout pMode) {
        final NavigationStack stack = navigator.getStack();
        switch (pMode) {
            case HUB:
                // A hub page is removed from the navigation stack whenever it becomes the hub.
                if (stack != null) {
                    stack.remove(pScreenKey);
                }
                hubScreenKey = pScreenKey;
                outerScreenKey = null;
                break;
            case INNER_RIGHT:
                innerRightScreenKey = pScreenKey;
                outerScreenKey = null;
                break;
            case INNER:
                innerScreenKey = pScreenKey;
                outerScreenKey = null;
                break;
            case OUTER:
                outerScreenKey = pScreenKey;
                break;
            default:
                break;
        }
    }

    /**
     * INNER and any other mode fall to the default, so they read innerScreenKey.
     */
    public String getScreenKey(final PageHost.PageLayout pMode) {
        final String output;
        switch (pMode) {
            case HUB:
                output = hubScreenKey;
                break;
            case INNER_RIGHT:
                output = innerRightScreenKey;
                break;
            case OUTER:
                output = outerScreenKey;
                break;
            default:
                output = innerScreenKey;
                break;
        }
        return output;
    }

    /**
     * Saves state only for pages that implement StateSaver, and only when a stack exists. A null
     * page fails the instanceof test and is skipped, which navigateTo relies on when nothing is
     * being left.
     */
    private void saveScreenState(final PageHost pScreen, final String pKey) {
        if (pScreen instanceof StateSaver) {
            final NavigationStack stack = navigator.getStack();
            if (stack != null) {
                final Bundle state = new Bundle();
                ((StateSaver) pScreen).saveState(state);
                stack.updateState(pKey, state);
            }
        }
    }

    /**
     * Ignored when there is no slider. Otherwise it also records the view in sideView, which the
     * onCreate check reads.
     */
    public void setRightView(View pRightView) {
        if (slider != null) {
            sideView = pRightView;
            slider.setRightView(sideView);
        }
    }

    public void setLeftView(View pLeftView) {
        if (slider != null) {
            sideView = pLeftView;
            slider.setLeftView(sideView);
        }
    }

    /**
     * Inflated with a null parent, so the root's layout_ attributes in the resource are not
     * applied from any container.
     */
    public void setLeftViewLayout(int layoutRes) {
        View root = activity.getLayoutInflater().inflate(layoutRes, null);
        setLeftView(root);
    }

    public void addDrawerListener(SwipeItem.Listener pListener) {
        if (slider != null) {
            slider.addListener(pListener);
        }
    }

    /**
     * A wrapped toggle is also removed from toggleListeners, so it stops receiving sync,
     * configuration, options and indicator dispatch.
     */
    public void removeDrawerListener(SwipeItem.Listener pListener) {
        if (pListener instanceof DrawerToggleWrapper) {
            toggleListeners.remove(((DrawerToggleWrapper) pListener).drawerToggle);
        }
        if (slider != null) {
            slider.removeListener(pListener);
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public AppCompatDelegate getActionBarHost() {
        return actionBarHost;
    }

    /**
     * Builds a toggle bound to a given toolbar. The slider is cast to SFRDrawerLayout, so any
     * other non-null SwipeItem throws ClassCastException here.
     */
    public DrawerToggleWrapper createDrawerToggle(Toolbar pToolbar) {
        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(activity, (SFRDrawerLayout) slider, pToolbar, 0, 0);
        // With a custom arrow drawable, the home-as-up indicator is resolved from the theme
        // attribute and tinted with toolbarButtonColor. When the theme resolves no drawable, the
        // toggle's own indicator is kept.
        if (navigationIcon != null) {
            drawerToggle.setDrawerArrowDrawable(navigationIcon);
            final Drawable indicator = AppCompatResources.getDrawable(activity, ThemeTintHelper.resolveResourceId
                    (activity, R.attr.homeAsUpIndicator));
            if (indicator != null) {
                DrawableCompat.setTint(indicator, ThemeTintHelper.resolveColor(activity,
                        R.attr.toolbarButtonColor));
                drawerToggle.setHomeAsUpIndicator(indicator);
            }
        }
        onIndicatorReady(drawerToggle.getDrawerArrowDrawable());
        // A navigation click is fed to the activity's options handling as a home item, so it
        // follows the same path as a tap on the action bar home button.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                activity.onOptionsItemSelected(new StubMenuItem(0, android.R.id.home));
            }
        });
        // The toggle is added before updateNavigationState, so the current indicator visibility
        // applies to it, and syncState then draws the matching state.
        toggleListeners.add(drawerToggle);
        updateNavigationState();
        drawerToggle.syncState();
        return new DrawerToggleWrapper(drawerToggle);
    }

    /**
     * Must run before onCreate, because onCreate only acts once this has set configured. Returns
     * this so it can be chained.
     */
    public ThemeActivityHelper configure(Bundle pSavedInstanceState, int pContentId, boolean pSliderEnabled) {
        configured = true;

        sliderEnabled = pSliderEnabled;
        if (sliderEnabled) {
            // Inflated against the content container with attachToRoot false, so layout params are
            // resolved but nothing is attached until onCreate adds the root.
            themeRootView = LayoutInflater.from(activity).inflate(R.layout.theme_bezel,
                    (ViewGroup) activity.findViewById(android.R.id.content), false);
            slider = (SwipeItem) themeRootView.findViewById(R.id.theme_bezelswipe_slider);
        } else {
            themeRootView = LayoutInflater.from(activity).inflate(R.layout.theme_root,
                    (ViewGroup) activity.findViewById(android.R.id.content), false);
        }
        // Runs after the slider is assigned, so with the slider enabled it fills sideView and
        // satisfies the check in onCreate. Without a slider the call is ignored.
        setLeftViewLayout(R.layout.theme_bezel_default);
        contentId = pContentId;
        // The content view set here becomes the originalContent that onCreate pulls out of the
        // content container.
        activity.setContentView(R.layout.theme_bezel_default);
        TipsOverlayView.setTipsShownSinceLaunch(activity, false);
        return this;
    }

    public boolean isSliderEnabled() {
        return sliderEnabled;
    }

    @Override
    public void onCreate(final Bundle pSavedInstanceState) {
        // An unconfigured helper does nothing here, leaving the activity's own content untouched
        // and the animators null.
        if (configured) {
            // Sanity check
            if (sliderEnabled && sideView == null) {
                throw new IllegalStateException(ThemeActivityHelper.class.getSimpleName());
            }

            toolbar = (Toolbar) activity.findViewById(R.id.theme_toolbar);

            final ViewGroup contentContainer = (ViewGroup) activity.findViewById(android.R.id.content);
            // Takes the single child placed by setContentView, then empties the container so the
            // themed root can take its place.
            originalContent = contentContainer.getChildAt(0);

            contentContainer.removeAllViews();

            if (sliderEnabled) {

                // Seeds the mode manager with the slider's current state. No navigation has
                // happened yet, so no page keys are involved.
                layoutHelper.updateStates(slider.isRightOpen(), slider.isAnimating(), false);

                final DrawerToggleWrapper listener;
                // A drawer layout gets a real ActionBarDrawerToggle, with up and home enabled on
                // the action bar when a toolbar exists. Any other slider gets a wrapper that
                // drives the up arrow directly.
                if (slider instanceof SFRDrawerLayout) {
                    if (toolbar != null) {
                        final ActionBar actionBarSupport = actionBarHost.getSupportActionBar();
                        if (actionBarSupport != null) {
                            actionBarSupport.setDisplayHomeAsUpEnabled(true);
                            actionBarSupport.setHomeButtonEnabled(true);
                        }
                    }
                    // This toggle is not bound to a toolbar, unlike the one from
                    // createDrawerToggle.
                    final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(activity, (SFRDrawerLayout) slider, 0, 0);
                    if (navigationIcon != null) {
                        drawerToggle.setDrawerArrowDrawable(navigationIcon);
                        final Drawable indicator = AppCompatResources.getDrawable(activity, ThemeTintHelper.resolveResourceId
                                (activity, R.attr.homeAsUpIndicator));
                        if (indicator != null) {
                            DrawableCompat.setTint(indicator, ThemeTintHelper.resolveColor(activity,
                                    R.attr.toolbarButtonColor));
                            drawerToggle.setHomeAsUpIndicator(indicator);
                        }
                    }
                    onIndicatorReady(drawerToggle.getDrawerArrowDrawable());
                    listener = new DrawerToggleWrapper(drawerToggle);
                    toggleListeners.add(drawerToggle);
                } else {
                    listener = new DrawerToggleWrapper(actionBarHost.getSupportActionBar());
                }
                addDrawerListener(listener);

                slider.setViewEnabled(originalContent, true);
                // The mode manager's hub state follows slider events, and its inner-right state
                // becomes the slider's state listener.
                slider.addListener(layoutHelper.getHubState());
                slider.setStateListener(layoutHelper.getInnerRightState());
            } else {
                layoutHelper.updateStates(false, false, false);
                // Without a slider, the original content fills the themed root's holder view at
                // full size.
                final ViewGroup contentHolder = (ViewGroup) themeRootView.findViewById(R.id.theme_root_view);
                contentHolder.addView(originalContent, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }

            contentContainer.addView(themeRootView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            outerAnimator = (SFRViewAnimator) activity.findViewById(R.id.theme_external_animator);
            outerAnimator.setLayoutAnimationListener(animationListener);

            // contentId must name an SFRViewAnimator in the attached layout, otherwise
            // IllegalArgumentException is thrown.
            final View widget = activity.findViewById(contentId);

            if (widget instanceof SFRViewAnimator) {
                innerAnimator = (SFRViewAnimator) widget;
                innerAnimator.setLayoutAnimationListener(animationListener);
            } else {
                throw new IllegalArgumentException();
            }
            // Runs last, so every toggle made above is synced once the views are in place.
            syncToggleListeners(toggleListeners);
        }
    }

    protected void onIndicatorReady(DrawerArrowDrawable pIndicatorDrawable) {
    }

    protected void prepareTransition(final PageHost pLastScreen,
                                     final String pLastKey,
                                     final PageHost pCurrentScreen,
                                     final String pCurrentKey,
                                     final Bundle pTransitionState) {
    }

    /**
     * Decides the slider lock for the incoming page. An explicit boolean under "vlh_bkb_lh" wins.
     * Otherwise an INNER_RIGHT page locks. Otherwise no lock decision is made and the value saved
     * for the page being left is restored. Example: entering INNER_RIGHT page p with no bundle key
     * calls setLocked(true) and stores p→false. Leaving p for an INNER page then restores
     * setLocked(false) and removes p.
     */
    protected void syncSliderState(final PageHost pLastScreen,
                                   final String pLastKey,
                                   final PageHost pCurrentScreen,
                                   final String pCurrentKey,
                                   final Bundle pTransitionState) {
        if (sliderEnabled) {
            final boolean defaultLock;
            final boolean defaultLockExists;

            if (PageHost.PageLayout.INNER_RIGHT == pCurrentScreen.getLayoutFor(pCurrentKey, pTransitionState)) {
                defaultLock = true;
                defaultLockExists = true;
            } else {
                defaultLock = false;
                defaultLockExists = false;
            }

            final boolean lockRightDrawer;
            final boolean lockRightDrawerExists;
            if (pTransitionState != null && pTransitionState.containsKey("vlh_bkb_lh")) {
                lockRightDrawerExists = true;
                lockRightDrawer = pTransitionState.getBoolean("vlh_bkb_lh");
            } else {
                lockRightDrawerExists = defaultLockExists;
                lockRightDrawer = defaultLock;
            }

            if (!lockRightDrawerExists) {
                // Restore the lock state remembered for the previous screen
                if (selectionStates.containsKey(pLastKey)) {
                    slider.setLocked(selectionStates.get(pLastKey).booleanValue());
                    selectionStates.remove(pLastKey);
                }
            } else {
                slider.setLocked(lockRightDrawer);
                if (lockRightDrawer) {
                    // Only a locking decision is remembered, and it is stored as false, so leaving
                    // this page later unlocks the slider.
                    selectionStates.put(pCurrentKey, false);
                }
            }
        }
    }

    protected void onBeforeTransition(final PageHost pLastScreen,
                                      final String pLastKey,
                                      final PageHost pCurrentScreen,
                                      final String pCurrentKey,
                                      final Bundle pTransitionState) {
    }

    protected void onAfterTransition(PageHost pLastScreen, String pLastKey, PageHost pCurrentScreen, String pCurrentKey, Bundle pTransitionState) {
    }

    /**
     * Runs the four hooks in a fixed order, lock sync second. navigateTo calls this before the
     * page view is created, so even onAfterTransition runs before any animation starts.
     */
    protected void notifyScreenTransition(final PageHost pLastScreen,
                                          final String pLastKey,
                                          final PageHost pCurrentScreen,
                                          final String pCurrentKey,
                                          final Bundle pTransitionState) {
        prepareTransition(pLastScreen, pLastKey, pCurrentScreen, pCurrentKey, pTransitionState);

        syncSliderState(pLastScreen, pLastKey, pCurrentScreen, pCurrentKey, pTransitionState);

        onBeforeTransition(pLastScreen, pLastKey, pCurrentScreen, pCurrentKey, pTransitionState);

        onAfterTransition(pLastScreen, pLastKey, pCurrentScreen, pCurrentKey, pTransitionState);
    }

    /**
     * Entering INNER_RIGHT from another mode resets the slider. Leaving INNER_RIGHT for HUB or
     * INNER closes it. Otherwise, when not going back and not heading to OUTER, the first true
     * bezel flag picks the slide: side A closes, side B opens, origin resets. Example: INNER to
     * INNER with BZS.SB true and no back flag schedules mode 1, an open.
     */
    protected void updateSliderForTransition(final TransitionState pCurrentState, final PageHost.PageLayout pCurrentMode,
                                             final PageHost.PageLayout pTargetMode) {

        if (sliderEnabled) {
            if (pCurrentMode != pTargetMode
                    && pTargetMode == PageHost.PageLayout.INNER_RIGHT) {
                scheduleSlide(2);
            } else if (pCurrentMode != pTargetMode
                    && pCurrentMode == PageHost.PageLayout.INNER_RIGHT
                    && pTargetMode != PageHost.PageLayout.OUTER) {
                scheduleSlide(0);
            } else if (!pCurrentState.loadingViewBack
                    && pTargetMode != PageHost.PageLayout.OUTER) {
                if (pCurrentState.bzsSideA) {
                    scheduleSlide(0);
                } else if (pCurrentState.bzsSideB) {
                    scheduleSlide(1);
                } else if (pCurrentState.bzsOrigin) {
                    scheduleSlide(2);
                }
            }
        }
    }

    /**
     * A missing stack counts as size 0. The drawer indicator shows only at stack size 0 or 1.
     * Without a slider, the up arrow shows only above size 1, so size 3 gives no indicator and an
     * up arrow. With a slider, up is always enabled.
     */
    public void updateNavigationState() {
        final NavigationStack stack = navigator.getStack();
        final int stackSize = (stack != null) ? stack.size() : 0;
        final ActionBar actionBarSupport = actionBarHost.getSupportActionBar();
        if (sliderEnabled) {
            dispatchDrawerVisibility(toggleListeners, (stackSize <= 1));
            if (actionBarSupport != null) {
                actionBarSupport.setDisplayHomeAsUpEnabled(true);
            }
        } else {
            dispatchDrawerVisibility(toggleListeners, (stackSize <= 1));
            if (actionBarSupport != null) {
                actionBarSupport.setDisplayHomeAsUpEnabled((stackSize > 1));
            }
        }
    }

    /**
     * show() runs when the start flag is set on forward navigation or the home flag on back
     * navigation. hide() runs when either flag is set but not in its matching direction. With neither
     * flag, nothing runs. Example: abStart true, abHome false, loading back → hide().
     */
    protected void updateToggleIndicator(final boolean pABStart, final boolean pABHome, final boolean pLoadingBack) {
        final ActionBar actionBarSupport = actionBarHost.getSupportActionBar();
        if (actionBarSupport != null) {
            if ((pABStart && !pLoadingBack) || (pABHome && pLoadingBack)) {
                actionBarSupport.show();
            } else if (pABStart || pABHome) {
                actionBarSupport.hide();
            }
        }
    }

    /**
     * Finds the key of the page being left. For an INNER or HUB target reached from another inline
     * slot, or from null, it is the target slot's previous occupant. Coming from OUTER or
     * INNER_RIGHT, or staying in the same slot, it is the current slot's key. An OUTER target only
     * yields a key when already in OUTER, and INNER_RIGHT only when coming from INNER_RIGHT or
     * OUTER. Example: current HUB, target INNER gives innerScreenKey.
     */
    protected String resolveScreenKey(final PageHost.PageLayout pCurrentMode, PageHost.PageLayout pTargetMode) {
        final String output;
        switch (pTargetMode) {
            case INNER:
            case HUB:
                if (pCurrentMode != pTargetMode
                        && pCurrentMode != PageHost.PageLayout.OUTER
                        && pCurrentMode != PageHost.PageLayout.INNER_RIGHT) {
                    output = getScreenKey(pTargetMode);
                } else {
                    output = getScreenKey(pCurrentMode);
                }
                break;
            case OUTER:
                if (pCurrentMode == pTargetMode) {
                    output = getScreenKey(pCurrentMode);
                } else {
                    output = null;
                }
                break;
            case INNER_RIGHT:
                if (pCurrentMode == pTargetMode || pCurrentMode == PageHost.PageLayout.OUTER) {
                    output = getScreenKey(pCurrentMode);
                } else {
                    output = null;
                }
                break;
            default:
                output = null;
                break;
        }
        return output;
    }

    /**
     * A request for the mode already pending is dropped. A different mode cancels the pending one
     * first. Example: scheduleSlide(0) then scheduleSlide(1) before the handler runs leaves only
     * the open.
     */
    protected void scheduleSlide(final int pSlide) {
        if (pendingSlide != null) {
            if (pSlide != pendingSlide.slideMode) {
                handler.removeCallbacks(pendingSlide);
            } else {
                return;
            }
        }
        pendingSlide = new SlideRunnable(pSlide);
        handler.post(pendingSlide);
    }

    /**
     * A null key is never current. In OUTER mode only the outer key matches. With a slider,
     * matching depends on the slider state, and without one only the inner key can match.
     */
    public boolean isCurrentScreen(final PageHost.PageLayout pTargetMode, final String pTargetKey) {
        final boolean output;
        if (pTargetKey != null) {
            if (currentMode == PageHost.PageLayout.OUTER) {
                output = pTargetMode == PageHost.PageLayout.OUTER && pTargetKey.equals(outerScreenKey);
            } else {
                if (sliderEnabled) {
                    boolean inner = false;
                    boolean innerRight = false;
                    if (slider.isRightOpen()) {
                        innerRight = pTargetMode == PageHost.PageLayout.HUB
                                && pTargetKey.equals(hubScreenKey);
                    }
                    // When the slider reports isAnimating, this result replaces the one computed
                    // from isRightOpen.
                    if (slider.isAnimating()) {
                        innerRight = pTargetMode == PageHost.PageLayout.INNER_RIGHT
                                && pTargetKey.equals(innerRightScreenKey);
                    }
                    if (slider.isLeftOpen()) {
                        inner = pTargetMode == PageHost.PageLayout.INNER
                                && pTargetKey.equals(innerScreenKey);
                    }
                    output = inner || innerRight;
                } else {
                    output = pTargetMode == PageHost.PageLayout.INNER
                            && pTargetKey.equals(innerScreenKey);
                }
            }
        } else {
            output = false;
        }
        return output;
    }

    /**
     * Places and animates the new page view. The result tells navigateTo whether the page being
     * left should be notified. The slider is made visible first because animateToOuter may have
     * faded it.
     */
    protected boolean playTransitionAnimation(final View pChild,
                                              final PageHost.PageLayout pCurrentMode,
                                              final PageHost.PageLayout pTargetMode,
                                              final Bundle pTransitionState,
                                              final TransitionState pCurrentState) {
        boolean output = false;

        if (sliderEnabled) {
            slider.setVisibility(View.VISIBLE);
        }

        switch (pTargetMode) {
            case HUB:
                // The hub page becomes the slider's left view, and the INNER_RIGHT case below uses
                // the right view. Both report true only when returning from OUTER via the
                // crossfade.
                setLeftView(pChild);
                if (pCurrentMode != null) {
                    switch (pCurrentMode) {
                        case OUTER:
                            animateToInner();
                            output = true;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case INNER_RIGHT:
                setRightView(pChild);
                if (pCurrentMode != null) {
                    switch (pCurrentMode) {
                        case OUTER:
                            animateToInner();
                            output = true;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case INNER: {
                // Leaving OUTER or INNER_RIGHT forces a true result even when showView reports
                // false.
                boolean forceInner = false;
                if (pCurrentMode != null) {
                    switch (pCurrentMode) {
                        case OUTER:
                            animateToInner();
                            forceInner = true;
                            break;
                        case HUB:
                            innerAnimator.setModeAnim(0);
                            break;
                        case INNER_RIGHT:
                            innerAnimator.setModeAnim(0);
                            forceInner = true;
                            break;
                        case INNER: {
                            final NavigationStack stack = navigator.getStack();
                            final int stackSize = (stack != null) ? stack.size() : 0;
                            // The last argument is true only when moving forward with bezel side A
                            // set and exactly one stack entry.
                            animate(innerAnimator, pTransitionState,
                                    pCurrentState.bzsSideA && stackSize == 1 && !pCurrentState.loadingViewBack);
                            break;
                        }
                        default:
                            break;
                    }
                }
                output = com.welvelia.android.theme.common.view.animation.AnimationHelper.showView(innerAnimator, pChild) || forceInner;
                break;
            }
            // A null current mode, meaning a first navigation, always takes the crossfade to the
            // outer animator.
            case OUTER:
                if (pCurrentMode != null) {
                    switch (pCurrentMode) {
                        case OUTER:
                            animate(outerAnimator, pTransitionState, false);
                            outerAnimator.setVisibility(View.VISIBLE);
                            break;
                        case HUB:
                        case INNER_RIGHT:
                        case INNER:
                            animateToOuter();
                            break;
                        default:
                            break;
                    }
                } else {
                    animateToOuter();
                }
                output = com.welvelia.android.theme.common.view.animation.AnimationHelper.showView(outerAnimator, pChild);
                break;
            default:
                output = false;
                break;
        }

        return output;
    }

    @Override
    public void navigateTo(final String pTargetKey, final Bundle pTransitionState) {
        // Copies the mode before it is overwritten further down, so every later step in this
        // method sees the mode being left.
        final PageHost.PageLayout currentMode = this.currentMode;
        final PageHost target = screens.findScreen(pTargetKey);
        // A null key or an unknown page falls back to the navigator's default resume.
        if (target != null && pTargetKey != null) {
            final NavigationStack stack = navigator.getStack();
            final PageHost.PageLayout targetMode = target.getLayoutFor(pTargetKey, pTransitionState);
            String currentKey = resolveScreenKey(currentMode, targetMode);
            final PageHost current = currentKey != null ? screens.findScreen(currentKey) : null;
            final TransitionState transitionState = new TransitionState(pTransitionState);
            // State of the page being left is saved only on forward navigation, not when the back
            // flag is set.
            if (!transitionState.loadingViewBack) {
                saveScreenState(current, currentKey);
            }
            notifyScreenTransition(current, currentKey, target, pTargetKey, pTransitionState);
            final ViewGroup container = resolveContainer(targetMode);
            LayoutInflater inflater = this.inflater;
            // A non-zero theme resource under "vlh_bki_vt" inflates the page with a themed
            // context. Zero or a missing key keeps the activity's inflater.
            if (pTransitionState != null && pTransitionState.containsKey("vlh_bki_vt")) {
                int theme = pTransitionState.getInt("vlh_bki_vt");
                if (theme != 0) {
                    inflater = LayoutInflater.from(new ContextThemeWrapper(activity, theme));
                }
            }
            final View child = target.createPageView(inflater, container, pTargetKey, pTransitionState);
            // When the page creates no view, only popIfMatches runs on the stack. Modes, keys and
            // animations stay as they were.
            if (child == null) {
                if (stack != null) {
                    stack.popIfMatches(pTargetKey);
                }
            } else {
                if (stack != null) {
                    stack.assignPlacement(pTargetKey, pTransitionState, targetMode);
                }
                // Re-navigating to the page already shown skips the animation and bookkeeping, but
                // the action bar and slider updates below still run.
                if (!isCurrentScreen(targetMode, pTargetKey)) {
                    animationListener.setPending(target, pTargetKey, pTransitionState);
                    boolean success = playTransitionAnimation(child, currentMode, targetMode, pTransitionState, transitionState);
                    if (!success) {
                        // A false result clears the key, so the page being left does not get
                        // onPageAction.
                        currentKey = null;
                    }
                    // Mode and slot key are recorded before updateNavigationState, which reads the
                    // stack in its new state.
                    this.currentMode = targetMode;
                    rememberScreen(pTargetKey, targetMode);
                    layoutHelper.setMode(targetMode);
                    updateNavigationState();
                    // Tell the previous page about its new state
                    if (current != null && currentKey != null) {
                        current.onPageAction(currentKey);
                    }
                }
                updateToggleIndicator(transitionState.abStart, transitionState.abHome,
                        transitionState.loadingViewBack);
                updateSliderForTransition(transitionState, currentMode, targetMode);
            }
        } else {
            navigator.resumeLastDefault();
        }
    }

    @Override
    @SuppressLint("InlinedApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every active page sees the item, and the results are ORed, so a later page still gets it
        // after an earlier one has handled it.
        boolean result = false;

        for (String key : getActiveKeys()) {
            final PageHost host = screens.findScreen(key);
            if (host instanceof LifecycleListener) {
                result |= ((LifecycleListener) host).handleMenuItem(item);
            }
        }

        if (!result) {
            // Toggles get the item only when no page took it, and their answer does not count as
            // handled.
            dispatchOptionsItem(toggleListeners, item);
        }

        if (!result) {
            // An unhandled home item runs the back logic with the menu flag set, and returns true
            // only if that consumed it.
            if (item.getItemId() == android.R.id.home && onBackPressed(true)) {
                result = true;
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Without a slider, or in OUTER mode, back goes to the navigator. With the right side open, it
     * closes the slider when the stack holds more than one entry or the left is closed and the
     * call came from the menu, and otherwise returns false. At stack size 0 or 1 with the slider
     * opened, it opens instead. Example: stack size 2, right open, back key schedules mode 0 and
     * returns true.
     */
    @Override
    public boolean onBackPressed(boolean pFromMenu) {
        boolean output = false;
        if (sliderEnabled) {

            final NavigationStack stack = navigator.getStack();
            final int stackSize = (stack != null) ? stack.size() : 0;

            if (currentMode == PageHost.PageLayout.OUTER) {
                output = navigator.resumeLastDefault();
            } else if (slider.isAnimating() && !slider.isLeftOpen()) {
                output = navigator.resumeLastDefault();
            } else if (slider.isRightOpen()) {
                if ((!slider.isLeftOpen() && pFromMenu) || stackSize > 1) {
                    scheduleSlide(0);
                    output = true;
                }
            } else if (stackSize <= 1 && slider.isOpened()) {
                scheduleSlide(1);
                output = true;
            } else {
                output = navigator.resumeLastDefault();
            }
        } else {
            output = navigator.resumeLastDefault();
        }
        return output;
    }

    /**
     * Crossfade into the outer slot: the outer animator fades in, the inner one fades out, and the
     * slider view fades out when the slider is enabled.
     */
    protected void animateToOuter() {
        outerAnimator.setModeAnim(0);
        outerAnimator.setVisibility(View.VISIBLE);
        outerAnimator.startAnimation(outerAnimator.getFadeInAnimation());
        innerAnimator.startAnimation(innerAnimator.getFadeOutAnimation());
        if (sliderEnabled) {
            final View sliderView = slider.getView();
            sliderView.startAnimation(AnimationHelper.createFadeOutView(sliderView));
        }
    }

    /**
     * Reverse of animateToOuter. The slider view is set visible before its fade-in so the
     * animation can be seen.
     */
    protected void animateToInner() {
        outerAnimator.startAnimation(outerAnimator.getFadeOutAnimation());
        innerAnimator.setModeAnim(0);
        innerAnimator.setVisibility(View.VISIBLE);
        innerAnimator.startAnimation(innerAnimator.getFadeInAnimation());
        if (sliderEnabled) {
            final View sliderView = slider.getView();
            sliderView.setVisibility(View.VISIBLE);
            sliderView.startAnimation(AnimationHelper.createFadeIn(sliderView));
        }
    }

    @Override
    public boolean onKeyUp(int pKeyCode, KeyEvent eventt) {
        // Starts as consumed, which stays the result when the tips overlay is shown and the key is
        // back or menu; in that case super is not asked.
        boolean output = true;
        if (!(overlayView != null
                && overlayView.isShown()
                && (pKeyCode == KeyEvent.KEYCODE_BACK || pKeyCode == KeyEvent.KEYCODE_MENU))
                && !super.onKeyUp(pKeyCode, eventt)) {
            output = false;
            switch (pKeyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Only the first back key-up goes back. A repeat count above 0 returns false,
                    // as does any other key super did not handle.
                    if (eventt.getRepeatCount() == 0) {
                        output = goBack();
                    }
                    break;
                default:
                    break;
            }
        }
        return output;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Computed once and passed to the page in each slot that has a key and a registered page,
        // then to every toggle.
        final boolean isPortrait = DisplayUtils.isPortrait(activity);

        if (hubScreenKey != null) {
            final PageHost hub = screens.findScreen(hubScreenKey);
            if (hub != null) {
                hub.onPageConfigChanged(newConfig, isPortrait);
            }
        }

        if (innerRightScreenKey != null) {
            final PageHost innerRight = screens.findScreen(innerRightScreenKey);
            if (innerRight != null) {
                innerRight.onPageConfigChanged(newConfig, isPortrait);
            }
        }

        if (innerScreenKey != null) {
            final PageHost inner = screens.findScreen(innerScreenKey);
            if (inner != null) {
                inner.onPageConfigChanged(newConfig, isPortrait);
            }
        }

        if (outerScreenKey != null) {
            final PageHost outer = screens.findScreen(outerScreenKey);
            if (outer != null) {
                outer.onPageConfigChanged(newConfig, isPortrait);
            }
        }

        dispatchConfigurationChanged(toggleListeners, newConfig);
    }

    @Override
    public void onPause() {
        // Drops the registration while paused. onResume adds it again, matching the registration
        // made in the constructor.
        if (navigator != null) {
            navigator.unregisterHandler(this);
        }
    }

    @Override
    public void onResume() {
        if (navigator != null) {
            navigator.registerHandler(this);
        }
    }

    @Override
    public void onDestroy() {
        // The superclass runs first. The navigator is then fetched again from the application
        // before unregistering.
        super.onDestroy();
        Application application = activity.getApplication();
        if (application instanceof BaseApplication) {
            ((BaseApplication) application).getNavigator().unregisterHandler(this);
        }
    }

    @Override
    public boolean goBack() {
        // Key-driven back, so the menu-only slider close in onBackPressed does not apply.
        return onBackPressed(false);
    }

    public void notifyModeChange(PageHost.PageLayout pMode) {
        // Removes every stack entry recorded with the given placement, when a stack exists.
        final NavigationStack stack = navigator.getStack();
        if (stack != null) {
            stack.removeByPlacement(pMode);
        }
    }

    public void dispatchPermissionResult(final int pRequestCode, final String[] pPermissions, final int[] pResults) {
        // Only active pages that implement ThemeScreen receive the permission result.
        for (final String targetKey : getActiveKeys()) {
            final PageHost targetPage = screens.findScreen(targetKey);
            if (targetPage instanceof ThemeScreen) {
                ((ThemeScreen) targetPage).onPermissionResult(pRequestCode, pPermissions, pResults);
            }
        }
    }

    @Override
    public List<String> getActiveKeys() {
        final List<String> output = new ArrayList<String>();
        // In OUTER mode only the outer key is active. With a slider, up to three keys are added
        // depending on its state, so the list can be empty. Keys may also be null, which callers
        // pass to findScreen.
        if (currentMode == PageHost.PageLayout.OUTER) {
            output.add(outerScreenKey);
        } else {
            if (sliderEnabled) {
                if (slider.isRightOpen()) {
                    output.add(hubScreenKey);
                }

                if (slider.isAnimating()) {
                    output.add(innerRightScreenKey);
                }

                if (slider.isLeftOpen()) {
                    output.add(innerScreenKey);
                }
            } else {
                output.add(innerScreenKey);
            }
        }
        return output;
    }

    @Override
    public Bundle filterBundleIn(final Bundle pIn) {
        // Keeps only the five action-bar and bezel flags that are present, then merges what the
        // superclass filter returns. A null input gives an empty bundle without consulting the
        // superclass. Example: {AB.ST:true, x:1} gives {AB.ST:true} plus the superclass result.
        final Bundle output = new Bundle();
        if (pIn != null) {
            if (pIn.get("AB.ST") != null) {
                output.putBoolean("AB.ST", pIn.getBoolean("AB.ST"));
            }
            if (pIn.get("AB.HT") != null) {
                output.putBoolean("AB.HT", pIn.getBoolean("AB.HT"));
            }
            if (pIn.get("BZS.SA") != null) {
                output.putBoolean("BZS.SA", pIn.getBoolean("BZS.SA"));
            }
            if (pIn.get("BZS.SB") != null) {
                output.putBoolean("BZS.SB", pIn.getBoolean("BZS.SB"));
            }
            if (pIn.get("BZS.OR") != null) {
                output.putBoolean("BZS.OR", pIn.getBoolean("BZS.OR"));
            }
            output.putAll(super.filterBundleIn(pIn));
        }
        return output;
    }

    @Override
    public Bundle filterBundleOut(final Bundle pIn) {
        // Copies the input without the five action-bar and bezel flags, then lets the superclass
        // filter the copy. A null input passes an empty bundle to the superclass.
        final Bundle output = new Bundle();
        if (pIn != null) {
            output.putAll(pIn);
            output.remove("AB.ST");
            output.remove("AB.HT");
            output.remove("BZS.SA");
            output.remove("BZS.SB");
            output.remove("BZS.OR");
        }
        return super.filterBundleOut(output);
    }
}
