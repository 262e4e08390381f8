/*
 * Lists the package names stored in the SQLite table "config" and lets the user remove an entry by
 * swiping it. LoadConfigTask reads the table off the main thread, builds a PackageListAdapter and
 * binds it to the RecyclerView; configAdapter stays null until then. The floating button saves the
 * list and opens SpecialConfigAddAct, whose array of chosen packages is handed to the adapter when
 * it returns. On destroy, a background thread writes the list back to the table and broadcasts a
 * refresh action.
 */
package com.c4x.roundcorner.ui;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;

import com.c4x.roundcorner.R;
import com.c4x.roundcorner.comp.PackageListAdapter;
import com.c4x.roundcorner.comp.SpecialConfigDbHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SpecialConfigAct extends AppCompatActivity
{
    /**
     * Assigned by LoadConfigTask on the main thread. It is null while loading, or if the activity
     * was destroyed before loading finished.
     */
    private PackageListAdapter configAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_config);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.special_config_fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Saves first, because SpecialConfigAddAct reads the same table to decide which
                // packages start checked. This way it sees the swipes made here.
                saveConfig();

                Intent intent = new Intent(SpecialConfigAct.this, SpecialConfigAddAct.class);
                // Request code 1 is the one onActivityResult handles.
                startActivityForResult(intent, 1);
            }
        });

        LoadConfigTask loadConfigTask = new LoadConfigTask(this);
        loadConfigTask.execute();
    }

    // Save the config when the activity is destroyed.
    @Override
    protected void onDestroy()
    {
        // saveConfig and sendBroadcast run on this thread after onDestroy returns, using the
        // activity as their Context.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                saveConfig();

                // Sent on every destroy, once the table is saved, so that receivers of this
                // action reload the new package list.
                Intent intent = new Intent(getString(R.string.action_refresh_acc_pkg_names));
                sendBroadcast(intent);
            }
        }).start();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 1 is handled. resultCode is not checked, so the array is used even
        // with RESULT_CANCELED, which SpecialConfigAddAct sets on back.
        switch (requestCode)
        {
            case 1:
            {
                // With no intent, the list stays as it is.
                if (null == data)
                {
                    Log.e("=====", "Intent is null");
                    return;
                }
                Bundle b = data.getBundleExtra("bundle");
                if (null != b)
                {
                    String[] array = b.getStringArray("pkgs");
                    configAdapter.setPackageNames(array);
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Rewrites the table to match the adapter: all rows are deleted, then one row is inserted per
     * package. An empty list leaves the table empty. Only IllegalArgumentException is caught here.
     * Before LoadConfigTask has bound the adapter there is no list yet, and the table is kept.
     */
    private void saveConfig()
    {
        if (configAdapter == null)
        {
            return;
        }
        final SpecialConfigDbHelper dbHelper = new SpecialConfigDbHelper(this);
        // try-with-resources closes the database once the rewrite ends or throws.
        try (final SQLiteDatabase db = dbHelper.getWritableDatabase())
        {
            // A null where clause deletes every row.
            db.delete("config", null, null);

            // Each name becomes one row, inserted in list order.
            String[] pkgs = configAdapter.getPackageNames();
            for (String pkg : pkgs)
            {
                ContentValues values = new ContentValues();
                values.put("package_name", pkg);
                db.insert("config", null, values);
            }
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Holds the activity through a WeakReference, so a pending load does not keep a destroyed
     * activity in memory. The progress dialog is shown in onPreExecute and dismissed in
     * bindAdapter.
     */
    private static class LoadConfigTask extends AsyncTask<Void, Void, PackageListAdapter>
    {
        private WeakReference<SpecialConfigAct> activityRef;
        private ProgressDialog progressDialog;

        LoadConfigTask(SpecialConfigAct activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute()
        {
            // onPreExecute runs synchronously from execute() in onCreate, so the activity is still
            // reachable here.
            SpecialConfigAct activity = activityRef.get();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.special_config_loading_added_apps));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Runs on the worker thread through doInBackground. It reads every package_name from
         * "config" and wraps the names in a new adapter.
         */
        protected PackageListAdapter loadPackages(Void... params)
        {
            ArrayList<String> packages = new ArrayList<>();
            SpecialConfigAct activity = activityRef.get();
            // An activity already collected has no list to show.
            if (activity == null)
            {
                return null;
            }

            SQLiteDatabase db = new SpecialConfigDbHelper(activity).getReadableDatabase();
            Cursor c = db.query("config", null, null, null, null, null, null);
            int columnPkg = c.getColumnIndex("package_name");
            // On an empty cursor, moveToFirst leaves it after the last row. The loop body then
            // never runs and an empty adapter is returned.
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            {
                String pkg = c.getString(columnPkg);
                packages.add(pkg);
            }
            c.close();
            db.close();

            return new PackageListAdapter(activity, packages);
        }

        /**
         * Runs on the main thread from onPostExecute. A screen that was destroyed while loading,
         * by a rotation or by leaving it, gets nothing: its dialog went with its window.
         */
        protected void bindAdapter(PackageListAdapter adapter)
        {
            SpecialConfigAct activity = activityRef.get();
            if (activity == null || activity.isDestroyed())
            {
                return;
            }
            // Set before the views are wired, so saveConfig from the floating button or onDestroy
            // sees the loaded list.
            activity.configAdapter = adapter;

            RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.special_config_recycler);
            recyclerView.setAdapter(adapter);

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
            recyclerView.setLayoutManager(layoutManager);

            RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
            recyclerView.setItemAnimator(animator);

            ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback()
            {
                @Override
                public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder target)
                {
                    return false;
                }

                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
                {
                    // No drag flags; items can be swiped toward the start or the end. These
                    // directions follow the layout direction.
                    return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
                {
                    // The position is read before removal. The adapter drops the item and is then
                    // notified, so the row animates out.
                    int position = viewHolder.getAdapterPosition();
                    adapter.removeItem(position);
                    adapter.notifyItemRemoved(position);
                }

                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX,
                        float dY, int actionState, boolean isCurrentlyActive)
                {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
                    {
                        // Fade the item out while it is swiped away
                        final View itemView = viewHolder.itemView;
                        // Alpha falls from 1 at rest toward 0 at a full-width swipe. For example,
                        // 270 px of travel on a 1080 px row gives 0.75.
                        float alpha = 1 - Math.abs(dX) / itemView.getWidth();
                        viewHolder.itemView.setAlpha(alpha);
                    }
                    else
                    {
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                }
            };
            ItemTouchHelper helper = new ItemTouchHelper(callback);
            helper.attachToRecyclerView(recyclerView);

            // Dismissed only after the list is bound. The early return above skips this.
            progressDialog.dismiss();
        }

        @Override
        protected PackageListAdapter doInBackground(Void... params)
        {
            // A null result happens only when the activity was already collected. bindAdapter then
            // returns at its null check.
            return loadPackages(params);
        }

        @Override
        protected void onPostExecute(PackageListAdapter result)
        {
            bindAdapter(result);
        }
    }
}
