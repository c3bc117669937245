/*
 * Turns the base ThemeDialog into a progress dialog by inflating the custom layout, with its
 * message text and progress bar, into the content panel at construction. The message setters show
 * the text or hide it when there is none, and showProgress reveals the progress bar.
 */
package com.welvelia.android.theme.widget;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;


public class ProgressMessageDialog extends ThemeDialog {
   
   public ProgressMessageDialog(Context context, int theme) {
      super(context, theme);
      
      inflateCustomView(context);
   }
   
   public void inflateCustomView(Context context) {
      // Injecter le contenu du message
      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View progressView = inflater.inflate(R.layout.theme_dialog_custom, getContentPanel(), false);
      setCustomView(progressView);
   }
   
   public void setMessage(final CharSequence message) {
      TextView mMessageView = (TextView)findViewById(R.id.theme_popup_dialog_message);
      if (null != message) {
         mMessageView.setText(message);
         mMessageView.setVisibility(View.VISIBLE);
      } else {
         mMessageView.setVisibility(View.GONE);
      }
   }
   
   public void setMessage(final int messageId) {
      TextView mMessageView = (TextView)findViewById(R.id.theme_popup_dialog_message);
      // Resource id 0 means no message, since Android never assigns 0 as a resource id.
      if (0 != messageId) {
         mMessageView.setText(messageId);
         mMessageView.setVisibility(View.VISIBLE);
      } else {
         mMessageView.setVisibility(View.GONE);
      }
   }
   
   
   public void showProgress() {
       // The bar is only made visible here; nothing in this class hides it again.
       ProgressBar pb = (ProgressBar)findViewById(R.id.theme_popup_dialog_progress);
       pb.setVisibility(View.VISIBLE);
   }
}
