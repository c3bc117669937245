package com.welvelia.android.resources;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enumération des modes d'échantillonnage des images.
 */
public enum InSampleSizeMode {

    /**
     * Echantillonage basique : permet de réduire l'emprunte mémoire
     * en divisant par un facteur entier les dimensions de l'image source.
     */
    BASIC,

    /**
     * Similaire au mode BASIC mais prends en compte l'orientation de l'image.
     */
    BASIC_WITH_ROTATION,

    /**
     * Pas d'optimisation (l'image sera renvoyée brute).
     */
    NO_SAMPLING;

    private static final Logger log = LoggerFactory.getLogger(InSampleSizeMode.class);

    /**
     * Calcul de l'échantillonnage en fonction des dimensions jugées pertinentes.
     *
     * @param reqWidth Largeur souhaitée.
     * @param reqHeight Hauteur souhaitée.
     * @param realWidth Largeur de l'image source.
     * @param realHeight Hauteur de l'image source.
     * @return Le facteur d'échantillonnage.
     */
    public int sampleSize(int reqWidth, int reqHeight, int realWidth, int realHeight) {

        // NO_SAMPLING goes to the default branch and keeps 1, so the image is decoded at full
        // size.
        int sampleSize = 1;
        switch (this) {
            case BASIC:
                sampleSize = computeSampleSize(reqWidth, reqHeight, realWidth, realHeight, false);
                break;
            case BASIC_WITH_ROTATION:
                sampleSize = computeSampleSize(reqWidth, reqHeight, realWidth, realHeight, true);
                break;
            default:
                // Vous pouvez ajouter ici d'autres modes d'optimisation.
                break;
        }

        return sampleSize;
    }

    /**
     * Calcul de l'échantillonnage en fonction des dimensions jugées pertinentes.
     * Dans cette méthode, les valeurs de réduction augmentent par puissance de 2.
     *
     * @param reqWidth Largeur souhaitée.
     * @param reqHeight Hauteur souhaitée.
     * @param realWidth Largeur de l'image source.
     * @param realHeight Hauteur de l'image source.
     * @param rotate Si à TRUE, prends en compte l'orientation de l'image
     * @return Le facteur d'échantillonnage.
     */
    public int computeSampleSize(int reqWidth, int reqHeight, int realWidth, int realHeight, boolean rotate) {
        // Raw height and width of image
        final int height = realHeight;
        final int width = realWidth;
        int shift = 1;

        // Orients the requested box like the image. For a landscape image the larger requested
        // side becomes the width; otherwise (portrait or square) it becomes the height. Example: a
        // 600x1000 request for a 4000x3000 image becomes 1000x600.
        if (rotate) {
            if (width > height) {
                int temp = reqWidth;
                reqWidth = Math.max(reqWidth, reqHeight);
                reqHeight = Math.min(temp, reqHeight);
            } else {
                int temp = reqWidth;
                reqWidth = Math.min(reqWidth, reqHeight);
                reqHeight = Math.max(temp, reqHeight);
            }
        }

        int inSampleSize = 1;
        // Doubles only while both sides still reach the request after one more halving, so the
        // decoded size never drops below it. Example: 4000x3000 with a 1000x700 request gives 2,
        // then 4 (4000>=4000, 3000>=2800), and stops before 8. The result is 4, decoded as
        // 1000x750.
        while ((reqWidth != 0 || reqHeight != 0) && width >= (reqWidth << shift) && height >= (reqHeight << shift)) {
            shift++;
            inSampleSize *= 2;
        }

        return inSampleSize;
    }
}
