/*
 * Image viewer that shows a progress view until setImage supplies the bitmap, then hides the
 * progress and displays the image.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvelia.android.theme.common.view.screen.BaseScreen;

import pt.meo.android.smarthome.R;

public class ImageScreen extends BaseScreen {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ImageScreen.class);

    public ImageScreen(Activity activity, LayoutInflater inflater, ViewGroup parent) {
        super(activity, inflater, parent, R.layout.image_screen);
    }

    /**
     * Views are looked up on each call, so calling again replaces the bitmap while the progress
     * view stays GONE.
     */
    public void setImage(Bitmap bitmap) {
        View imagePrgoress = view.findViewById(R.id.image_progress);
        imagePrgoress.setVisibility(View.GONE);
        final ImageView imageView = (ImageView) view.findViewById(R.id.image);
        imageView.setImageBitmap(bitmap);
    }
}
