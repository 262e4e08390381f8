/*
 * Draws a filled blue circle whose radius swells and shrinks at the left edge or at screenWidth,
 * at a chosen height. start creates one ValueAnimator on the first call and reuses it afterwards;
 * later calls only change centerY. Each animation frame stores the radius and invalidates the
 * view, and onDraw paints only while running is true. When the animation ends naturally, the
 * finish listener fires. A cancel sets a flag first, so the end that follows it does not call the
 * listener.
 */
package com.c4x.roundcorner.comp;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * 水波纹效果
 */
public class RippleView extends View {

    /**
     * Cached once, so drawRipple does not parse the colour string on every frame.
     */
    private static final int RIPPLE_COLOR = Color.parseColor("#03A9F4");

    private boolean running = false;
    private boolean cancelled = false;
    private float radius;
    private float centerY;
    private int screenWidth;
    private ValueAnimator animator;
    private Paint paint;
    /**
     * 0 draws at the left edge (x = 0); any other value draws at x = screenWidth.
     */
    private int site;

    private OnAnimFinishListener finishListener;

    public RippleView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (running) {
            drawRipple(canvas);
        }
    }

    public void setScreenWidth(int width) {
        this.screenWidth = width;
    }

    public void setSite(int site) {
        this.site = site;
    }

    public void setOnAnimFinishListener(OnAnimFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    public void start(float centerY) {
        this.centerY = centerY;
        if (animator == null) {
            // The keyframes 80, 400, 80 take the radius out and back over 1250 ms.
            // AccelerateInterpolator(2) maps time t to t⁴, so the 400 peak comes at about t = 0.84
            // (≈1051 ms), and the shrink back to 80 takes only the last ~200 ms.
            animator = ValueAnimator.ofFloat(80f, 400f, 80f);
            animator.setDuration(1250);
            animator.setInterpolator(new AccelerateInterpolator(2f));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    radius = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    running = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    running = false;
                    if (finishListener == null) {
                        return;
                    }

                    if (!cancelled) {
                        finishListener.onFinish();
                    }
                    // ValueAnimator calls onAnimationCancel before onAnimationEnd, so the flag set
                    // there is seen here and then reset for the next run.
                    cancelled = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

        animator.start();
    }

    public void cancel() {
        // The early return keeps a call before start, or after the run has ended, from touching
        // the animator.
        if (animator == null || !animator.isRunning()) {
            return;
        }
        animator.cancel();
    }

    private void drawRipple(Canvas canvas) {
        if (paint == null) {
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setAntiAlias(true);
            paint.setColor(RIPPLE_COLOR);
        }
        // Fades with size, from alpha 235 at radius 80 down to 155 at radius 400.
        paint.setAlpha(255 - (int) ((radius / 400f) * 100f));
        if (site == 0) {
            canvas.drawCircle(0, centerY, radius, paint);
        } else {
            canvas.drawCircle(screenWidth, centerY, radius, paint);
        }
    }

    public interface OnAnimFinishListener {
        void onFinish();
    }
}
