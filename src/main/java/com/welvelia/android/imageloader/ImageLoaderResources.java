package com.welvelia.android.imageloader;

public final class ImageLoaderResources {

    public static final class Color {

        /**
         * Raw int resource id rather than a generated resource reference.
         */
        public static final int imageloader_color_placeholder_palette_array = 2131230723;
    }
}
