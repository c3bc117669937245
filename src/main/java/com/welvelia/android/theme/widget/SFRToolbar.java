/*
 * A support Toolbar that styles its title and subtitle text views with FontHelper text styles. The
 * styles are built from the toolbar's titleTextAppearance and subtitleTextAppearance attributes.
 * After setTitle or setSubtitle, the view is found by taking the last child if it is a TextView.
 * It is held in a soft reference, so it is styled once and reused on later calls. A view is looked
 * up again only when its reference is missing or has been cleared.
 */
package com.welvelia.android.theme.widget;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.support.v7.widget.TintTypedArray;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.theme.helper.FontHelper;

import java.lang.ref.SoftReference;

public class SFRToolbar extends Toolbar
{

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SFRToolbar.class);

    /**
     * Java runs these initialisers only after the base constructor returns. Because setTitle or
     * setSubtitle can be called from that constructor, their overrides check the helpers for null.
     */
    private FontHelper.ThemeTextStyle titleHelper = new FontHelper.ThemeTextStyle();
    private FontHelper.ThemeTextStyle subtitleHelper = new FontHelper.ThemeTextStyle();
    private SoftReference<TextView> titleView;
    private SoftReference<TextView> subtitleView;

    public SFRToolbar(final Context context)
    {
        this(context, null);
    }

    public SFRToolbar(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.toolbarStyle);
    }

    public SFRToolbar(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Reads the same Toolbar styleable as the base class, so the helpers get the same text
        // appearances. An unset attribute gives resource id 0.
        final TintTypedArray values = TintTypedArray.obtainStyledAttributes(getContext(), attrs, R.styleable.Toolbar, defStyleAttr, 0);
        this.titleHelper.applyFromStyle(context, values.getResourceId(R.styleable.Toolbar_titleTextAppearance, 0));
        this.subtitleHelper.applyFromStyle(context, values.getResourceId(R.styleable.Toolbar_subtitleTextAppearance, 0));

        // The titleView field has no initialiser, so a view stored by setTitle during the base
        // constructor survives it. That view was not styled then, so it is styled here.
        final TextView titleView = this.titleView != null ? (TextView) this.titleView.get() : null;
        if (titleView != null)
        {
            this.titleHelper.applyTo(context, titleView);
        }

        final TextView subtitleView = this.subtitleView != null ? (TextView) this.subtitleView.get() : null;
        if (subtitleView != null)
        {
            this.subtitleHelper.applyTo(context, subtitleView);
        }
    }

    @Override
    public void setSubtitle(final CharSequence subtitle)
    {
        super.setSubtitle(subtitle);

        final TextView subtitleView = this.subtitleView != null ? (TextView) this.subtitleView.get() : null;
        if (subtitleView == null)
        {
            final int numChildren = getChildCount();
            if (numChildren > 0)
            {
                // Only the last child is checked, so whichever TextView is last at this point is
                // the one stored and styled as the subtitle.
                final View child = getChildAt(numChildren - 1);
                if (child instanceof TextView)
                {
                    final TextView titleView = (TextView) child;
                    final FontHelper.ThemeTextStyle subtitleHelper = this.subtitleHelper;
                    // Once stored, later calls skip the lookup and do not apply the style again.
                    this.subtitleView = new SoftReference<>(titleView);
                    if (subtitleHelper != null)
                    {
                        subtitleHelper.applyTo(getContext(), titleView);
                    }
                }
            }
        }
    }

    @Override
    public void setTitle(final CharSequence title)
    {
        super.setTitle(title);

        final TextView titleView = this.titleView != null ? (TextView) this.titleView.get() : null;
        if (titleView == null)
        {
            final int numChildren = getChildCount();
            if (numChildren > 0)
            {
                // Only the last child is checked, so whichever TextView is last right after
                // super.setTitle is the one stored and styled as the title.
                final View child = getChildAt(numChildren - 1);
                if (child instanceof TextView)
                {
                    final TextView view = (TextView) child;
                    this.titleView = new SoftReference<>(view);
                    final FontHelper.ThemeTextStyle titleHelper = this.titleHelper;
                    // Null when this runs from the base constructor, before the field
                    // initialisers. The view is then stored unstyled, and the constructor body
                    // styles it.
                    if (titleHelper != null)
                    {
                        titleHelper.applyTo(getContext(), view);
                    }
                }
            }
        }
    }
}
