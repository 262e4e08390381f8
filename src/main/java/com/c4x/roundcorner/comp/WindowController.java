/*
 * Manages overlay windows added through WindowManager: four RoundCornerView squares at the screen
 * corners, a GlowBorderView border light and a RippleView animation. prepareWindows builds the
 * corner views and their LayoutParams on first use, then on every call recomputes their positions
 * from screenWidth, screenHeight, topOffset and radius. attachCorners adds the corner windows, and
 * updateLayout pushes new params to them once they are attached. Showing and hiding the light go
 * through MessageHandler, and showLightForSeconds uses a Timer to post the hide later. Screen
 * metrics should be set before attaching, because every position is derived from them.
 */
package com.c4x.roundcorner.comp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.c4x.roundcorner.R;
import com.c4x.roundcorner.ser.RoundService;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class WindowController {
	/**
	 * Index 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right, matching cornerParams;
	 * both arrays stay null until prepareWindows runs.
	 */
	private RoundCornerView[] cornerViews;
	private LayoutParams[] cornerParams;
	private GlowBorderView lightView;
	private RippleView animView;
	private Context mContext;
	private WindowManager windowManager;

	private Timer hideTimer;
	/**
	 * Created with the controller, so light messages run on the looper of the thread that
	 * constructed it.
	 */
	private MessageHandler handler = new MessageHandler(this);

	private int radius;
	private int screenWidth, screenHeight;
	private boolean lightShown = false;
	/**
	 * When true, only corners 0 and 1 are added or updated.
	 */
	private boolean cornersHidden;
	private int lightWidth = 10;
	private int roundColor = Color.BLACK;
	/**
	 * Vertical offset in pixels, applied to the top corners and to the light window.
	 */
	private int topOffset = 0;
	private boolean attached = false;

	private FinishCallback finishListener;

	private int lightColorFore;
	private int lightColorBack;
	private int site;

	public WindowController(Context context) {
		this.mContext = context;
	}

	/**
	 * prepareWindows must already have run, because cornerViews is dereferenced here;
	 * postInvalidate allows the call off the UI thread.
	 */
	public void setRoundColor(int color) {
		this.roundColor = color;

		for (int i = 0; i < 4; i++) {
			cornerViews[i].setRoundColor(color);
			cornerViews[i].postInvalidate();
		}
	}

	public int getRoundColor() {
		return this.roundColor;
	}

	/**
	 * Recomputes every corner's size and position and refreshes the window type before updating
	 * any attached windows.
	 */
	public void setRoundRadius(int value) {
		this.radius = value;
		updateLayout(true);
	}

	/**
	 * The new width is pushed only to an existing light view; otherwise showLightView applies it
	 * when it creates the view.
	 */
	public void setLightWidth(int value) {
		if (lightWidth != value) {
			lightWidth = value;
			if (lightView != null) {
				updateLightBounds();
			}
		}
	}

	public void setLightColorFore(int value) {
		if (lightColorFore != value) {
			lightColorFore = value;
			updateLightColors();
		}
	}

	public void setLightColorBack(int value) {
		if (lightColorBack != value) {
			lightColorBack = value;
			updateLightColors();
		}
	}

	public void setLightColors(int fore, int back) {

		if (lightColorFore != fore || lightColorBack != back) {
			lightColorFore = fore;
			lightColorBack = back;
			updateLightColors();
		}
	}

	public void setSite(int site) {
		this.site = site;
	}

	public void setCornersHidden(boolean hidden) {
		if (cornersHidden == hidden) {
			return;
		}
		// Only the bottom corners (indices 2 and 3) are toggled. Add or remove failures are
		// ignored, and the flag is stored even without a window manager or attached corners, so a
		// later attachCorners honours it.
		if (hidden) {
			// hide bottom corners
			if (windowManager != null) {
				for (int idx = 2; idx < 4; idx++) {
					try {
						windowManager.removeViewImmediate(cornerViews[idx]);
					} catch (Exception e) {
					}
				}
			}
		} else {
			// show bottom corners
			if (windowManager != null && attached) {
				for (int idx = 2; idx < 4; idx++) {
					try {
						windowManager.addView(cornerViews[idx],
							cornerParams[idx]);
					} catch (Exception e) {
					}
				}
			}
		}

		cornersHidden = hidden;
	}

	/**
	 * Flags are reset unless the offset was zero and stays zero. For example, 0 then 0 only moves
	 * the windows, while 0 then 24, or 24 then 24, also reapplies the window type.
	 */
	public void setScreenMetrics(int w, int h, int offset) {
		screenWidth = w;
		screenHeight = h;

		if (topOffset == offset && offset == 0) {
			updateLayout(false);
		} else {
			topOffset = offset;
			updateLayout(true);
		}
	}

	public void setFinishListener(FinishCallback listener) {
		finishListener = listener;
	}


	/**
	 * Adds a full-screen, untouchable RippleView overlay and starts it at centerY. The view is
	 * created once and reused, and its finish event is forwarded to finishListener.
	 */
	public void showAnimation(float centerY) {
		if (animView == null) {
			animView = new RippleView(mContext);
			animView.setOnAnimFinishListener(new RippleView.OnAnimFinishListener() {
				@Override
				public void onFinish() {
					if (finishListener != null) {
						finishListener.onAnimationFinished();
					}
				}
			});
		}

		LayoutParams lp = new LayoutParams();
		lp.format = PixelFormat.TRANSPARENT;
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.width = screenWidth;
		lp.height = screenHeight;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			lp.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			lp.type = LayoutParams.TYPE_SYSTEM_OVERLAY;
		}
		lp.flags =
			LayoutParams.FLAG_NOT_FOCUSABLE |
				LayoutParams.FLAG_NOT_TOUCHABLE |
				LayoutParams.FLAG_NOT_TOUCH_MODAL |
				LayoutParams.FLAG_LAYOUT_NO_LIMITS |
				LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				LayoutParams.FLAG_TRANSLUCENT_STATUS |
				LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
		windowManager.addView(animView, lp);

		animView.setSite(site);
		animView.setScreenWidth(screenWidth);
		animView.start(centerY);
	}

	public void hideAnimation() {
		// Removal failures, such as when the view is not in a window, are ignored.
		animView.cancel();
		try {
			windowManager.removeViewImmediate(animView);
		} catch (Exception e) {
		}
	}


	public void showLightForSeconds(int seconds) {
		handler.sendEmptyMessage(2);

		// Cancelling the previous timer means only the latest deadline hides the light. For
		// example, seconds = 5 schedules the hide after 5000 ms. A timer that fired cancels itself,
		// which ends its thread.
		if (hideTimer != null) {
			hideTimer.cancel();
		}

		final Timer timer = hideTimer = new Timer();
		hideTimer.schedule(new TimerTask() {
			public void run() {
				handler.sendEmptyMessage(1);
				timer.cancel();
			}
		}, seconds * 1000);
	}

	/**
	 * Message 2 shows the light and message 1 hides it; MessageHandler dispatches both.
	 */
	public void showLight() {
		handler.sendEmptyMessage(2);
	}

	public void hideLight() {
		handler.sendEmptyMessage(1);
	}

	@SuppressLint("RtlHardcoded")
	private void showLightView() {
		if (lightShown) {
			return;
		}

		if (lightView == null) {
			lightView = new GlowBorderView(mContext);
			lightView.setColors(
				lightColorFore, lightColorBack);
			lightView.setLightWidth(lightWidth);
		}

		updateLightBounds();

		LayoutParams lp = new LayoutParams();
		// The light window starts at topOffset and covers the remaining height; for example, a
		// height of 1920 with an offset of 60 gives a window 1860 pixels tall.
		lp.y = topOffset;
		lp.format = PixelFormat.TRANSPARENT;
		lp.width = screenWidth;
		lp.height = screenHeight - lp.y;
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			lp.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			lp.type = LayoutParams.TYPE_SYSTEM_OVERLAY;
		}
		lp.flags =
			LayoutParams.FLAG_NOT_FOCUSABLE |
				LayoutParams.FLAG_NOT_TOUCHABLE |
				LayoutParams.FLAG_NOT_TOUCH_MODAL |
				LayoutParams.FLAG_LAYOUT_NO_LIMITS |
				LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				LayoutParams.FLAG_TRANSLUCENT_STATUS |
				LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
		try {
			windowManager.addView(lightView, lp);
			lightView.startAnimation();
			lightShown = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateLightBounds() {
		if (lightView == null) return;

		// Uses the same height as the light window, along with the border width and the corner
		// radius.
		lightView.configure(
			screenWidth,
			screenHeight - topOffset,
			lightWidth, radius);
	}

	public void updateLightColors() {
		if (lightView == null) {
			return;
		}
		lightView.setColors(lightColorFore, lightColorBack);
	}

	/**
	 * lightShown is cleared even when removal fails, so the next show tries to add the view again.
	 */
	private void hideLightView() {
		if (lightView == null) {
			lightShown = false;
			return;
		}

		lightView.stopAnimation();

		try {
			// From KitKat, the attached check skips removing a view that is not in a window;
			// earlier releases attempt the removal and rely on the catch.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (lightView.isAttachedToWindow()) {
					windowManager.removeViewImmediate(lightView);
				}
			} else {
				windowManager.removeViewImmediate(lightView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lightShown = false;
		}
	}

	/**
	 * Adds corners 0 and 1, plus 2 and 3 unless cornersHidden is set. If any add throws, attached
	 * becomes false even though earlier corners may already be in windows.
	 */
	public boolean attachCorners() {
		prepareWindows(true);

		try {
			if (cornersHidden) {
				for (int i = 0; i < 2; i++) {
					windowManager.addView(cornerViews[i], cornerParams[i]);
				}
			} else {
				for (int i = 0; i < 4; i++) {
					windowManager.addView(cornerViews[i], cornerParams[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			attached = false;
			return false;
		}

		attached = true;
		return true;
	}

	/**
	 * Params are always recomputed, but windows are updated only after a successful attachCorners;
	 * update errors are ignored.
	 */
	public void updateLayout(boolean resetFlags) {
		prepareWindows(resetFlags);
		if (!attached) return;
		try {
			if (cornersHidden) {
				for (int i = 0; i < 2; i++) {
					windowManager.updateViewLayout(cornerViews[i],
						cornerParams[i]);
				}
			} else {
				for (int i = 0; i < 4; i++) {
					windowManager.updateViewLayout(cornerViews[i],
						cornerParams[i]);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Tries to remove all four corners whether or not they were added, ignoring failures; the
	 * light view is left in place.
	 */
	public void detachAll() {
		for (RoundCornerView cornerView : cornerViews) {
			try {
				windowManager.removeViewImmediate(cornerView);
			} catch (Exception e) {
			}
		}
		if (animView != null) {
			try {
				windowManager.removeViewImmediate(animView);
			} catch (Exception ignored) {
			}
		}
		attached = false;
	}

	private void prepareWindows(boolean resetFlags) {
		if (cornerViews == null) {
			cornerViews = new RoundCornerView[]{
				new RoundCornerView(mContext),
				new RoundCornerView(mContext),
				new RoundCornerView(mContext),
				new RoundCornerView(mContext),
			};

			cornerViews[0]
				.setLocation(RoundCornerView.Corner.LEFT_TOP);
			cornerViews[1]
				.setLocation(RoundCornerView.Corner.RIGHT_TOP);
			cornerViews[2]
				.setLocation(RoundCornerView.Corner.LEFT_BOTTOM);
			cornerViews[3]
				.setLocation(RoundCornerView.Corner.RIGHT_BOTTOM);
		}

		if (windowManager == null) {
			windowManager = (WindowManager) mContext.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		}

		// For params that already exist, resetFlags refreshes only the window type. The cover-nav
		// setting is read from RoundService when the context is one, and otherwise from the
		// default shared preferences.
		if (cornerParams != null && resetFlags) {
			boolean coverOnNav;
			if (mContext instanceof RoundService) {
				coverOnNav = ((RoundService) mContext).isCoverNav();
			} else {
				coverOnNav = PreferenceManager
					.getDefaultSharedPreferences(mContext)
					.getBoolean(mContext.getResources().getString(
						R.string.pref_key_cover_nav), false);

			}
			for (int i = 0; i < cornerViews.length; i++) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					cornerParams[i].type = LayoutParams.TYPE_APPLICATION_OVERLAY;
				} else {
					// Before Android O, the cover-nav setting chooses TYPE_TOAST over
					// TYPE_SYSTEM_OVERLAY.
					cornerParams[i].type = coverOnNav ?
						LayoutParams.TYPE_TOAST :
						LayoutParams.TYPE_SYSTEM_OVERLAY;
				}
			}
		}

		// The first call builds the params with their type taken from preferences; the reset block
		// above runs only when params already exist.
		if (cornerParams == null) {
			cornerParams = new LayoutParams[]{
				new LayoutParams(),
				new LayoutParams(),
				new LayoutParams(),
				new LayoutParams(),
			};

			boolean coverOnNav = PreferenceManager
				.getDefaultSharedPreferences(mContext)
				.getBoolean(mContext.getResources().getString(
					R.string.pref_key_cover_nav), false);
			for (int i = 0; i < cornerViews.length; i++) {
				cornerParams[i].gravity = Gravity.LEFT | Gravity.TOP;
				cornerParams[i].format = PixelFormat.TRANSPARENT;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					cornerParams[i].type = LayoutParams.TYPE_APPLICATION_OVERLAY;
				} else {
					cornerParams[i].type =
						coverOnNav ? LayoutParams.TYPE_TOAST :
							LayoutParams.TYPE_SYSTEM_OVERLAY;
				}
				cornerParams[i].flags =
					LayoutParams.FLAG_NOT_FOCUSABLE |
						LayoutParams.FLAG_NOT_TOUCHABLE |
						LayoutParams.FLAG_NOT_TOUCH_MODAL |
						LayoutParams.FLAG_LAYOUT_NO_LIMITS |
						LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						LayoutParams.FLAG_TRANSLUCENT_STATUS |
						LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
			}
		}

		// Each corner window is a radius-sized square flush with its corner, and only the top pair
		// moves with topOffset. Example: width 1080, height 1920, radius 40 and offset 0 put
		// top-right at (1040, 0), bottom-left at (0, 1880) and bottom-right at (1040, 1880).
		int top = cornerParams[0].y = topOffset;
		cornerParams[1].x = screenWidth - radius;
		cornerParams[1].y = top;
		cornerParams[2].x = 0;
		cornerParams[2].y = screenHeight - radius;
		cornerParams[3].x = screenWidth - radius;
		cornerParams[3].y = screenHeight - radius;

		for (int i = 0; i < cornerViews.length; i++) {
			cornerParams[i].width = radius;
			cornerParams[i].height = radius;
			cornerViews[i].setRoundRadius(radius);
			cornerViews[i].setRoundColor(roundColor);
			cornerViews[i].postInvalidate();
		}
	}

	/**
	 * Holds the controller weakly so queued messages do not keep it alive; messages that arrive
	 * after it has been collected are dropped.
	 */
	private static class MessageHandler extends Handler {
		private WeakReference<WindowController> owner;

		MessageHandler(WindowController controller) {
			owner = new WeakReference<>(controller);
		}

		public void handleMessage(Message msg) {
			WindowController controller = owner.get();
			if (controller == null) return;
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					controller.hideLightView();
					break;
				case 2:
					controller.showLightView();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Called when RippleView reports that its animation has finished.
	 */
	public interface FinishCallback {
		void onAnimationFinished();
	}
}
