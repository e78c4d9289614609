/*
 * setProgress starts a ValueAnimator from the bar's present progress to the target. On each frame
 * the bar is set to the animated value and the listener, if one is set, is told that value. Each
 * call builds and starts an animator of its own.
 */
package com.obtavan.bloodfriends.util;

import android.animation.ValueAnimator;
import android.widget.ProgressBar;

/**
 * Moves a ProgressBar from its current progress to a target over a fixed duration, reporting
 * every value it sets to the listener.
 */
public class ProgressBarAnimation {
    private ProgressBar progressBar;
    private long duration;
    private ProgressChangeListener listener;

    public interface ProgressChangeListener {
        void onProgressChanged(int progress);
    }

    public ProgressBarAnimation(ProgressBar progressBar, long duration) {
        this.progressBar = progressBar;
        this.duration = duration;
    }

    public void setProgressChangeListener(ProgressChangeListener listener) {
        this.listener = listener;
    }

    public void setProgress(int target) {
        // Starting from getProgress means a call made mid-animation continues from the value now
        // shown: if the bar shows 40, a call with 90 runs from 40 to 90.
        ValueAnimator animator = ValueAnimator.ofInt(progressBar.getProgress(), target);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofInt yields Integer values, so this cast unboxes the current frame's value.
                int progress = (int) animation.getAnimatedValue();
                progressBar.setProgress(progress);
                if (listener != null) {
                    listener.onProgressChanged(progress);
                }
            }
        });
        animator.start();
    }
}
