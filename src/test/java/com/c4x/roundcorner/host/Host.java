package com.c4x.roundcorner.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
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

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
