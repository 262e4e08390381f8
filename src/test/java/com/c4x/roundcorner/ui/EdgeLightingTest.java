/*
 * Robolectric tests for edge lighting, a GlowBorderView window that shows while the edge
 * notification screen is open and when a notification is posted. openEdgeScreen shows the corners,
 * clicks the edge_notify row in PrefAct and builds EdgeNotifyAct from the intent that click
 * started. It keeps the connected service so the tests can read its edgeNotify fields through
 * Host.field. Rows on the edge screen are clicked through click, which idles after each click. The
 * last test posts notifications straight to NotiListenerService and waits in real time for the
 * glow to go.
 */
package com.c4x.roundcorner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.UserHandle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.c4x.roundcorner.R;
import com.c4x.roundcorner.comp.GlowBorderView;
import com.c4x.roundcorner.comp.RoundButtonView;
import com.c4x.roundcorner.host.Host;
import com.c4x.roundcorner.pre.ColorPreference;
import com.c4x.roundcorner.ser.NotiListenerService;
import com.c4x.roundcorner.ser.RoundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EdgeLightingTest {
    private RoundService service;

    /**
     * True as soon as any window from Host.windows() is a GlowBorderView.
     */
    private static boolean glowShown() {
        for (View v : Host.windows()) {
            if (v instanceof GlowBorderView) return true;
        }
        return false;
    }

    private ActivityController<EdgeNotifyAct> openEdgeScreen() {
        Host.grantStorage();
        Host.setOverlayAllowed(true);
        service = Host.connectRoundService();
        PrefAct act = Host.launch().get();
        service.showRoundCorner(false);
        PreferenceFragment settings = (PreferenceFragment) act.getFragmentManager().findFragmentById(R.id.main_pref_layout);
        settings.findPreference("edge_notify").performClick(settings.getPreferenceScreen());
        Intent open = shadowOf(act).getNextStartedActivity();
        // The activity is built from the intent PrefAct started, so it gets that intent's extras;
        // setup runs it to the resumed state.
        ActivityController<EdgeNotifyAct> edge = Robolectric.buildActivity(EdgeNotifyAct.class, open).setup();
        Host.idle();
        return edge;
    }

    private static PreferenceFragment fragment(EdgeNotifyAct act) {
        return (PreferenceFragment) act.getFragmentManager().findFragmentById(R.id.edge_notify_pref);
    }

    private static void click(PreferenceFragment fragment, String key) {
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        Host.idle();
    }

    /**
     * Uses the same ring radius as the main button. A width value v sits at (v - 3) / 47 around
     * the ring, so 10 maps to 7/47 ≈ 0.149 and 20 to 17/47 ≈ 0.362; Host.touch receives the start
     * and end points of the drag.
     */
    private static void dragWidth(RoundButtonView view, int from, int to) {
        float density = view.getResources().getDisplayMetrics().density;
        float r = Math.min(view.getWidth(), view.getHeight()) / 2f - 8 * density * 1.31f;
        Host.touch(view, Host.onRing(view, (from - 3) / 47f, r), Host.onRing(view, (to - 3) / 47f, r));
    }

    /**
     * The switch row opens the notification listener settings. A down event at the palette's
     * top-left picks white, and the positive button pushes it to the service. Duration "5"
     * replaces the default summary "10" and the service field. Destroying the activity removes the
     * glow.
     */
    @Test
    public void edgeScreenShowsTheGlowWhileOpenAndItsRowsWork() {
        ActivityController<EdgeNotifyAct> edge = openEdgeScreen();
        assertTrue(glowShown());
        PreferenceFragment rows = fragment(edge.get());

        click(rows, "edge_notify_switch");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(edge.get()).getNextStartedActivity().getAction());

        ((ColorPreference) rows.findPreference("edge_notify_color_fore")).performClick(rows.getPreferenceScreen());
        Host.idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        // Only a down event is sent, and the colour is expected from it alone.
        picker.findViewById(R.id.color_picker_colorPicker).dispatchTouchEvent(
                android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        picker.findViewById(R.id.color_picker_btnPositive).performClick();
        assertEquals(0xFFFFFFFF, Host.field(service, "edgeNotifyColorFore"));

        ListPreference duration = (ListPreference) rows.findPreference("edge_notify_duration");
        assertEquals("10", duration.getSummary());
        duration.getOnPreferenceChangeListener().onPreferenceChange(duration, "5");
        assertEquals("5", duration.getSummary());
        assertEquals(5, Host.field(service, "edgeNotifyDuration"));

        edge.pause().stop().destroy();
        Host.idle();
        assertFalse(glowShown());
    }

    /**
     * Dragging previews the width in the service at once. The positive button saves 20 and updates
     * the summary; cancelling after a drag to 30 puts the service field back to the saved 20.
     */
    @Test
    public void widthDialogPreviewsSavesAndCancelRestores() {
        ActivityController<EdgeNotifyAct> edge = openEdgeScreen();
        PreferenceFragment rows = fragment(edge.get());
        Preference width = rows.findPreference("edge_notify_width");
        assertEquals("10px", width.getSummary());

        click(rows, "edge_notify_width");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RoundButtonView view = (RoundButtonView) shadowOf(dialog).getView();
        dragWidth(view, 10, 20);
        assertEquals(20, Host.field(service, "edgeNotifyWidth"));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("20px", width.getSummary());
        assertEquals(20, PreferenceManager.getDefaultSharedPreferences(edge.get()).getInt("edge_notify_width", 0));

        click(rows, "edge_notify_width");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dragWidth((RoundButtonView) shadowOf(dialog).getView(), 20, 30);
        assertEquals(30, Host.field(service, "edgeNotifyWidth"));
        dialog.cancel();
        Host.idle();
        assertEquals(20, Host.field(service, "edgeNotifyWidth"));
        assertEquals("20px", width.getSummary());
    }

    /**
     * Builds a notification from package some.app; ongoing sets FLAG_ONGOING_EVENT, and the next
     * test expects such a notification to light nothing.
     */
    private static StatusBarNotification posted(boolean ongoing) {
        Notification n = new Notification();
        if (ongoing) n.flags |= Notification.FLAG_ONGOING_EVENT;
        return new StatusBarNotification("some.app", "some.app", 1, null, 1000, 0, n,
                UserHandle.getUserHandleForUid(1000), null, 0);
    }

    /**
     * With duration "1" stored, the ongoing notification lights nothing and the normal one shows
     * the glow. The loop sleeps 50 ms and idles until the glow goes or 4 seconds pass, so a glow
     * that never ends fails the last check instead of hanging.
     */
    @Test
    public void postedNotificationLightsTheEdgeForTheDuration() throws Exception {
        Host.setOverlayAllowed(true);
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("edge_notify_duration", "1").commit();
        service = Host.connectRoundService();
        service.showRoundCorner(false);
        NotiListenerService listener = Robolectric.buildService(NotiListenerService.class).create().get();

        listener.onNotificationPosted(posted(true));
        Host.idle();
        assertFalse(glowShown());

        listener.onNotificationPosted(posted(false));
        Host.idle();
        assertTrue(glowShown());
        long end = System.currentTimeMillis() + 4000;
        while (glowShown() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            Host.idle();
        }
        assertFalse(glowShown());
    }
}
