/*
 * Receiver that forwards the screen-on and screen-off broadcasts to one listener as true or false.
 */
package com.c4x.roundcorner.bc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the screen-on and screen-off broadcasts into onScreenStateChanged(true or false).
 */
public class ScreenReceiver extends BroadcastReceiver {
    private ScreenListener screenListener;

    public void setScreenListener(ScreenListener listener) {
        screenListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener set, the broadcast is dropped.
        if (screenListener == null) return;
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            screenListener.onScreenStateChanged(true);
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenListener.onScreenStateChanged(false);
        }
    }

    public interface ScreenListener {
        void onScreenStateChanged(boolean is_screen_on);
    }
}
