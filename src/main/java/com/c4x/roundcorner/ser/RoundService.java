/*
 * Keeps rounded-corner overlays, drawn by a WindowController, and an optional narrow touch strip
 * along one screen edge attached as system windows, and drives them from start intents, from bound
 * callers through LocalBinder, and from configuration changes. loadPreferences copies the default
 * SharedPreferences into fields, and the setters change those fields and push each change to the
 * live overlay. showRoundCorner lays out the windows from the current display metrics, and
 * removeRoundCorner tears them down. A temporary hide sets hiddenTemporarily, and restoreAfterHide
 * shows the overlay again when it is triggered by the notification tap, by RestoreTask after a
 * delay, or by rotating out of landscape. An optional screen-save mode reads the light sensor to
 * tint the corners grey.
 */
package com.c4x.roundcorner.ser;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.c4x.roundcorner.R;
import com.c4x.roundcorner.bc.ScreenReceiver;
import com.c4x.roundcorner.comp.WindowController;
import com.c4x.roundcorner.b.RemoteControl;

import java.lang.ref.WeakReference;

public class RoundService extends Service {
  /**
   * Action of the broadcast sent from onDestroy when the overlay was still showing at teardown.
   */
  private static final String SK = "com.c4x.roundcorner.SK";
  /**
   * Id of the hidden-state notice, which showRoundCorner and onDestroy cancel while noticeShown is
   * set.
   */
  private static final int NOTIFICATION_ID = 0;
  /**
   * Action carried by the notice's PendingIntent, which onStartCommand recognises and answers with
   * restoreAfterHide.
   */
  private static final String ACTION_DELETE = "android.intent.action.DELETE";

  private WindowController roundView;
  private View edgeView;
  private ScreenReceiver screenReceiver;
  private NotificationManager notificationManager;
  /**
   * True only between a successful attach in showRoundCorner and the next removeRoundCorner; every
   * setter checks it before touching the live windows.
   */
  private boolean running = false;
  private boolean coverNav;
  private boolean spreadNav;
  private boolean half;
  private boolean topOffset;
  private int roundRadius;
  private int roundColor;
  private boolean edgeEnabled;
  private int edgeNotifyWidth;
  private int edgeNotifyColorFore;
  /**
   * 0 puts the touch strip at the left edge and 1 at the right edge; loadPreferences maps every
   * other stored value to 0.
   */
  public int edgeSite;
  /**
   * 0 is full height, 1 is half height and 2 is a third of the height, as used when
   * showRoundCorner sizes the strip.
   */
  public int edgeRange;
  private int edgeNotifyDuration = 10;

  /**
   * Set by hideRoundCorner after the teardown, because removeRoundCorner clears it;
   * restoreAfterHide does nothing unless it is set.
   */
  private boolean hiddenTemporarily = false;
  private boolean noticeShown = false;

  private boolean screenSave;
  private SensorManager sensorManager;
  private SensorEventListener sensorListener;
  private int edgeNotifyColorBack;
  /**
   * Buffer for 20 light readings, written in order by sensorIndex and averaged once it is full.
   */
  private float[] sensorValues = new float[20];
  int sensorIndex = 0;

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs before the null check, so a system restart with a null intent still goes to the
    // foreground when the preference asks for it.
    startForegroundIfEnabled();
    if (intent == null) {
      return super.onStartCommand(null, flags, startId);
    }
    int start_mode = intent.getIntExtra("start_mode", 0);
    switch (start_mode) {
      // Mode 2 deliberately falls through into mode 1: it forces foreground state and then shows
      // the corners, while mode 1 only shows them.
      case 2:
        startForeground(1, createForegroundNotification());
      case 1:
        showRoundCorner(false);
        return START_REDELIVER_INTENT;
      default:
    }

