/*
 * Fragment that shows one tutorial page: a foreground image loaded into an ImageView and a
 * background image loaded at screen size and applied to the page view through this fragment's
 * ImageTarget callbacks. onCreate reads the image sources from the arguments before onCreateView
 * starts the loads. For each image a URL takes precedence over a resource id, and nothing is
 * loaded when both are missing. newInstance sets only the two URL keys, so fragments made through
 * it keep both resource ids at 0. onDestroyView drops the image and the background.
 */
package com.welvelia.android.theme.common.view.tutorial;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvelia.android.imageloader.ImageLoaderFactory;
import com.welvelia.android.imageloader.callback.ImageRequest;
import com.welvelia.android.imageloader.callback.ImageTarget;
import com.welvelia.android.imageloader.callback.LoadSource;
import com.welvelia.android.imageloader.display.FadeInDrawable;
import com.welvelia.android.theme.helper.DisplayMetricsHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tutorial page.
 *
 *
 */
public class TutorialPageFragment extends Fragment implements ImageTarget {

    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(TutorialPageFragment.class);

    protected View pageView;
    protected ImageView pageImage;
    /**
     * Set through setTag and returned by getTargetTag.
     */
    protected Object tag;
    /**
     * 0 means no resource; onCreateView tests against 0 before loading.
     */
    protected int imageRes = 0;
    protected int backgroundRes = 0;
    protected String imageUrl = null;
    protected String backgroundUrl = null;

    public static TutorialPageFragment newInstance(String imageUrl, String backgroundUrl) {
        TutorialPageFragment f = new TutorialPageFragment();

        Bundle args = new Bundle();
        args.putString("bdu", imageUrl);
        args.putString("bbu", backgroundUrl);
        f.setArguments(args);

        return f;
    }

    /*
       Override
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.theme_tutorial_page, container, false);

        pageView = root.findViewById(R.id.theme_tutorial_page);
        pageImage = (ImageView) root.findViewById(R.id.theme_tutorial_page_image);

        final Context context = inflater.getContext();

        ImageRequest imageRequest = null;
        // Example: with imageUrl set and imageRes nonzero, only the URL is loaded.
        if (imageUrl != null) {
            imageRequest = ImageLoaderFactory.getInstance(context).load(imageUrl);
        } else if (imageRes != 0) {
            imageRequest = ImageLoaderFactory.getInstance(context).load(imageRes);
        }
        if (imageRequest != null) {
            imageRequest.noFade().into(pageImage);
        }

        ImageRequest backgroundRequest = null;
        if (backgroundUrl != null) {
            backgroundRequest = ImageLoaderFactory.getInstance(context).load(backgroundUrl);
        } else if (backgroundRes != 0) {
            backgroundRequest = ImageLoaderFactory.getInstance(context).load(backgroundRes);
        }
        if (backgroundRequest != null) {
            DisplayMetrics metrics = DisplayMetricsHelper.getDisplayMetrics(context);
            // The background is resized to the full display width and height, center-cropped, and
            // delivered to this fragment rather than to a view, so onBitmapLoaded sets it as
            // pageView's background.
            backgroundRequest.resize(metrics.widthPixels, metrics.heightPixels).withCenterCrop().noFade().into(this);
        }

        return root;
    }

    @Override
    public void onBitmapLoaded(final Bitmap bitmap, final LoadSource from) {
        // A null bitmap leaves the current background, such as the placeholder from onLoadStarted,
        // in place.
        if (bitmap != null) {
            FadeInDrawable.setFadingBackground(pageView, getContext(), bitmap, LoadSource.DISK, false);
        }
    }

    @Override
    public void onLoadStarted(final Drawable placeHolderDrawable) {
        if (placeHolderDrawable != null) {
            ViewCompat.setBackground(pageView, placeHolderDrawable);
        }
    }

    @Override
    public void onLoadFailed(final Drawable errorDrawable) {
        // nothing to do
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments leave the defaults of 0 and null, so onCreateView loads nothing.
        Bundle args = getArguments();
        if (args != null) {
            imageRes = args.getInt("bdr", 0);
            backgroundRes = args.getInt("bbr", 0);
            imageUrl = args.getString("bdu");
            backgroundUrl = args.getString("bbu");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the bitmap and background stops the discarded views from keeping the loaded
        // images referenced; the null checks cover the case where onCreateView never assigned
        // these fields.
        if (pageImage != null) {
            pageImage.setImageBitmap(null);
        }
        if (pageView != null) {
            ViewCompat.setBackground(pageView, (Drawable) null);
        }
    }

    /*
       Getter / Setter
    */

    @Override
    public void setTag(final Object tag) {
        this.tag = tag;
    }

    public Object getTargetTag() {
        return tag;
    }

}
