package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.homescope.model.Camera2;
import com.welvelia.android.homescope.util.KeyboardUtils;
import com.welvelia.android.homescope.view.widget.CameraSettingsView;
import com.welvelia.android.theme.common.view.screen.BaseScreen;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

/**
 * <p>Screen to display the alert sounds settings and the video settings</p>
 */
public class VideoSettingsScreen extends BaseScreen {

   /**
    * Logger for this class
    */
   private static final Logger log = LoggerFactory.getLogger(VideoSettingsScreen.class);

   private final View alertSoundLayout;
   private final CheckBox alertSoundCheckBox;
   private final LinearLayout camerasLayout;

   private final View noCameraLayout;

   /**
    * Listener
    */
   private VideoSettingsListener settingsListener;

   /**
    * One listener serves both the camera name edits and each camera's settings view, because it
    * extends CameraSettingsView.CameraSettingsListener.
    */
   public interface VideoSettingsListener extends CameraSettingsView.CameraSettingsListener {
      /**
       * User has changed name of camera -> store it
       * @param cam the cam for which name has changed
       * @param newName the new name
       */
      void onCameraNameChanged(Camera2 cam, String newName);
   }

   public VideoSettingsScreen(Activity context, LayoutInflater inflater, ViewGroup parent, BaseToolbarManager toolbarManager) {
      super(context, inflater, parent, R.layout.settings_video, toolbarManager);

      // The view field is the settings_video layout inflated by BaseScreen. These lookups run
      // once, so later calls reuse the same widgets.
      alertSoundLayout = view.findViewById(R.id.alert_sound_layout);
      alertSoundCheckBox = (CheckBox)view.findViewById(R.id.alert_sound);

      camerasLayout = (LinearLayout) view.findViewById(R.id.cameras_layout);
      noCameraLayout = view.findViewById(R.id.no_camera_layout);

   }

   /**
    * Set listener for alert sounds setting
    * @param listener Checkbox listener
    */
   public void setAlertSoundListener(View.OnClickListener listener) {
      // Passing null removes the click listener. release() relies on this.
      alertSoundCheckBox.setOnClickListener(listener);
   }

   /**
    * Set listener for each camera setting
    * @param l settings listener
    */
   public void setListener(VideoSettingsListener l) {

      // memo
      this.settingsListener = l;

      // attach listener to each "camera_settings" view existing in all camera layouts
      for(int i = 0 ; i < camerasLayout.getChildCount() ; i++) {

         // pick next layout
         View nextCamLayout = camerasLayout.getChildAt(i);

         // pick camera_settings view and attach listener
         ((CameraSettingsView)nextCamLayout.findViewById(R.id.camera_settings)).setOnCameraSettingsChangedListener(l);
      }
   }

   /**
    * Set visibility of alert sound option
    * @param visible true to show it
    */
   public void setAlertSoundVisible(boolean visible) {
      // no-op
   }

   /**
    * Show settings content
    * @param showAlertSound Show alert sound option ?
    * @param alertSound Alert sound activated ?
    * @param cams  list of cameras to show
    */
   public void showSettings(boolean showAlertSound, boolean alertSound, final List<Camera2> cams) {

      // When the option is hidden, the checkbox keeps whatever checked state it had before.
      if(showAlertSound){
         alertSoundLayout.setVisibility(View.VISIBLE);
         alertSoundCheckBox.setChecked(alertSound);
      } else {
         alertSoundLayout.setVisibility(View.GONE);
      }

      // A null list and an empty list are treated the same: the no-camera layout is shown and the
      // existing camera rows are left in place.
      if(cams != null && cams.size() > 0) {
         noCameraLayout.setVisibility(View.GONE);
         camerasLayout.setVisibility(View.VISIBLE);

         // first remove any existing child, then add new
         camerasLayout.removeAllViews();

         // Rows are rebuilt from scratch on every call, one per camera, in list order.
         for(final Camera2 camera : cams) {

            // clone the layout for given camera
            LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false so that the row itself is returned. It gets camerasLayout's
            // layout params and is attached by addView below.
            View nextCamLayout = li.inflate(R.layout.settings_camera_item, camerasLayout, false);

            // get and code its views
            final TextView nextCamLabel = (TextView) nextCamLayout.findViewById(R.id.camera_header);
            final EditText nextCamEditText = (EditText) nextCamLayout.findViewById(R.id.device_name_edit);
            final CameraSettingsView nextCamSettings = (CameraSettingsView) nextCamLayout.findViewById(R.id.camera_settings);

            // code header
            nextCamLabel.setText(activity.getString(R.string.settings_video_camera_header, camera.getTitle()));

            // code edit text
            nextCamEditText.setText(camera.getTitle());
            // The listener is read when the event fires, not when the row is built. Every focus
            // loss reports the current text, even if it is unchanged.
            nextCamEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
               @Override public void onFocusChange(View v, boolean hasFocus) {
                  if ( !hasFocus && settingsListener != null) {
                     settingsListener.onCameraNameChanged(camera, nextCamEditText.getText().toString());
                  }
               }
            });
            nextCamEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
               @Override
               public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                  // This is true for the Done action and for any key event, whatever the actionId.
                  // A name can therefore be reported twice: once here and once on the following
                  // focus loss.
                  if (actionId == EditorInfo.IME_ACTION_DONE || event != null) {
                     KeyboardUtils.hideKeyboard(v);
                     if (settingsListener != null) {
                        settingsListener.onCameraNameChanged(camera, nextCamEditText.getText().toString());
                     }
                     return true;
                  }
                  return false;
               }
            });

            // code settings
            nextCamSettings.bindSettings(showAlertSound, camera);
            // This uses the listener current at build time. A later setListener call reattaches
            // the new one to these rows.
            nextCamSettings.setOnCameraSettingsChangedListener(settingsListener);

            // add layout to layout !
            camerasLayout.addView(nextCamLayout);
         }
      } else {
         camerasLayout.setVisibility(View.GONE);
         noCameraLayout.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Empty all content and listeners views
    */
   @Override public void release() {
      // setListener(null) detaches the listener from every camera row present now.
      super.release();
      this.setListener((VideoSettingsListener) null);
      this.setAlertSoundListener(null);
   }

}
