/*
 * Builds a notification panel on top of ThemeDialog: the constructor inflates the notification
 * layout into the base content panel, and callers then fill in title, message, image or icon, and
 * an optional image click handler. Each setter looks its views up by id and hides the parts it
 * gets no data for. The setters that put a message or large image on screen set contentShown,
 * which hasContent combines with the base dialog's button visibility so a caller can tell whether
 * there is anything worth showing.
 */
package com.welvelia.android.theme.widget;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialogue pour afficher un panneau de type "Notification"
 */
public class NotificationDialog extends ThemeDialog {

   private static final Logger log = LoggerFactory.getLogger(NotificationDialog.class);

   /**
    * Set to true when a message or large image is shown; within this class it is never set back to
    * false, so hiding content later leaves it true.
    */
   protected boolean contentShown = false;

   public NotificationDialog(Context context) {
      this(context, R.style.Theme_SFR_Dialog);
   }

   public NotificationDialog(Context context, int theme) {
      super(context, theme);

      // Injecter le contenu du message
      inflateContent(context);
   }

   @Override
   public void clearButtonListeners() {
      super.clearButtonListeners();
      // The image click overlay belongs to the notification layout, so it is cleared here in
      // addition to the three base buttons.
      findViewById(R.id.theme_popup_dialog_image_click).setOnClickListener(null);
   }

   public void inflateContent(Context context) {
      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated against the content panel so its layout params suit that panel, but not attached;
      // setCustomView then replaces whatever the panel held.
      View notificationView = inflater.inflate(R.layout.theme_dialog_notification, getContentPanel(), false);
      setCustomView(notificationView);
   }

   public void setImages(Bitmap iconBitmap, Bitmap imageBitmap) {
      final View view = findViewById(R.id.theme_popup_dialog_image_container);
      final SFRConstantRatioImageView mDialogImageView = (SFRConstantRatioImageView)findViewById(R.id.theme_popup_dialog_image);
      final ImageView mDialogIconView = (ImageView)findViewById(R.id.theme_popup_dialog_message_icon);

      // A large image takes priority over the icon, which is hidden whenever one is given. The
      // container is used unchecked, so it must exist whenever the image view is found.
      if (null != imageBitmap) {
         if (null != mDialogImageView) {
            mDialogImageView.setImageBitmapAndRatio(imageBitmap);
            view.setVisibility(View.VISIBLE);
            contentShown = true;
         }
         if (null != mDialogIconView) {
            mDialogIconView.setVisibility(View.GONE);
         }
      } else {
         if (null != mDialogImageView) {
            view.setVisibility(View.GONE);
         }
         if (null != mDialogIconView) {
            // With no large image the icon shows only when iconBitmap is non-null; passing null
            // for both hides image and icon.
            mDialogIconView.setVisibility(null != iconBitmap ? View.VISIBLE : View.GONE);
            mDialogIconView.setImageBitmap(iconBitmap);
         }
      }
   }

   public void setImageClickListener(final View.OnClickListener imageClickListener) {
      // The play marker and the clickable overlay are shown or hidden together with the listener.
      if (null == imageClickListener) {
         findViewById(R.id.theme_popup_dialog_image_play).setVisibility(View.GONE);
         findViewById(R.id.theme_popup_dialog_image_click).setOnClickListener(null);
         findViewById(R.id.theme_popup_dialog_image_click).setVisibility(View.GONE);
      } else {
         findViewById(R.id.theme_popup_dialog_image_play).setVisibility(View.VISIBLE);
         findViewById(R.id.theme_popup_dialog_image_click).setOnClickListener(imageClickListener);
         findViewById(R.id.theme_popup_dialog_image_click).setVisibility(View.VISIBLE);
      }
   }

   public void setTitleText(final CharSequence title) {
      final TextView mTitleView = (TextView)findViewById(R.id.theme_popup_dialog_alertTitle);
      if (null != mTitleView) {
         if (TextUtils.isEmpty(title)) {
            mTitleView.setVisibility(View.GONE);
         } else {
            mTitleView.setVisibility(View.VISIBLE);
            mTitleView.setText(title);
         }
      }
   }

   public void setMessageContent(final String messageHTML, final String messageText) {
      final View contentPanel = getContentPanel();
      final TextView mMessageView = (TextView)findViewById(R.id.theme_popup_dialog_message);
      if (null != mMessageView && null != contentPanel) {
         // HTML takes priority over plain text; if both are null the whole content panel, and with
         // it the inflated notification view, is hidden.
         if (null == messageHTML) {
            if (null == messageText) {
               contentPanel.setVisibility(View.GONE);
            } else {
               contentPanel.setVisibility(View.VISIBLE);
               mMessageView.setText(messageText);
               contentShown = true;
            }
         } else {
            contentPanel.setVisibility(View.VISIBLE);
            mMessageView.setText(Html.fromHtml(messageHTML));
            contentShown = true;
         }
      }
   }

   public boolean hasContent() {
      return contentShown || hasVisibleButtons();
   }
}
