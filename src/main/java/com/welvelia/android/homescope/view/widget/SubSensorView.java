/*
 * Shows a comfort indicator as an icon with an optional unit label. The static bind fills
 * whichever image and text views it is given. When an image loader and a non-empty string are
 * present, it loads the icon from that string with the resource icon as placeholder; otherwise it
 * sets the resource icon directly. setIndicator applies bind to this view's own children and hides
 * the label when it ends up empty. A null indicator changes nothing.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.homescope.command.LoadingImageTarget;
import com.welvelia.android.homescope.model.ComfortIndicator;
import com.welvelia.android.imageloader.ImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class SubSensorView
        extends LinearLayout
{
    private static final Logger LOG = LoggerFactory.getLogger(SubSensorView.class);

    private LoadableImageView imageView;

    private TextView textView;

    public SubSensorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public static void bind(Context context,
            LoadableImageView imageView,
            TextView textView,
            ComfortIndicator comfortIndicator,
            ImageLoader imageLoader)
    {
        if (comfortIndicator != null)
        {
            // The indicator's localized name is what serves as the icon URL here.
            String iconUrl = comfortIndicator.getLocalizedName(context);
            int iconRes = comfortIndicator.getIconRes();

            if ((imageLoader != null) && !TextUtils.isEmpty(iconUrl))
            {
                // Dynamic loading
                LoadingImageTarget target = new LoadingImageTarget(imageView);
                target.imageUrl = iconUrl;
                target.placeholderResId = iconRes;

                imageLoader.load(iconUrl).into(target);
            }
            else
            {
                imageView.getImageView().setImageResource(iconRes);
            }

            // The label is written only when a unit exists. Otherwise it keeps its earlier text.
            if ((comfortIndicator.getUnit() != null) && (textView != null))
            {
                textView.setText(comfortIndicator.getUnit());
            }
        }
    }

    public void setIndicator(ComfortIndicator comfortIndicator, ImageLoader imageLoader)
    {
        bind(getContext(), imageView, textView, comfortIndicator, imageLoader);

        // Visibility follows whatever text the label holds after bind, and empty text hides it.
        String text = (String) textView.getText();
        if ((text != null) && !"".equals(text))
        {
            textView.setVisibility(View.VISIBLE);
        }
        else
        {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        // Looked up once here. setIndicator relies on both views, so it must not run before
        // inflation completes.
        imageView = (LoadableImageView) findViewById(R.id.loadable_image);
        textView = (TextView) findViewById(R.id.image_text);
    }
}
