package com.welvelia.android.imageloader.display;

import android.content.Context;
import android.content.res.TypedArray;

import com.welvelia.android.imageloader.ImageLoaderResources;
import com.welvelia.android.imageloader.callback.PlaceholderProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Palette backed by a table of colors in resource values.
 *
 */
public class ResourcePalette implements PlaceholderProvider {

    protected final int[] placeholderIds;

    private static final Logger LOG = LoggerFactory.getLogger(ResourcePalette.class);

    /**
     * Creates resource palette from default color values.
     *
     * @param context accessor to application resources
     */
    public ResourcePalette(final Context context) {
        this(context, ImageLoaderResources.Color.imageloader_color_placeholder_palette_array);
    }

    /**
     * Creates resource palette from any color values.
     *
     * @param context accessor to application resources
     * @param idResColorsArray resource id of the colors array
     */
    public ResourcePalette(final Context context, int idResColorsArray) {
        // Entries that are not resource references are stored as -1.
        TypedArray idArray = context.getResources().obtainTypedArray(idResColorsArray);
        placeholderIds = new int[idArray.length()];
        for (int i = 0; i < placeholderIds.length; i++) {
            placeholderIds[i] = idArray.getResourceId(i, -1);
        }
        // Recycle the typed array once the ids are copied out.
        idArray.recycle();
    }

    @Override
    public int getPlaceholderId(Context context, Object key) {

        // images with no key get a random placeholder
        int idx = key != null ? Math.abs(key.hashCode()) % placeholderIds.length : (int) (placeholderIds.length * Math.random());
        return placeholderIds[idx];
    }

}
