/*
 * Base themed dialog that replaces the platform title bar with its own layout holding a title, a
 * content panel and three buttons. Subclasses put their content into the panel through
 * setCustomView, and the button setters bind text and click listeners through bindButton, hiding
 * any button given no text. hasVisibleButtons and clearButtonListeners read and reset those same
 * three buttons, and the setTitle overrides write into the layout's title view instead of the
 * removed window title.
 */
package com.welvelia.android.theme.widget;

import pt.meo.android.smarthome.R;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvelia.android.theme.helper.FontHelper;

public class ThemeDialog extends Dialog {


   public ThemeDialog(Context context) {
      this(context, R.style.Theme_SFR_Dialog);
   }

   public ThemeDialog(Context context, int theme) {
      super(context, theme);

      // The title feature must be removed before setContentView; requesting a window feature after
      // the content is set makes the platform throw.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.theme_dialog_base);
      setCancelable(true);
      
      // Fixer les styles
      TextView tv;
      
      tv = (TextView)findViewById(R.id.theme_popup_dialog_alertTitle);
      FontHelper.setFont(tv, Typeface.BOLD, 0);
   }
   

   @Override
   public boolean onSearchRequested() {
       return false;
   }
   
   @Override
   public void setTitle(int titleId) {
      // Writes into the layout's title view because the window title was removed in the
      // constructor; nothing happens if the view is absent.
      SFRDialogTitle dt = (SFRDialogTitle)findViewById(R.id.theme_popup_dialog_alertTitle);
      if (null != dt) {
         dt.setText(titleId);
      }
   }

   @Override
   public void setTitle(CharSequence title) {
      SFRDialogTitle dt = (SFRDialogTitle)findViewById(R.id.theme_popup_dialog_alertTitle);
      if (null != dt) {
         dt.setText(title);
      }
   }

   public final ViewGroup getContentPanel() {
      // Cast to FrameLayout, so the view with this id must be a FrameLayout or a
      // ClassCastException is thrown.
      return (FrameLayout) findViewById(R.id.theme_popup_dialog_contentPanel);
   }
   
   /**
    * Resource id 0 hides the button; any other id sets its text and listener and shows it. Returns
    * whether the button ends up visible.
    */
   private static boolean bindButton(Button btn, int resourceId, View.OnClickListener listener) {
      boolean res;
      if (0 != resourceId) {
         btn.setText(resourceId);
         btn.setOnClickListener(listener);
         btn.setVisibility(View.VISIBLE);
         res = true;
      } else {
         btn.setVisibility(View.GONE);
         res = false;
      }
      return res;
   }

   /**
    * Same as the id form, with null text as the signal to hide the button.
    */
   private static boolean bindButton(Button btn, CharSequence text, View.OnClickListener listener) {
      boolean res;
      if (null != text) {
         btn.setText(text);
         btn.setOnClickListener(listener);
         btn.setVisibility(View.VISIBLE);
         res = true;
      } else {
         btn.setVisibility(View.GONE);
         res = false;
      }
      return res;
   }

   public void setPrimaryButton(CharSequence text, final View.OnClickListener listener) {
      Button btn = (Button)findViewById(R.id.theme_popup_dialog_button_primary);
      bindButton(btn, text, listener);
   }
   

   public void setSecondaryButton(CharSequence text, View.OnClickListener listener) {
      Button btn = (Button)findViewById(R.id.theme_popup_dialog_button_secondary);
      bindButton(btn, text, listener);
   }
   

   public void setNeutralButton(CharSequence text, View.OnClickListener listener) {
      Button btn = (Button)findViewById(R.id.theme_popup_dialog_button_neutral);
      bindButton(btn, text, listener);
   }
   

   public void clearButtonListeners() {
      findViewById(R.id.theme_popup_dialog_button_primary).setOnClickListener(null);
      findViewById(R.id.theme_popup_dialog_button_secondary).setOnClickListener(null);
      findViewById(R.id.theme_popup_dialog_button_neutral).setOnClickListener(null);
   }
   

   public void setCustomView(View customView) {
      ViewGroup cp = getContentPanel();
      // Clears the panel first, so each call replaces the previous content; null just leaves the
      // panel empty.
      cp.removeAllViews();
      if (null != customView) {
         cp.addView(customView);
      }
   }
   

   /**
    * The negative button is bound to the primary slot, and setPositiveButton below binds the
    * secondary slot.
    */
   public void setNegativeButton(int resourceId, final View.OnClickListener listener) {
      bindButton((Button)findViewById(R.id.theme_popup_dialog_button_primary), resourceId, listener);
   }
   

   public void setPositiveButton(int resourceId, final View.OnClickListener listener) {
      bindButton((Button)findViewById(R.id.theme_popup_dialog_button_secondary), resourceId, listener);
   }

   /**
    * Checks primary, secondary and neutral in turn and returns true at the first one found and
    * VISIBLE; buttons missing from the layout count as hidden.
    */
   public boolean hasVisibleButtons() {
      boolean res = false;
      // Tester si l'un des boutons est visible
      View btn = findViewById(R.id.theme_popup_dialog_button_primary);
      if (null != btn && btn.getVisibility() == View.VISIBLE) {
         res = true;
      } else {
         btn = findViewById(R.id.theme_popup_dialog_button_secondary);
         if (null != btn && btn.getVisibility() == View.VISIBLE) {
            res = true;
         } else {
            btn = findViewById(R.id.theme_popup_dialog_button_neutral);
            if (null != btn && btn.getVisibility() == View.VISIBLE) {
               res = true;
            } else {
               res = false;
            }
         }
      }
      return res;
   }
}
