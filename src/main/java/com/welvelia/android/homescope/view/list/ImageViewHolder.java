/*
 * A base RecyclerView holder that finds an image area (image_layout, with image and image_progress
 * inside it) and acts as the image loader's ImageTarget. loadImage starts a request with this
 * holder as the target. The loader then reports back through onLoadStarted, onBitmapLoaded and
 * onLoadFailed, which switch the image and progress views between visible and hidden. imageUrl
 * records the last URL requested, so asking for a different URL cancels the earlier request first.
 * Subclasses can override loadImage, as the alert holder does to add resizing.
 */
package com.welvelia.android.homescope.view.list;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.welvelia.android.imageloader.ImageLoaderFactory;
import com.welvelia.android.imageloader.callback.ImageTarget;
import com.welvelia.android.imageloader.callback.LoadSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class ImageViewHolder extends RecyclerView.ViewHolder implements ImageTarget {


    /** Journaliseur. */
    private static final Logger log = LoggerFactory.getLogger(ImageViewHolder.class);

    /** Le layout de l'image. */
    @NonNull
    public final View imageLayout;

    /** L'image. */
    public final ImageView imageView;

    /** La progress view. */
    public final View progressView;

    /** Le tag utilisé. */
    private Object tag;

    /**
     * Visibility used to hide the image while it keeps its layout space; onLoadStarted and
     * showImage use it.
     */
    @SuppressWarnings("deprecation")
    public final int hiddenVisibility = View.INVISIBLE;

    /**
     * Visibility used whenever an image or placeholder is shown.
     */
    @SuppressWarnings("deprecation")
    public final int defaultVisibility = View.VISIBLE;

    /** Image url. */
    public String imageUrl;


    public ImageViewHolder(@NonNull View itemView) {
        super(itemView);
        // The item layout must contain image_layout; otherwise the two lookups below call
        // findViewById on null and throw.
        imageLayout = itemView.findViewById(R.id.image_layout);
        imageView = (ImageView) imageLayout.findViewById(R.id.image);
        progressView = imageLayout.findViewById(R.id.image_progress);
    }

    // +-----------------------------------------------------------------------+
    // | ImageHolder
    // +-----------------------------------------------------------------------+

    /**
     * Affiche l'image.
     *
     * @param drawable l'image
     */
    private void showImage(Drawable drawable) {
        // A null drawable hides the image view but does not clear its old content.
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
            imageView.setVisibility(defaultVisibility);
        } else {
            imageView.setVisibility(hiddenVisibility);
        }
    }

    // +-------------------------------------------------------------------+
    // | Callback du gestionnaire d'images
    // +-------------------------------------------------------------------+
    @Override
    public final void onBitmapLoaded(Bitmap bitmap, LoadSource from) {
        // The progress view is hidden once a result arrives.
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        // A null bitmap leaves whatever the image view showed before.
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(defaultVisibility);
        }
    }

    @Override
    public final void onLoadStarted(Drawable placeHolderDrawable) {
        // The progress view is also hidden when a load starts, so it only appears after
        // onLoadFailed.
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if (imageView != null) {
            // Shows the placeholder if the loader supplies one; otherwise the image stays hidden
            // until the bitmap arrives.
            if (placeHolderDrawable != null) {
                showImage(placeHolderDrawable);
            } else {
                imageView.setVisibility(hiddenVisibility);
            }
        }
    }



    protected void loadImage(String imageUrl) {
        // Controle url
        if (this.imageUrl != null && !this.imageUrl.equals(imageUrl)) {
            // A changed URL cancels the request still pending for this holder, so a late result
            // for the old URL does not replace the new picture.
            ImageLoaderFactory.getInstance(itemView.getContext()).cancelRequest(this);
        }
        // Empty or null URLs start no load and leave imageUrl at its previous value.
        if (!TextUtils.isEmpty(imageUrl)) {
            this.imageUrl = imageUrl;
            ImageLoaderFactory.getInstance(itemView.getContext()).load(imageUrl)
                    .into(this);
        }
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        // Affichage
        if (imageView != null) {
            // On failure the image is removed from the layout and the progress view is shown in
            // its place; errorDrawable is not used.
            imageView.setVisibility(View.GONE);
        }
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    // +-----------------------------------------------------------------------+
    // | ImageTarget
    // +-----------------------------------------------------------------------+
    @Override
    public void setTag(final Object tag) {
        // Holds whatever object the image loader assigns; it is kept in a field rather than in the
        // item view's own tag.
        this.tag = tag;
    }

    @Override
    public Object getTag() {
        // Returns exactly the object last passed to setTag, or null before any call.
        return tag;
    }
    
    
}
