package com.c4x.roundcorner.bc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Calls onRefresh for the broadcast it is registered for, so the package list is read again.
 */
public class RefreshReceiver extends BroadcastReceiver {
    private RefreshListener refreshListener;

    public void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (refreshListener != null) refreshListener.onRefresh();
    }

    public interface RefreshListener {
        void onRefresh();
    }
}
