/*
 * Colour palette view: onSizeChanged builds three gradient paints sized to the view, onDraw layers
 * them, and onTouchEvent turns each down or move point into a colour with colorAt. A touch marks
 * the point, stores the colour and reports it to the listener. colorAt works out the same HSV
 * value that the layered gradients show at that point.
 */
package com.c4x.roundcorner.comp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 调色板：横向为色相，上半部分由白渐变到纯色，下半部分由纯色渐变到黑。
 * A touch picks the colour under the finger, keeps the selected colour's alpha, marks the point
 * and reports the colour through onColorTouch.
 */
public class ColorPickerView extends View {
    /**
     * Red at both ends makes the hue band wrap. With null positions, the seven stops are spread
     * evenly across the width.
     */
    private static final int[] HUES = {
            Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    private int selectedColor = Color.BLACK;
    private OnColorTouchListener colorTouchListener;

    private Paint huePaint;
    private Paint whitePaint;
    private Paint blackPaint;
    private Paint markPaint;
    /**
     * A negative markX means nothing has been touched yet, so no circle is drawn.
     */
    private float markX = -1, markY = -1;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(4);
        markPaint.setColor(Color.WHITE);
        markPaint.setShadowLayer(2, 0, 0, Color.BLACK);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradients span the current width and height, so they are rebuilt here on each size
        // change.
        huePaint = new Paint();
        huePaint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
        whitePaint = new Paint();
        whitePaint.setShader(new LinearGradient(0, 0, 0, h / 2f, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        blackPaint = new Paint();
        blackPaint.setShader(new LinearGradient(0, h / 2f, 0, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before the first size change the paints are null, so nothing is drawn.
        if (huePaint == null) return;
        int w = getWidth(), h = getHeight();
        canvas.drawRect(0, 0, w, h, huePaint);
        canvas.drawRect(0, 0, w, h / 2f, whitePaint);
        canvas.drawRect(0, h / 2f, w, h, blackPaint);
        if (markX >= 0) {
            canvas.drawCircle(markX, markY, 12, markPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Stops a scrolling parent from taking over the gesture while a colour is being
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The point is clamped to the view, so a drag past an edge keeps the edge colour.
                markX = Math.max(0, Math.min(event.getX(), getWidth()));
                markY = Math.max(0, Math.min(event.getY(), getHeight()));
                selectedColor = colorAt(markX, markY);
                invalidate();
                if (colorTouchListener != null) {
                    colorTouchListener.onColorTouch(selectedColor);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The colour drawn at (x, y): hue from x; above the middle saturation grows from 0 at the top,
     * below it brightness falls to 0 at the bottom. The alpha of the selected colour is kept.
     */
    private int colorAt(float x, float y) {
        // The cap keeps the hue below 360. Example: with width 720 and x 360, the hue is 0.5 × 360
        // = 180.
        float hue = Math.min(x / Math.max(getWidth(), 1), 0.9999f) * 360f;
        float fy = y / Math.max(getHeight(), 1);
        // Example with height 1000: y 250 gives fy 0.25, so saturation is 0.5 and value 1. y 750
        // gives fy 0.75, so saturation is 1 and value 0.5.
        float[] hsv = fy < 0.5f ? new float[]{hue, fy * 2f, 1f} : new float[]{hue, 1f, 2f - fy * 2f};
        // Only the RGB part comes from the palette. An alpha of 0x80 in the selected colour stays
        // 0x80 in the result.
        return (Color.HSVToColor(hsv) & 0x00ffffff) | (selectedColor & 0xff000000);
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setSelectedColor(int color) {
        // Moves no mark and reports nothing; it sets the alpha that later touches keep.
        selectedColor = color;
    }

    public void setOnColorTouchListener(OnColorTouchListener listener) {
        colorTouchListener = listener;
    }

    public interface OnColorTouchListener {
        void onColorTouch(int color);
    }
}
