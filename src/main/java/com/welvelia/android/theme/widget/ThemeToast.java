/*
 * Toast that shows its text in the app's own toast layout instead of the platform one. The
 * constructor installs a copy of that layout, and buildToast inflates a second copy, writes the
 * text into its message view, replaces the first and sets the duration. The setText overrides
 * write into the same message view and throw a RuntimeException if the view or its message field
 * is missing.
 */
package com.welvelia.android.theme.widget;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThemeToast extends Toast {

   @SuppressWarnings("hiding")
   private static final Logger log = LoggerFactory.getLogger(ThemeToast.class);
   

   public ThemeToast(Context context) {
      super(context);
      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View v = inflater.inflate(R.layout.theme_toast, null);
      setView(v);
   }


   public static ThemeToast buildToast(Context context, int msgId, int duration) throws Resources.NotFoundException {
      Resources res = context.getResources();
      // getText throws Resources.NotFoundException for an unknown id, which the declaration passes
      // on to the caller.
      return buildToast(context, res.getText(msgId), duration);
   }


   public static ThemeToast buildToast(Context context, CharSequence text, int duration) {
      ThemeToast t = new ThemeToast(context);
      
      // Injecter le contenu
      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View v = inflater.inflate(R.layout.theme_toast, null);

      TextView tv = (TextView)v.findViewById(R.id.theme_toast_message);
      tv.setText(text);
      
      t.setView(v);
      t.setDuration(duration);
      
      return t;
   }

   
   @Override
   public void setText(int resId) {
      View v = getView();
      if (v == null) {
         // Throws with the class's simple name as the message when there is no view; the override
         // never defers to Toast.setText.
         throw new RuntimeException(ThemeToast.class.getSimpleName());
      }
      TextView tv = (TextView)v.findViewById(R.id.theme_toast_message);
      if (tv == null) {
         throw new RuntimeException(ThemeToast.class.getSimpleName());
      } else {
         tv.setText(resId);
      }
   }

   
   @Override
   public void setText(CharSequence text) {
      View v = getView();
      if (v == null) {
         throw new RuntimeException(ThemeToast.class.getSimpleName());
      }
      TextView tv = (TextView)v.findViewById(R.id.theme_toast_message);
      if (tv == null) {
         throw new RuntimeException(ThemeToast.class.getSimpleName());
      } else {
         tv.setText(text);
      }
   }
}
