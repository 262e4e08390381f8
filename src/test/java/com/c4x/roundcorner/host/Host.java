package com.c4x.roundcorner.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.c4x.roundcorner.comp.RoundCornerView;
import com.c4x.roundcorner.ser.LauService;
import com.c4x.roundcorner.ser.RoundService;
import com.c4x.roundcorner.ui.LauAct;
import com.c4x.roundcorner.ui.PrefAct;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part under Robolectric: it starts what the app asks for and routes the app's binds
 * to the real RoundService. The app's own classes do the rest.
 */
public final class Host {
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    private Host() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates RoundService as the system would and answers every bind to it with its binder. */
    public static RoundService connectRoundService() {
        RoundService service = Robolectric.buildService(RoundService.class).create().get();
        Intent bind = new Intent(app(), RoundService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), RoundService.class), service.onBind(bind));
        return service;
    }

    /** Launches as the home screen would: LauAct, the LauService it starts, the PrefAct that opens. */
    public static ActivityController<PrefAct> launch() {
        installSystemApps();
        Robolectric.buildActivity(LauAct.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup();
        Intent lau = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(LauService.class, lau).create().startCommand(0, 1);
        Intent pref = shadowOf(app()).getNextStartedActivity();
        ActivityController<PrefAct> controller = Robolectric.buildActivity(PrefAct.class, pref).setup();
        idle();
        return controller;
    }

    public static void setOverlayAllowed(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(OP_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), app().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    public static void grantStorage() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Every view the window manager holds now. */
    public static List<View> windows() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    public static List<RoundCornerView> corners() {
        List<RoundCornerView> corners = new ArrayList<>();
        for (View v : windows()) {
            if (v instanceof RoundCornerView) corners.add((RoundCornerView) v);
        }
        return corners;
    }

    /** The edge strip's window, a plain View, or null. */
    public static View strip() {
        for (View v : windows()) {
            if (v.getClass() == View.class) return v;
        }
        return null;
    }

    /** A finger down at (x, y) on the screen, moved through the given points, then lifted. */
    public static void touch(View view, float[]... points) {
        long t = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, points[i][0], points[i][1], 0));
        }
        float[] last = points[points.length - 1];
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + points.length, MotionEvent.ACTION_UP, last[0], last[1], 0));
        idle();
    }

    /** The screen point at a fraction of a turn clockwise from 12 o'clock, at distance r from the view's centre. */
    public static float[] onRing(View view, float turn, float r) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        double a = turn * 2 * Math.PI;
        return new float[]{(float) (loc[0] + view.getWidth() / 2f + r * Math.sin(a)),
                (float) (loc[1] + view.getHeight() / 2f - r * Math.cos(a))};
    }

    /** Reads a private field, for state that the app keeps to itself. */
    public static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The device's own apps (settings, permission screen, browser), with activity checks as on a device. */
    public static void installSystemApps() {
        String settings = "com.android.settings";
        addActivity(settings, android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "package");
        addActivity(settings, android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");
        addActivity(settings, android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, null);
        addActivity(settings, android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, null);
        addActivity(app().getPackageManager().getPermissionControllerPackageName(),
                PackageManager.ACTION_REQUEST_PERMISSIONS, null);
        addActivity("com.android.browser", Intent.ACTION_VIEW, "https");
        shadowOf(app()).checkActivities(true);
    }

    /** An activity of the given package that answers the action (and data scheme). */
    public static void addActivity(String packageName, String action, String scheme) {
        ComponentName component = new ComponentName(packageName, packageName + "." + action);
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.addActivityIfNotPresent(component);
        android.content.IntentFilter filter = new android.content.IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        try {
            pm.addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the app's background work makes the condition true, 5 s at most. */
    public static void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** An app installed on the device, with its label. */
    public static void installApp(String packageName, String label) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The accessibility event that the system sends when a window of the package comes to the front. */
    public static void windowOf(android.accessibilityservice.AccessibilityService acc, String pkg) {
        android.view.accessibility.AccessibilityEvent event = android.view.accessibility.AccessibilityEvent.obtain(
                android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        acc.onAccessibilityEvent(event);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
