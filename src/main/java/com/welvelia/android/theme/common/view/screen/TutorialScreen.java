/*
 * Presents a paged tutorial: a ViewPager with a dot stepper, a close icon, a start button and an
 * error text, over an optional background image. The constructor wires both buttons to onClick. It
 * also adds a page listener that keeps the stepper, the close icon and the start button in step
 * with the selected page and forwards the position to the TutorialListener. setPagerAdapter sizes
 * the stepper and may fire onStart at once for an empty tutorial.
 */
package com.welvelia.android.theme.common.view.screen;

import pt.meo.android.smarthome.R;
import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelia.android.imageloader.ImageLoaderFactory;
import com.welvelia.android.theme.ui.BaseToolbarManager;
import com.welvelia.android.theme.widget.SFRDotStepperView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TutorialScreen extends BaseScreen implements View.OnClickListener {

    private static final Logger LOG = LoggerFactory.getLogger(TutorialScreen.class);

    public interface TutorialListener {
        public void onStart();
        public void onClose();
        public void onPageSelected(int position);
    }

    protected final ImageView backgroundImage;
    protected final ViewPager viewPager;
    protected final SFRDotStepperView stepper;
    protected final ImageView closeImage;
    protected final Button startButton;
    protected final TextView errorText;
    protected TutorialListener tutorialListener = null;

    protected final ViewPager.OnPageChangeListener pageListener;

    public TutorialScreen(Activity activity, LayoutInflater inflater, ViewGroup parent, BaseToolbarManager themeController) {
        super(activity, inflater, parent, R.layout.theme_tutorial_screen, themeController);
        backgroundImage = (ImageView) view.findViewById(R.id.theme_tutorial_background);
        viewPager = (ViewPager) view.findViewById(R.id.theme_tutorial_viewpager);
        stepper = (SFRDotStepperView) view.findViewById(R.id.theme_tutorial_stepper);
        closeImage = (ImageView) view.findViewById(R.id.theme_tutorial_close);
        startButton = (Button) view.findViewById(R.id.theme_tutorial_start);
        errorText = (TextView) view.findViewById(R.id.theme_tutorial_error_text);
        closeImage.setOnClickListener(this);
        startButton.setOnClickListener(this);
        pageListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //nothing
            }

            @Override
            public void onPageSelected(int position) {
                // The stepper's max count was set from the same adapter in setPagerAdapter, so
                // positions line up with its dots.
                stepper.setPage(position);
                // the start button replaces the close icon on the last page
                if (viewPager.getAdapter().getCount() - 1 == position) {
                    // With four pages, position 3 hides the close icon and shows the start button;
                    // positions 0 to 2 do the reverse.
                    closeImage.setVisibility(View.GONE);
                    startButton.setVisibility(View.VISIBLE);
                } else {
                    closeImage.setVisibility(View.VISIBLE);
                    startButton.setVisibility(View.GONE);
                }
                if ( tutorialListener != null ) {
                    tutorialListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // nothing
            }
        };
        viewPager.addOnPageChangeListener(pageListener);
    }

    public void setBackgroundResource(int backgroundResId) {
        // A resource id of 0 hides the background instead of loading anything.
        if ( backgroundResId == 0 ) {
            backgroundImage.setVisibility(View.GONE);
        } else {
            ImageLoaderFactory.getInstance(activity)
                    .load(backgroundResId)
                    .fitCenter()
                    .into(backgroundImage);
        }
    }

    public void setPagerAdapter(PagerAdapter adapter) {
        viewPager.setAdapter(adapter);
        // A null adapter sets the stepper to zero dots.
        stepper.setMaxCount(adapter != null ? adapter.getCount() : 0);
        // An empty tutorial skips straight to onStart when a listener is set. In every other case,
        // including a null adapter or no listener yet, the close icon is shown. The listener
        // therefore has to be set before the adapter for the empty case to fire.
        if ( tutorialListener != null && adapter != null && adapter.getCount() == 0) {
            tutorialListener.onStart();
        } else {
            closeImage.setVisibility(View.VISIBLE);
        }
    }

    public void setListener(TutorialListener tutorialListener) {
        this.tutorialListener = tutorialListener;
    }

    public void setErrorVisible(boolean visible) {
        errorText.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The start button doubles as the error action: showing the error shows it, and hiding the
        // error hides it again, even on the last page.
        startButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if ( visible ) {
            showCloseLabel();
        }
    }

    public void showCloseLabel() {
        // Only the label changes; a click still comes from the theme_tutorial_start id and so
        // still calls onStart.
        startButton.setText(R.string.theme_btn_close);
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this handler, so the view id decides between onClose and onStart;
        // clicks before a listener is set are dropped.
        int id = view.getId();
        if ( tutorialListener != null ) {
            if (id == R.id.theme_tutorial_close) {
                tutorialListener.onClose();
            } else if (id == R.id.theme_tutorial_start) {
                tutorialListener.onStart();
            }
        }
    }

    @Override
    public void release() {
        super.release();
        // While the activity is finishing, the pager keeps its adapter and page listener;
        // otherwise both are detached.
        if ( !activity.isFinishing()) {
            viewPager.removeOnPageChangeListener(pageListener);
            viewPager.setAdapter(null);
        }
        tutorialListener = null;
        startButton.setOnClickListener(null);
        closeImage.setOnClickListener(null);
    }
}
