/*
 * Extends the shared theme activity helper so that each screen transition in a Domwatch activity
 * also resets the action bar and applies the destination's title and orientation. It also shows or
 * hides the activity's view model. Instances come from create, which builds and configures the
 * helper in one call.
 */
package com.welvelia.android.theme.helper;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.welvelia.android.app.PageHost;
import com.welvelia.android.app.PageHost.PageLayout;
import com.welvelia.android.homescope.Domwatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to factorize homescope activity logic.
 */
public class DomwatchHelper extends ThemeActivityHelper {

   /**
    * Logger.
    */
   private static final Logger logger = LoggerFactory.getLogger(DomwatchHelper.class);

   public DomwatchHelper(AppCompatActivity activity) {
      super(activity);
   }

   /**
    * Creates and configures a helper for the given activity.
    */
   public static DomwatchHelper create(AppCompatActivity activity, Bundle savedInstanceState,
                                       int rootLayout, boolean enableBackHandling) {
      // The helper is built first and then configured with the saved state, root layout and back
      // handling flag, so callers get it ready to use.
      final DomwatchHelper down = new DomwatchHelper(activity);
      down.configure(savedInstanceState, rootLayout, enableBackHandling);
      return down;
   }

   @Override
   protected void notifyScreenTransition(PageHost source, String oldContent, PageHost dest,
                                         String destContent, Bundle retainedParameters) {
      super.notifyScreenTransition(source, oldContent, dest, destContent, retainedParameters);
      // The activity given to the constructor must be a Domwatch, or every cast in this method
      // fails.
      final ActionBar actionBar = ((Domwatch) activity).getSupportActionBar();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setDisplayShowTitleEnabled(false);
         actionBar.setDisplayShowCustomEnabled(false);
      }
      ((Domwatch) activity).applyTitle(dest, destContent);
      ((Domwatch) activity).applyOrientation(dest, destContent);
      // The view model is hidden when the destination lays this content out as OUTER, or when the
      // retained parameters hold true under that key; a null bundle counts as false.
      boolean disabledByExtras =
                (retainedParameters != null && retainedParameters.getBoolean("hvlh_bkb_fsv", false));
      ((Domwatch) activity).getViewModel()
            .setVisible(!(dest.getLayoutFor(destContent, retainedParameters) == PageLayout.OUTER || disabledByExtras));
   }
}
