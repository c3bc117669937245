/*
 * A color picker built from a hue and saturation square, a brightness side bar and an optional
 * alpha bar, all looked up by id in the inflated layout. The selected color lives in two shared
 * fields: the hsv array and a separate alpha from 0 to 255. Each touch handler writes one
 * component through a static position-to-value function, then moves the matching cursor with the
 * inverse value-to-position function and refreshes the views that depend on it. Cursors are placed
 * through RelativeLayout margins, so they need measured sizes, and a one-shot global layout
 * listener repositions them after the first layout. Listeners get onColorChanging during a drag
 * and onColorChanged when the finger lifts.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

/**
 * The child views it drives come from the layout it is inflated with and are found in
 * onFinishInflate, so every method that touches a child view assumes inflation has finished.
 */
public class ColorPickerView extends FrameLayout
// **************************************************
{
    // ======================================================================
    // INNER INTERFACES
    // ======================================================================

    public interface OnColorChangedListener
        // ##########################################################
    {
        /**
         * Called when the touch gesture ends.
         */
        void onColorChanged(int newColor, float[] hsv);

        /**
         * Called while the touch gesture is in progress.
         */
        void onColorChanging(int newColor, float[] hsv);
    }

    // ======================================================================
    // STATIC FIELDS
    // ======================================================================

    private static final Logger LOG = LoggerFactory.getLogger( ColorPickerView.class );

    // ======================================================================
    // INSTANCE FIELDS
    // ======================================================================

    private float[] hsv = new float[3];
    /**
     * Its padding is subtracted whenever a cursor margin is derived from a bar's getLeft or getTop
     * position.
     */
    private ViewGroup viewContainer;
    /**
     * Touches on this view set hue from x and saturation from y.
     */
    private ColorPickerSquareView squareView;
    /**
     * Drawn from the current hue and saturation; touches on it set only the value (brightness).
     */
    private ColorPickerSideBarView sideBar;

    // Square Color Picker
    private ImageView squareTarget;

    // Sidebar Color Picker
    private ImageView sideBarCursor;

    // Alpha Color Picker
    // Bar
    private ImageView alphaBar;
    /**
     * Gets a top-to-bottom gradient from the opaque current color to transparent, matching
     * alphaFromPosition, where the top means 255.
     */
    private View alphaBarOverlay;
    private ImageView alphaBarCursor;
    /**
     * Shown or hidden as a whole by setStateVisibility.
     */
    private View stateView;

    // State Text View
    private View initialColorGroup;
    private View previewText;
    private View previewArrow;

    // Color previews
    private View oldColorPreview;
    /**
     * Follows the color during touches only while stateEnabled is true; oldColorPreview changes
     * only in updateAll, that is, when a color is set in code.
     */
    private View newColorPreview;
    /**
     * May be null; notifyColorListener checks it before each call.
     */
    private OnColorChangedListener colorChangedListener;

    /**
     * Kept apart from hsv and merged into the ARGB value only in getColorARGB. Set to 255 by
     * setAlphaSupported(false), by setSelectedColor(int) while alpha is unsupported, and always by
     * setSelectedColor(float[]).
     */
    private int alpha;
    /**
     * Defaults to false, so the white set in onFinishInflate, and any color set before
     * setAlphaSupported(true), ends up opaque.
     */
    private boolean alphaSupported;

    /**
     * When false, touches stop repainting newColorPreview; updateAll still repaints it.
     */
    private boolean stateEnabled = true;

    // ======================================================================
    // CONSTRUCTORS
    // ======================================================================

    public ColorPickerView( Context context, AttributeSet attrs )
    // **********************************************************
    {
        super( context, attrs );
    }

    // ======================================================================
    // INSTANCE METHODS
    // ======================================================================

    private void updateAll()
    // *********************
    {
        // Pushes the whole current color to every view. Both previews get the same color, so the
        // old preview becomes the reference the user starts from. Cursor placement reads measured
        // sizes, which are zero before the first layout; the global layout listener in
        // onFinishInflate corrects that.
        this.sideBar.setHueAndSaturation( this.getColorHue(), this.getColorSat() );
        this.oldColorPreview.setBackgroundColor( this.getColorARGB() );
        this.newColorPreview.setBackgroundColor( this.getColorARGB() );
        this.updateSideBarCursor();
        this.updateSquareCursor();

        // Alpha views are skipped while alpha is unsupported; setAlphaSupported(true) refreshes
        // them itself.
        if ( this.alphaSupported )
        {
            this.updateAlphaCursor();
            this.updateAlphaBarBackground();
        }
    }

    /**
     * Both callbacks receive the picker's own hsv array rather than a copy, so a listener that
     * writes to it changes the picker's color without refreshing any view.
     */
    private void notifyColorListener( MotionEvent event )
    // ***************************************************
    {
        if ( this.colorChangedListener != null )
        {
            // ACTION_UP ends a gesture and yields onColorChanged, while DOWN and MOVE yield
            // onColorChanging; the touch handlers call this only for those three actions.
            if ( event.getAction() == MotionEvent.ACTION_UP )
            {
                this.colorChangedListener.onColorChanged( this.getColorARGB(), this.hsv );
            }
            else
            {
                this.colorChangedListener.onColorChanging( this.getColorARGB(), this.hsv );
            }
        }
    }

    /**
     * Only hue and saturation shape the side bar, so it is refreshed after square touches but not
     * after side bar touches.
     */
    private void updateSideBarColors()
    // ********************************
    {
        this.sideBar.setHueAndSaturation( this.getColorHue(), this.getColorSat() );
    }

    private void updateAlphaBarBackground()
    // ************************************
    {
        if ( this.alphaSupported )
        {
            // Color.HSVToColor yields an opaque color, so the gradient's solid end shows the
            // current hue, saturation and value without the selected alpha.
            GradientDrawable grad = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM,
                                                          new int[]{
                                                              Color.HSVToColor( this.hsv ),
                                                              Color.TRANSPARENT
                                                          } );
            this.alphaBarOverlay.setBackgroundDrawable( grad );
        }
    }

    /**
     * Shows the full ARGB color, alpha included.
     */
    private void updateNewColorPreview()
    // *******************************************************
    {
        if ( this.stateEnabled )
        {
            this.newColorPreview.setBackgroundColor( this.getColorARGB() );
        }
    }

    // ==========================================================================
    // Color Setter Inner Methods
    // ==========================================================================

    private static float hueFromPosition( float x, int width )
    // ********************************************************
    {
        // Clamps x into the square and maps it linearly to degrees. With width 300, x 150 gives
        // 180, x -20 gives 0, and x 400 becomes 299.999, giving about 359.999. An x of exactly 300
        // passes the clamp and yields 360, which the return wraps to 0, so hue stays in the range
        // from 0 up to but not including 360.
        float xx = x < 0 ? 0 : x;
        xx = xx > width ? width - 0.001f : xx;
        xx *= 360f / width;
        return xx == 360 ? 0 : xx;
    }

    private void updateSquareCursor()
    // *******************************
    {
        // Positions come from the stored color, not from the touch point, so dragging past the
        // square leaves the cursor pinned at its edge.
        float x = hueToPosition( this.getColorHue(), this.squareView.getMeasuredWidth() );
        float y = satToPosition( this.getColorSat(), this.squareView.getMeasuredHeight() );

        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) squareTarget.getLayoutParams();

        // Centers the target over the point: the square's offset plus the point, minus half the
        // target size, minus the container's padding. With square left 20, x 100, a target 31 wide
        // (half is 15 after integer division) and padding 8, the margin is 97.
        layout.leftMargin = (int) ( x + squareView.getLeft() - Math.floor( squareTarget.getMeasuredWidth() / 2 ) - viewContainer.getPaddingLeft() );
        layout.topMargin = (int) ( y + squareView.getTop() - Math.floor( squareTarget.getMeasuredHeight() / 2 ) - viewContainer.getPaddingTop() );

        squareTarget.setLayoutParams( layout );
    }

    private static float satFromPosition( float y, int height )
    // *********************************************************
    {
        // The top of the square is full saturation and the bottom is none. With height 200, y 50
        // gives 0.75, y -10 clamps to 0 and gives 1.0, and y 250 clamps to 199.999 and gives about
        // 0.000005.
        float yy = y < 0 ? 0 : y;
        yy = yy > height ? height - 0.001f : yy;
        yy *= 1f / height;
        return 1.0f - yy;
    }

    private void updateSideBarCursor()
    // ********************************
    {
        // Uses the side bar's measured height, the same reference that valFromPosition uses, so
        // the cursor lands where the finger was.
        float y = valToPosition( this.getColorVal(), this.sideBar.getMeasuredHeight() );
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) sideBarCursor.getLayoutParams();

        // The horizontal center is the integer-divided midpoint of the bar's left and right edges,
        // minus half the cursor width.
        layout.leftMargin = (int) ( ( sideBar.getRight() + sideBar.getLeft() ) / 2 - Math.floor( sideBarCursor.getMeasuredWidth() / 2 ) - viewContainer.getPaddingLeft() );
        layout.topMargin = (int) ( y + sideBar.getTop() - Math.floor( sideBarCursor.getMeasuredHeight() / 2 ) - viewContainer.getPaddingTop() );

        sideBarCursor.setLayoutParams( layout );
    }

    private static float valFromPosition( float y, int height )
    // *********************************************************
    {
        // Same mapping as satFromPosition: the top of the bar is value 1.0 and the bottom is 0.
        float yy = y < 0 ? 0 : y;
        yy = yy > height ? height - 0.001f : yy;
        yy *= 1f / height;
        return 1.0f - yy;
    }

    private void updateAlphaCursor()
    // *****************************
    {
        // Uses the alpha bar's measured height, the same reference that alphaFromPosition uses.
        float y = alphaToPosition( this.getColorAlpha(), this.alphaBar.getMeasuredHeight() );
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) alphaBarCursor.getLayoutParams();

        // The cursor is centered on the bar's left edge, not on its middle.
        layout.leftMargin = (int) ( alphaBar.getLeft() - Math.floor( alphaBarCursor.getMeasuredWidth() / 2 ) - viewContainer.getPaddingLeft() );
        layout.topMargin = (int) ( y + alphaBar.getTop() - Math.floor( alphaBarCursor.getMeasuredHeight() / 2 ) - viewContainer.getPaddingTop() );

        alphaBarCursor.setLayoutParams( layout );
    }

    private static int alphaFromPosition( float y, int height )
    // **********************************************************
    {
        // Maps the top to 255 and the bottom to 0, then rounds. With height 100, y 40 scales to
        // 102 and gives 153; y 0 gives 255; y 150 clamps to 99.999, which scales to 254.997, and
        // rounds to 0.
        float yy = y < 0 ? 0 : y;
        yy = yy > height ? height - 0.001f : yy;
        yy *= ( 1f * 255f ) / height;
        return Math.round( 255f - yy );
    }

    // ==========================================================================
    // Position From Color Inner Methods
    // ==========================================================================

    private static float hueToPosition( float hue, int width )
    // *******************************************************
    {
        // Inverse of hueFromPosition: hue 180 on width 300 gives 150.
        return hue * width / 360f;
    }

    private static float satToPosition( float sat, int height )
    // ********************************************************
    {
        // Inverse of satFromPosition: saturation 0.75 on height 200 gives 50.
        return height - sat * height / 1f;
    }

    private static float valToPosition( float val, int height )
    // *********************************************************
    {
        // Inverse of valFromPosition: value 1.0 gives 0 (the top) and value 0 gives the full
        // height.
        return height - val * height / 1f;
    }

    private static float alphaToPosition( float alpha, int height )
    // *********************************************************
    {
        // Alpha 255 sits at the top (0) and alpha 0 at the bottom; alpha 153 on height 100 gives
        // 40.
        return height - alpha * height / 255f;
    }

    // ==========================================================================
    // Color Setters
    // ==========================================================================

    private void setColorAlpha( int alpha )
    // ************************************
    {
        // These setters only store the value; the caller must then refresh the views that depend
        // on that component.
        this.alpha = alpha;
    }

    private void setColorHue( float value )
    // ************************************
    {
        this.hsv[0] = value;
    }

    private void setColorSat( float value )
    // ************************************
    {
        this.hsv[1] = value;
    }

    private void setColorVal( float value )
    // ************************************
    {
        this.hsv[2] = value;
    }

    // ==========================================================================
    // Color Getters
    // ==========================================================================

    public void setStateVisibility( boolean enabled, boolean initialColor, boolean stateText )
    // ***************************************************************************************
    {
        // The flags are independent. enabled toggles the whole state view and whether touches
        // repaint the new preview, initialColor toggles the old-color group and the arrow, and
        // stateText toggles the text.
        this.stateEnabled = enabled;
        this.initialColorGroup.setVisibility( initialColor ? View.VISIBLE : View.GONE );
        this.previewArrow.setVisibility( initialColor ? View.VISIBLE : View.GONE );
        this.previewText.setVisibility( stateText ? View.VISIBLE : View.GONE );
        this.stateView.setVisibility( this.stateEnabled ? View.VISIBLE : View.GONE );

        // Re-enabling brings the new preview up to date with changes made while it was frozen.
        if ( enabled )
        {
            updateNewColorPreview();
        }
    }

    public int getColorARGB()
    // **********************
    {
        // Joins the separate alpha with the RGB bits of the HSV color. With alpha 128 and white
        // (0xFFFFFFFF masked to 0x00FFFFFF), the result is 0x80FFFFFF.
        return ( this.alpha << 24 ) | ( Color.HSVToColor( this.hsv ) & 0x00FFFFFF );
    }

    public float getColorAlpha()
    // **************************
    {
        // Returned as a float, though it is stored as an int from 0 to 255.
        return this.alpha;
    }

    public float[] getColorHSV()
    // **************************
    {
        // Returns the live array, so writes by the caller change the color without a view refresh.
        // setSelectedColor(float[]) replaces the array, and after that an earlier reference no
        // longer follows the picker.
        return this.hsv;
    }

    public float getColorHue()
    // ************************
    {
        return this.hsv[0];
    }

    public float getColorSat()
    // ************************
    {
        return this.hsv[1];
    }

    public float getColorVal()
    // ************************
    {
        return this.hsv[2];
    }

    // ======================================================================
    // CALLBACKS
    // ======================================================================

    @Override
    public void onFinishInflate()
    // ***************************
    {
        super.onFinishInflate();

        // Every lookup must finish before the listeners and setSelectedColor below, because they
        // use these fields.
        this.viewContainer = (ViewGroup) this.findViewById( R.id.color_picker_viewContainer );

        // Square Color Picker
        this.squareView = (ColorPickerSquareView) this.findViewById( R.id.colorpicker_square );
        this.squareTarget = (ImageView) this.findViewById( R.id.colorpicker_square_target );
        this.sideBar = (ColorPickerSideBarView) this.findViewById( R.id.colorpicker_sidebar );

        this.sideBarCursor = (ImageView) this.findViewById( R.id.colorpicker_cursor_sidebar );
        this.alphaBar = (ImageView) this.findViewById( R.id.colorpicker_alphabar_background );
        this.alphaBarOverlay = this.findViewById( R.id.colorpicker_alphabar_overlay );
        this.alphaBarCursor = (ImageView) this.findViewById( R.id.colorpicker_cursor_alphabar );
        this.stateView = this.findViewById( R.id.colorpicker_state );
        this.initialColorGroup = this.findViewById( R.id.colorpicker_preview_initial_color_group );
        this.previewText = this.findViewById( R.id.colorpicker_preview_text );
        this.previewArrow = this.findViewById( R.id.colorpicker_preview_arrow );
        this.oldColorPreview = this.findViewById( R.id.colorpicker_preview_old );
        this.newColorPreview = this.findViewById( R.id.colorpicker_preview_new );

        //
        // Listeners
        //

        this.squareView.setOnTouchListener( new OnTouchListener()
            // -----------------------------------------------------
        {
            @Override
            public boolean onTouch( View view, MotionEvent event )
            // ****************************************************
            {
                // Any action other than DOWN, MOVE or UP returns false and changes nothing.
                boolean result = false;

                if ( ( event.getAction() == MotionEvent.ACTION_DOWN ) )
                {
                    // On DOWN the ancestors are asked not to intercept, so a scrolling parent
                    // cannot take over the drag. MOVE keeps that request, and any other action,
                    // such as UP or CANCEL, lifts it.
                    ColorPickerView.this.requestDisallowInterceptTouchEvent( true );
                }
                else if ( event.getAction() != MotionEvent.ACTION_MOVE )
                {
                    ColorPickerView.this.requestDisallowInterceptTouchEvent( false );
                }

                // CANCEL changes no color and is not reported to the listener.
                if ( ( event.getAction() == MotionEvent.ACTION_MOVE )
                     || ( event.getAction() == MotionEvent.ACTION_DOWN )
                     || ( event.getAction() == MotionEvent.ACTION_UP ) )
                {
                    // Saturation comes from y and hue from x; the value is left untouched.
                    ColorPickerView.this.setColorSat( satFromPosition( event.getY(),
                                                                       ColorPickerView.this.squareView.getMeasuredHeight() ) );
                    ColorPickerView.this.setColorHue( hueFromPosition( event.getX(),
                                                                       ColorPickerView.this.squareView.getMeasuredWidth() ) );

                    // Order: the cursor, then the side bar (which depends on hue and saturation),
                    // then the alpha overlay (which depends on the whole HSV), then the preview,
                    // and the listener last.
                    ColorPickerView.this.updateSquareCursor();
                    ColorPickerView.this.updateSideBarColors();
                    ColorPickerView.this.updateAlphaBarBackground();

                    ColorPickerView.this.updateNewColorPreview();

                    ColorPickerView.this.notifyColorListener( event );

                    result = true;
                }

                return result;
            }
        } );

        this.sideBar.setOnTouchListener( new OnTouchListener()
            // -----------------------------------------------------------------------
        {
            @Override
            public boolean onTouch( View view, MotionEvent event )
            // ***************************************************
            {
                boolean result = false;

                if ( ( event.getAction() == MotionEvent.ACTION_DOWN ) )
                {
                    ColorPickerView.this.requestDisallowInterceptTouchEvent( true );
                }
                else if ( event.getAction() != MotionEvent.ACTION_MOVE )
                {
                    ColorPickerView.this.requestDisallowInterceptTouchEvent( false );
                }

                if ( ( event.getAction() == MotionEvent.ACTION_MOVE )
                     || ( event.getAction() == MotionEvent.ACTION_DOWN )
                     || ( event.getAction() == MotionEvent.ACTION_UP ) )
                {
                    // Only the value changes, so the side bar's own gradient is left alone; the
                    // alpha overlay is rebuilt because its solid end uses the full HSV color.
                    ColorPickerView.this.setColorVal( valFromPosition( event.getY(),
                                                                       ColorPickerView.this.sideBar.getMeasuredHeight() ) );

                    ColorPickerView.this.updateSideBarCursor();
                    ColorPickerView.this.updateNewColorPreview();
                    ColorPickerView.this.updateAlphaBarBackground();

                    ColorPickerView.this.notifyColorListener( event );

                    result = true;
                }

                return result;
            }
        } );

        this.alphaBar.setOnTouchListener( new OnTouchListener()
            // ---------------------------------------------------
        {
            @Override
            public boolean onTouch( View view, MotionEvent event )
            // ***************************************************
            {
                boolean result = false;

                if ( ( event.getAction() == MotionEvent.ACTION_DOWN ) )
                {
                    ColorPickerView.this.requestDisallowInterceptTouchEvent( true );
                }
                else if ( event.getAction() != MotionEvent.ACTION_MOVE )
                {
                    ColorPickerView.this.requestDisallowInterceptTouchEvent( false );
                }

                if ( ( event.getAction() == MotionEvent.ACTION_MOVE )
                     || ( event.getAction() == MotionEvent.ACTION_DOWN )
                     || ( event.getAction() == MotionEvent.ACTION_UP ) )
                {
                    // Only alpha changes; the overlay gradient depends on hsv alone, so it is not
                    // rebuilt.
                    ColorPickerView.this.setColorAlpha( alphaFromPosition( event.getY(),
                                                                           ColorPickerView.this.alphaBar.getMeasuredHeight() ) );

                    ColorPickerView.this.updateAlphaCursor();
                    ColorPickerView.this.updateNewColorPreview();

                    ColorPickerView.this.notifyColorListener( event );

                    result = true;
                }

                return result;
            }
        } );

        // The initial color. alphaSupported is still false here, so it is opaque white, and both
        // previews show it.
        this.setSelectedColor( Color.WHITE );

        // Cursor margins need measured sizes, which exist only after layout, so the cursors placed
        // by setSelectedColor above are placed again after the first global layout; the listener
        // then removes itself and runs only once.
        this.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
            // -----------------------------------------------------------------------------------------------
        {
            @SuppressWarnings( "deprecation" )
            @Override
            public void onGlobalLayout()
            // ************************************
            {
                updateSideBarCursor();
                updateSquareCursor();

                if ( ColorPickerView.this.alphaSupported )
                {
                    updateAlphaCursor();
                }

                // removeGlobalOnLayoutListener is deprecated, which the annotation on this method
                // suppresses.
                ColorPickerView.this.getViewTreeObserver().removeGlobalOnLayoutListener( this );
            }
        } );
    }

    // ======================================================================
    // MUTATORS
    // ======================================================================

    public void setAlphaSupported( boolean supported )
    // ***********************************************
    {
        // Turning support on keeps the current alpha. Call it before setSelectedColor(int), or a
        // translucent color will already have been forced opaque.
        this.alphaSupported = supported;
        if ( !this.alphaSupported )
        {
            this.alpha = 255;
        }
        else
        {
            this.updateAlphaCursor();
            this.updateAlphaBarBackground();
        }

        this.alphaBarOverlay.setVisibility( this.alphaSupported ? View.VISIBLE : View.GONE );
        this.alphaBarCursor.setVisibility( this.alphaSupported ? View.VISIBLE : View.GONE );
        this.alphaBar.setVisibility( this.alphaSupported ? View.VISIBLE : View.GONE );
    }

    public void setOnColorChangedListener( OnColorChangedListener listener )
    // *********************************************************************
    {
        this.colorChangedListener = listener;
    }

    public void setSelectedColor( int color )
    // ***************************************
    {
        int c;
        if ( !this.alphaSupported )
        {
            // Without alpha support the color is forced opaque, for example 0x80FF0000 becomes
            // 0xFFFF0000.
            c = color | 0xFF000000;
        }
        else
        {
            c = color;
        }
        // colorToHSV overwrites the existing hsv array in place, so earlier references to it see
        // the new color.
        Color.colorToHSV( c, this.hsv );
        this.alpha = Color.alpha( c );
        this.updateAll();
    }

    public void setSelectedColor( float[] hsvColor )
    // ********************************************
    {
        // A new array is allocated and three entries are copied, so hsvColor needs at least three
        // elements and is not kept. References handed out earlier by getColorHSV or to listeners
        // stop following the picker.
        this.hsv = new float[3];
        this.hsv[0] = hsvColor[0];
        this.hsv[1] = hsvColor[1];
        this.hsv[2] = hsvColor[2];


        // Alpha is reset to opaque even when alpha support is on.
        this.alpha = 255;
        this.updateAll();
    }
}
