/*
 * Accessibility service that calls RoundService.hideRoundCorner while a window from a filtered
 * package is in front, and restoreAfterHide when another package's window comes up. On creation it
 * loads the filter list from a string array resource plus the package_name column of the config
 * table. It reloads that list whenever the refresh broadcast arrives, and binds RoundService.
 * Window state change events are matched by package name prefix.
 */
package com.c4x.roundcorner.ser;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.view.accessibility.AccessibilityEvent;

import com.c4x.roundcorner.R;
import com.c4x.roundcorner.bc.RefreshReceiver;
import com.c4x.roundcorner.comp.SpecialConfigDbHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 无障碍服务
 */

public class C4xAccService extends AccessibilityService implements ServiceConnection {
    /**
     * Null until the bind connects and again after a disconnect; events are ignored while it is
     * null.
     */
    private RoundService roundService = null;

    private List<String> filterPackageNames = new ArrayList<>();
    private RefreshReceiver refreshReceiver;

    /**
     * Set only when this service hid the corners, so resumeRound never calls restoreAfterHide for
     * corners it did not hide.
     */
    private boolean roundSuspended = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // 过滤包名
        loadPackageNames();

        refreshReceiver = new RefreshReceiver();
        refreshReceiver.setRefreshListener(new RefreshReceiver.RefreshListener() {
            @Override
            public void onRefresh() {
                loadPackageNames();
            }
        });
        registerReceiver(
                refreshReceiver,
                new IntentFilter(getString(R.string.action_refresh_acc_pkg_names))
        );

        // BIND_AUTO_CREATE creates RoundService if needed; the reference arrives later in
        // onServiceConnected.
        if (this.roundService == null) { // 运行RoundService
            bindService(new Intent(this, RoundService.class), this, BIND_AUTO_CREATE);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(refreshReceiver);

        if (roundService != null) unbindService(this);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        CharSequence cn = event.getPackageName();
        if (cn == null) return;
        String pn = cn.toString();

        if (roundService == null) return;

        if (matchesFilter(pn)) {
            pauseRound();
        } else {
            resumeRound();
        }
    }

    /**
     * 隐藏圆角
     */
    private void pauseRound() {
        // When RoundService is not running this returns early, leaving roundSuspended false so a
        // later resume does nothing.
        if (roundService == null || !roundService.isRunning()) return;

        roundSuspended = true;
        roundService.hideRoundCorner(false);
    }

    /**
     * 恢复圆角显示
     */
    private void resumeRound() {
        if (roundService == null) return;
        if (roundSuspended) {
            roundSuspended = false;
            roundService.restoreAfterHide();
        }
    }

    private boolean matchesFilter(String pn) {
        for (int i = 0; i < filterPackageNames.size(); i++) {
            String name = filterPackageNames.get(i);
            // Plain prefix test: an entry "com.a" matches "com.a.b" and also "com.ab".
            if (pn.startsWith(name)) {
                return true;
            }
        }
        return false;
    }

    private void loadPackageNames() {
        // Cleared first so a refresh replaces the list instead of appending duplicates.
        filterPackageNames.clear();

        String[] prefixes = getResources().getStringArray(R.array.filter_package_name);
        filterPackageNames.addAll(Arrays.asList(prefixes));

        SQLiteDatabase db = new SpecialConfigDbHelper(this).getReadableDatabase();
        Cursor c = db.query("config", null, null, null, null, null, null);
        int index = c.getColumnIndex("package_name");
        // On an empty table the cursor is already after the last row, so the loop adds nothing.
        c.moveToFirst();

        while (!c.isAfterLast()) {
            filterPackageNames.add(c.getString(index));
            c.moveToNext();
        }

        c.close();
        db.close();
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
        // getService on the cast binder returns the service object that pause and resume call.
        RoundService.LocalBinder binder = (RoundService.LocalBinder) iBinder;
        roundService = binder.getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        roundService = null;
    }
}
