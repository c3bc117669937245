package com.welvelia.android.resources;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe helper permettant d'exécuter des scripts SQL et de décoder des bitmaps
 *
 */
public class BitmapAndSqlHelper {

	private static final Logger log = LoggerFactory.getLogger(BitmapAndSqlHelper.class);

    /**
     * Permet de renvoyer un bitmap échantillonné et optimisé à partir d'un flux byte[].
     *
     * @param input Flux de données de l'image.
     * @param reqWidth Largeur attendue.
     * @param reqHeight Hauteur attendue.
     * @param mode optimisation à appliquer (voir InSampleSizeMode)
     * @return L'image (ou null en cas d'erreur).
     */
    public static Bitmap decodeSampledBitmap(byte[] input, int reqWidth, int reqHeight, InSampleSizeMode mode) {

        Bitmap resultat = null;
        // A null byte array skips all decoding and returns null.
        if (input != null) {
            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            int inSampleSize = 0;
            // Without a mode the image is decoded at full size (sample size 1). With a mode, a
            // first bounds-only pass fills outWidth and outHeight without allocating pixels. If
            // the data cannot be decoded they stay -1, and the modes then return 1.
            if (mode != null) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(input, 0, input.length, options);

                // Calculate inSampleSize
                inSampleSize = mode.sampleSize(reqWidth, reqHeight, options.outWidth, options.outHeight);
            } else {
                inSampleSize = 1;
            }

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // BitmapFactory treats values of 1 or less as 1. The modes here only return powers of
            // 2.
            options.inSampleSize = inSampleSize;
            // Running out of memory on a large image yields null instead of crashing the caller.
            try {
                resultat = BitmapFactory.decodeByteArray(input, 0, input.length, options);
            } catch (OutOfMemoryError e) {
                // On ignore et on renvoie un résultat null
            }
        }
        return resultat;
    }

    /**
     * Exécution d'un script SQL contenu dans les ressources
     * @param ctx Contexte applicatif
     * @param targetDB Base à mettre à jour
     * @param assetName Nom du fichier SQL à exécuter (placé dans le répertoire assets/)
     */
    public static void executeSqlScript(Context ctx, SQLiteDatabase targetDB, String assetName) {

        // With a null database the asset is never opened.
        if (targetDB != null) {
            InputStream input = null;
            Scanner sc = null;
            try {
                input = ctx.getAssets().open(assetName);
                sc = new Scanner(input);
                // Statements are split on every ';', so each fragment runs as its own execSQL
                // call. A failing fragment is skipped and the rest still run.
                sc.useDelimiter(";");

                while (sc.hasNext()) {
                    try {
                        targetDB.execSQL(sc.next().trim());
                    } catch (SQLException e) {
                        // Requête ignorée
                    }
                }

            } catch (IOException e) {
                // Asset illisible : rien à exécuter

            } finally {
                // Closing the Scanner also closes its source stream. Any failure while closing is
                // swallowed, so cleanup errors never reach the caller.
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (sc != null) {
                        sc.close();
                    }
                } catch (Exception e) {
                    // NOP
                }
            }
        }

    }
}
