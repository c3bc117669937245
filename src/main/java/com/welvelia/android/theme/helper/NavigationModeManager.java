/*
 * Tracks which navigation layout is shown and tells observers when it changes. A requested mode is
 * first combined with the open state of two swipe panels and a forced-inner flag. Each
 * HubModeListener keeps its panel's open state in an atomic flag and calls setMode when the panel
 * opens or closes. updateStates sets the same flags without notifying anyone, so the next setMode
 * picks them up.
 */
package com.welvelia.android.theme.helper;

import android.view.View;

import com.welvelia.android.app.PageHost.PageLayout;
import com.welvelia.android.theme.slide.SwipeItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Helper for navigation mode transitions.
 */
public class NavigationModeManager {

   /**
    * Logger.
    */
   private static final Logger logger = LoggerFactory.getLogger(NavigationModeManager.class);
   protected ArrayList<ModeObserver> listeners = new ArrayList<>();
   protected HubModeListener hubState = new HubModeListener(PageLayout.HUB);
   protected HubModeListener innerRightState = new HubModeListener(PageLayout.INNER_RIGHT);
   protected boolean forcedInner = false;
   protected PageLayout currentMode = null;

   /**
    * Maps a requested mode onto what the panel flags allow. With forcedInner false and both panels
    * open, INNER becomes HUB because the hub check runs first. With the hub closed, a HUB request
    * falls back to INNER. With forcedInner set, only HUB is changed, to INNER.
    */
   private PageLayout normalizeMode(PageLayout from) {
      PageLayout towards = from;
      if (forcedInner) {
         // Force back inner
         if (towards == PageLayout.HUB) {
            towards = PageLayout.INNER;
         }
      } else {
         if (towards == PageLayout.INNER && hubState.active.get()) {
            towards = PageLayout.HUB;
         }
         if (towards == PageLayout.INNER && innerRightState.active.get()) {
            towards = PageLayout.INNER_RIGHT;
         }

         if (towards == PageLayout.HUB && !hubState.active.get()) {
            towards = PageLayout.INNER;
         }
         if (towards == PageLayout.INNER_RIGHT && !innerRightState.active.get()) {
            towards = PageLayout.INNER;
         }
      }
      return towards;
   }

   /**
    * Return hub state listener. To plug to hub.
    *
    * @return Hub state listener
    */
   public HubModeListener getHubState() {
      return hubState;
   }

   public void setMode(PageLayout newMode) {
      PageLayout dereffered = normalizeMode(newMode);
      // Observers are told only of a real change, or on the first call while no mode is stored.
      if (currentMode == null || dereffered != currentMode) {
         currentMode = dereffered;
         for (ModeObserver l : listeners) {
            l.onModeChanged(dereffered);
         }
      }
   }

   public void updateStates(boolean hubState, boolean innerRightState, boolean forcedInner) {
      this.hubState.active.set(hubState);
      this.innerRightState.active.set(innerRightState);
      this.forcedInner = forcedInner;
   }

   public HubModeListener getInnerRightState() {
      return innerRightState;
   }

   /**
    * Change state listener.
    */
   public interface ModeObserver {
      public void onModeChanged(PageLayout newMode);
   }

   /**
    * Simple type to include fixed mode to local state.
    */
   public class HubModeListener implements SwipeItem.Listener {
      public final AtomicBoolean active = new AtomicBoolean(false);
      public final PageLayout mode;

      public HubModeListener(PageLayout hubMode) {
         mode = hubMode;
      }

      @Override
      public void onOpen() {
         // The flag is set before setMode so that normalizeMode keeps this listener's mode instead
         // of falling back to INNER.
         active.set(true);
         try {
            setMode(mode);
         } catch (RuntimeException e) {
            // XXX How to fix ?
         }
      }

      @Override
      public void onSlide(View panel, float opening) {
      }

      @Override
      public void onClose() {
         active.set(false);
         try {
            // The INNER request is still normalized, so it resolves to the other panel's mode if
            // that panel is still open.
            setMode(PageLayout.INNER);
         } catch (RuntimeException e) {
            // XXX How to fix ?
         }
      }
   }
}
