/*
 * Robolectric tests for the main switch button, the corner windows and the settings switches that
 * act on RoundService. start grants storage, sets overlay permission as asked, connects the
 * service and launches PrefAct, and stores all three in fields that tapButton, click, snackbar and
 * ringRadius use, so start must run first. Corner and strip windows come back from Host.corners()
 * and Host.strip() and are checked through their layout params for size and position. Other tests
 * drive the service directly with showRoundCorner, removeRoundCorner, onConfigurationChanged and
 * onStartCommand.
 */
package com.c4x.roundcorner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.c4x.roundcorner.R;
import com.c4x.roundcorner.comp.RoundButtonView;
import com.c4x.roundcorner.comp.RoundCornerView;
import com.c4x.roundcorner.host.Host;
import com.c4x.roundcorner.ser.RoundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CornersTest {
    private RoundService service;
    private PrefAct act;
    /**
     * Main round button of the launched activity; the tap and drag helpers work in its view
     * coordinates.
     */
    private RoundButtonView button;

    /**
     * overlay decides whether overlay permission is allowed. Storage is always granted first;
     * storagePromptRequestsOrToasts shows that a launch without it brings up a prompt dialog.
     */
    private void start(boolean overlay) {
        Host.grantStorage();
        Host.setOverlayAllowed(overlay);
        service = Host.connectRoundService();
        act = Host.launch().get();
        button = act.findViewById(R.id.main_pref_roundButton);
    }

    /**
     * Taps the button at its middle: onRing with fraction 0 and radius 0 gives the same point the
     * cancel test names centre.
     */
    private void tapButton() {
        Host.touch(button, Host.onRing(button, 0, 0));
    }

    /**
     * Text of the latest Snackbar, found in the activity by the design library's snackbar_text id.
     */
    private String snackbar() {
        return ((TextView) act.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    /**
     * Ring radius in pixels as this test computes it: half the button's shorter side, less 8 times
     * density times 1.31. For a 400-pixel button at density 2 that is 200 - 20.96 = 179.04.
     */
    private float ringRadius() {
        float density = act.getResources().getDisplayMetrics().density;
        return Math.min(button.getWidth(), button.getHeight()) / 2f - 8 * density * 1.31f;
    }

    private void click(int key) {
        SettingsFragment fragment = (SettingsFragment) act.getFragmentManager().findFragmentById(R.id.main_pref_layout);
        Preference pref = fragment.findPreference(act.getString(key));
        pref.performClick(fragment.getPreferenceScreen());
        Host.idle();
    }

    /** Grabs the knob at the saved radius, 25, and drags it to 100; returns where the finger is. */
    private float[] dragKnobTo100(long t) {
        float r = ringRadius();
        // A knob value v is placed at (v - 5) / 195 around the ring, so 25 maps to about 0.103 and
        // 100 to about 0.487. Both points use the same ring radius, so the finger stays on the
        // knob's track.
        float[] down = Host.onRing(button, (25 - 5) / 195f, r);
        float[] move = Host.onRing(button, (100 - 5) / 195f, r);
        // The down and move events share downTime t, and no up event is sent, so the caller
        // decides whether the drag ends with ACTION_UP or ACTION_CANCEL.
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, down[0], down[1], 0));
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1, android.view.MotionEvent.ACTION_MOVE, move[0], move[1], 0));
        return move;
    }

    /**
     * Corner and strip views carry WindowManager.LayoutParams, and the tests read their x, y,
     * width and height from these.
     */
    private static WindowManager.LayoutParams lp(View v) {
        return (WindowManager.LayoutParams) v.getLayoutParams();
    }


    /**
     * Without storage granted, the launch shows a prompt. Its positive button requests
     * WRITE_EXTERNAL_STORAGE, and a denied result shows the denial toast; on a second launch the
     * negative button shows the same toast. ShadowToast.reset clears the first toast, so the
     * second check cannot pass on it.
     */
    @Test
    public void storagePromptRequestsOrToasts() {
        Host.setOverlayAllowed(true);
        Host.connectRoundService();
        act = Host.launch().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        act.onRequestPermissionsResult(0, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(act.getString(R.string.msg_storage_permission_denied), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        act = Host.launch().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(act.getString(R.string.msg_storage_permission_denied), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Radius 40 and colour 0xFF112233 are stored before the tap. Each of the four corners must
     * therefore be 40 pixels wide and sit at x 0 or w - 40 and at y 0 or h - 40, with exactly two
     * on the right and two at the bottom. A second tap removes the corners and the strip and
     * brings back the off label.
     */
    @Test
    public void buttonTurnsCornersOnAndOff() {
        start(true);
        PreferenceManager.getDefaultSharedPreferences(act).edit()
                .putInt("radius", 40).putInt("color", 0xFF112233).commit();
        tapButton();
        assertTrue(service.isRunning());
        List<RoundCornerView> corners = Host.corners();
        assertEquals(4, corners.size());
        int w = act.getResources().getDisplayMetrics().widthPixels;
        int h = act.getResources().getDisplayMetrics().heightPixels;
        int right = 0, bottom = 0;
        for (RoundCornerView corner : corners) {
            assertEquals(40, lp(corner).width);
            assertEquals(0xFF112233, Host.field(corner, "roundColor"));
            if (lp(corner).x == w - 40) right++;
            else assertEquals(0, lp(corner).x);
            if (lp(corner).y == h - 40) bottom++;
            else assertEquals(0, lp(corner).y);
        }
        assertEquals(2, right);
        assertEquals(2, bottom);
        assertNotNull(Host.strip());
        assertEquals("已启用", snackbar());
        assertEquals("（￣▽￣）", button.getText());

        tapButton();
        assertFalse(service.isRunning());
        assertTrue(Host.corners().isEmpty());
        assertEquals(null, Host.strip());
        assertEquals("已关闭", snackbar());
        assertEquals("点此开启", button.getText());
    }

    /**
     * With overlay refused, the tap leaves the service stopped and shows a dialog whose positive
     * button starts the overlay permission screen for this package.
     */
    @Test
    public void withoutOverlayPermissionTheDialogOpensItsSettings() {
        start(false);
        tapButton();
        assertFalse(service.isRunning());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("设置", dialog.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent opened = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        assertEquals("package:com.c4x.roundcorner", opened.getData().toString());
    }

    /**
     * During the drag the button shows the live value with a pix suffix; only the lift stores it
     * as the radius and resizes every corner. The delta of 1 allows for rounding between ring
     * position and value.
     */
    @Test
    public void draggingTheKnobSavesTheRadiusAndResizesTheCorners() {
        start(true);
        tapButton();
        long t = android.os.SystemClock.uptimeMillis();
        float[] move = dragKnobTo100(t);
        // The cast truncates the float value, and that same truncated number must reach the
        // preferences and the corner widths.
        int value = (int) button.getValue();
        assertEquals(100, value, 1);
        assertEquals(value + "pix", button.getText());
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 2, android.view.MotionEvent.ACTION_UP, move[0], move[1], 0));
        Host.idle();
        assertEquals(value, PreferenceManager.getDefaultSharedPreferences(act).getInt("radius", 0));
        assertEquals("（￣▽￣）", button.getText());
        for (RoundCornerView corner : Host.corners()) {
            assertEquals(value, lp(corner).width);
        }
    }

    /**
     * ACTION_CANCEL after a drag must end touching and save just as a lift does. A cancelled press
     * at the centre must restore the running label without toggling, so the service is still
     * running afterwards.
     */
    @Test
    public void aCancelledDragSavesLikeALiftAndACancelledPressDoesNotClick() {
        start(true);
        tapButton();
        long t = android.os.SystemClock.uptimeMillis();
        float[] move = dragKnobTo100(t);
        int value = (int) button.getValue();
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 2, android.view.MotionEvent.ACTION_CANCEL, move[0], move[1], 0));
        Host.idle();
        assertFalse(button.isTouching());
        assertEquals(value, PreferenceManager.getDefaultSharedPreferences(act).getInt("radius", 0));
        assertEquals("（￣▽￣）", button.getText());

        float[] centre = Host.onRing(button, 0, 0);
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 3, android.view.MotionEvent.ACTION_DOWN, centre[0], centre[1], 0));
        assertEquals("（＞ . ＜）", button.getText());
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 4, android.view.MotionEvent.ACTION_CANCEL, centre[0], centre[1], 0));
        Host.idle();
        assertFalse(button.isTouching());
        assertEquals("（￣▽￣）", button.getText());
        assertTrue(service.isRunning());
    }

    /**
     * Each switch is clicked while the corners show, and its effect is read from the windows. Half
     * keeps two corners, both at y 0. Top offset moves two corners down to the status bar height.
     * Cover nav sets the service flag, and spread nav keeps four corners. Edge enable removes the
     * 20-pixel strip and then adds it back. Show radius puts the current radius, 25 here, on the
     * button.
     */
    @Test
    public void switchesActOnTheRunningCorners() {
        start(true);
        tapButton();

        click(R.string.pref_key_half);
        assertEquals(2, Host.corners().size());
        for (RoundCornerView corner : Host.corners()) {
            assertEquals(0, lp(corner).y);
        }
        click(R.string.pref_key_half);
        assertEquals(4, Host.corners().size());
        // half turned off while the corners are off: all four come back when they are turned on
        click(R.string.pref_key_half);
        tapButton();
        click(R.string.pref_key_half);
        tapButton();
        assertTrue(service.isRunning());
        assertEquals(4, Host.corners().size());

        click(R.string.pref_key_top_offset);
        // The expected y comes from the platform dimen status_bar_height, looked up by name.
        int statusBar = act.getResources().getDimensionPixelSize(
                act.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        int tops = 0;
        for (RoundCornerView corner : Host.corners()) {
            if (lp(corner).y == statusBar) tops++;
        }
        assertEquals(2, tops);

        click(R.string.pref_key_cover_nav);
        assertTrue(service.isCoverNav());
        click(R.string.pref_key_spread_nav);
        assertTrue(service.isRunning());
        assertEquals(4, Host.corners().size());

        click(R.string.pref_key_edge_enable);
        assertEquals(null, Host.strip());
        click(R.string.pref_key_edge_enable);
        assertEquals(20, lp(Host.strip()).width);

        click(R.string.pref_key_show_radius);
        assertEquals("25pix", button.getText());
        click(R.string.pref_key_show_radius);
        assertEquals("（￣▽￣）", button.getText());
    }

    /**
     * For each range index 0, 1 and 2, the change listener must set the summary from the string
     * array and give the strip the full, half or third screen height; index 2 on a 1920-pixel
     * screen gives 640. Storing the same value and restarting the service must give the same
     * height. Side 1 puts the 20-pixel strip at width - 20, and side 0 at x 0.
     */
    @Test
    public void edgeSideAndRangeAgreeBetweenSummaryAndStrip() {
        start(true);
        tapButton();
        SettingsFragment fragment = (SettingsFragment) act.getFragmentManager().findFragmentById(R.id.main_pref_layout);
        int width = act.getResources().getDisplayMetrics().widthPixels;
        int height = act.getResources().getDisplayMetrics().heightPixels;
        String[] ranges = act.getResources().getStringArray(R.array.pref_array_item_edge_range);
        int[] heights = {height, height / 2, height / 3};
        for (int i = 0; i < 3; i++) {
            android.preference.ListPreference range = (android.preference.ListPreference) fragment.findPreference("edge_range");
            // The listener is called directly instead of going through the list dialog; it is what
            // updates the summary and the running strip.
            range.getOnPreferenceChangeListener().onPreferenceChange(range, String.valueOf(i));
            assertEquals(ranges[i], range.getSummary());
            assertEquals(heights[i], lp(Host.strip()).height);
            // the service reads the stored value the same way when it starts again
            PreferenceManager.getDefaultSharedPreferences(act).edit().putString("edge_range", String.valueOf(i)).commit();
            service.removeRoundCorner();
            service.showRoundCorner(false);
            assertEquals(heights[i], lp(Host.strip()).height);
        }
        android.preference.ListPreference side = (android.preference.ListPreference) fragment.findPreference("edge_site");
        side.getOnPreferenceChangeListener().onPreferenceChange(side, "1");
        assertEquals("右侧", side.getSummary());
        assertEquals(width - 20, lp(Host.strip()).x);
        side.getOnPreferenceChangeListener().onPreferenceChange(side, "0");
        assertEquals("左侧", side.getSummary());
        assertEquals(0, lp(Host.strip()).x);
    }

    /**
     * Turning on the recent switch asks to exit. Confirming removes the corners, stops the service
     * from within and finishes the activity.
     */
    @Test
    public void recentSwitchAsksToExitAndExitStopsTheService() {
        start(true);
        tapButton();
        click(R.string.pref_key_recent);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("退出", dialog.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(service.isRunning());
        assertTrue(Host.corners().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(act.isFinishing());
    }

    /**
     * With land_hide stored, switching the qualifiers to landscape and passing the new
     * configuration removes the corners, and switching back to portrait restores all four.
     */
    @Test
    public void landscapeHidesAndPortraitRestoresWithLandHide() {
        start(true);
        PreferenceManager.getDefaultSharedPreferences(act).edit().putBoolean("land_hide", true).commit();
        tapButton();
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(service.getResources().getConfiguration());
        assertFalse(service.isRunning());
        assertTrue(Host.corners().isEmpty());
        org.robolectric.RuntimeEnvironment.setQualifiers("+port");
        service.onConfigurationChanged(service.getResources().getConfiguration());
        assertTrue(service.isRunning());
        assertEquals(4, Host.corners().size());
    }

    /**
     * Without land_hide, landscape rebuilds the corners for the new display width; two must sit at
     * width - 25, since 25 is the radius used when none is stored.
     */
    @Test
    public void otherConfigurationChangesRebuildForTheNewMetrics() {
        start(true);
        tapButton();
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(service.getResources().getConfiguration());
        assertTrue(service.isRunning());
        int width = service.getResources().getDisplayMetrics().widthPixels;
        int right = 0;
        for (RoundCornerView corner : Host.corners()) {
            if (lp(corner).x == width - 25) right++;
        }
        assertEquals(2, right);
    }

    /**
     * The foreground switch starts RoundService by intent. The test hands that intent to
     * onStartCommand itself, then expects a notification with the foreground title; switching off
     * stops the foreground.
     */
    @Test
    public void foregroundSwitchStartsAndStopsTheForeground() {
        start(true);
        click(R.string.pref_key_foreground);
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(RoundService.class.getName(), started.getComponent().getClassName());
        service.onStartCommand(started, 0, 2);
        assertEquals(act.getString(R.string.title_notification_foreground_service),
                shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        click(R.string.pref_key_foreground);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * start_mode 1 shows the corners without a foreground notification, and start_mode 2 shows
     * them and posts one. removeRoundCorner between the two starts clears the first one.
     */
    @Test
    public void startModesShowTheCornersAndTwoGoesForeground() {
        Host.setOverlayAllowed(true);
        service = Host.connectRoundService();
        service.onStartCommand(new Intent(Host.app(), RoundService.class).putExtra("start_mode", 1), 0, 1);
        assertTrue(service.isRunning());
        assertEquals(null, shadowOf(service).getLastForegroundNotification());
        service.removeRoundCorner();
        service.onStartCommand(new Intent(Host.app(), RoundService.class).putExtra("start_mode", 2), 0, 2);
        assertTrue(service.isRunning());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
