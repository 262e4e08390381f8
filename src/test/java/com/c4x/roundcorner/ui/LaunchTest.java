/*
 * Robolectric tests for the launcher path: LauAct starts LauService, which starts PrefAct as a new
 * task. FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS is expected only when the "recent" preference is stored
 * false. launch runs that chain and returns the PrefAct intent for the flag checks. Two further
 * tests cover LauService started without a key and the first state of the main screen.
 */
package com.c4x.roundcorner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.c4x.roundcorner.host.Host;
import com.c4x.roundcorner.ser.LauService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * When recentSet is false the preference is left unset, which tests the default, and recent is
     * ignored. Each hop is checked by class name, and the new-task flag is asserted, before the
     * PrefAct intent is returned.
     */
    private Intent launch(boolean recentSet, boolean recent) {
        if (recentSet) {
            PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("recent", recent).commit();
        }
        Robolectric.buildActivity(LauAct.class).setup();
        Intent lau = shadowOf(Host.app()).getNextStartedService();
        assertEquals(LauService.class.getName(), lau.getComponent().getClassName());
        // The service is built from the exact intent LauAct started, so whatever extras that
        // intent carries reach onStartCommand.
        Robolectric.buildService(LauService.class, lau).create().startCommand(0, 1);
        Intent pref = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(PrefAct.class.getName(), pref.getComponent().getClassName());
        assertTrue((pref.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return pref;
    }

    @Test
    public void recentOnByDefaultOpensSettingsInRecents() {
        assertEquals(0, launch(false, true).getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    }

    @Test
    public void recentOffExcludesSettingsFromRecents() {
        Intent pref = launch(true, false);
        assertTrue((pref.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0);
    }

    /**
     * A plain intent with no extra makes onStartCommand return START_NOT_STICKY, stop the service
     * from within and start no activity.
     */
    @Test
    public void lauServiceWithoutAKeyStopsAndIsNotRestarted() {
        Intent noKey = new Intent(Host.app(), LauService.class);
        LauService service = Robolectric.buildService(LauService.class, noKey).create().get();
        assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(noKey, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(null, shadowOf(Host.app()).getNextStartedActivity());
    }

    /**
     * With the service connected but the corners not yet shown, the button is visible and carries
     * its off label.
     */
    @Test
    public void mainScreenStartsWithButtonAndSettings() {
        Host.connectRoundService();
        PrefAct act = Host.launch().get();
        assertTrue(act.findViewById(com.c4x.roundcorner.R.id.main_pref_roundButton).isShown());
        assertEquals("点此开启", ((com.c4x.roundcorner.comp.RoundButtonView)
                act.findViewById(com.c4x.roundcorner.R.id.main_pref_roundButton)).getText());
    }
}
