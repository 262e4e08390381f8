package com.c4x.roundcorner.ser;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.c4x.roundcorner.ui.PrefAct;

/**
 * 以打开设置界面为目的的服务
 */

public class LauService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // -1 means the extra is missing, and the service just stops. 1 opens settings hidden from
        // recents. Any other value opens them normally.
        int key = intent.getIntExtra("key", -1);
        Intent i = new Intent(this, PrefAct.class);
        if (key == -1) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (key == 1) {
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }

        // A service context has no task, so the activity needs a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);

        // One-shot: stops after launching and is not recreated.
        stopSelf();
        return START_NOT_STICKY;
    }
}
