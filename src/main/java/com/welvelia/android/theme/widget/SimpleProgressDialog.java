/*
 * A ProgressMessageDialog with the default dialog style that also implements MessageDialog; all
 * behaviour comes from ProgressMessageDialog and ThemeDialog.
 */
package com.welvelia.android.theme.widget;

import pt.meo.android.smarthome.R;
import android.content.Context;

import com.welvelia.android.app.MessageDialog;

public class SimpleProgressDialog extends ProgressMessageDialog implements MessageDialog {
   public SimpleProgressDialog(Context context) {
      this(context, R.style.Theme_SFR_Dialog);
   }
   
   public SimpleProgressDialog(Context context, int theme) {
      super(context, theme);
   }
}
