package com.welvelia.android.imageloader;

public final class ImageLoaderResources {

    public static final class Color {

        /**
         * The application's generated resource id of the palette.
         */
        public static final int imageloader_color_placeholder_palette_array = pt.meo.android.smarthome.R.array.imageloader_color_placeholder_palette_array;
    }
}
