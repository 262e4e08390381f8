/*
 * Draws one filled corner mask inside the view's radius-by-radius top-left square: the area
 * between the chosen corner of that square and a quarter circle of that radius, painted in
 * roundColor. setLocation chooses the corner and the setters only store values, so callers
 * invalidate the view to redraw it.
 */
package com.c4x.roundcorner.comp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RoundCornerView extends View {

	/**
	 * Names the corner of the square that the filled area covers.
	 */
	public enum Corner {
		LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM
	}

	private Corner location;
	/**
	 * Both the side of the drawn square and the arc radius, in pixels; zero draws nothing visible.
	 */
	private int roundRadius;
	private int roundColor = Color.BLACK;

	private Paint paint;

	/**
	 * location stays null until setLocation is called, and it must be set before the first draw
	 * because onDraw switches on it.
	 */
	public RoundCornerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public RoundCornerView(Context context) {
		this(context, null, 0);
	}

	public void setRoundColor(int color) {
		this.roundColor = color;
	}

	public void setRoundRadius(int radius) {
		this.roundRadius = radius;
	}

	public void setLocation(Corner corner) {
		this.location = corner;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The paint is refreshed on every draw, so a color set since the last frame takes effect.
		updatePaint();
		switch (location) {
			case LEFT_TOP:
				drawTopLeftCorner(canvas);
				break;
			case LEFT_BOTTOM:
				drawBottomLeftCorner(canvas);
				break;
			case RIGHT_TOP:
				drawTopRightCorner(canvas);
				break;
			case RIGHT_BOTTOM:
				drawBottomRightCorner(canvas);
				break;
			default:
				break;
		}
	}

	/**
	 * Path runs from (0,0) down to (0,r), then 90 degrees along the circle centred at (r,r) up to
	 * (r,0), then back to (0,0); with r = 20 this fills the part of the 20x20 square outside that
	 * circle near (0,0).
	 */
	private void drawTopLeftCorner(Canvas canvas) {
		Path path = new Path();

		path.moveTo(0.0f, 0.0f);
		path.lineTo(0.0f, roundRadius);
		path.arcTo(new RectF(0, 0, 2 * roundRadius, 2 * roundRadius), 180,
			90);
		path.lineTo(0.0f, 0.0f);

		canvas.drawPath(path, paint);
	}

	/**
	 * Uses the circle centred at (0,r), from its top point (0,0) to (r,r); the fill sits at the
	 * top-right corner (r,0).
	 */
	private void drawTopRightCorner(Canvas canvas) {
		Path path = new Path();

		path.moveTo(roundRadius, 0);
		path.lineTo(0, 0);
		path.arcTo(new RectF(-roundRadius, 0, roundRadius, 2 * roundRadius),
			270, 90);
		path.lineTo(roundRadius, 0);

		canvas.drawPath(path, paint);
	}

	/**
	 * Uses the circle centred at (r,0), from (r,r) round to (0,0); the fill sits at the
	 * bottom-left corner (0,r).
	 */
	private void drawBottomLeftCorner(Canvas canvas) {
		Path path = new Path();
		path.moveTo(0, roundRadius);
		path.lineTo(roundRadius, roundRadius);
		path.arcTo(
			new RectF(0, -roundRadius, 2 * roundRadius, roundRadius), 90,
			90);
		path.lineTo(0, roundRadius);
		canvas.drawPath(path, paint);
	}

	/**
	 * Uses the circle centred at (0,0), from (r,0) to (0,r); the fill sits at the bottom-right
	 * corner (r,r).
	 */
	private void drawBottomRightCorner(Canvas canvas) {
		Path path = new Path();
		path.moveTo(roundRadius, roundRadius);
		path.lineTo(roundRadius, 0);
		path.arcTo(new RectF(-roundRadius, -roundRadius, roundRadius,
						roundRadius), 0,
				90);
		path.lineTo(roundRadius, roundRadius);

		canvas.drawPath(path, paint);
	}

	/**
	 * The paint is created once; anti-aliasing smooths the curved edge.
	 */
	private void updatePaint() {
		if (paint == null) {
			paint = new Paint();
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setAntiAlias(true);
		}
		paint.setColor(this.roundColor);
	}
}
