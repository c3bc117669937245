/*
 * Shows the blocking layout in a titleless dialog with the window behind it dimmed, using the
 * blocking style unless a theme is passed. The back key cancels it, and onSearchRequested returns
 * false so the search key opens no search UI.
 */
package com.welvelia.android.theme.widget;

import pt.meo.android.smarthome.R;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;


public class BlockingDialog extends Dialog {
   public BlockingDialog(Context context) {
      this(context, R.style.Theme_SFR_Dialog_Blocking);
   }

   public BlockingDialog(Context context, int theme) {
      super(context, theme);

      requestWindowFeature(Window.FEATURE_NO_TITLE);
      Window w = getWindow();
      if (null != w) {
         w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
         WindowManager.LayoutParams lp = w.getAttributes();
         lp.dimAmount=0.5f;
         
      }
      setContentView(R.layout.theme_blocking_dialog);
      
      setCancelable(true);
   }
   

   @Override
   public boolean onSearchRequested() {
       return false;
   }
}
