package com.welvelia.android.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

/**
 * Helper for Bitmap
 *
 */
public final class BitmapUtils {

	/**
	 * One row buffer shared by all calls. It is static and unsynchronized, so fadeAlpha calls must
	 * not run concurrently.
	 */
	private static int[] pixelBuffer;

	/**
	 * Ajoute un reflet en bas de l'image originale.
	 * La partie reflétée peut avoir une couleur d'origine ou bien un dégradé vers background (ou
	 * une transparence uniquement dans le cas où background = 0)
	 * 
	 * <p> 
	 * Peut être utilisé pour agrandir une image (via la passage de paramètre <code>dst_width</code>).
	 * </p>
	 * @param original Image d'origine.
	 * @param dst_width Largeur de la bitmap résultante.
	 * @param background Couleur située en bas de l'image. Mettre 0 pour une simple transparence (sans dégradé).
	 * @param length Longueur du reflet.
	 * @param offset Distance en pixel entre l'image d'origine et l'image réfléchie.
	 * @return Une bitmap.
	 */
	public static Bitmap addReflection(final Bitmap original, int dst_width, int background, int length, int offset) {
		Bitmap result = null;

		// sans couleur de fond, la bitmap garde un canal alpha pour la transparence du reflet
		Bitmap.Config config = (background == 0) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

		// Returns null when original is null or length is zero or less.
		if (original != null && length > 0) {
			// Keeps the aspect ratio, e.g. a 200x300 original at dst_width 100 gives 150. The
			// total height is then 150 + offset + length. The original width must not be zero.
			int dst_height = dst_width * original.getHeight() / original.getWidth();
			result = Bitmap.createBitmap(dst_width, dst_height + offset + length, config);
			drawReflection(result, original, background, length, offset);
		}
		return result;
	}


	/**
	 * Scales the alpha of rows startY to endY-1, from alpha/255 at the top down towards zero. With
	 * alpha 128 over 4 rows, an opaque pixel becomes about 128, 96, 64, then 32. img must be
	 * mutable for setPixels.
	 */
	public static void fadeAlpha(final Bitmap img, float alpha, int startY, int endY) {
		
		int width = img.getWidth();
		int h = (endY - startY);
		
		// realloue le buffer si besoin...
		if ( pixelBuffer == null || pixelBuffer.length < width ) {
			pixelBuffer = new int[width];
		}
		
		float a = alpha / 255;
		// The step is chosen so the factor would reach zero one row past endY.
		float d = (alpha/255) / (h);
		
		for ( int y=startY; y < endY; y++ ) {
			
			// lecture d'une ligne
			img.getPixels(pixelBuffer, 0, width, 0, y, width, 1);
			
			for ( int x=0; x < width; x++ ) {
				// The unsigned shift keeps the alpha in 0..255 without sign extension.
				int alphaPixel = (pixelBuffer[x] >>> 24);
				float com = a * (float) alphaPixel;
				// ecrase le canal alpha par le resultat
				pixelBuffer[x] = (((int) com)<<24) | (pixelBuffer[x] & 0x00ffffff);
			}
			
			// ecriture da la ligne
			img.setPixels(pixelBuffer, 0, width, 0, y, width, 1);
			a -= d;
		}
	}

	
	/**
	 * Draws the original scaled to the dst width at the top, then a mirrored copy below it after
	 * an offset gap.
	 */
	public static void drawReflection(Bitmap dst, final Bitmap original, int background, int length, int offset) {
		if (dst != null && original != null && length > 0) {
			int width = dst.getWidth();
			int height = width * original.getHeight() / original.getWidth();
			int y = height + offset + length;

			Rect originalDest = new Rect(0, 0, width, height);
			Canvas canvas = new Canvas();
			canvas.setBitmap(dst);

			// draw original
			canvas.drawBitmap(original, null, originalDest, null);

			// draw reflection
			canvas.translate(0, height + offset);
			// After the translate, flipping around half the height makes the mirrored copy fill
			// the band that starts at height + offset.
			canvas.scale(1, -1, 0, height >> 1);

			canvas.drawBitmap(original, null, originalDest, null);
			// Undoes the flip so the gradient is drawn upright from the band's origin.
			canvas.scale(1, -1, 0, height >> 1);

			// draw gradient
			if ( background != 0 ) {
				// The gradient runs from half-alpha background at the top of the reflection to
				// opaque background after length rows.
				drawGradient(canvas, background, Color.argb(128, Color.red(background), Color.green(background), Color.blue(background)), 0, 0, width, length);
			}else {
				// Without a background, the reflection's pixels are faded directly. fadeAlpha
				// works in bitmap coordinates, not through the canvas.
				fadeAlpha(dst, 128, height + offset, y);
			}

			// restore canvas
			canvas.translate(0, -height - offset);
		}
	}

	public static void drawGradient(Canvas canvas, int start, int end, int left, int top, int right, int bottom) {
		// The order is reversed: end is drawn at the top and start at the bottom.
		int colors[] = new int[] { end, start };
		GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		grad.setBounds(left, top, right, bottom);
		grad.draw(canvas);
	}

}
