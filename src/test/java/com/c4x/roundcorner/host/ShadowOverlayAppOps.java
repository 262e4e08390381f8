package com.c4x.roundcorner.host;

import android.app.AppOpsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppOpsManager;

/**
 * Host part: the hidden checkOp(int, int, String) that PrefAct calls answers from the host's
 * app-ops state, as the system's service would.
 */
@Implements(AppOpsManager.class)
public class ShadowOverlayAppOps extends ShadowAppOpsManager {
    @Implementation
    protected int checkOp(int op, int uid, String packageName) {
        int mode = checkOpNoThrow(op, uid, packageName);
        if (mode == AppOpsManager.MODE_ERRORED) throw new SecurityException("op " + op + " denied");
        return mode;
    }
}
