/*
 * A circular control whose outer ring shows value within minValue to maxValue as a clockwise arc
 * from the top, with a dot at its end. The inner disc works as a button. On ACTION_DOWN,
 * onTouchEvent picks between a drag (touch on the ring near the dot) and a press (touch inside the
 * ring). It sets dragging or pressed, which later touch events and the draw colours read. Any
 * listener may return a string that replaces the centre text, and null keeps the current text.
 * onMeasure sets radius, which drawing and hit-testing both rely on.
 */
package com.c4x.roundcorner.comp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 圆形进度按钮：外圈可拖动调整进度，内圈可点击
 */
public class RoundButtonView extends View {

    private float maxValue = 100;
    private float minValue = 0;
    private float value = 10;

    private float radius = 0;

    private int defaultSize;

    private int progressColor = Color.parseColor("#00b8d4");
    private int activeProgressColor = Color.parseColor("#00a8c4");
    private int backgroundColor = Color.LTGRAY;
    private int fillColor = Color.LTGRAY;
    private int textColor = Color.BLACK;

    private boolean dragging = false;
    private boolean pressed = false;

    private OnProgressDownListener downListener;
    private OnProgressDragListener dragListener;
    private OnProgressUpListener upListener;
    private OnButtonTouchListener touchListener;
    private View.OnClickListener clickListener;

    private PointF touchPoint = new PointF(0, 0);

    private String text = "";
    private float textSize;
    private Paint circlePaint;
    private Paint progressPaint;
    private Paint textPaint;
    private float strokeWidth;
    /**
     * getWidth, getHeight and radius are all 0 while fields are set up, so this starts at (0, 0).
     * drawProgress overwrites it with the arc's end point.
     */
    private float[] thumbPosition = new float[]{getWidth() / 2, getHeight() / 2 - radius};
    private Path progressPath = new Path();
    private PathMeasure pathMeasure = new PathMeasure();
    private Rect textBounds = new Rect();

    public RoundButtonView(Context context) {
        this(context, null);
    }

