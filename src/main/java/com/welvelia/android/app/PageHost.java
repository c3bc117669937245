/*
 * Callbacks for a component that builds and hosts named pages. It creates each page's view from a
 * name and arguments, picks one of four layouts for it, and lists the permissions it needs. It
 * also receives page lifecycle, configuration, result and action events, plus key events through
 * KeyEvent.Callback.
 */
package com.welvelia.android.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface PageHost extends KeyEvent.Callback {

    public enum PageLayout {
        HUB,
        INNER,
        OUTER,
        INNER_RIGHT;
    }

    View createPageView(LayoutInflater layoutInflater, ViewGroup viewGroup, String name, Bundle args);

    String[] getPermissions();

    PageLayout getLayoutFor(String name, Bundle args);

    void onPageConfigChanged(Configuration configuration, boolean changed);

    void onPagePaused();

    void onPageResumed();

    void onPageReady();

    void onPageResult(int requestCode, int resultCode, Intent data);

    void onPageDestroyed();

    void onPageAction(String action);

}
