/*
 * A DrawerLayout that also acts as a SwipeItem, with a left (START) and right (END) menu whose
 * widths live in two DrawerEdge objects. The widths come from either a fixed value or the screen
 * width minus an offset. The constructor reads styled attributes, sizes both edges and adds a
 * full-size FrameLayout as child 0, the content slot. setViewEnabled later swaps that slot, and
 * setLeftView and setRightView insert or replace the drawer children. An inner DrawerListener,
 * registered only while the view is attached, forwards slide, open and close events to the
 * listeners for that side. When the edge has syncScroll set, it also shifts the content by the
 * slide fraction times the edge width.
 */
package android.support.v4.widget;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvelia.android.theme.config.Features;
import com.welvelia.android.theme.slide.SwipeItem;

import java.util.ArrayList;
import java.util.Iterator;

public class SFRDrawerLayout extends DrawerLayout implements SwipeItem {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(SFRDrawerLayout.class);

    /**
     * Per-side sizing state; leftEdge goes with START drawers and rightEdge with END drawers.
     */
    protected SFRDrawerLayout.DrawerEdge leftEdge = new SFRDrawerLayout.DrawerEdge();
    protected SFRDrawerLayout.DrawerEdge rightEdge = new SFRDrawerLayout.DrawerEdge();
    /**
     * addListener fills leftListeners and setStateListener fills rightListeners, and the drawer
     * listener picks one of the two by the side of the moving drawer.
     */
    private ArrayList<SwipeItem.Listener> leftListeners = new ArrayList();
    private ArrayList<SwipeItem.Listener> rightListeners = new ArrayList();
    private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            if(Features.flagTwo) {
            }

            // Resolves START/END to absolute LEFT (3) or RIGHT (5) using the drawer's layout
            // direction, so in RTL a START drawer counts as right.
            int side = GravityCompat.getAbsoluteGravity(((DrawerLayout.LayoutParams)drawerView.getLayoutParams()).gravity, ViewCompat.getLayoutDirection(drawerView));
            if(Features.flagTwo) {
            }

            // Only absolute LEFT selects leftListeners; any other gravity goes to rightListeners.
            ArrayList _listeners = side == 3?SFRDrawerLayout.this.leftListeners:SFRDrawerLayout.this.rightListeners;
            if(Features.flagTwo) {
            }

            Iterator iterator = _listeners.iterator();

            while(iterator.hasNext()) {
                final SwipeItem.Listener listener = (SwipeItem.Listener)iterator.next();
                listener.onSlide(drawerView, slideOffset);
            }

            // Child 0 is the content view, from the constructor's placeholder or from
            // setViewEnabled.
            View content = SFRDrawerLayout.this.getChildAt(0);
            if(Features.flagTwo) {
            }

            if(content != null) {
                if(side == 3 && SFRDrawerLayout.this.leftEdge.syncScroll) {
                    // Shifts the content right with the left drawer, e.g. width 600 and
                    // slideOffset 0.5 give a translation of 300.
                    ViewCompat.setTranslationX(content, slideOffset * (float)SFRDrawerLayout.this.leftEdge.width);
                }

                if(side == 5 && SFRDrawerLayout.this.rightEdge.syncScroll) {
                    // Negative translation moves the content left as the right drawer opens, e.g.
                    // width 400 and offset 0.25 give -100.
                    ViewCompat.setTranslationX(content, -slideOffset * (float)SFRDrawerLayout.this.rightEdge.width);
                }
            }

        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            int side = GravityCompat.getAbsoluteGravity(((DrawerLayout.LayoutParams)drawerView.getLayoutParams()).gravity, ViewCompat.getLayoutDirection(drawerView));
            if(Features.flagTwo) {
            }

            ArrayList _listeners = side == 3?SFRDrawerLayout.this.leftListeners:SFRDrawerLayout.this.rightListeners;
            if(Features.flagTwo) {
            }

            Iterator iterator = _listeners.iterator();

