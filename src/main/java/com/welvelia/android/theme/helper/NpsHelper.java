/*
 * Shows two prompts to the user. One is a dialog that can open the store page of the running
 * package. The other is a widget whose participate action navigates to the survey route.
 */
package com.welvelia.android.theme.helper;

import pt.meo.android.smarthome.R;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.b.c.navigation.Navigator;
import com.welvelia.android.sea.common.SeaTypes;
import com.welvelia.android.theme.widget.NpsDialog;
import com.welvelia.android.theme.widget.SimpleProgressDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to prompt NPS for end users.
 */
public class NpsHelper {

   /**
    * Logger.
    */
   private static final Logger logger = LoggerFactory.getLogger(NpsHelper.class);

   /**
    * Display a dialog offering to open the application's store page.
    * @param activity Current activity
    */
   public static void showNpsDialog(final Activity activity) {
      final SimpleProgressDialog dialog = new SimpleProgressDialog(activity);
      dialog.setTitle(activity.getString(R.string.theme_nps_title));
      dialog.setMessage(R.string.theme_nps_promote_message);
      dialog.setCancelable(true);
      // The positive button carries the cancel label and only closes the dialog, detaching both
      // button listeners.
      dialog.setPositiveButton(R.string.theme_btn_cancel, new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            dialog.dismiss();
            dialog.clearButtonListeners();
         }
      });
      dialog.setNegativeButton(R.string.theme_nps_promote_store, new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            dialog.dismiss();
            dialog.clearButtonListeners();
            final Application app = activity.getApplication();
            // The redirect is reported to the session manager only when the application is a
            // BaseApplication; other applications still get the store link.
            if (app instanceof BaseApplication) {
               ((BaseApplication) app).getSessionManager().handleNpsEvent(SeaTypes.NpsEvent.REDIRECT_TO_STORE);
            }
            // The store address comes from a string resource formatted with this package's name.
            final String uri = activity.getString(R.string.theme_nps_promote_store_details_uri, activity.getPackageName());
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // If no activity handles the view intent, the exception is caught and ignored, so the
            // click ends quietly instead of crashing.
            try {
               activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
               // No activity can open the store link
            }
         }
      });
      dialog.show();
   }

   /**
    * Display nps dialog.
    * @param activity Current activity
    * @param navigator Current navigator
    */
   public static void showNpsWidget(final Activity activity, final Navigator navigator) {
      NpsDialog npsDialog = new NpsDialog(activity);
      npsDialog.setListener(new NpsDialog.NpsListener() {
         @Override
         public void onParticipate(NpsDialog _npsDialog) {
            // Navigates to the survey route with no parameters, then dismisses the dialog and
            // detaches this listener from it.
            navigator.navigate("/theme/nps", null);
            _npsDialog.onDismissClicked();
            _npsDialog.setListener(null);
         }
      });
      npsDialog.show();
   }
}
