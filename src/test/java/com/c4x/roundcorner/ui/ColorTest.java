/*
 * Robolectric tests for the corner colour preference. Each test opens the settings activity
 * through Host, clicks the "color" row to open the picker dialog, touches the palette, and then
 * confirms or cancels. openCornerColour fills the act and service fields, and the helpers read
 * them, so swatch only works after a launch. The result is checked in three places: the dialog's
 * text and preview, the default shared preferences, and the roundColor field of each
 * RoundCornerView that Host.corners() returns. One test leaves the service unbound and shows that
 * the colour is then only stored.
 */
package com.c4x.roundcorner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.c4x.roundcorner.R;
import com.c4x.roundcorner.comp.ColorPickerView;
import com.c4x.roundcorner.comp.RoundCornerView;
import com.c4x.roundcorner.host.Host;
import com.c4x.roundcorner.pre.ColorPreference;
import com.c4x.roundcorner.ser.RoundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ColorTest {
    /**
     * Settings activity, launched either by openCornerColour or by the unbound test; swatch and
     * the preference checks read it.
     */
    private PrefAct act;
    /**
     * Round service connected before the launch; it stays null in the test that keeps the bind
     * pending.
     */
    private RoundService service;

    /**
     * Storage and overlay permission are granted and the service is connected before the activity
     * starts, so the launch runs with both permissions in place; Host.idle lets the click's dialog
     * appear before ShadowDialog is read.
     */
    private ColorPreference openCornerColour() {
        Host.grantStorage();
        Host.setOverlayAllowed(true);
        service = Host.connectRoundService();
        act = Host.launch().get();
        SettingsFragment fragment = (SettingsFragment) act.getFragmentManager().findFragmentById(R.id.main_pref_layout);
        ColorPreference pref = (ColorPreference) fragment.findPreference("color");
        pref.performClick(fragment.getPreferenceScreen());
        Host.idle();
        return pref;
    }

    /**
     * Reads the colour of a view's ColorDrawable background; a view with any other drawable type
     * fails here with ClassCastException.
     */
    private static int background(Dialog dialog, int id) {
        return ((ColorDrawable) dialog.findViewById(id).getBackground()).getColor();
    }

    /**
     * A down event and an up event at the same point, with event times 0 and 1, make one complete
     * tap on the palette.
     */
    private static void touchPalette(ColorPickerView palette, float x, float y) {
        palette.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        palette.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Looks up the colour swatch inside the preference list, so the colour row must already be
     * bound in that list.
     */
    private View swatch() {
        View list = act.findViewById(android.R.id.list);
        return list.findViewById(R.id.pref_layout_color_tvColor);
    }

    /**
     * The picker opens on opaque black, shown alpha first as "(255,0,0,0)". A tap at the left
     * edge, half way down, selects 0xFFFF0000, and that value must then reach the text, the
     * preview, the stored "color" int, the swatch and every corner. showRoundCorner(false) puts
     * the corners up before the pick, so there are corners to receive the colour.
     */
    @Test
    public void pickedColourIsStoredShownAndReachesTheCorners() {
        ColorPreference pref = openCornerColour();
        service.showRoundCorner(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("(255,0,0,0)", ((TextView) dialog.findViewById(R.id.color_picker_tvColorText)).getText().toString());
        ColorPickerView palette = dialog.findViewById(R.id.color_picker_colorPicker);
        touchPalette(palette, 0, palette.getHeight() / 2f);
        assertEquals("(255,255,0,0)", ((TextView) dialog.findViewById(R.id.color_picker_tvColorText)).getText().toString());
        assertEquals(0xFFFF0000, background(dialog, R.id.color_picker_tvColorDisplay));

        // The positive button closes the dialog; idling runs the posted updates before the checks
        // below.
        dialog.findViewById(R.id.color_picker_btnPositive).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
        assertEquals(0xFFFF0000, PreferenceManager.getDefaultSharedPreferences(act).getInt("color", 0));
        assertEquals(0xFFFF0000, ((ColorDrawable) swatch().getBackground()).getColor());
        for (RoundCornerView corner : Host.corners()) {
            assertEquals(0xFFFF0000, Host.field(corner, "roundColor"));
        }
    }

    /**
     * Checks the palette at three points: the top-left is white, the bottom middle is black, and
     * the middle of the width at half height is cyan, 0xFF00FFFF. The alpha bar is driven through
     * its shadowed listener with start, progress and stop. A progress of 0x80 (128) replaces only
     * the alpha byte, giving 0x8000FFFF, shown as "(128,0,255,255)".
     */
    @Test
    public void paletteGivesTheColourUnderTheFingerAndTheAlphaBarOnlyItsAlpha() {
        openCornerColour();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ColorPickerView palette = dialog.findViewById(R.id.color_picker_colorPicker);
        float w = palette.getWidth(), h = palette.getHeight();
        touchPalette(palette, 0, 0);
        assertEquals(0xFFFFFFFF, palette.getSelectedColor());
        touchPalette(palette, w / 2, h);
        assertEquals(0xFF000000, palette.getSelectedColor());
        touchPalette(palette, w / 2, h / 2);
        assertEquals(0xFF00FFFF, palette.getSelectedColor());

        SeekBar alpha = dialog.findViewById(R.id.color_picker_sbAlpha);
        SeekBar.OnSeekBarChangeListener bar = shadowOf(alpha).getOnSeekBarChangeListener();
        bar.onStartTrackingTouch(alpha);
        alpha.setProgress(0x80);
        bar.onStopTrackingTouch(alpha);
        assertEquals(0x8000FFFF, palette.getSelectedColor());
        assertEquals("(128,0,255,255)", ((TextView) dialog.findViewById(R.id.color_picker_tvColorText)).getText().toString());
        // a new touch keeps the chosen alpha
        touchPalette(palette, 0, h / 2);
        assertEquals(0x80FF0000, palette.getSelectedColor());
    }

    /**
     * The bind never completes, so the service is never connected. Picking red and turning on
     * screen_save must still write both preferences, and with screen_save on the colour row reads
     * as disabled.
     */
    @Test
    public void beforeTheServiceConnectsColourAndScreenSaveAreOnlyStored() {
        Host.grantStorage();
        // the bind to RoundService is still pending
        shadowOf(Host.app()).declareComponentUnbindable(new android.content.ComponentName(Host.app(), RoundService.class));
        act = Host.launch().get();
        SettingsFragment fragment = (SettingsFragment) act.getFragmentManager().findFragmentById(R.id.main_pref_layout);
        ColorPreference colour = (ColorPreference) fragment.findPreference("color");
        colour.performClick(fragment.getPreferenceScreen());
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ColorPickerView palette = dialog.findViewById(R.id.color_picker_colorPicker);
        // Same tap as in the other tests, half way down the left edge, which selects red.
        touchPalette(palette, 0, palette.getHeight() / 2f);
        dialog.findViewById(R.id.color_picker_btnPositive).performClick();
        Host.idle();
        assertEquals(0xFFFF0000, PreferenceManager.getDefaultSharedPreferences(act).getInt("color", 0));

        fragment.findPreference("screen_save").performClick(fragment.getPreferenceScreen());
        Host.idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(act).getBoolean("screen_save", false));
        assertFalse(colour.isEnabled());
    }

    /**
     * Cancel must leave the "color" key absent from the preferences, not merely unchanged, and the
     * swatch keeps the default black 0xFF000000.
     */
    @Test
    public void cancelClosesWithoutStoring() {
        openCornerColour();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ColorPickerView palette = dialog.findViewById(R.id.color_picker_colorPicker);
        touchPalette(palette, 0, palette.getHeight() / 2f);
        dialog.findViewById(R.id.color_picker_btnNegative).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(act).contains("color"));
        assertEquals(0xFF000000, ((ColorDrawable) swatch().getBackground()).getColor());
    }
}
