/*
 * Draws a circular knob control: a ring or filled disc, a progress arc with a round handle whose
 * sweep follows mValue between minValue and maxValue, and either centred text or a spinning
 * bitmap. onMeasure sets radius from the smaller side, and onDraw paints the ring, then the centre
 * content, then the arc on top. onTouchEvent turns screen-space touches into either a drag of the
 * value along the ring or a press of the centre disc. Listener callbacks may return a string that
 * replaces the centre text, and they are skipped in easter-egg mode. That mode loads a bitmap
 * through EasterEggHelper and runs an endless ObjectAnimator whose ticks turn the bitmap faster
 * the further the value sits from the midpoint.
 */
package com.c4x.roundcorner.comp.round_button_view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import easteregg.assets.image.bitmap.loader.EasterEggHelper;

public class RoundButtonView extends View {

    // 特性数据
    public float minValue = 0f;
    public float maxValue = 100f;
    public float strokeWidth;          // 线条宽度 (PX)
    public float textSize;             // 文本大小 (PX)
    public float radius = 0;           // 半径 (PX)
    public int defaultSize;            // 默认大小 (PX)
    public int progressColor = Color.parseColor("#00b8d4");
    public int progressColorActive =   Color.parseColor("#00a8c4");
    public int backgroundColor = 0xffCCCCCC;
    public int pressedBackgroundColor = 0xffCCCCCC;
    public int textColor = Color.BLACK;

    // 状态变量
    public boolean isDragging = false;
    /**
     * A down on the ring sets isDragging and a down inside the ring sets isPressed, never both;
     * the up or cancel branch clears whichever one was set.
     */
    public boolean isPressed = false;
    /**
     * Holds the last touch in raw screen coordinates, the same space as the centre that
     * onTouchEvent builds from getLocationOnScreen.
     */
    public PointF touchPoint = new PointF(0, 0);
    public String text = "";
    public float mValue = 10;          // 当前值

    // 触摸监听
    public OnProgressDownListener onProgressDownListener;
    public OnProgressUpListener onProgressUpListener;
    public OnProgressDragListener onProgressDragListener;
    public OnButtonTouchListener onButtonTouchListener;
    public OnClickListener clickListener;

    public Paint progressPaint;        // 绘制进度环行跟光标
    public Paint circlePaint;          // 绘制环行底面
    public Paint textPaint;            // 绘制文字

    public Context mContext;

    // ----------------------------------  恶趣味  ---------------------------------------

    public Bitmap bitmap;

    public EasterEggHelper easterEggHelper;

    /**
     * Only becomes true once a bitmap is loaded, because setEasterEggMode refuses to turn it on
     * otherwise; onDraw then draws the bitmap instead of the text.
     */
    public boolean easterEggMode = false;

    /**
     * Degrees, kept between 0 and 360, that drawEasterEgg rotates the canvas by; each animator
     * tick moves it.
     */
    public float rotateAngle = 0;

    public ObjectAnimator rotateAnimator;

    public Rect srcRect;

    public Rect dstRect;

    // ----------------------------------  恶趣味mmm趣味  ---------------------------------------

    public RoundButtonView(Context context) {
        this(context, null);
    }

