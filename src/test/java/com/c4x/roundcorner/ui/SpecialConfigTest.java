/*
 * Exercises the screen that lists the apps saved in the "config" table, its add screen, and how a
 * change there reaches the table and the accessibility service, under Robolectric. Each test
 * starts from device(), which installs two apps, saves one installed and one uninstalled package,
 * connects RoundService and launches PrefAct. openList opens the list from the "special"
 * preference, waits for its adapter and lays the recycler out so rows exist. leave destroys the
 * list and waits for the refresh broadcast, so the saved() calls after it read the table once the
 * save has run.
 */
package com.c4x.roundcorner.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.TextView;

import com.c4x.roundcorner.R;
import com.c4x.roundcorner.comp.PackageListAdapter;
import com.c4x.roundcorner.comp.SelectablePackageAdapter;
import com.c4x.roundcorner.comp.SpecialConfigDbHelper;
import com.c4x.roundcorner.host.Host;
import com.c4x.roundcorner.ser.C4xAccService;
import com.c4x.roundcorner.ser.RoundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpecialConfigTest {
    /**
     * Launched in device(); the list screen is reached only through its "special" preference.
     */
    private PrefAct prefAct;
    /**
     * Connected in device(); the last test reads isRunning to see which packages the accessibility
     * service acts on.
     */
    private RoundService service;

    @Before
    public void device() {
        // Distinct labels let the add-screen test check ordering; game is also saved below, while
        // reader is only installed.
        Host.installApp("com.example.game", "游戏");
        Host.installApp("com.example.reader", "阅读");
        SQLiteDatabase db = new SpecialConfigDbHelper(Host.app()).getWritableDatabase();
        // com.example.gone is saved but never installed, so the list must show a package it cannot
        // resolve.
        for (String pkg : new String[]{"com.example.game", "com.example.gone"}) {
            ContentValues values = new ContentValues();
            values.put("package_name", pkg);
            db.insert("config", null, values);
        }
        // The rows are committed before the activity launches, so its first load already sees
        // them.
        db.close();
        Host.grantStorage();
        service = Host.connectRoundService();
        prefAct = Host.launch().get();
    }

    /**
     * All columns are selected but only index 0 is read, so this yields package names only while
     * package_name is the table's first column.
     */
    private static List<String> saved() {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = new SpecialConfigDbHelper(Host.app()).getReadableDatabase();
        Cursor c = db.query("config", null, null, null, null, null, "package_name");
        while (c.moveToNext()) rows.add(c.getString(0));
        c.close();
        db.close();
        return rows;
    }

    private ActivityController<SpecialConfigAct> startList() {
        PreferenceFragment settings = (PreferenceFragment) prefAct.getFragmentManager().findFragmentById(R.id.main_pref_layout);
        settings.findPreference("special").performClick(settings.getPreferenceScreen());
        // The preference click only records the intent; getNextStartedActivity takes it and setup
        // drives the activity through create, start and resume.
        return Robolectric.buildActivity(SpecialConfigAct.class, shadowOf(prefAct).getNextStartedActivity()).setup();
    }

    private ActivityController<SpecialConfigAct> openList() {
        ActivityController<SpecialConfigAct> list = startList();
        RecyclerView recycler = list.get().findViewById(R.id.special_config_recycler);
        // The adapter is set once loading finishes, not during setup, so the test must wait for
        // it.
        Host.await(() -> recycler.getAdapter() != null);
        // Without a measure and layout pass, findViewHolderForAdapterPosition returns null and
        // text() would throw.
        recycler.measure(1000, 1000);
        recycler.layout(0, 0, 1000, 1000);
        return list;
    }

    /**
     * The position must already be laid out; otherwise the view holder is null and this throws a
     * NullPointerException.
     */
    private static String text(RecyclerView recycler, int position, int id) {
        return ((TextView) recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsSavedAppsAndASwipeRemovalIsSavedOnLeaving() {
        ActivityController<SpecialConfigAct> list = openList();
        RecyclerView recycler = list.get().findViewById(R.id.special_config_recycler);
        // One row per saved package, the uninstalled one included.
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("游戏", text(recycler, 0, R.id.special_config_item_label));
        // Row 1 is the uninstalled package, identified only by its package name.
        assertEquals("com.example.gone", text(recycler, 1, R.id.special_config_item_pkg));

        // The ItemTouchHelper is expected to be the first item decoration; its callback is
        // private, so it is read through Host.field.
        ItemTouchHelper helper = (ItemTouchHelper) recycler.getItemDecorationAt(0);
        ItemTouchHelper.Callback swipe = (ItemTouchHelper.Callback) Host.field(helper, "mCallback");
        RecyclerView.ViewHolder first = recycler.findViewHolderForAdapterPosition(0);
        // Flags allow swiping either way and no dragging.
        assertEquals(ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END),
                swipe.getMovementFlags(recycler, first));
        // Calling onSwiped directly removes game, row 0, leaving only the uninstalled package in
        // the adapter.
        swipe.onSwiped(first, ItemTouchHelper.START);
        assertArrayEquals(new String[]{"com.example.gone"}, ((PackageListAdapter) recycler.getAdapter()).getPackageNames());

        // The removal reaches the table only once the screen is left.
        leave(list);
        assertEquals(List.of("com.example.gone"), saved());
    }

    @Test
    public void anAppThatIsGoneShowsByNameInAReusedRowAndStaysSelected() {
        ActivityController<SpecialConfigAct> list = openList();
        RecyclerView recycler = list.get().findViewById(R.id.special_config_recycler);
        RecyclerView.Adapter saved = recycler.getAdapter();
        // One view holder is bound to the installed row and then the uninstalled one, so any label
        // or icon left from the first bind would show.
        RecyclerView.ViewHolder row = saved.onCreateViewHolder(recycler, 0);
        saved.onBindViewHolder(row, 0);
        saved.onBindViewHolder(row, 1);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.special_config_item_label)).getText().toString());
        assertEquals(null, ((android.widget.ImageView) row.itemView.findViewById(R.id.special_config_item_icon)).getDrawable());
        assertEquals("com.example.gone", ((TextView) row.itemView.findViewById(R.id.special_config_item_pkg)).getText().toString());

        // The uninstalled package is passed second yet is expected at position 0, and it must stay
        // in the selection although no app backs it.
        SelectablePackageAdapter apps = new SelectablePackageAdapter(list.get(),
                new ArrayList<>(List.of("com.example.reader", "com.example.gone")), new ArrayList<>(List.of("com.example.gone")));
        RecyclerView.ViewHolder app = apps.onCreateViewHolder(recycler, 0);
        apps.onBindViewHolder(app, 0);
        assertEquals("com.example.gone", ((TextView) app.itemView.findViewById(R.id.special_config_item_pkg)).getText().toString());
        assertArrayEquals(new String[]{"com.example.gone"}, apps.getSelectedPackages());
    }

    @Test
    public void leavingTheListWhileItLoadsKeepsTheSavedTable() {
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is queued in this list instead of run, so the load can be finished after
        // the screen is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        leave(startList());
        // the load finishes after the screen is gone
        loads.forEach(Runnable::run);
        // Runs on the main looper whatever the finished load posted.
        Host.idle();
        // Both original rows remain, so a load ending after destruction must not overwrite the
        // table.
        assertEquals(List.of("com.example.game", "com.example.gone"), saved());
    }

    /** Destroys the list screen, with nothing queued before the refresh broadcast, and waits until it is sent. */
    private static void leave(ActivityController<SpecialConfigAct> list) {
        Host.idle();
        list.pause().stop().destroy();
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        Host.await(() -> !sent.isEmpty() && Host.app().getString(R.string.action_refresh_acc_pkg_names)
                .equals(sent.get(sent.size() - 1).getAction()));
        // Lets the main looper handle the broadcast that was just awaited.
        Host.idle();
    }

    @Test
    public void leavingTheListRefreshesTheAccessibilityServiceOnceSaved() {
        // enough apps that saving them takes longer than the broadcast takes to arrive
        for (int i = 0; i < 2000; i++) Host.installApp("com.example.app" + i, "应用" + i);
        Host.setOverlayAllowed(true);
        // The checks below expect the service running for an unlisted window and stopped for a
        // listed one.
        service.showRoundCorner(false);
        C4xAccService acc = Robolectric.buildService(C4xAccService.class).create().get();
        Host.idle();

        ActivityController<SpecialConfigAct> list = openList();
        list.get().findViewById(R.id.special_config_fab).performClick();
        Intent open = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        ActivityController<SpecialConfigAddAct> add = Robolectric.buildActivity(SpecialConfigAddAct.class, open).setup();
        Host.await(() -> ((RecyclerView) add.get().findViewById(R.id.special_config_add_recycler)).getAdapter() != null);
        // Select all, then back, returns every shown package to the list screen as the activity
        // result.
        add.get().findViewById(R.id.special_config_add_btn_select_all).performClick();
        add.get().onBackPressed();
        // Hands the add screen's result to the list screen as its onActivityResult.
        shadowOf(list.get()).receiveResult(open, shadowOf(add.get()).getResultCode(), shadowOf(add.get()).getResultIntent());
        List<String> added = new ArrayList<>(List.of(((PackageListAdapter) ((RecyclerView) list.get()
                .findViewById(R.id.special_config_recycler)).getAdapter()).getPackageNames()));
        // Removing the already saved rows leaves the new ones; 2000 generated apps plus reader
        // make more than 2000.
        added.removeAll(saved());
        assertTrue(added.size() > 2000);

        leave(list);
        // the saving thread may still be handing the broadcast to the main looper
        Host.await(() -> {
            Host.windowOf(acc, added.get(0));
            return !service.isRunning();
        });
        // A package outside the list brings the service back.
        Host.windowOf(acc, "org.example.unlisted");
        assertTrue(service.isRunning());
        // The last added package also stops it, so the whole list, not an early part, reached the
        // service.
        Host.windowOf(acc, added.get(added.size() - 1));
        assertFalse(service.isRunning());
    }

    /**
     * Lays out again first, because a click or bulk change rebinds rows and the background must be
     * read after that.
     */
    private static int background(RecyclerView recycler, int position) {
        recycler.measure(1000, 1000);
        recycler.layout(0, 0, 1000, 1000);
        return ((ColorDrawable) recycler.findViewHolderForAdapterPosition(position).itemView.getBackground()).getColor();
    }

    @Test
    public void addScreenSelectsAndHandsTheSelectionBack() {
        ActivityController<SpecialConfigAct> list = openList();
        list.get().findViewById(R.id.special_config_fab).performClick();
        Intent open = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        ActivityController<SpecialConfigAddAct> add = Robolectric.buildActivity(SpecialConfigAddAct.class, open).setup();
        RecyclerView apps = add.get().findViewById(R.id.special_config_add_recycler);
        Host.await(() -> apps.getAdapter() != null);
        apps.measure(1000, 1000);
        apps.layout(0, 0, 1000, 1000);

        List<String> labels = new ArrayList<>();
        // -1 until found; every installed app is expected among the rows.
        int game = -1, reader = -1;
        for (int i = 0; i < apps.getAdapter().getItemCount(); i++) {
            String pkg = text(apps, i, R.id.special_config_item_pkg);
            labels.add(text(apps, i, R.id.special_config_item_label));
            if (pkg.equals("com.example.game")) game = i;
            if (pkg.equals("com.example.reader")) reader = i;
        }
        // Rows follow label order, so 游戏 comes before 阅读.
        assertTrue(labels.indexOf("游戏") < labels.indexOf("阅读"));
        // game is already saved, so it starts selected (gray); reader starts unselected (white).
        assertEquals(Color.GRAY, background(apps, game));
        assertEquals(Color.WHITE, background(apps, reader));

        // A click toggles a row: reader becomes selected and game unselected.
        apps.findViewHolderForAdapterPosition(reader).itemView.performClick();
        apps.findViewHolderForAdapterPosition(game).itemView.performClick();
        assertEquals(Color.GRAY, background(apps, reader));
        assertEquals(Color.WHITE, background(apps, game));

        add.get().findViewById(R.id.special_config_add_btn_select_all).performClick();
        assertEquals(Color.GRAY, background(apps, 0));
        assertEquals(Color.GRAY, background(apps, apps.getAdapter().getItemCount() - 1));
        // Clear deselects every row, game included; reader is then chosen again alone.
        add.get().findViewById(R.id.special_config_add_btn_clear_select).performClick();
        assertEquals(Color.WHITE, background(apps, game));
        apps.findViewHolderForAdapterPosition(reader).itemView.performClick();

        add.get().onBackPressed();
        shadowOf(list.get()).receiveResult(open, shadowOf(add.get()).getResultCode(), shadowOf(add.get()).getResultIntent());
        // game was cleared and is dropped, reader is added, and com.example.gone is still kept.
        assertArrayEquals(new String[]{"com.example.reader", "com.example.gone"},
                ((PackageListAdapter) ((RecyclerView) list.get().findViewById(R.id.special_config_recycler)).getAdapter()).getPackageNames());
    }
}