    // Only intents without a start mode reach this point, such as the notice's restore intent.
    String action = intent.getAction();
    if (ACTION_DELETE.equals(action)) {
      restoreAfterHide();
    }
    return START_STICKY;
  }

  private Notification createForegroundNotification() {
    Notification.Builder builder = new Notification.Builder(this);
    builder.setSmallIcon(R.drawable.ico_baseline);
    builder.setContentTitle(getString(R.string.title_notification_foreground_service));
    Notification notification;
    // From API 26 a notification needs a channel that exists before it is posted; channel 2 is
    // created at low importance with no lights, vibration or sound, so the service notice stays
    // silent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String channelId = "2";
      if (notificationManager == null) {
        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
      }
      String channelName = getString(R.string.app_name);
      NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
      channel.setDescription(channelName);
      channel.enableLights(false);
      channel.enableVibration(false);
      channel.setSound(null, null);
      notificationManager.createNotificationChannel(channel);
      builder.setChannelId(channelId);
      notification = builder.build();
    } else {
      notification = builder.build();
      // Before API 26 no channel exists, so sound and defaults are cleared on the notification
      // itself.
      notification.sound = null;
      notification.defaults = 0;
    }
    return notification;
  }

  public void startForegroundIfEnabled() {
    if (PreferenceManager.getDefaultSharedPreferences(RoundService.this)
            .getBoolean(getString(R.string.pref_key_foreground), false)) {
      startForeground(1, createForegroundNotification());
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The system calls onBind once for all binds whose intents differ only in extras, such as the
    // app's own and a module's with the XposedModule extra, and hands each of them this binder.
    // So one binder serves both: it returns this service and answers the remote control.
    return new LocalBinder();
  }

  /**
   * Handed to every binder; callers get the service through getService and can also use the
   * RemoteControl callbacks it inherits.
   */
  public class LocalBinder extends RemoteControlStub {
    LocalBinder() {}

    public RoundService getService() {
      return RoundService.this;
    }
  }

  public class RemoteControlStub extends RemoteControl {
    @Override
    public void onEventReceived(
            int what,
            long time,
            boolean booleanThing,
            float floatThing,
            double doubleThing,
            String text) {}

    @Override
    public void hideTemporarily() {
      hideThenRestore();
    }
  }

  @Override
  public void onDestroy() {
    // Windows are detached only when attached, and the SK broadcast tells listeners the overlay
    // went away with the service.
    if (running) {
      removeRoundCorner();
      sendBroadcast(new Intent(SK));
    }
    if (noticeShown) {
      notificationManager.cancel(NOTIFICATION_ID);
    }
    super.onDestroy();
  }

  public boolean isRunning() {
    return running;
  }

  public boolean showRoundCorner(boolean reload) {
    // A plain show call on a running overlay returns at once; reload forces a re-layout and keeps
    // the in-memory settings instead of re-reading preferences.
    if (running && !reload) {
      return true;
    }

    // Showing again makes the hidden-state notice stale, so it is cancelled first.
    if (noticeShown) {
      notificationManager.cancel(NOTIFICATION_ID);
      noticeShown = false;
    }

    // reload callers are setters that have already changed fields, so reading preferences here
    // would undo their changes.
    if (!reload) {
      loadPreferences();
    }
    if (roundView == null) {
      roundView = new WindowController(this);
    }
    roundView.setRoundRadius(roundRadius);
    
    // In screen-save mode the corners start black, and the light-sensor listener recolours them
    // later.
    if(screenSave){
    	roundView.setRoundColor(Color.BLACK);
    }else{
    	roundView.setRoundColor(roundColor);
    }
    
    roundView.setCornersHidden(half);
    Configuration config = getResources().getConfiguration();
    int orientation = config.orientation;

    DisplayMetrics metrics = new DisplayMetrics();
    int navHeightOffset = 0;
    int statusHeightOffset = 0;
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    // With spreadNav the layout covers the navigation bar: from API 17 the real metrics already
    // include it, while older devices add the system nav-bar height to the axis it sits on.
    if (spreadNav && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      wm.getDefaultDisplay().getRealMetrics(metrics);
    } else {
      if (spreadNav) {
        wm.getDefaultDisplay().getMetrics(metrics);
        navHeightOffset = getNavigationBarHeight();
      } else {
        wm.getDefaultDisplay().getMetrics(metrics);
      }
    }
    if (topOffset) {
      statusHeightOffset = getStatusBarHeight();
    }
    // Portrait adds the nav-bar height to the height and landscape adds it to the width; the
    // status-bar offset is passed in portrait and undefined orientation but is 0 in landscape.
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      roundView.setScreenMetrics(
              metrics.widthPixels, metrics.heightPixels + navHeightOffset, statusHeightOffset);
    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      roundView.setScreenMetrics(metrics.widthPixels + navHeightOffset, metrics.heightPixels, 0);
    } else {
      roundView.setScreenMetrics(metrics.widthPixels, metrics.heightPixels, statusHeightOffset);
    }

    WindowManager.LayoutParams lp = null;
    if (edgeEnabled) {
      // The strip view and both listeners are created only once and then reused on every later
      // re-layout.
      if (edgeView == null) {
        edgeView = new View(this);
        edgeView.setOnTouchListener(
                new View.OnTouchListener() {
                  @Override
                  public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getActionMasked()) {
                      case MotionEvent.ACTION_DOWN:
                        // A press starts the controller's animation at the touch's screen Y, and a
                        // release reverses it; every event is consumed so touches on the strip do
                        // not pass through.
                        roundView.showAnimation(motionEvent.getRawY());
                        break;
                      case MotionEvent.ACTION_MOVE:
                        break;
                      case MotionEvent.ACTION_UP:
                        roundView.hideAnimation();
                        break;
                      default:
                        break;
                    }
                    return true;
                  }
                });

        roundView.setFinishListener(
                new WindowController.FinishCallback() {
                  @Override
                  public void onAnimationFinished() {
                    // When the animation completes, the overlay is hidden with the notice and a
                    // short toast is shown.
                    hideRoundCorner(true);
                    Toast.makeText(RoundService.this, "小圆角已临时隐藏", Toast.LENGTH_SHORT).show();
                  }
                });
      }
      lp = new WindowManager.LayoutParams();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
      } else {
        lp.type = WindowManager.LayoutParams.TYPE_PHONE;
      }
      // The flags are separate bits, so adding them gives the same result as OR-ing them: the
      // strip takes no focus and lets touches outside it reach other windows.
      lp.flags =
              WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                      + WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                      + WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        lp.flags += WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
      }
      lp.gravity = Gravity.TOP | Gravity.LEFT;
      lp.format = PixelFormat.TRANSLUCENT;
      // The strip is 20 px wide; on the right side it starts 20 px from the edge, for example at x
      // 1060 on a 1080 px wide screen.
      lp.width = 20;
      if (edgeSite == 0) {
        lp.x = 0;
        roundView.setSite(0);
      } else {
        lp.x = metrics.widthPixels - 20;
        roundView.setSite(1);
      }
      // For a 2160 px tall screen, range 1 gives 1080 px, range 2 gives 720 px, and any other
      // value gives the full 2160 px.
      switch (edgeRange) {
        case 1:
          lp.height = (int) (metrics.heightPixels / 2F);
          break;
        case 2:
          lp.height = (int) (metrics.heightPixels / 3F);
          break;
        default:
          lp.height = metrics.heightPixels;
      }
    }

    // A reload would otherwise attach a second set of windows on top of the first.
    if (running) {
      removeRoundCorner();
    }

    // If the corners fail to attach, running stays false and nothing else is added.
    if (!roundView.attachCorners()) {
      return false;
    } else {
      try {
        if (edgeEnabled) {
          wm.addView(edgeView, lp);
        }
        if(screenSave){
        	registerSensors();
        }
        running = true;
        return true;
      } catch (Exception e) {
        // If adding the strip or registering the sensors throws, the corners that are already
        // attached are torn down, so the service is never left half shown.
        removeRoundCorner();
        return false;
      }
    }
  }

  public void restoreAfterHide() {
    if (!hiddenTemporarily) return;
    // running is false after a hide, so this call re-reads preferences and attaches again; the
    // flag is cleared afterwards.
    this.showRoundCorner(false);
    hiddenTemporarily = false;
  }

  public void removeRoundCorner() {
	  unregisterSensors();
    roundView.detachAll();
    try {
      WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
      // The strip may never have been added, for example when the edge is disabled; the resulting
      // exception is caught, and the finally block still resets the state.
      if (wm != null) wm.removeView(edgeView);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      running = false;
      hiddenTemporarily = false;
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = preferences.edit();
      // Every teardown, including a failed one, writes false to the exception-kill flag in
      // preferences.
      editor.putBoolean(getString(R.string.exception_kill_flag_key), false);
      editor.apply();
    }
  }

  public void hideRoundCorner(boolean withNotice) {
    // Teardown runs before the flag is set, because removeRoundCorner resets hiddenTemporarily.
    removeRoundCorner();
    resetRoundView();
    hiddenTemporarily = true;
    if (withNotice) showHiddenNotice();
  }

  public void hideThenRestore() {
    if (!running) return;
    // The hide is posted to the main thread, since it removes windows and callers may arrive on a
    // binder thread; RestoreTask shows the overlay again about 2 s later.
    new Handler(Looper.getMainLooper())
        .post(
            new Runnable() {
              @Override
              public void run() {
                hideRoundCorner(false);
              }
            });
    new RestoreTask(RoundService.this).execute();
  }

  public void applyEdgeNotify() {
    if (roundView == null || !running) return;
    roundView.setLightWidth(edgeNotifyWidth); //此处设置颜色与宽度
    roundView.setLightColors(edgeNotifyColorFore, edgeNotifyColorBack);
    // Shows the edge light for edgeNotifyDuration, while applyEdgeNotifyAlways below shows it with
    // no time limit.
    roundView.showLightForSeconds(edgeNotifyDuration);
  }

  public void applyEdgeNotifyAlways() {
    if (roundView == null || !running) return;
    roundView.setLightWidth(edgeNotifyWidth);
    roundView.setLightColors(edgeNotifyColorFore, edgeNotifyColorBack);
    roundView.showLight();
  }

  public void resetRoundView() {
    if (roundView != null) roundView.hideLight();
  }

  public void setRoundRadius(int radius) {
    // Radius changes the corner geometry, so the light bounds are recomputed along with it.
    if (radius == roundRadius) return;
    roundRadius = radius;
    if (running){
      roundView.setRoundRadius(roundRadius);
      roundView.updateLightBounds();
    }
  }

  public void setEdgeNotifyColorFore(int color) {
    if (edgeNotifyColorFore != color) {
      edgeNotifyColorFore = color;
      // Light settings go to the controller whenever it exists, even when it is not running, so
      // they apply at the next show.
      if (roundView != null) roundView.setLightColorFore(edgeNotifyColorFore);
    }
  }

  public void setEdgeNotifyColorBack(int color) {
    if (edgeNotifyColorBack != color) {
      edgeNotifyColorBack = color;
      if (roundView != null) roundView.setLightColorBack(edgeNotifyColorBack);
    }
  }

  public void setEdgeNotifyWidth(int width) {
    if (edgeNotifyWidth != width) {
      edgeNotifyWidth = width;
      if (roundView != null) roundView.setLightWidth(edgeNotifyWidth);
    }
  }

  public void setEdgeNotifyDuration(int sec) {
    // Only kept in memory; the next non-reload show replaces it with the stored preference.
    edgeNotifyDuration = sec;
  }

  public void setSpreadNav(boolean spr_nav) {
    if (spr_nav == spreadNav) return;
    spreadNav = spr_nav;
    if (running) {
      // Nav-bar spreading changes the screen metrics used for layout, so a full re-layout is
      // needed and not just a property update.
      showRoundCorner(true);
      roundView.updateLightBounds();
    }
  }

  public void setRoundColor(int color) {
    if (roundColor == color) return;
    roundColor = color;
    if (running) roundView.setRoundColor(roundColor);
  }

  public void setHalf(boolean isHalf) {
    if (half == isHalf) return;
    half = isHalf;
    if (running) roundView.setCornersHidden(half);
  }

  public void setEdgeEnabled(boolean isEnabled) {
    if (edgeEnabled == isEnabled) return;
    edgeEnabled = isEnabled;
    // Enabling while running re-attaches everything so the strip gets its window; in every other
    // case the strip is removed if it is present, and a failure is ignored.
    if (edgeEnabled && running) {
      removeRoundCorner();
      showRoundCorner(true);
    } else {
      try {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (wm != null) wm.removeView(edgeView);
      } catch (Exception ignored) {
      }
    }
  }
  
  public void setScreenSave(boolean isEnabled) {
	    if (screenSave == false && isEnabled ) {
	      screenSave = true;
	      if(running){
	    	  // Re-showing registers the light sensor and starts the corners black.
	    	  showRoundCorner(true);
	      }
	      
	    } else if (screenSave == true && !isEnabled ){
	      screenSave = false;
	      if(running){ 
	    	  // The sensors stop before the re-show, so a late reading cannot overwrite the
	    	  // restored roundColor.
	    	  unregisterSensors();
	    	  showRoundCorner(true);
	      }
	    }
	  }

  private void loadPreferences() {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    roundRadius = preferences.getInt(getResources().getString(R.string.pref_key_radius), 25);
    coverNav = preferences.getBoolean(getResources().getString(R.string.pref_key_cover_nav), false);
    spreadNav =
        preferences.getBoolean(getResources().getString(R.string.pref_key_spread_nav), false);
    half = preferences.getBoolean(getResources().getString(R.string.pref_key_half), false);
    topOffset = preferences.getBoolean(getResources().getString(R.string.pref_key_top_offset), false);
    roundColor = preferences.getInt(getString(R.string.pref_key_color), 0xFF000000);
    screenSave = preferences.getBoolean(getString(R.string.pref_key_screen_save), false);
    edgeNotifyWidth = preferences.getInt(getString(R.string.pref_key_edge_notify_width), 10);
    edgeNotifyColorFore = preferences.getInt(getString(R.string.pref_key_edge_notify_color_fore), 0xFF66AAFF);
    edgeNotifyColorBack = preferences.getInt(getString(R.string.pref_key_edge_notify_color_back), 0xFF000000);
    // The duration is stored as a string; if it cannot be parsed, it falls back to 10 and a toast
    // is shown.
    String s = preferences.getString(getString(R.string.pref_key_edge_notify_duration), "10");
    try {
      edgeNotifyDuration = Integer.parseInt(s);
    } catch (Exception e) {
      edgeNotifyDuration = 10;
      Toast.makeText(this, "小圆角出现错误，建议清除数据", Toast.LENGTH_LONG).show();
    }
    edgeEnabled =
        preferences.getBoolean(getResources().getString(R.string.pref_key_edge_enable), true);
    String site = preferences.getString(getString(R.string.pref_key_edge_site), "0");
    switch (site) {
      case "1":
        edgeSite = 1;
        break;
      default:
        edgeSite = 0;
    }

    // The stored range value is remapped in two steps: stored "0" ends as range 0 (full), "1" as 1
    // (half), "2" as 2 (third), and any other value as 0.
    String range = preferences.getString(getString(R.string.pref_key_edge_range), "0");
    switch (range) {
      case "0":
    	range = "2";
        break;
      case "1":
        range = "0";
        break;
      case "2":
        range = "1";
        break;
    }
    switch (range) {
      case "0":
        edgeRange = 1;
        break;
      case "1":
        edgeRange = 2;
        break;
      default:
        edgeRange = 0;
    }
  }

  private boolean shouldHideOnLandscape() {
    return PreferenceManager.getDefaultSharedPreferences(this)
        .getBoolean(getString(R.string.pref_key_land_hide), false);
  }

  public boolean isCoverNav() {
    return coverNav;
  }

  private int getNavigationBarHeight() {
    // Reads the framework dimension by name and returns 0 when the platform does not define it.
    int result = 0;
    int resourceId =
        getResources().getIdentifier("navigation_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  private int getStatusBarHeight() {
    int result = 0;
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  private static class RestoreTask extends AsyncTask<Void, Void, Void> {
    /**
     * The weak reference lets the service be collected during the 2 s wait; a collected service
     * skips the restore.
     */
    private WeakReference<RoundService> serviceRef;

    RestoreTask(RoundService service) {
      serviceRef = new WeakReference<>(service);
    }

    @Override
    protected Void doInBackground(Void... voids) {
      try {
        Thread.sleep(2000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      // This runs on the main thread, and it restores only if nothing else has restored the
      // overlay during the wait.
      RoundService service = serviceRef.get();
      if (service == null) return;
      if (service.hiddenTemporarily) service.restoreAfterHide();
    }
  }
  
  private void registerSensors() {
	    // The manager and listener are created on the first call and reused afterwards;
	    // registration itself happens on every call.
	    if (sensorManager == null) {
	      sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	      sensorListener = new SensorEventListener() {

	        @Override
	        public void onSensorChanged(SensorEvent event) {

	        	
	          if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
	        	  
	        	  
	        	  sensorValues[sensorIndex] = event.values[0];
	        	  sensorIndex++;
	        	  
	        	  if(sensorIndex >= 20){
	        		   if (roundView == null) return;
	        		   // average the last 20 light readings and map them to a grey level
	        		   sensorIndex = 0;
	        		   float average = 0;
	        		   for(float f : sensorValues){
	        			   average += f;
	        		   }
	        		   average = average/20F;
	        		    // Averages under 1200 lux scale into low grey levels: 30 gives 12, 100
	        		    // gives 10 and 600 gives 25; averages from 1200 to 3000 keep 65, and
	        		    // averages above 3000 give 55.
	        		    int color = 65;
	        		    if(average <= 50F){
	        				color = (int) (average / 50F * 20F);
	            		}else if(average < 200F){
	            			color = (int) (average / 400F * 40F);
	            		}else if(average < 1200F){
	            			color = (int) (average / 1200F * 50F);
	            		}else if(average > 3000F){
	            			color = 55;
	            		}else if(average > 8000F){
	            			color = 60;
	            		}
	        		   
	        		   // The colour is written only when it changes, which avoids redrawing the
	        		   // corners for identical readings.
	        		   if(roundView.getRoundColor() != Color.rgb(color, color, color)) roundView.setRoundColor(Color.rgb(color, color, color));
	        	  }
	          }
	        }

	        @Override
	        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	      };
	      
	    }
	    sensorManager.registerListener(
	        sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_NORMAL);
	    //注册屏幕事件以在屏幕关闭时注销传感器侦听器
	    if(screenReceiver == null){
	    	screenReceiver = new ScreenReceiver();
	    	screenReceiver.setScreenListener( new ScreenReceiver.ScreenListener() {		
				@Override
				public void onScreenStateChanged(boolean is_screen_on) {
					// The receiver stays registered until unregisterSensors, so it checks
					// screenSave and ignores screen changes once the mode is off.
					if(!screenSave) return;
					if(is_screen_on){
						sensorManager.registerListener(
						        sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_NORMAL);
					}else{
						sensorManager.unregisterListener(sensorListener);
					}
				}
			});
	    }
	    IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The receiver is registered again on each call, and unregisterSensors removes it.
        this.registerReceiver(screenReceiver, filter);
	      
	  }
  
  private void unregisterSensors(){
	  if(sensorManager != null && sensorListener != null){
	      sensorManager.unregisterListener(sensorListener);
	  }
	  
	  if(screenReceiver != null){
		  try{
			 // An unregister of a receiver that is not registered throws, and that exception is
			 // ignored here.
			 unregisterReceiver(screenReceiver); 
		  } catch(Exception ignored){
			  
		  }
	  }
	  
  }

  private void showHiddenNotice() {
	String channelName = "";
    if (notificationManager == null) {
    	notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
    }
    // Targets this service, so tapping the notice delivers ACTION_DELETE to onStartCommand, which
    // calls restoreAfterHide.
    Intent i = new Intent(ACTION_DELETE, null, this, RoundService.class);
    // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so only the newest notice's intent
    // remains valid.
    PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
    Notification not;
    // Before API 26 a plain builder is used and gets an extra restore action button; from API 26
    // the notice goes through channel 1.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      NotificationCompat.Builder builder =
          new NotificationCompat.Builder(this)
              .setContentTitle(getResources().getString(R.string.app_name))
              .setAutoCancel(true)
              .setOngoing(false)
              .setSmallIcon(R.drawable.ico_baseline)
              .setContentTitle("小圆角已经临时隐藏")
              .setContentText("点击可以恢复")
              .setContentIntent(pi)
              .addAction(0, "恢复", pi)
              .setSound((Uri) null);
      not = builder.build();
    } else {
      String CHANNEL_ID = "1";
      channelName = getString(R.string.app_name);
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
      channel.setDescription(channelName);
      channel.enableLights(false);
      channel.enableVibration(false);
      channel.setSound(null, null);
      notificationManager.deleteNotificationChannel(channelName);
      notificationManager.createNotificationChannel(channel);
      NotificationCompat.Builder builder =
          new NotificationCompat.Builder(this, CHANNEL_ID)
              .setContentTitle(getResources().getString(R.string.app_name))
              .setAutoCancel(true)
              .setOngoing(false)
              .setSmallIcon(R.drawable.ico_baseline)
              .setContentTitle("小圆角已经临时隐藏")
              .setContentText("点击可以恢复")
              .setSound((Uri) null)
              .setFullScreenIntent(null, false)
              .setContentIntent(pi);
      not = builder.build();
    }
    not.defaults = 0;
    notificationManager.notify(NOTIFICATION_ID, not);
    // Records that the notice is up, so showRoundCorner and onDestroy know they must cancel it.
    noticeShown = true;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    Log.i("=====", "config change");
    if (running) {
      // Landscape with the hide preference set removes the overlay without a notice; any other
      // change re-lays out the windows for the new dimensions.
      if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
          && shouldHideOnLandscape()) {
        hideRoundCorner(false);
      } else {
        showRoundCorner(true);
        roundView.updateLightBounds();
      }
    } else {
      // Rotating out of landscape restores an overlay only if a hide left hiddenTemporarily set.
      if (shouldHideOnLandscape() && newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE)
        restoreAfterHide();
    }
    super.onConfigurationChanged(newConfig);
  }
}