    public RoundButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // Runs after super because spToPx needs getResources.
        initSizes();
    }

    public final void initSizes() {
        // With scaledDensity 2: textSize 32.5, defaultSize (int) 300.5 = 300 and strokeWidth 16.5.
        textSize = spToPx(16);
        defaultSize = (int) spToPx(150);
        strokeWidth = spToPx(8);
    }

    public final float distance(PointF start, PointF end) {
        float x1 = start.x, y1 = start.y, x2 = end.x, y2 = end.y;
        return (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    // 终点相对起点的角度比例 (0~1)，从正上方顺时针计算
    public final float angle(PointF start, PointF end) {
        float x1 = start.x, y1 = start.y, x2 = end.x, y2 = end.y;
        float k = y2 - y1;
        float h = x2 - x1;
        // atan2 of the screen offset (y grows downward) divided by 2π, plus 0.25, puts straight up
        // at 0, right at 0.25, down at 0.5 and left at 0.75.
        float insideAngle = (float) (Math.atan2(k, h) / 2 / Math.PI + 0.25);
        // In the upper-left quarter the sum is negative, so adding 1 keeps the result in 0 to 1;
        // e.g. offset (-1, -1) gives -0.375 + 0.25 = -0.125, then 0.875.
        if (h < 0 && k < 0) {
            insideAngle += 1;
        }
        return insideAngle;
    }

    /******************************  状态 Query  **************************************/

    public boolean isActive() {
        return isPressed || isDragging;
    }

    public boolean isEasterEggMode() {
        return easterEggMode;
    }

    public void loadEasterEgg() {
        // Any earlier bitmap is recycled before a new one is loaded.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        bitmap = easterEggHelper.loadBitmap();
        if (bitmap == null) {
            // setEasterEggMode returns at once when the mode is already off, so this call only
            // turns off a mode that is currently on.
            setEasterEggMode(false);
        } else {
            //图片资源的范围
            srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            //放图片的区域, set in drawEasterEgg from the laid-out size
            dstRect = new Rect();
            if (rotateAnimator == null) {
                // ObjectAnimator calls setEasterEggRotateDegress by reflection on every frame; the
                // 0 to 360 value it passes is ignored there, so the animator only serves as an
                // endless frame clock.
                rotateAnimator = ObjectAnimator.ofInt(this, "EasterEggRotateDegress", 0, 360);
                rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
                rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
                rotateAnimator.setInterpolator(new LinearInterpolator());
            }
            // A reload keeps the one animator instead of starting a second.
            if (!rotateAnimator.isRunning()) {
                rotateAnimator.start();
            }
        }
    }

    public String getText() {
        return text;
    }

    public float getValue() {
        return mValue;
    }

    /******************************  自定义方法 Action  **************************************/

    public final void drawCircle(Canvas canvas) {
        // The paint is built once, so its stroke width is half of strokeWidth as it stood at the
        // first draw.
        if (circlePaint == null) {
            circlePaint = new Paint();
            circlePaint.setAntiAlias(true);
            circlePaint.setStrokeWidth(strokeWidth / 2);
        }

        // Pressed shows a filled disc; otherwise only an outline ring is drawn.
        if (isPressed) {
            circlePaint.setColor(pressedBackgroundColor);
            circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            circlePaint.setColor(backgroundColor);
            circlePaint.setStyle(Paint.Style.STROKE);
        }
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, circlePaint);
    }

    /**
     * Each drawProgress overwrites this with the arc's end point; the starting values are taken at
     * construction, before any layout.
     */
    public float[] knobPosition = new float[]{getWidth() / 2f, getHeight() / 2f - radius};
    public Path arcPath = new Path();
    public PathMeasure pathMeasure = new PathMeasure();

    public final int measureHeight(int heightMeasureSpec) {
        return measureSize(heightMeasureSpec);
    }

    public final void drawProgress(Canvas canvas) {
        if (progressPaint == null) {
            progressPaint = new Paint();
            progressPaint.setAntiAlias(true);
            progressPaint.setStrokeWidth(strokeWidth);
            progressPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        if (isDragging) {
            progressPaint.setColor(progressColorActive);
            progressPaint.setShadowLayer(5, 0, 0, Color.DKGRAY);
        } else {
            progressPaint.setColor(progressColor);
            progressPaint.clearShadowLayer();
        }

        float angleOffset = 0.1f;
        // The sweep runs from 0.1° at minValue to 359.9° at maxValue, so the arc is never empty;
        // e.g. value 25 of 0 to 100 gives 0.1 + 89.95 = 90.05°, putting the handle near three
        // o'clock.
        float sweepAngle = angleOffset + (359.8f * ((mValue - minValue) / (maxValue - minValue)));
        arcPath.reset();
        arcPath.moveTo(getWidth() / 2f, getHeight() / 2f - radius);
        // Starting at -90° puts the arc's start at twelve o'clock; a positive sweep goes clockwise
        // on screen.
        arcPath.arcTo(new RectF(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius),
                -90f, sweepAngle, true);
        pathMeasure.setPath(arcPath, false);
        // getPosTan at the full path length yields the arc's end point, where the handle is drawn.
        pathMeasure.getPosTan(pathMeasure.getLength(), knobPosition, null);

        progressPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(arcPath, progressPaint);

        progressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // FILL_AND_STROKE adds half the stroke width, so the handle reaches 0.618 + 0.5 = 1.118
        // stroke widths out from the ring line.
        canvas.drawCircle(knobPosition[0], knobPosition[1], strokeWidth * 0.618f, progressPaint);
    }

    public final int measureSize(int measureSpec) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        switch (mode) {
            // AT_MOST keeps defaultSize within the offered size; UNSPECIFIED returns defaultSize.
            case MeasureSpec.AT_MOST:
                result = Math.min(defaultSize, size);
                break;
            case MeasureSpec.UNSPECIFIED:
                result = defaultSize;
                break;
            case MeasureSpec.EXACTLY:
                result = size;
                break;
            default:
                // Modes other than the three known ones measure as 0.
                result = 0;
                break;
        }
        return result;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring goes first so that the centre content and the progress arc are painted over it.
        drawCircle(canvas);
        if (!easterEggMode) {
            drawText(canvas);
        } else {
            drawEasterEgg(canvas);
        }
        drawProgress(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The local named width holds the height spec's result and is passed as the measured
        // height, so each dimension follows its own spec.
        int width = measureHeight(heightMeasureSpec);
        int height = measureSize(widthMeasureSpec);
        setMeasuredDimension(height, width);
        // The 1.31-stroke margin covers the handle's 1.118-stroke reach beyond the arc; e.g. a 300
        // by 400 view with strokeWidth 16.5 gives 150 - 21.6 ≈ 128.4.
        radius = (height <= width ? height : width) / 2f - strokeWidth * 1.31f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int[] location = new int[2];
        // The centre is put in screen coordinates so it can be compared with getRawX and getRawY.
        getLocationOnScreen(location);
        PointF centerPoint = new PointF(location[0] + getWidth() / 2f, location[1] + getHeight() / 2f);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchPoint.set(event.getRawX(), event.getRawY());
                float downDistance = distance(centerPoint, touchPoint);
                // The grab band spans one stroke width on each side of the ring line.
                if (downDistance >= radius - strokeWidth && downDistance <= radius + strokeWidth) {
                    float newValue = (angle(centerPoint, touchPoint) * (maxValue - minValue)) + minValue;
                    // A drag starts only near the current value, within 5% of the range; with
                    // range 0 to 100 and value 10, a touch at fraction 0.12 (12) starts it, while
                    // one at 0.5 (50) does not.
                    if (!(Math.abs(newValue - mValue) > (maxValue - minValue) * 0.05f)) {
                        isDragging = true;
                        mValue = newValue;
                        if (!easterEggMode && onProgressDownListener != null) {
                            String progressText = onProgressDownListener.onProgressDown(this, mValue);
                            if (progressText != null) {
                                text = progressText;
                            }
                        }
                        invalidate();
                        return true;
                    }
                } else if (downDistance < radius - strokeWidth) {
                    isPressed = true;
                    if (!easterEggMode && onButtonTouchListener != null) {
                        String texButtonText = onButtonTouchListener.onTouchDown(this);
                        if (texButtonText != null) {
                            text = texButtonText;
                        }
                    }
                    invalidate();
                    return true;
                }
                // A down that neither starts a drag nor presses returns false, so the view gets no
                // more events from that gesture.
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    touchPoint.set(event.getRawX(), event.getRawY());
                    float newValue = (angle(centerPoint, touchPoint) * (maxValue - minValue)) + minValue;
                    // Crossing twelve o'clock is held at an end instead of jumping across the
                    // range; with range 0 to 100, moving from 90 to a raw 5 sets maxValue, and
                    // moving from 20 to a raw 95 sets minValue.
                    if (mValue > minValue + (maxValue - minValue) * 0.7f &&
                            newValue <= minValue + (maxValue - minValue) * 0.3f) {
                        newValue = maxValue;
                    }
                    if (newValue > minValue + (maxValue - minValue) * 0.7f &&
                            mValue <= minValue + (maxValue - minValue) * 0.3f) {
                        newValue = minValue;
                    }
                    mValue = newValue;
                    if (!easterEggMode && onProgressDragListener != null) {
                        String progressText = onProgressDragListener.onProgressDrag(this, mValue);
                        if (progressText != null) {
                            text = progressText;
                        }
                    }
                    invalidate();
                    return true;
                }
                break;
            // A cancel, such as a parent scroll container taking the gesture over, ends a drag or
            // press as a lift does, but never clicks.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A drag ends on up or cancel and reports the final value; no click follows a
                // drag.
                if (isDragging) {
                    isDragging = false;
                    if (!easterEggMode && onProgressUpListener != null) {
                        String progressText = onProgressUpListener.onProgressUp(this, mValue);
                        if (progressText != null) {
                            text = progressText;
                        }
                    }
                    invalidate();
                } else if (isPressed) {
                    isPressed = false;
                    // The lift point is recorded so the click test below measures where the finger
                    // left the screen.
                    touchPoint.set(event.getRawX(), event.getRawY());
                    if (!easterEggMode && onButtonTouchListener != null) {
                        String touchButtonText = onButtonTouchListener.onTouchUp(this);
                        if (touchButtonText != null) {
                            text = touchButtonText;
                        }
                    }
                    // The click fires only if the lift lands within radius of the centre;
                    // lifting on the outer half of the ring or beyond skips it.
                    if (!easterEggMode && event.getActionMasked() == MotionEvent.ACTION_UP
                            && distance(centerPoint, touchPoint) <= radius) {
                        if (clickListener != null) {
                            clickListener.onClick(this);
                        }
                    }
                    invalidate();
                }
                break;
        }
        return false;
    }

    public final void drawEasterEgg(Canvas canvas) {
        // The canvas turns about the view centre, so the bitmap spins in place.
        canvas.rotate(rotateAngle, getWidth() / 2f, getHeight() / 2f);
        // The bitmap is scaled into a square of side radius centred on the view; e.g. a radius of
        // 128 gives a 128 by 128 box.
        dstRect.set(getWidth() / 2 - (int) radius / 2, getHeight() / 2 - (int) radius / 2,
                getWidth() / 2 + (int) radius / 2, getHeight() / 2 + (int) radius / 2);
        // circlePaint exists here because onDraw always runs drawCircle first.
        canvas.drawBitmap(bitmap, srcRect, dstRect, circlePaint);
        // Turning back restores the canvas, so drawProgress is not rotated.
        canvas.rotate(-rotateAngle, getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * 绘制文字
     *
     * @param canvas Canvas
     */
    public final void drawText(Canvas canvas) {
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(textColor);
            textPaint.setTextSize(textSize);
        }

        float textWidth = textPaint.measureText(text);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        // The text is centred horizontally by its advance width, and the baseline sits half the
        // glyph height below the middle, which centres the glyph bounds vertically.
        canvas.drawText(text, (getWidth() - textWidth) / 2, (getHeight() +
                textBounds.height()) / 2f, textPaint);
    }

    public final float spToPx(float sp) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The 0.5 makes an int cast round to nearest; e.g. 150 sp at scaledDensity 3 gives 450.5,
        // cast to 450.
        return sp * metrics.scaledDensity + 0.5f;
    }

    public Rect textBounds = new Rect();

    /******************************  OverWrite Methods  ****************************************/

    @Override
    public void setBackgroundColor(int color) {
        // Both the normal and the pressed colour take the value, and super is not called, so the
        // View's own background stays as it was.
        backgroundColor = pressedBackgroundColor = color;
        if (circlePaint != null) {
            circlePaint.setColor(color);
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the rotation that leaving the window paused.
        if (easterEggMode) {
            // rotateAnimator exists whenever easterEggMode is true, since the mode turns on only
            // after loadEasterEgg succeeded and created it.
            rotateAnimator.resume();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A paused animator lets go of this view, which the endless rotation would hold.
        if (rotateAnimator != null) {
            rotateAnimator.pause();
        }
        super.onDetachedFromWindow();
    }

    public void setEasterEggMode(boolean easterEggMode) {
        // Asking for the current mode does nothing.
        if (this.easterEggMode == easterEggMode) {
            return;
        }

        // Only the first activation creates the helper; if prepare fails the mode stays off, and
        // later calls take the other branches and stay off while no bitmap is loaded.
        if (easterEggMode && easterEggHelper == null) {
            easterEggHelper = new EasterEggHelper(mContext);
            if (!easterEggHelper.prepare()) {
                return;
            }
            else {
                loadEasterEgg();
            }
        } else if (easterEggMode && rotateAnimator != null) {
            // Turning the mode on again resumes the rotation that turning it off paused.
            rotateAnimator.resume();
        } else if (!easterEggMode && rotateAnimator.isRunning()) {
            // Turning the mode off pauses the rotation; the bitmap stays loaded for a later
            // turn-on.
            rotateAnimator.pause();
        }
        // Without a loaded image the mode stays off, so onDraw never draws a missing bitmap.
        if (easterEggMode && bitmap == null) {
            return;
        }
        this.easterEggMode = easterEggMode;

    }

    @Keep
    public void setEasterEggRotateDegress(int degress) {
        float angularVelocity;
        // The rotation speed per tick is 80° times the square of the offset from the midpoint over
        // the midpoint; with range 0 to 100, value 100 gives 80°, 75 gives 20°, 50 gives 0, and
        // values below 50 turn the other way.
        float offSet = mValue - (maxValue + minValue) / 2;
        if (offSet >= 0) {
            angularVelocity = (float) Math.pow(offSet / ((maxValue + minValue) / 2), 2) * 80;
            rotateAngle += angularVelocity;
            // One subtraction or addition of 360 is enough because a single step never exceeds 80°
            // when the value stays inside 0 to 100.
            if (rotateAngle > 360) {
                rotateAngle -= 360;
            }
        } else if (offSet < 0) {
            angularVelocity = (float) Math.pow((-offSet) / ((maxValue + minValue) / 2), 2) * 80;
            rotateAngle -= angularVelocity;
            if (rotateAngle < 0) {
                rotateAngle += 360;
            }
        }
        invalidate();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        // Shrinking the range pulls the current value down to the new maximum.
        if (this.mValue > maxValue) {
            this.mValue = maxValue;
        }
        // Redraws are asked for only after the first draw has created the paint; before that the
        // first onDraw picks up the new value anyway.
        if (circlePaint != null) {
            invalidate();
        }
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
        // Raising the minimum pulls the current value up to it.
        if (this.mValue < minValue) {
            this.mValue = minValue;
        }
        if (circlePaint != null) {
            invalidate();
        }
    }

    public void setOnButtonTouchListener(OnButtonTouchListener onButtonTouchListener) {
        this.onButtonTouchListener = onButtonTouchListener;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    public void setOnProgressDownListener(OnProgressDownListener onProgressDownListener) {
        this.onProgressDownListener = onProgressDownListener;
    }

    public void setOnProgressDragListener(OnProgressDragListener onProgressDragListener) {
        this.onProgressDragListener = onProgressDragListener;
    }

    public void setOnProgressUpListener(OnProgressUpListener onProgressUpListener) {
        this.onProgressUpListener = onProgressUpListener;
    }

    public void setText(String text) {
        this.text = text;
        if (textPaint != null) {
            invalidate();
        }
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        if (textPaint != null) {
            textPaint.setColor(textColor);
            invalidate();
        }
    }

    public void setTextSize(float textSize) {
        // The argument is in sp and is stored as pixels, the same unit initSizes uses.
        this.textSize = spToPx(textSize);
        if (textPaint != null) {
            textPaint.setTextSize(this.textSize);
            invalidate();
        }
    }

    public void setValue(float value) {
        this.mValue = value;
        if (circlePaint != null) {
            invalidate();
        }
    }

    /******************************  监听接口 Callbacks  **************************************/

    public interface OnButtonTouchListener {
        /**
         * Each callback's returned string, if not null, replaces the centre text; null keeps the
         * current text.
         */
        String onTouchDown(View view);

        String onTouchUp(View view);
    }

    public interface OnProgressDownListener {
        String onProgressDown(View view, float progress);
    }

    public interface OnProgressDragListener {
        String onProgressDrag(View view, float progress);
    }

    public interface OnProgressUpListener {
        String onProgressUp(View view, float progress);
    }
}
