/*
 * Runs when the splash entrance animation ends. Unless the splash has already been dismissed, it
 * starts an endless rotation of the hat and stores it on the activity, where tryHideSplash and
 * onDestroy can cancel it.
 */
package app.webview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import ng.com.startbench.rider.MainActivity;

/**
 * Once the entrance animation finishes, starts a continuous spin on the hat
 * until the splash is dismissed.
 */
public final class SpinnerAnimatorListener extends AnimatorListenerAdapter {
    public final MainActivity activity;
    public SpinnerAnimatorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Skipped once the splash is finished, because tryHideSplash has already done its cancel
        // and a new spin would only turn a hidden view.
        if (!activity.splashFinished) {
            activity.spinnerAnimator = ObjectAnimator.ofFloat(activity.splashHat, View.ROTATION, 0f, 360f);
            // Each turn is 360 degrees over 1100 ms, with a 500 ms delay before the first turn;
            // RESTART with infinite repeats starts every turn again from 0.
            activity.spinnerAnimator.setDuration(1100);
            activity.spinnerAnimator.setStartDelay(500);
            activity.spinnerAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            activity.spinnerAnimator.setRepeatCount(ValueAnimator.INFINITE);
            activity.spinnerAnimator.setRepeatMode(ObjectAnimator.RESTART);
            activity.spinnerAnimator.start();
        }
    }
}