    public RoundButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDimens();
    }

    private void initDimens() {
        textSize = spToPx(16);
        defaultSize = (int) spToPx(150);
        strokeWidth = spToPx(8);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = measureDimension(heightMeasureSpec);
        int width = measureSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
        width = width > height ? height : width;
        // Half the smaller side minus 1.31 stroke widths leaves room for the ring and the dot. At
        // a scaled density of 2: defaultSize 300, stroke 16.5 and radius 150 - 21.6 = 128.4, and
        // the dot reaches at most 128.4 + 10.2 = 138.6.
        radius = width / 2.f - strokeWidth * 1.31f;
    }

    /**
     * EXACTLY uses the offered size. UNSPECIFIED falls back to defaultSize (150sp), and AT_MOST
     * to defaultSize within the parent's limit.
     */
    private int measureSize(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(defaultSize, specSize);
        } else if (specMode == MeasureSpec.UNSPECIFIED) {
            result = defaultSize;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Height follows the same rule as width.
     */
    private int measureDimension(int measureSpec) {
        return measureSize(measureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        drawText(canvas);
        // Drawing the progress last puts the arc and dot over the ring and the text.
        drawProgress(canvas);
    }

    private void drawBackground(Canvas canvas) {
        if (circlePaint == null) {
            circlePaint = new Paint();
            circlePaint.setAntiAlias(true);
            circlePaint.setStrokeWidth(strokeWidth / 2f);
        }
        // A press fills the whole disc with fillColor; otherwise only a ring half the stroke width
        // is drawn.
        if (pressed) {
            circlePaint.setColor(fillColor);
            circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            circlePaint.setColor(backgroundColor);
            circlePaint.setStyle(Paint.Style.STROKE);
        }
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, circlePaint);
    }

    private void drawProgress(Canvas canvas) {
        if (progressPaint == null) {
            progressPaint = new Paint();
            progressPaint.setAntiAlias(true);
            progressPaint.setStrokeWidth(strokeWidth);
            progressPaint.setStrokeCap(Paint.Cap.ROUND);
        }
        if (dragging) {
            progressPaint.setColor(activeProgressColor);
            progressPaint.setShadowLayer(5f, 0, 0, Color.DKGRAY);
        } else {
            progressPaint.setColor(progressColor);
            progressPaint.clearShadowLayer();
        }
        float value = (this.value - minValue) / (maxValue - minValue);
        // Maps the fraction onto 0.1° to 359.9°, so the arc never has zero sweep or closes into a
        // full circle. The minimum value draws 0.1° and the maximum 359.9°.
        float angle = value * 359.8f + 0.1f;
        progressPath.reset();
        progressPath.moveTo(getWidth() / 2, getHeight() / 2 - radius);
        // A start angle of -90° is twelve o'clock, and a positive sweep runs clockwise on screen.
        progressPath.arcTo(new RectF(getWidth() / 2 - radius, getHeight() / 2 - radius, getWidth() / 2 + radius, getHeight() / 2 + radius), -90, angle, true);
        pathMeasure.setPath(progressPath, false);
        // Sampling the path at its full length gives the arc's end point, where the dot is drawn.
        pathMeasure.getPosTan(pathMeasure.getLength(), thumbPosition, null);
        progressPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(progressPath, progressPaint);
        progressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawCircle(thumbPosition[0], thumbPosition[1], strokeWidth * 0.618f, progressPaint);
    }

    private void drawText(Canvas canvas) {
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(textColor);
            textPaint.setTextSize(textSize);
        }
        float textWidth = textPaint.measureText(text);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // Centres the text horizontally by its advance width. Putting the baseline half the
        // glyph-bounds height below the middle roughly centres it vertically.
        canvas.drawText(text, (getWidth() - textWidth) / 2f, (getHeight() + textBounds.height()) / 2, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        float x = location[0] + getWidth() / 2.f;
        // The centre is taken in screen coordinates to match getRawX/getRawY. This keeps
        // hit-testing consistent even if the view moves while a gesture is in progress.
        float y = location[1] + getHeight() / 2.f;
        PointF centerPoint = new PointF(x, y);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchPoint.set(event.getRawX(), event.getRawY());
                float distance = distance(centerPoint, touchPoint);
                // The ring band spans radius ± strokeWidth. With radius 128.4 and stroke 16.5,
                // distances from 111.9 to 144.9 count as the ring, and anything closer counts as
                // the inner button.
                if (distance >= radius - strokeWidth && distance <= radius + strokeWidth) {
                    float angle = angle(centerPoint, touchPoint);
                    float newValue = minValue + (maxValue - minValue) * angle;
                    // A drag starts only within 5% of the range from the current value, that is
                    // near the dot. With range 0–100 and value 10, a touch at 13 starts a drag and
                    // a touch at 20 does not. A down that is not consumed returns false, so the
                    // rest of that gesture is not delivered here.
                    if (Math.abs(newValue - value) <= (maxValue - minValue) * 0.05f) {
                        dragging = true;
                        value = newValue;
                        if (downListener != null) {
                            String tmp = downListener.onProgressDown(this, value);
                            if (tmp != null) {
                                text = tmp;
                            }
                        }
                        invalidate();
                        return true;
                    }
                } else if (distance < (radius - strokeWidth)) {
                    pressed = true;
                    if (touchListener != null) {
                        String tmp = touchListener.onPressDown(this);
                        if (tmp != null) {
                            text = tmp;
                        }
                    }
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    touchPoint.set(event.getRawX(), event.getRawY());
                    float angle = angle(centerPoint, touchPoint);
                    float newValue = this.minValue + (this.maxValue - this.minValue) * angle;
                    // Keeps the value from jumping across the top of the ring. With range 0–100,
                    // moving from 95 past twelve o'clock to 2 gives 100. The value stays at 100
                    // while the finger remains below 30, because each move compares against the
                    // stored 100.
                    if (this.value > this.minValue + (this.maxValue - this.minValue) * 0.7f
                            && newValue <= this.minValue + (this.maxValue - this.minValue) * 0.3f) {
                        newValue = this.maxValue;
                    }
                    // The mirror case: moving back past the top from 5 to 97 gives 0.
                    if (newValue > this.minValue + (this.maxValue - this.minValue) * 0.7f
                            && this.value <= this.minValue + (this.maxValue - this.minValue) * 0.3f) {
                        newValue = this.minValue;
                    }
                    this.value = newValue;
                    if (dragListener != null) {
                        String tmp = dragListener.onProgressDrag(this, value);
                        if (tmp != null) {
                            text = tmp;
                        }
                    }
                    invalidate();
                    return true;
                }
                break;
            // A cancel, such as a parent taking the gesture over, ends a drag or press as a lift
            // does, but never clicks.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    if (upListener != null) {
                        String tmp = upListener.onProgressUp(this, value);
                        if (tmp != null) {
                            text = tmp;
                        }
                    }
                    invalidate();
                } else if (pressed) {
                    pressed = false;
                    // The lift position is read here so the click test below uses where the finger
                    // left the screen.
                    touchPoint.set(event.getRawX(), event.getRawY());
                    if (touchListener != null) {
                        String tmp = touchListener.onPressUp(this);
                        if (tmp != null) {
                            text = tmp;
                        }
                    }
                    // Press-up listeners always fire, but onClick fires only if the finger is
                    // lifted within the circle radius.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && distance(centerPoint, touchPoint) <= radius) {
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

    private float distance(PointF startPoint, PointF endPoint) {
        float ex = endPoint.x - startPoint.x;
        float ey = endPoint.y - startPoint.y;
        return (float) Math.sqrt(ex * ex + ey * ey);
    }

    private float angle(PointF startPoint, PointF endPoint) {
        float ex = (endPoint.x - startPoint.x);
        float ey = (endPoint.y - startPoint.y);
        // atan2 is in radians from the +x axis, and screen y points down, so it grows clockwise.
        // Dividing by 2π gives turns in (-0.5, 0.5], and adding 0.25 moves zero to the top. Right
        // gives 0.25, bottom 0.5, left 0.75 and top 0.
        float angle = (float) ((Math.atan2(ey, ex) / 2.0f / Math.PI) + 0.25f);
        if (ex < 0 && ey < 0) {
            // The upper-left quarter would give -0.25 to 0. Adding a full turn gives 0.75 to 1
            // instead; for example, (-1, -1) gives -0.125 + 1 = 0.875.
            angle += 1.0f;
        }
        return angle;
    }

    public boolean isTouching() {
        return pressed || dragging;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        // Lowering the maximum clamps the current value. setValue itself does not clamp.
        if (value > maxValue) {
            value = maxValue;
        }
        // circlePaint is created on the first draw, so before that there is nothing on screen to
        // refresh.
        if (circlePaint != null) {
            invalidate();
        }
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
        if (value < minValue) {
            value = minValue;
        }
        if (circlePaint != null) {
            invalidate();
        }
    }

    public void setValue(float value) {
        this.value = value;
        if (circlePaint != null) {
            invalidate();
        }
    }

    public float getValue() {
        return value;
    }

    public void setText(String text) {
        this.text = text;
        if (textPaint != null) {
            invalidate();
        }
    }

    public String getText() {
        return text;
    }

    /**
     * The stored colour is applied when textPaint is created lazily, if that has not happened yet.
     */
    public void setTextColor(int color) {
        textColor = color;
        if (textPaint != null) {
            textPaint.setColor(color);
            invalidate();
        }
    }

    /**
     * Converts the size from sp to pixels, applied now if the text paint exists or at the first
     * draw otherwise.
     */
    public void setTextSize(float sizeBySp) {
        textSize = spToPx(sizeBySp);
        if (textPaint != null) {
            textPaint.setTextSize(textSize);
            invalidate();
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        // One colour serves both the idle ring and the pressed fill. super is not called, so the
        // View's own background is not changed.
        fillColor = color;
        if (circlePaint != null) {
            circlePaint.setColor(color);
            invalidate();
        }
    }

    public void setOnButtonTouchListener(OnButtonTouchListener lst) {
        this.touchListener = lst;
    }

    @Override
    public void setOnClickListener(View.OnClickListener lst) {
        // Kept locally without calling super, so clicks come only from onTouchEvent, when a press
        // is lifted inside the circle.
        this.clickListener = lst;
    }

    public void setOnProgressDownListener(OnProgressDownListener lst) {
        this.downListener = lst;
    }

    public void setOnProgressDragListener(OnProgressDragListener lst) {
        this.dragListener = lst;
    }

    public void setOnProgressUpListener(OnProgressUpListener lst) {
        this.upListener = lst;
    }

    private float spToPx(float sp) {
        // Adds 0.5 so that an int cast rounds to the nearest pixel; callers that keep the float
        // still carry the extra half pixel, as in 8 sp at density 2 giving 16.5.
        return sp * (getResources().getDisplayMetrics().scaledDensity) + 0.5f;
    }

    public interface OnProgressDownListener {
        String onProgressDown(View v, float value);
    }

    public interface OnProgressDragListener {
        String onProgressDrag(View v, float value);
    }

    public interface OnProgressUpListener {
        String onProgressUp(View v, float value);
    }

    public interface OnButtonTouchListener {
        String onPressDown(View v);

        String onPressUp(View v);
    }
}
