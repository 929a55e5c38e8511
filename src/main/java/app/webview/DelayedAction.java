/*
 * Runnable posted by the activity's splash sequence, where the action code picks the step. 0 marks
 * the page ready, 1 marks the minimum splash time as passed, and any other value removes the
 * splash view.
 */
package app.webview;

import android.view.View;

import ng.com.startbench.rider.MainActivity;

/**
 * Splash sequence callbacks. action selects which step fires:
 *   0 = page-ready fail-safe (9s), 1 = min splash elapsed (2.6s), 2 = final fade removal.
 */
public final class DelayedAction implements Runnable {
    public final int action;
    public final MainActivity activity;
    public DelayedAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // tryHideSplash needs both flags set, so whichever of steps 0 and 1 runs last is
                // the one that actually hides the splash.
                activity.pageReady = true; activity.tryHideSplash(); break;
            case 1:
                activity.minSplashElapsed = true; activity.tryHideSplash(); break;
            default:
                activity.splashView.setVisibility(View.GONE);
        }
    }
}
