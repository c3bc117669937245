/*
 * Loads images through ImageLoaderFactory's loader into a Result target and waits for its
 * callback. Result records the bitmap or the failure from the loader's callbacks, and await
 * alternates between idling the main looper and sleeping until one of them is set. NATIVE graphics
 * mode gives real bitmap pixels, which the circle-crop test reads at a corner and at the centre.
 */
package com.welvelia.android.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.imageloader.callback.LoadSource;
import com.welvelia.android.imageloader.callback.SimpleImageTarget;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;

/** Images fetched through the application's loader (Glide over okhttp), with the request options the pages use. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    private static final String ICON = "http://content.example/ANDROID_FILES/pt.meo.android.smarthome/crossref/fr/icons/app.png";

    @Rule
    public final AppRule appRule = new AppRule();

    /**
     * Its fields are volatile because the loader may call back on a thread other than the test's
     * polling loop.
     */
    private static final class Result extends SimpleImageTarget {
        volatile Bitmap bitmap;
        volatile boolean failed;

        @Override
        public void onBitmapLoaded(Bitmap b, LoadSource from) {
            bitmap = b;
        }

        @Override
        public void onLoadFailed(Drawable placeholder) {
            failed = true;
        }

        boolean done() {
            return bitmap != null || failed;
        }
    }

    /**
     * Up to 100 rounds of idling the main looper and then sleeping 50 ms, about 5 seconds in all;
     * callbacks posted to the looper only run when it is idled. Returns the target even when
     * nothing arrived, so callers check the outcome.
     */
    private static Result await(Result target) throws InterruptedException {
        for (int i = 0; i < 100 && !target.done(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return target;
    }

    @Test
    public void aRemoteImageIsLoadedResizedAndCircleCropped() throws Exception {
        ImageLoader<?> loader = ImageLoaderFactory.getInstance(RuntimeEnvironment.getApplication());
        Result target = new Result();

        loader.load(ICON).resize(48, 48).withCircleCrop().withPreferArgb8888().into(target);

        // The message carries failed, so a load that ended in failure is told apart from one that
        // ran out of time.
        assertNotNull("no image, failed=" + await(target).failed, target.bitmap);
        assertEquals(48, target.bitmap.getWidth());
        assertEquals(48, target.bitmap.getHeight());
        // A 48x48 circle crop leaves the corner pixel (0,0) transparent, while the centre (24,24)
        // keeps some alpha.
        assertEquals(Color.TRANSPARENT, target.bitmap.getPixel(0, 0));
        assertTrue(Color.alpha(target.bitmap.getPixel(24, 24)) > 0);
        assertTrue("Glide fetches through okhttp (GlideConfiguration)",
                Glide.buildModelLoader(GlideUrl.class, InputStream.class, RuntimeEnvironment.getApplication())
                        instanceof OkHttpUrlLoader);
    }

    @Test
    public void anImageTheServerDoesNotHaveReportsAFailure() throws Exception {
        Result target = new Result();

        ImageLoaderFactory.getInstance(RuntimeEnvironment.getApplication())
                .load("http://content.example/ANDROID_FILES/none/missing.png").into(target);

        // The missing path must end in onLoadFailed within the wait, not merely leave bitmap null.
        assertTrue(await(target).failed);
    }
}
