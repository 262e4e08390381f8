/*
 * Scales a bitmap so that its width matches the view's measured width, with the height following
 * the bitmap's aspect ratio. It then makes the view's measured height equal that scaled height.
 * setBitmapFit keeps the source bitmap, and each onMeasure scales again from that source. A bitmap
 * set before the first measure is applied at that measure.
 */
package com.c4x.roundcorner.comp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * 图片等宽显示
 */
public class WidthFitImageView extends AppCompatImageView {

    private Bitmap fitBitmap;

    public WidthFitImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WidthFitImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.fitBitmap != null) {
            fitToWidth();
        }
    }

    /**
     * 等宽显示图片
     */
    public void setBitmapFit(Bitmap bitmap) {
        this.fitBitmap = bitmap;
        if (this.fitBitmap == null) {
            setImageBitmap(null);
        } else {
            fitToWidth();
        }
    }

    private void fitToWidth() {
        // Before the first measure the width is 0, so scaling waits for onMeasure.
        if (getMeasuredWidth() <= 0) {
            return;
        }
        int bitmapHeight = fitBitmap.getHeight();
        int bitmapWidth = fitBitmap.getWidth();
        // For example, a 540×300 bitmap in a view 1080 wide gives a scale of 2, so the view shows
        // 1080×600.
        float scale = (float) getMeasuredWidth() / (float) bitmapWidth;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap scaledBitmap = Bitmap.createBitmap(fitBitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
        setImageBitmap(scaledBitmap);
        if (scaledBitmap.getHeight() != getMeasuredHeight()) {
            // Replaces the height chosen by super.onMeasure so the view wraps the scaled picture
            // exactly, for example 600 in the case above.
            setMeasuredDimension(getMeasuredWidth(), scaledBitmap.getHeight());
        }
    }
}
