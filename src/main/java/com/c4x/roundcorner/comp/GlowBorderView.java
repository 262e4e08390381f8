/*
 * Draws a light that circles a rounded-rectangle border. A square bitmap filled with a mirrored
 * diagonal gradient is rotated about the view's centre on each frame. An alpha mask shaped like
 * the border stroke then keeps the light only on the stroke. configure must run first: refresh
 * sizes the square from the border's extent, then builds the mask and the gradient bitmap that
 * onDraw reads. The colour setters only rebuild the gradient once configure has set size.
 * startAnimation drives redraws from a Timer thread, and each onDraw advances the angle by speed
 * degrees.
 */
package com.c4x.roundcorner.comp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 圆角边框上旋转的渐变光效
 */
public class GlowBorderView extends View {

    /**
     * Side of the square light bitmap and of the drawing layer; it stays 0 until configure runs.
     */
    private int size;
    private Paint paint = new Paint();
    /**
     * Degrees added per frame; at one frame per 50 ms, 3° per frame gives a full turn in 120
     * frames, about 6 s.
     */
    private int speed = 3;
    private int angle = 0;

    private Bitmap lightBitmap;
    private Bitmap maskBitmap;

    private Paint shaderPaint;

    private int foreColor = 0xff66aaff;
    private int backColor = 0xff000000;

    private int width = 980;
    private int height = 1820;

    private int lightWidth = 10;
    private int cornerRadius = 20;

    /**
     * DST_IN keeps what is already in the layer only where the mask is opaque, scaled by the
     * mask's alpha.
     */
    private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    private Timer timer;

    public GlowBorderView(Context context) {
        this(context, null, 0);
    }

    public GlowBorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void configure(int width, int height, int lightWidth, int cornerRadius) {
        this.width = width;
        this.height = height;
        this.lightWidth = lightWidth;
        // Moves the radius in by half the stroke, so the radius applies to the stroke's centre
        // line. For example, 20 with a light width of 10 becomes 15, and 4 with 10 gives -1, which
        // is clamped to 0.
        cornerRadius = cornerRadius - lightWidth / 2;
        this.cornerRadius = cornerRadius <= 0 ? 0 : cornerRadius;
        refresh();
    }

    private void refresh() {
        // Diagonal of the border's extent, so the square still covers the whole view at any angle.
        // For configure(980, 1820, 10, 20): sqrt(1005² + 1845²) ≈ 2101, and the margin below makes
        // 2151.
        size = (int) Math.round(Math.sqrt((width + lightWidth + cornerRadius) * (width + lightWidth + cornerRadius) + (height + lightWidth + cornerRadius) * (height + lightWidth + cornerRadius)));
        size = size + 50;
        paint.setFilterBitmap(false);
        updateMask(width, height, lightWidth);
        updateGradient(width, height, lightWidth);
    }

    public void setColors(int foreColor, int backColor) {
        this.foreColor = foreColor;
        this.backColor = backColor;
        if (size > 0) {
            updateGradient(width, height, lightWidth);
        }
    }

    public void setForeColor(int color) {
        foreColor = color;
        if (size > 0) {
            updateGradient(width, height, lightWidth);
        }
    }

    public void setBackColor(int color) {
        backColor = color;
        if (size > 0) {
            updateGradient(width, height, lightWidth);
        }
    }

    public void setLightWidth(int lightWidth) {
        this.lightWidth = lightWidth;
        if (width > 0 && width > 0) {
            updateMask(width, height, this.lightWidth);
        }
    }

    public void startAnimation() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so it uses postInvalidate, which
                // schedules the redraw on the UI thread.
                postInvalidate();
            }
        }, 0, 50);
    }

    public void stopAnimation() {
        timer.cancel();
    }

    private void updateMask(int width, int height, int lightWidth) {
        if (maskBitmap != null) {
            maskBitmap.recycle();
        }
        maskBitmap = createMask(width, height, lightWidth);
    }

    private void updateGradient(int width, int height, int lightWidth) {
        if (lightBitmap != null) {
            lightBitmap.recycle();
        }
        shaderPaint = new Paint();
        // The gradient vector spans a quarter of the square on each axis, and MIRROR repeats it
        // back and forth. The square's diagonal therefore holds four back-to-fore ramps that
        // alternate in direction.
        Shader shader = new LinearGradient(0, 0, size / 4, size / 4, backColor, foreColor, Shader.TileMode.MIRROR);
        shaderPaint.setShader(shader);
        lightBitmap = createLightBitmap(width + lightWidth, height + lightWidth);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.clipRect(0, 0, width, height);
        // The layer is a size-by-size square centred on the view, matching where the light bitmap
        // is drawn. With width 980 and size 2151 it spans x from -585 to 1565.
        int srcLayer = canvas.saveLayer((width - size) / 2, (height - size) / 2, width + (size - width) / 2, height + (size - height) / 2, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        canvas.save();
        // Rotates about the view's centre. The new angle is stored afterwards, so this frame uses
        // the angle from the previous call.
        canvas.rotate(angle, width / 2, height / 2);
        angle = (angle + speed) % 360;
        canvas.drawBitmap(lightBitmap, (width - size) / 2, (height - size) / 2, paint);
        canvas.restore();
        // 只保留边框遮罩范围内的光效
        paint.setXfermode(xfermode);
        // The mask is drawn unrotated after restore, so only the light moves while the border
        // stays in place.
        canvas.drawBitmap(maskBitmap, 0, 0, paint);
        paint.setXfermode(null);
        canvas.restoreToCount(srcLayer);
    }

    private Bitmap createMask(int width, int height, int lightWidth) {
        Bitmap bitmap = Bitmap.createBitmap(width + 1, height + 1, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(lightWidth);
        paint.setStyle(Paint.Style.STROKE);
        Path path = new Path();
        // The rectangle is inset by the stroke width and then shifted by half of it. The stroke,
        // which straddles the path, then lies inside the mask bitmap; with width 980 and light
        // width 10 the path's edges sit at x 5 and 976.
        path.addRoundRect(0, 0, width - lightWidth + 1, height - lightWidth + 1, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.translate(lightWidth / 2, lightWidth / 2);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    private Bitmap createLightBitmap(int width, int height) {
        // Both sides use size, so the square matches the layer bounds that onDraw rotates.
        lightBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(lightBitmap);
        canvas.drawRect(0, 0, size, size, shaderPaint);
        return lightBitmap;
    }
}
