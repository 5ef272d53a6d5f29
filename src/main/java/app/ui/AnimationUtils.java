/*
 * Static helpers that fade a View in or out with its ViewPropertyAnimator, plus shared
 * interpolator instances. Each fade first cancels any running animation on the view and skips work
 * if the view is already in the target state. Otherwise it forces the starting alpha, applies the
 * optional delay, duration and interpolator, and installs a listener that settles visibility and
 * alpha.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

public abstract class AnimationUtils {
    public static final Interpolator BOUNCE;
    public static final Interpolator DECELERATE_FAST;
    public static final Interpolator DEFAULT_INTERPOLATOR;
    /**
     * Evaluates to 150 ms.
     */
    public static final long DEFAULT_DURATION = Math.max(25L, 150L);
    public static final Interpolator LINEAR = new LinearInterpolator();
    public static final Interpolator ACCELERATE = new AccelerateInterpolator();
    public static final Interpolator DECELERATE = new DecelerateInterpolator();
    public static final Interpolator OVERSHOOT = new OvershootInterpolator();

    static {
        BOUNCE = new BounceInterpolator();
        // Same instance as ACCELERATE, not a separate interpolator.
        DEFAULT_INTERPOLATOR = ACCELERATE;
        DECELERATE_FAST = new DecelerateInterpolator();
    }

    public static void fadeIn(View view, long duration) {
        // Passes no start delay, the animator's own interpolator and no callback.
        AnimationUtils.fadeInWithOptions(view, duration, 0, null, null);
    }

    // A duration of -1 keeps the animator's default duration
    public static void fadeInWithOptions(final View view, long duration, int startDelay, Interpolator interpolator, AnimationCallback animationCallback) {
        ViewPropertyAnimator viewPropertyAnimator = view.animate();
        // Cancelling first stops a running fade-out, whose cancel listener hides the view and sets
        // alpha 0 before the check below runs, so the fade-in then proceeds.
        viewPropertyAnimator.cancel();
        // Already visible at full alpha: nothing to animate and no listener is set.
        if (!(view.getVisibility() == View.VISIBLE && view.getAlpha() == 1.0f)) {
            // Starting from 0 means even a half-faded view fades in from fully transparent.
            view.setAlpha(0.0f);
            viewPropertyAnimator.alpha(1.0f);
            viewPropertyAnimator.setStartDelay(startDelay);
            if (duration != -1) {
                viewPropertyAnimator.setDuration(duration);
            }
            if (interpolator != null) {
                viewPropertyAnimator.setInterpolator(interpolator);
            }
            viewPropertyAnimator.setListener(new AnimatorListenerAdapter(){

                @Override
                public void onAnimationCancel(Animator animator) {
                    // A cancelled fade-in jumps to fully opaque rather than stopping midway.
                    view.setAlpha(1.0f);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationStart(Animator animator) {
                    // Visibility is set on start, so a view that was GONE or INVISIBLE stays
                    // hidden during any start delay.
                    view.setVisibility(View.VISIBLE);
                }
            });
            viewPropertyAnimator.start();
        }
    }

    public static void fadeOut(View view, long duration) {
        // Ends with the view GONE, with no delay or custom interpolator.
        AnimationUtils.fadeOutWithOptions(view, duration, 0, null, null, true);
    }

    // When gone is set the view ends up GONE, otherwise INVISIBLE
    public static void fadeOutWithOptions(final View view, long duration, int startDelay, Interpolator interpolator, AnimationCallback animationCallback, final boolean gone) {
        ViewPropertyAnimator viewPropertyAnimator = view.animate();
        viewPropertyAnimator.cancel();
        // Skips a view that is already hidden and fully transparent; a visible view, or a hidden
        // one with alpha above 0, still runs.
        if (!(view.getVisibility() != View.VISIBLE && view.getAlpha() == 0.0f)) {
            // Forcing alpha 1 first makes every fade-out start from fully opaque.
            view.setAlpha(1.0f);
            viewPropertyAnimator.alpha(0.0f);
            viewPropertyAnimator.setStartDelay(startDelay);
            if (duration != -1) {
                viewPropertyAnimator.setDuration(duration);
            }
            if (interpolator != null) {
                viewPropertyAnimator.setInterpolator(interpolator);
            }
            viewPropertyAnimator.setListener(new AnimatorListenerAdapter(){

                @Override
                public void onAnimationCancel(Animator animator) {
                    // A cancelled fade-out also jumps to fully transparent.
                    view.setVisibility(gone ? View.GONE : View.INVISIBLE);
                    view.setAlpha(0.0f);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Visibility changes only at the end, so the view stays VISIBLE while it
                    // fades.
                    view.setVisibility(gone ? View.GONE : View.INVISIBLE);
                }

                @Override
                public void onAnimationStart(Animator animator) {
                }
            });
            viewPropertyAnimator.start();
        }
    }

    public static abstract class AnimationCallback {
    }

}
