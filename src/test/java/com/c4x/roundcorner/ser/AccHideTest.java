/*
 * Checks that the accessibility service hides the corners when a listed package's window comes to
 * the front and shows them again for other windows. Before each test the listed packages are
 * written to the config table, overlays are allowed, RoundService is connected and shown, and
 * C4xAccService is created. Windows are simulated with TYPE_WINDOW_STATE_CHANGED events.
 */
package com.c4x.roundcorner.ser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.c4x.roundcorner.comp.SpecialConfigDbHelper;
import com.c4x.roundcorner.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccHideTest {
    private RoundService service;
    private C4xAccService acc;

    /**
     * Replaces every row of the config table, filling only package_name, so each test starts from
     * exactly the given list.
     */
    private static void save(String... packages) {
        SQLiteDatabase db = new SpecialConfigDbHelper(Host.app()).getWritableDatabase();
        db.delete("config", null, null);
        for (String pkg : packages) {
            ContentValues values = new ContentValues();
            values.put("package_name", pkg);
            db.insert("config", null, values);
        }
        db.close();
    }

    private void windowOf(String pkg) {
        Host.windowOf(acc, pkg);
    }

    @Before
    public void startServices() {
        save("com.example.game");
        Host.setOverlayAllowed(true);
        service = Host.connectRoundService();
        service.showRoundCorner(false);
        // Created after the list is saved, so the service reads this list.
        acc = Robolectric.buildService(C4xAccService.class).create().get();
        Host.idle();
    }

    @Test
    public void listedAppsHideTheCornersAndOthersRestoreThem() {
        // A package that only begins with the listed name still hides the corners.
        windowOf("com.example.game.pro");
        assertFalse(service.isRunning());
        assertTrue(Host.corners().isEmpty());
        windowOf("com.example.reader");
        assertTrue(service.isRunning());

        // This installer package is not in the list but still hides the corners.
        windowOf("com.android.packageinstaller");
        assertFalse(service.isRunning());
        windowOf("com.example.reader");
        assertTrue(service.isRunning());
    }

    @Test
    public void restoresOnlyCornersItHid() {
        // The corners are already off, so the later window must not turn them on.
        service.removeRoundCorner();
        windowOf("com.example.game");
        windowOf("com.example.reader");
        assertFalse(service.isRunning());
    }

    @Test
    public void refreshBroadcastReplacesTheList() {
        save("com.example.video");
        // After this broadcast, the old entry no longer hides and only the new list counts.
        Host.app().sendBroadcast(new Intent("com.c4x.roundcorner.action.REFRESH_ACC_PKG_NAMES"));
        Host.idle();
        windowOf("com.example.game");
        assertTrue(service.isRunning());
        windowOf("com.example.video");
        assertFalse(service.isRunning());
    }
}
