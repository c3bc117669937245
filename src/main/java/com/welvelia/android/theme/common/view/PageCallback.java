package com.welvelia.android.theme.common.view;

/**
 * Common screen callback interface.
 *
 */
public interface PageCallback {

   /** Called when a screen is reset.
    */
   void onReset();

   /** Return the content loading state of a screen.
    * @return true if the content loading has completed.
    */
   boolean isReady();

   /** Set the screen enable state.
    * @param enabled true if the view should be enabled.
    */
   void setEnabled(boolean enabled);
}
