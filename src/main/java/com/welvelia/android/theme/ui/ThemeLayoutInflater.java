/*
 * Layout inflater that applies the theme's text style to every TextView it creates. The style is
 * applied in three places: the wrappers around any Factory or Factory2 set on it, and both
 * onCreateView fallbacks. A tag on each view records that the style was applied, so a view that
 * passes through more than one of these places is styled once. Clones copy the parent's factories,
 * which are already wrapped, so they skip wrapping them again.
 */
package com.welvelia.android.theme.ui;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.theme.config.Features;
import com.welvelia.android.theme.helper.FontHelper;

class ThemeLayoutInflater extends LayoutInflater {
    @SuppressWarnings("unused")
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ThemeLayoutInflater.class);
    private final FontApplier fontApplier = new FontApplier();
    /**
     * Packages tried, in order, for bare tag names such as TextView.
     */
    private static final String[] widgetPackagePrefixes = { "android.widget.", "android.webkit.", "android.app.", };

    private class FontApplier {
        public View applyFont(View view, Context context, AttributeSet attrs) {
            if (Features.DEBUG) {
            }
            // Compared by reference with the Boolean.TRUE stored below. Any other tag value counts
            // as not yet styled.
            if ((view != null) && (view.getTag(R.id.theme_font_tag) != Boolean.TRUE)) {
                applyFontToView(view, context, attrs);
                view.setTag(R.id.theme_font_tag, Boolean.TRUE);
            }
            return view;
        }

        void applyFontToView(View view, Context context, AttributeSet attrs) {
            if (Features.DEBUG) {
            }
            if (view instanceof TextView) {
                // The style is read from the XML attributes of the view being inflated, then
                // applied. Views that are not TextViews are left unchanged.
                FontHelper.ThemeTextStyle template = new FontHelper.ThemeTextStyle();
                template.applyFromAttributes(context, attrs, 0);
                template.applyTo(context, (TextView) view);
            }
        }
    }

    protected ThemeLayoutInflater(LayoutInflater original, Context newContext, boolean cloned) {
        super(original, newContext);
        // Clones skip this step because the factories they copied are already wrappers.
        if (!cloned) {
            installFactories();
        }
    }

    private void installFactories() {
        // Re-registers the inherited factory through the overridden setter below, so it becomes
        // wrapped. A Factory is wrapped only when there is no Factory2.
        if ((getFactory2() != null) && !(getFactory2() instanceof FontFactory2Wrapper)) {
            setFactory2(getFactory2());
        }

        if ((getFactory2() == null) && (getFactory() != null) && !(getFactory() instanceof FontFactoryWrapper)) {
            setFactory(getFactory());
        }
    }

    public View createFontView(View parent, View view, String name, Context context, AttributeSet attrs) {
        return fontApplier.applyFont(view, context, attrs);
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        return new ThemeLayoutInflater(this, newContext, true);
    }

    @Override
    protected View onCreateView(View parent, String name, AttributeSet attrs) throws ClassNotFoundException {
        final View view = super.onCreateView(parent, name, attrs);
        // The tag check in applyFont keeps this call from restyling a view that was already
        // handled.
        return fontApplier.applyFont(view, getContext(), attrs);
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        View view = null;
        // Every prefix is tried. A missing class is ignored, and view keeps the last instance that
        // was created.
        for (String prefix : widgetPackagePrefixes) {
            try {
                view = createView(name, prefix, attrs);
            } catch (ClassNotFoundException e) {
            }
        }

        if (view == null) {
            // Falls back to the base lookup, which uses the android.view. package.
            view = super.onCreateView(name, attrs);
        }

        return fontApplier.applyFont(view, view.getContext(), attrs);
    }

    @Override
    public void setFactory(Factory factory) {
        // Any factory that is not already a wrapper gets wrapped, so every view it returns goes
        // through fontApplier. An existing wrapper is passed through unchanged to avoid wrapping
        // it twice.
        if (!(factory instanceof FontFactoryWrapper)) {
            super.setFactory(new FontFactoryWrapper(factory, fontApplier));
        } else {
            super.setFactory(factory);
        }
    }

    @Override
    public void setFactory2(Factory2 factory) {
        if (!(factory instanceof FontFactory2Wrapper)) {
            super.setFactory2(new FontFactory2Wrapper(factory, fontApplier));
        } else {
            super.setFactory2(factory);
        }
    }

    private static class FontFactoryWrapper implements Factory {
        private final Factory delegate;
        private final FontApplier applier;

        public FontFactoryWrapper(Factory delegate, FontApplier applier) {
            this.delegate = delegate;
            this.applier = applier;
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            // applyFont accepts null, so when the delegate declines a tag it still returns null
            // and inflation moves on to the next creator.
            return applier.applyFont(delegate.onCreateView(name, context, attrs), context, attrs);
        }
    }

    private static class FontFactory2Wrapper implements Factory2 {

        protected final Factory2 delegate;
        protected final FontApplier applier;

        public FontFactory2Wrapper(Factory2 delegate, FontApplier fontApplier) {
            this.delegate = delegate;
            this.applier = fontApplier;
        }

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            return applier.applyFont(delegate.onCreateView(parent, name, context, attrs), context, attrs);
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            return applier.applyFont(delegate.onCreateView(name, context, attrs), context, attrs);
        }

    }
}
