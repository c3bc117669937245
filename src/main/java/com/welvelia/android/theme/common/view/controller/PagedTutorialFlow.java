/*
 * Shows the tutorial pages in a swipeable pager. When the content loader delivers the page list,
 * onLoaded stores it through the base class and then wraps it in a fragment-state adapter, which
 * is built on the activity's support fragment manager and handed to the screen. Each pager
 * position becomes a page fragment built from that entry's body and title. buildScreen goes
 * through createTutorialView, so the screen is built once and then reused.
 */
package com.welvelia.android.theme.common.view.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.theme.common.view.data.TutorialData;
import com.welvelia.android.theme.common.view.screen.TutorialScreen;
import com.welvelia.android.theme.common.view.tutorial.TutorialPageFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Theme didacticial flow.
 */
public class PagedTutorialFlow<T extends BaseApplication> extends TutorialFlow {

    private final static Logger log = LoggerFactory.getLogger(PagedTutorialFlow.class);
    private PagerAdapter pagerAdapter = null;

    public PagedTutorialFlow(ActivityController host, Bundle args) {
        super(host, args);
    }

    @Override
    public void onLoaded(final List tutorials) {
        super.onLoaded(tutorials);
        // If the list arrives before any screen exists, it is still stored but no adapter is made;
        // one is built only when onLoaded runs again with a screen present.
        if (screen != null){
            // The adapter keeps a reference to the same list the base class just stored, and this
            // cast requires the host activity to be an AppCompatActivity.
            pagerAdapter = new TutorialPagerAdapter(((AppCompatActivity)activity).getSupportFragmentManager(), this.tutorials);
            ((TutorialScreen)screen).setPagerAdapter(pagerAdapter);
        }
    }

    @Override
    public TutorialScreen createTutorialView(LayoutInflater inflater, ViewGroup parent, String screenId, Bundle args) {
        // Once a screen exists, the base method is skipped entirely, so later builds neither reset
        // the error view nor start another tutorial load.
        if (screen == null){
            screen = super.createTutorialView(inflater, parent, screenId, args);
        }
        return (TutorialScreen) screen;
    }

    @Override
    public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup parent, String screenId, Bundle args){
        return createTutorialView(inflater, parent, screenId, args);
    }

    protected static class TutorialPagerAdapter extends FragmentStatePagerAdapter {

        private final List<TutorialData> tutorials;

        public TutorialPagerAdapter(FragmentManager fm, List<TutorialData> tutorials) {
            super(fm);
            // A null list becomes an empty one, so getCount returns 0 and the pager shows no
            // pages.
            if (tutorials == null) {
                this.tutorials = new ArrayList<>();
            } else {
                this.tutorials = tutorials;
            }
        }

        @Override
        public Fragment getItem(int position) {
            final TutorialData data = tutorials.get(position);
            return TutorialPageFragment.newInstance(data.getBody(), data.getTitle());
        }

        @Override
        public int getCount() {
            return tutorials.size();
        }

    }//fin de classe TutorialPagerAdapter
}
