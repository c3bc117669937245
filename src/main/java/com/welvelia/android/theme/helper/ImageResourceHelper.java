/*
 * Decodes a drawable resource into a bitmap, shows it in an ImageView and makes that view visible.
 */
package com.welvelia.android.theme.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

/**
 * Helper pour le chargement d'images dans les vues.
 */
public class ImageResourceHelper {

    /**
     * Logger
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ImageResourceHelper.class);

    private static boolean loaded = false;

    public static void setImageResource(View view, int resId, BitmapFactory.Options options) {
        // A zero resource id, or a view that is not an ImageView, leaves the view untouched.
        if (resId != 0) {
            if (view instanceof ImageView) {
                Bitmap bitmap = BitmapFactory.decodeResource(view.getResources(), resId, options);
                ((ImageView)view).setImageBitmap(bitmap);
                view.setVisibility(View.VISIBLE);

                // Set after the first successful call and never reset in this class.
                loaded = true;
            }
        }
    }
}