            while(iterator.hasNext()) {
                final SwipeItem.Listener listener = (SwipeItem.Listener)iterator.next();
                listener.onOpen();
            }

        }

        @Override
        public void onDrawerClosed(View drawerView) {
            int side = GravityCompat.getAbsoluteGravity(((DrawerLayout.LayoutParams)drawerView.getLayoutParams()).gravity, ViewCompat.getLayoutDirection(drawerView));
            if(Features.flagTwo) {
            }

            ArrayList _listeners = side == 3?SFRDrawerLayout.this.leftListeners:SFRDrawerLayout.this.rightListeners;
            if(Features.flagTwo) {
            }

            Iterator iterator = _listeners.iterator();

            while(iterator.hasNext()) {
                final SwipeItem.Listener listener = (SwipeItem.Listener)iterator.next();
                listener.onClose();
            }

        }
    };

    public SFRDrawerLayout(Context context) {
        this(context, (AttributeSet)null);
    }

    /**
     * Falls back to the theme's bezel style attribute for defaults.
     */
    public SFRDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.theme_sfr_bezel_style);
    }

    public SFRDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BezelSwipe, defStyle, 0);
        // A dimension of -1 means the attribute is unset, which configureEdge takes as "derive
        // width from offset".
        int leftMenuWidth = (int)a.getDimension(R.styleable.BezelSwipe_themeBezelLeftMenuWidth, -1.0F);
        int leftOffset = (int)a.getDimension(R.styleable.BezelSwipe_themeBezelLeftOffset, -1.0F);
        int rightMenuWidth = (int)a.getDimension(R.styleable.BezelSwipe_themeBezelRightMenuWidth, -1.0F);
        int rightOffset = (int)a.getDimension(R.styleable.BezelSwipe_themeBezelRightOffset, -1.0F);
        int shadowDrawable = a.getResourceId(R.styleable.BezelSwipe_pageEffectDrawable, -1);
        this.leftEdge.syncScroll = a.getBoolean(R.styleable.BezelSwipe_themeBezelLeftSyncScroll, false);
        this.rightEdge.syncScroll = a.getBoolean(R.styleable.BezelSwipe_themeBezelRightSyncScroll, false);
        if(a.hasValue(R.styleable.BezelSwipe_themeBezelScrimColor)) {
            this.setScrimColor(a.getColor(R.styleable.BezelSwipe_themeBezelScrimColor, -1));
        }

        a.recycle();
        // Runs after recycle because it only uses the values already read into locals.
        this.configureEdge(this.leftEdge, leftMenuWidth, leftOffset);
        this.configureEdge(this.rightEdge, rightMenuWidth, rightOffset);
        // Adds the match-parent content placeholder first, so it sits at index 0, where the
        // listener, setViewEnabled and onConfigurationChanged expect the content.
        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(-1, -1);
        this.addView(new FrameLayout(context), params);
        if(shadowDrawable != -1) {
            this.setShadowDrawable(shadowDrawable);
        }

    }

    /**
     * If a child already sits on this side, the new view is inserted at that index, which pushes
     * the old one to index+1, and the old one is then detached. If the same view is already a
     * child, only its params are updated. If no child is on this side, the view is appended.
     */
    private void attachEdgeView(int edge, View view, int width) {
        int index = this.findEdgeIndex(edge);
        DrawerLayout.LayoutParams layout = new DrawerLayout.LayoutParams(width, -1);
        layout.gravity = edge;
        if(index >= 0) {
            if(view.getParent() != this) {
                this.addView(view, index, layout);
                this.detachViewFromParent(index + 1);
            } else {
                view.setLayoutParams(layout);
            }
        } else {
            this.addView(view, layout);
        }

        this.requestLayout();
    }

    /**
     * Ignores a listener already in the list, so no listener is notified twice per event.
     */
    private static void addListener(ArrayList<SwipeItem.Listener> listeners, SwipeItem.Listener listener) {
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }

    }

    private static void removeListener(ArrayList<SwipeItem.Listener> listeners, SwipeItem.Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Does nothing to the children when no view sits on that side, but still requests layout.
     */
    private void detachEdgeView(int edge) {
        int index = this.findEdgeIndex(edge);
        if(index >= 0) {
            this.detachViewFromParent(index);
        }

        this.requestLayout();
    }

    /**
     * Replaces the side's params with the edge's current width and full height, and is a no-op if
     * no child has that gravity.
     */
    protected void updateEdgeLayout(int drawerGravity, SFRDrawerLayout.DrawerEdge edge) {
        int index = this.findEdgeIndex(drawerGravity);
        if(index != -1) {
            DrawerLayout.LayoutParams layout = new DrawerLayout.LayoutParams(edge.width, -1);
            layout.gravity = drawerGravity;
            this.getChildAt(index).setLayoutParams(layout);
        }

    }

    /**
     * A width of zero or more wins, with 0 turned into -2 (WRAP_CONTENT); a negative width uses
     * the offset instead, e.g. screen 1080 and offset 200 give width 880.
     */
    protected void configureEdge(SFRDrawerLayout.DrawerEdge edge, int width, int offset) {
        if(width >= 0) {
            edge.setWidth(width == 0?-2:width);
        } else {
            edge.setOffset(this.getContext(), offset);
        }

    }

    /**
     * SwipeItem listeners added here only hear about left-side drawers.
     */
    @Override
    public void addListener(SwipeItem.Listener listener) {
        addListener(this.leftListeners, listener);
    }

    @Override
    public void removeListener(SwipeItem.Listener listener) {
        removeListener(this.leftListeners, listener);
    }

    @Override
    public void setLocked(boolean isLock) {
        // Locks the START drawer closed (1) or unlocks it (0).
        super.setDrawerLockMode(isLock?1:0, 8388611);
    }

    /**
     * Inserts the new content at index 0, which pushes the previous content to index 1, where it
     * is detached. With enabled false, both drawers are closed.
     */
    @Override
    public void setViewEnabled(View v, boolean enabled) {
        this.addView(v, 0, new DrawerLayout.LayoutParams(-1, -1));
        this.detachViewFromParent(1);
        this.requestLayout();
        if(!enabled) {
            this.close();
        }

    }

    @Override
    public void setStateListener(SwipeItem.Listener listener) {
        addListener(this.rightListeners, listener);
    }

    @Override
    public boolean isOpened() {
        // Reports whether the START drawer is unlocked, not whether it is open.
        return this.getDrawerLockMode(8388611) == 0;
    }

    @Override
    public void close() {
        if(this.isDrawerOpen(8388611)) {
            this.closeDrawer(8388611);
        }

        if(this.isDrawerOpen(8388613)) {
            this.closeDrawer(8388613);
        }

    }

    /**
     * Closes the END drawer before opening START, so the two are not open together.
     */
    @Override
    public void open() {
        if(this.isDrawerOpen(8388613)) {
            this.closeDrawer(8388613);
        }

        this.openDrawer(8388611);
    }

    public int getBehindOffset() {
        return this.leftEdge.offset;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Closes START, then opens END.
     */
    @Override
    public void reset() {
        if(this.isDrawerOpen(8388611)) {
            this.closeDrawer(8388611);
        }

        this.openDrawer(8388613);
    }

    /**
     * Compares only the horizontal bits (& 7) of each child's resolved gravity with the requested
     * one, so START in LTR matches a LEFT child. The content child has gravity 0 and never
     * matches. Returns the first match, or -1.
     */
    protected int findEdgeIndex(int drawerGravity) {
        int childCount = this.getChildCount();

        for(int i = 0; i < childCount; ++i) {
            View child = this.getChildAt(i);
            DrawerLayout.LayoutParams childLp = (DrawerLayout.LayoutParams)child.getLayoutParams();
            int childGravity = GravityCompat.getAbsoluteGravity(childLp.gravity, ViewCompat.getLayoutDirection(child)) & 7;
            if(childGravity == (GravityCompat.getAbsoluteGravity(drawerGravity, ViewCompat.getLayoutDirection(this)) & 7)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public boolean isLeftOpen() {
        // True only when neither the START drawer nor the END drawer is open.
        return !this.isRightOpen() && !this.isAnimating();
    }

    @Override
    public boolean isRightOpen() {
        // Reports the START drawer; isAnimating below reports the END drawer.
        return this.isDrawerOpen(8388611);
    }

    @Override
    public boolean isAnimating() {
        return this.isDrawerOpen(8388613);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal in onDetachedFromWindow, so events reach the listeners only
        // while the view is attached.
        this.addDrawerListener(this.drawerListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Offset-derived widths are recomputed from the new screen width; fixed widths stay as
        // set.
        this.leftEdge.updateWidth(this.getContext());
        this.updateEdgeLayout(8388611, this.leftEdge);
        this.rightEdge.updateWidth(this.getContext());
        this.updateEdgeLayout(8388613, this.rightEdge);
        // Re-applies the content translation for whichever drawer is open, using the new widths.
        // This is the same position the slide handler reaches at offset 1, or 0 when no synced
        // drawer is open.
        View child = this.getChildAt(0);
        if(child != null) {
            if(this.isRightOpen() && this.leftEdge.syncScroll) {
                ViewCompat.setTranslationX(child, (float)this.leftEdge.width);
            } else if(this.isAnimating() && this.rightEdge.syncScroll) {
                ViewCompat.setTranslationX(child, (float)(-this.rightEdge.width));
            } else {
                ViewCompat.setTranslationX(child, 0.0F);
            }
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.removeDrawerListener(this.drawerListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is BACK; it returns false without calling super, so this view does not handle
        // it.
        return keyCode == 4?false:super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return keyCode == 4?false:super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        return parcelable;
    }

    /**
     * Moves the left edge into offset mode, so its width is now derived from screen width minus
     * the offset.
     */
    public void setBehindOffset(int offsetPixels) {
        this.leftEdge.setOffset(this.getContext(), offsetPixels);
        this.updateEdgeLayout(8388611, this.leftEdge);
    }

    public void setBehindOffsetRes(int resId) {
        this.setBehindOffset((int)this.getContext().getResources().getDimension(resId));
    }

    @Override
    public void setLeftView(View v) {
        this.attachEdgeView(8388611, v, this.leftEdge.width);
    }

    public void setMenuWidth(int width) {
        // Fixes the left width, so later configuration changes no longer recompute it.
        this.leftEdge.setWidth(width);
        this.updateEdgeLayout(8388611, this.leftEdge);
    }

    @Override
    public void setRightView(View v) {
        // A null view removes the right drawer instead of attaching one.
        if(v != null) {
            this.attachEdgeView(8388613, v, this.rightEdge.width);
        } else {
            this.detachEdgeView(8388613);
        }

    }

    public void setShadowDrawable(int resId) {
    }

    public void setShadowWidth(int width) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setSlidingEnabled(boolean enabled) {
        // The one-argument lock applies to both drawers; enabled maps to unlocked (0).
        super.setDrawerLockMode(enabled?0:1);
    }

    public void setStatic(boolean b) {
        // The inverse of setSlidingEnabled: true locks both drawers closed.
        super.setDrawerLockMode(b?1:0);
    }

    public void setViewAbove(int layoutId) {
        // Inflates with no parent, so setViewEnabled can add it; both drawers are then closed.
        View def_view = LayoutInflater.from(this.getContext()).inflate(layoutId, (ViewGroup)null);
        this.setViewEnabled(def_view, false);
    }

    public void setViewAbove(View v) {
        this.setViewEnabled(v, false);
    }

    public void setViewBehind(int layoutId) {
        View def_view = LayoutInflater.from(this.getContext()).inflate(layoutId, (ViewGroup)null);
        this.setLeftView(def_view);
    }

    public void setViewBehind(View v) {
        this.setLeftView(v);
    }

    /**
     * widthSet tells a fixed width from one derived from the offset; only derived widths follow
     * screen-size changes.
     */
    private static class DrawerEdge {
        int width = 0;
        int offset = 0;
        boolean widthSet = false;
        boolean syncScroll = false;

        public void setWidth(int width) {
            this.widthSet = true;
            this.width = width;
        }

        public void updateWidth(Context context) {
            if(!this.widthSet) {
                // Keeps the width equal to screen width minus offset for offset-mode edges.
                this.width = context.getResources().getDisplayMetrics().widthPixels - this.offset;
            }

        }

        public void setOffset(Context context, int offset) {
            // Clears widthSet so that updateWidth keeps recomputing the width from this offset.
            this.widthSet = false;
            this.offset = offset;
            this.width = context.getResources().getDisplayMetrics().widthPixels - this.offset;
        }
    }
}
