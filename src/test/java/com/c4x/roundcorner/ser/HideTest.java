/*
 * Exercises RoundService's temporary hiding and its light-based colour. One test holds the edge
 * strip until a ripple finishes and taps the resulting notification. Another binds a second
 * client, and hides through the RemoteControl binder. The last feeds light-sensor readings and
 * screen broadcasts. Each test shows the corners itself after the before-method has allowed
 * overlays and connected the service.
 */
package com.c4x.roundcorner.ser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.c4x.roundcorner.b.RemoteControl;
import com.c4x.roundcorner.comp.RippleView;
import com.c4x.roundcorner.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HideTest {
    private RoundService service;

    @Before
    public void showCorners() {
        Host.setOverlayAllowed(true);
        service = Host.connectRoundService();
    }


    private boolean rippleShown() {
        for (View v : Host.windows()) {
            if (v instanceof RippleView) return true;
        }
        return false;
    }

    private void press(View v, int action) {
        // The point (5, 300) falls inside the strip's window view, and the times are zero because
        // only the action matters.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 300, 0));
    }

    private NotificationManager notices() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void rippleOnTheStripHidesTheCornersAndTheNoticeRestoresThem() {
        service.showRoundCorner(false);
        View strip = Host.strip();
        press(strip, MotionEvent.ACTION_DOWN);
        assertTrue(rippleShown());
        // A 1300 ms hold lets the ripple run its course, and afterwards the corners are gone.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertFalse(service.isRunning());
        assertTrue(Host.corners().isEmpty());
        assertEquals("小圆角已临时隐藏", ShadowToast.getTextOfLatestToast());
        // The notice has id 0. Its title and text are checked against fixed strings.
        Notification notice = shadowOf(notices()).getNotification(0);
        assertEquals("小圆角已经临时隐藏", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("点击可以恢复", notice.extras.getString(Notification.EXTRA_TEXT));

        // Tapping the notice sends ACTION_DELETE, which is passed straight to onStartCommand here.
        // It must bring back all four corners and cancel notice 0.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_DELETE, tap.getAction());
        service.onStartCommand(tap, 0, 3);
        assertTrue(service.isRunning());
        assertEquals(4, Host.corners().size());
        assertEquals(null, shadowOf(notices()).getNotification(0));
    }

    @Test
    public void liftingEarlyCancelsTheHide() {
        service.showRoundCorner(false);
        View strip = Host.strip();
        press(strip, MotionEvent.ACTION_DOWN);
        // Lifting before the ripple ends cancels the hide, so even after 2000 ms nothing is hidden
        // and no notice is posted.
        press(strip, MotionEvent.ACTION_UP);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(rippleShown());
        assertTrue(service.isRunning());
        assertEquals(null, shadowOf(notices()).getNotification(0));
    }

    private void light(ShadowSensorManager sensors, Sensor sensor, float value, int times) {
        // Each call sends the same reading the given number of times.
        for (int i = 0; i < times; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[]{value}).build());
        }
    }

    private int cornerColor() {
        // The corner view's private roundColor field is read, because the app does not expose it.
        return (int) Host.field(Host.corners().get(0), "roundColor");
    }

    @Test
    public void screenSaveTurnsCornersGreyByTheLightTable() {
        SensorManager manager = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        sensors.addSensor(sensor);
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putInt("color", 0xFFFF0000).putBoolean("screen_save", true).commit();
        service.showRoundCorner(false);
        // With screen save on, the corners start black instead of the chosen red, and the
        // service's sensorListener is registered.
        assertEquals(Color.BLACK, cornerColor());
        assertTrue(sensors.hasListener((android.hardware.SensorEventListener) Host.field(service, "sensorListener")));

        // Nineteen readings leave the colour unchanged and the twentieth changes it, so a colour
        // is applied only once twenty readings have arrived.
        light(sensors, sensor, 30, 19);
        assertEquals(Color.BLACK, cornerColor());
        light(sensors, sensor, 30, 1);
        assertEquals(Color.rgb(12, 12, 12), cornerColor());
        light(sensors, sensor, 150, 20);
        // Each block of 20 readings sets the grey level for that light value: 30 gives 12, 150
        // gives 15, 600 gives 25, 2000 gives 65 and 9000 gives 55.
        assertEquals(Color.rgb(15, 15, 15), cornerColor());
        light(sensors, sensor, 600, 20);
        assertEquals(Color.rgb(25, 25, 25), cornerColor());
        light(sensors, sensor, 2000, 20);
        assertEquals(Color.rgb(65, 65, 65), cornerColor());
        light(sensors, sensor, 9000, 20);
        assertEquals(Color.rgb(55, 55, 55), cornerColor());

        // Screen off unregisters the sensor, and screen on registers exactly one listener again.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle();
        assertTrue(sensors.getListeners().isEmpty());
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle();
        assertEquals(1, sensors.getListeners().size());

        // Turning screen save off restores the chosen red and unregisters the sensor.
        service.setScreenSave(false);
        assertEquals(0xFFFF0000, cornerColor());
        assertTrue(sensors.getListeners().isEmpty());
    }

    /** Binds as a module does, after the app's own bind: the system hands it the one binder that the service gave. */
    private IBinder bindRemote() {
        // The module flag extra marks this bind. The answered binder is the RemoteControl one that
        // connectRoundService registered.
        Intent bind = new Intent(Host.app(), RoundService.class).putExtra("XposedModule", true);
        final IBinder[] got = new IBinder[1];
        Host.app().bindService(bind, new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) { got[0] = binder; }
            @Override public void onServiceDisconnected(ComponentName name) {}
        }, Context.BIND_AUTO_CREATE);
        Host.idle();
        return got[0];
    }

    private void hideRemotely(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Without this token, enforceInterface in RemoteControl.onTransact would reject the call.
        data.writeInterfaceToken(RemoteControl.DESCRIPTOR);
        // transact returns true only when onTransact handled the code.
        assertTrue(binder.transact(RemoteControl.TRANSACTION_hideTemporarily, data, reply, 0));
        Host.idle();
    }

    private void waitForRestoreTask() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // The restore does not come from the main looper alone, so this waits in real time. It
        // gives up silently after 5 s and leaves the assertion to fail.
        while (System.currentTimeMillis() < end && !service.isRunning()) {
            Thread.sleep(100);
            Host.idle();
        }
    }

    @Test
    public void remoteHideRestoresTwoSecondsLater() throws Exception {
        service.showRoundCorner(false);
        IBinder binder = bindRemote();
        assertNotNull(binder);
        hideRemotely(binder);
        assertFalse(service.isRunning());
        assertTrue(Host.corners().isEmpty());
        waitForRestoreTask();
        assertTrue(service.isRunning());
        assertEquals(4, Host.corners().size());
    }

    @Test
    public void remoteHideDoesNotRestoreCornersTurnedOffMeanwhile() throws Exception {
        service.showRoundCorner(false);
        hideRemotely(bindRemote());
        // Turned off after the remote hide: the later restore must not show the corners again.
        service.removeRoundCorner();
        waitForRestoreTask();
        assertFalse(service.isRunning());
        assertTrue(Host.corners().isEmpty());
    }
}
