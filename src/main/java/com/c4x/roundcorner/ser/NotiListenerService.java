/*
 * Notification listener that has RoundService run applyEdgeNotify for each posted notification
 * that is not ongoing. RoundService is bound lazily on the first such notification. Because the
 * reference arrives later, onServiceConnected makes that first call itself.
 */
package com.c4x.roundcorner.ser;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

/**
 * 运行后检测
 */
public class NotiListenerService extends NotificationListenerService implements ServiceConnection {

    private RoundService roundService;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn.isOngoing()) return; // 忽略持续通知
        // Until the bind connects, each notification requests a bind; after that, applyEdgeNotify
        // is called directly.
        if (roundService == null) {
            bindService(new Intent(this, RoundService.class), this, BIND_AUTO_CREATE);
        } else {
            roundService.applyEdgeNotify();
        }

        Log.i("====get:", sbn.toString());
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    @Override
    public void onDestroy() {
        // Releases the bind that the first notification made.
        if (roundService != null) {
            unbindService(this);
        }
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
        RoundService.LocalBinder binder = (RoundService.LocalBinder) iBinder;
        roundService = binder.getService();
        // Covers the notification that triggered the bind, which found no service to call.
        roundService.applyEdgeNotify();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        roundService = null;
    }
}
