package com.ralnotor.troposphere.utils;

import android.view.View;

/**
 * Fades of views, with a callback when they end.
 */
public final class AnimUtils {
    /** Hears of the end of a fade. */
    public static class AnimationCallback {
        public void onAnimationEnd() {
        }
    }

    private AnimUtils() {
    }

    /** Shows view and fades it in from transparent after delayMs. */
    public static void fadeIn(View view, int durationMs, int delayMs, final AnimationCallback callback) {
        if (view == null) {
            callback.onAnimationEnd();
            return;
        }
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(durationMs).setStartDelay(delayMs).withEndAction(callback::onAnimationEnd);
    }

    /** Fades view out and then hides it. */
    public static void fadeOut(final View view, int durationMs, final AnimationCallback callback) {
        if (view == null) {
            callback.onAnimationEnd();
            return;
        }
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(durationMs).setStartDelay(0).withEndAction(() -> {
            view.setVisibility(View.GONE);
            callback.onAnimationEnd();
        });
    }
}
