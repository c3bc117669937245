/*
 * Runs a setup wizard view that shows either progress with an animated background and path, or an
 * error layout with two buttons. setProgress and showError switch between the two states through
 * setContentVisible. A click on either button calls onNext or onCancel on the WizardListener and
 * then posts a switch back to the progress state. startAnimation builds the animated vector once
 * and starts an AnimatorSet that fades the background out and in and restarts itself when it ends;
 * release() removes the set's listeners, which ends that restart loop.
 */
package com.welvelia.android.theme.common.view.screen;

import pt.meo.android.smarthome.R;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.theme.ui.BaseToolbarManager;
import com.welvelia.android.theme.helper.ThemeUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WizardScreen extends BaseScreen {

    private static final Logger LOG = LoggerFactory.getLogger(WizardScreen.class);

    public interface WizardListener {
        public void onNext();
        public void onCancel();
    }

    protected final AnimatorSet animatorSet;
    protected AnimatedVectorDrawableCompat animatedVector;
    private final ImageView welcomeIcon;
    private final ImageView animatedBackground;
    private final ImageView animatedPath;
    private final ImageView topLeftImage;
    private final View progressWrapper;
    private final ProgressBar progressBar;
    private final TextView mainText;
    private final TextView stepText;
    private final TextView positiveButton;
    private final TextView negativeButton;
    private final ViewGroup errorLayout;
    private final TextView errorText;

    private WizardListener wizardListener = null;

    public WizardScreen(Activity activity, LayoutInflater inflater, ViewGroup parent, BaseToolbarManager themeController) {
        super(activity, inflater, parent, R.layout.theme_wizard, themeController);
        animatorSet = new AnimatorSet();
        welcomeIcon = (ImageView) view.findViewById(R.id.theme_wizard_welcome_icon);
        animatedBackground = (ImageView) view.findViewById(R.id.theme_wizard_animated_background);
        animatedPath = (ImageView) view.findViewById(R.id.theme_wizard_animated_path);
        topLeftImage = (ImageView) view.findViewById(R.id.theme_wizard_image_top_left);
        progressWrapper = view.findViewById(R.id.theme_wizard_progress_wrapper);
        progressBar = (ProgressBar) view.findViewById(R.id.theme_wizard_progress_bar);
        // With a maximum of 100, setProgress values read as percentages: 40 fills 40% of the bar.
        progressBar.setMax(100);
        mainText = (TextView) view.findViewById(R.id.theme_wizard_main);
        stepText = (TextView) view.findViewById(R.id.theme_wizard_step);
        errorLayout = (ViewGroup) view.findViewById(R.id.theme_wizard_error_layout);
        errorText = (TextView) view.findViewById(R.id.theme_wizard_error_text);
        positiveButton = (TextView) view.findViewById(R.id.theme_button_bar_positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( wizardListener != null ) {
                    wizardListener.onNext();
                }
                // The return to the progress state is posted, so it runs after onNext has returned
                // and overrides any error layout shown synchronously inside it.
                positiveButton.post(new Runnable() {
                    @Override
                    public void run() {
                        setContentVisible(true);
                    }
                });
            }
        });
        negativeButton = (TextView) view.findViewById(R.id.theme_button_bar_negative);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( wizardListener != null ) {
                    wizardListener.onCancel();
                }
                // Any view's post reaches the same UI thread queue, so posting through
                // positiveButton here acts as posting through negativeButton would.
                positiveButton.post(new Runnable() {
                    @Override
                    public void run() {
                        setContentVisible(true);
                    }
                });
            }
        });
        ThemeUtils.applyBottomNavPadding((ViewGroup)view);
    }

    private void setTextOrHide(TextView textView, int stringId) {
        // Only positive ids count: showError(msg, R.string.x, 0) shows the positive button with
        // that text and hides the negative one.
        if (stringId > 0 ) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(stringId);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * True shows the progress, background, path and welcome icon and hides the error layout; false
     * does the exact opposite, so the two states never overlap.
     */
    private void setContentVisible(boolean content) {
        if ( content ) {
            progressWrapper.setVisibility(View.VISIBLE);
            animatedBackground.setVisibility(View.VISIBLE);
            animatedPath.setVisibility(View.VISIBLE);
            welcomeIcon.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        } else {
            progressWrapper.setVisibility(View.GONE);
            animatedBackground.setVisibility(View.GONE);
            animatedPath.setVisibility(View.GONE);
            welcomeIcon.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An id of 0 leaves that image as it was; an animFrames resource is started only when it
     * decodes to an AnimationDrawable.
     */
    public void setImages(int welcomeIconId, int topLeftIconId, int animFrames) {
        if ( welcomeIconId != 0 ) {
            welcomeIcon.setImageResource(welcomeIconId);
        }
        if ( topLeftIconId != 0 ) {
            topLeftImage.setImageResource(topLeftIconId);
        }
        if ( animFrames != 0 ) {
            try {
                animatedPath.setImageResource(animFrames);
                if ( animatedPath.getDrawable() instanceof AnimationDrawable) {
                    ((AnimationDrawable) animatedPath.getDrawable()).start();
                }
            } catch (OutOfMemoryError er) {
            }

        }
    }

    public void setProgress(final int progress, final String step) {
        // Calling setProgress always returns to the progress state, hiding any error shown before.
        setContentVisible(true);
        progressBar.setProgress(progress);
        stepText.setText(step);
    }

    public void setListener(WizardListener wizardListener) {
        this.wizardListener = wizardListener;
    }

    public void showError(CharSequence errorMessage, int positiveButtonId, int cancelButtonId) {
        setContentVisible(false);
        // A null message falls back to the generic theme_wizard_error_header text.
        if ( errorMessage != null ) {
            errorText.setText(errorMessage);
        } else {
            errorText.setText(R.string.theme_wizard_error_header);
        }
        setTextOrHide(positiveButton, positiveButtonId);
        setTextOrHide(negativeButton, cancelButtonId);
    }

    public void startAnimation() {
        // The drawable is created only on the first call; later calls reuse it along with the
        // background image set at the same time.
        if ( animatedVector == null ) {
            animatedVector = AnimatedVectorDrawableCompat.create(activity, R.drawable.theme_wizard_animated_path_animated_vector);
            animatedPath.setImageDrawable(animatedVector);
            animatedBackground.setImageResource(R.drawable.theme_wizard_animation_bg);
        }
        // The guard stops a second call from starting the set again while either animation is
        // running; if create returned null, nothing starts.
        if ( animatedVector != null && !animatedVector.isRunning() && !animatorSet.isRunning()) {
            ObjectAnimator appearAnim = ObjectAnimator.ofFloat(animatedBackground, "alpha", 0f, 1f);
            appearAnim.setStartDelay(2300);
            appearAnim.setDuration(300);
            appearAnim.setInterpolator(new DecelerateInterpolator());

            ObjectAnimator disappearAnim = ObjectAnimator.ofFloat(animatedBackground, "alpha", 1f, 0f);
            disappearAnim.setDuration(400);
            disappearAnim.setInterpolator(new AccelerateInterpolator());

            // One cycle is a 400 ms fade-out, then a 2300 ms delay and a 300 ms fade-in, about
            // 3000 ms before onAnimationEnd restarts it.
            animatorSet.playSequentially(disappearAnim, appearAnim);
            animatorSet.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // restart the sequence so the background keeps fading out and in
                    animatedBackground.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posting runs start on a later pass of the UI loop instead of inside
                            // the set's own end callback.
                            animatorSet.start();
                        }
                    });
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Stopping before starting rewinds the vector, so each cycle begins its path
                    // animation from the start.
                    animatedVector.stop();
                    animatedVector.start();
                }
            });
            animatorSet.start();
        }

    }

    @Override
    public void release() {
        super.release();
        positiveButton.setOnClickListener(null);
        negativeButton.setOnClickListener(null);
        // Without listeners, the current cycle ends without being restarted; the click handlers
        // are cleared just above.
        animatorSet.removeAllListeners();
    }
}
