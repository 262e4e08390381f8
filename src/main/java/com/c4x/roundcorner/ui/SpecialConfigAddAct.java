/*
 * Shows every installed package for choosing which ones go in the table "config". Packages already
 * stored are handed to the adapter as the checked list. LoadAllAppsTask collects names from
 * PackageManager and from the table off the main thread, then binds a SelectablePackageAdapter.
 * The select-all and clear buttons act on that adapter once it is loaded. Pressing back returns
 * the selected names as a string array under "pkgs", inside a Bundle extra named "bundle", which
 * is the shape SpecialConfigAct reads.
 */
package com.c4x.roundcorner.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.c4x.roundcorner.R;
import com.c4x.roundcorner.comp.SelectablePackageAdapter;
import com.c4x.roundcorner.comp.SpecialConfigDbHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SpecialConfigAddAct extends AppCompatActivity
{
    /**
     * Set by LoadAllAppsTask. It is null until loading finishes, and the buttons check for that.
     */
    private SelectablePackageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_special_config_add);

        // Started before the buttons are wired. A click that arrives before the load ends finds a
        // null adapter and does nothing.
        LoadAllAppsTask loadAllAppsTask = new LoadAllAppsTask(this);
        loadAllAppsTask.execute();


        findViewById(R.id.special_config_add_btn_select_all).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (null != adapter)
                {
                    adapter.selectAll();
                }
            }
        });

        findViewById(R.id.special_config_add_btn_clear_select).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (null != adapter)
                {
                    adapter.deselectAll();
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // setResult is called before super.onBackPressed finishes the activity, which is required
        // for the result to reach the caller.
        Intent resultIntent = new Intent();
        Bundle b = new Bundle();
        b.putStringArray("pkgs", getSelectedPackages());
        resultIntent.putExtra("bundle", b);

        setResult(RESULT_CANCELED, resultIntent);

        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Reads the adapter back from the RecyclerView instead of using the field.
     */
    private String[] getSelectedPackages()
    {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.special_config_add_recycler);
        SelectablePackageAdapter adapter = (SelectablePackageAdapter) recyclerView.getAdapter();
        return adapter.getSelectedPackages();
    }

    private static class LoadAllAppsTask extends AsyncTask<Void, Void, SelectablePackageAdapter>
    {
        private WeakReference<SpecialConfigAddAct> activityRef;
        private ProgressDialog progressDialog;

        LoadAllAppsTask(SpecialConfigAddAct activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute()
        {
            SpecialConfigAddAct activity = activityRef.get();
            // Non-cancelable, so the user waits for the list. This runs on the main thread from
            // execute() in onCreate.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.special_config_loading_all_apps));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Runs on the worker thread. With flags 0, PackageManager returns basic info for every
         * installed package, and only packageName is kept from each.
         */
        protected SelectablePackageAdapter loadPackages(Void... params)
        {
            //Get all app info
            SpecialConfigAddAct activity = activityRef.get();
            // An activity already collected has no list to show.
            if (activity == null)
            {
                return null;
            }
            PackageManager manager = activity.getPackageManager();
            List<PackageInfo> packagesList = manager.getInstalledPackages(0);

            ArrayList<String> allAppPackages = new ArrayList<>();
            for (int i = 0; i < packagesList.size(); i++)
            {
                PackageInfo pkg = packagesList.get(i);
                allAppPackages.add(pkg.packageName);
            }

            // The adapter receives both lists and decides from them which rows start checked.
            ArrayList<String> checkedPackages = new ArrayList<>();

            //Find the packages in config table, marked as 'checked'
            SQLiteDatabase db = new SpecialConfigDbHelper(activity).getReadableDatabase();
            Cursor c = db.query("config", null, null, null, null, null, null);
            int columnPkg = c.getColumnIndex("package_name");
            // An empty table leaves the cursor after the last row at once, so checkedPackages
            // stays empty and nothing starts checked.
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            {
                String s = c.getString(columnPkg);
                checkedPackages.add(s);
            }
            c.close();
            db.close();

            return new SelectablePackageAdapter(activity, allAppPackages, checkedPackages);
        }

        /**
         * Runs on the main thread from onPostExecute. A screen that was destroyed while loading,
         * by a rotation or by leaving it, gets nothing: its dialog went with its window.
         */
        protected void bindAdapter(SelectablePackageAdapter adapter)
        {
            SpecialConfigAddAct activity = activityRef.get();
            if (activity == null || activity.isDestroyed())
            {
                return;
            }
            // Setting the field lets the select-all and clear buttons start working.
            activity.adapter = adapter;

            RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.special_config_add_recycler);
            recyclerView.setAdapter(adapter);

            //Layout manager is necessary
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
            recyclerView.setLayoutManager(layoutManager);

            //Set the item animator
            RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
            recyclerView.setItemAnimator(animator);

            //Hide the dialog after binding adapter
            progressDialog.dismiss();
        }

        @Override
        protected SelectablePackageAdapter doInBackground(Void... params)
        {
            // Returns null only when the activity has been collected, and bindAdapter then does
            // nothing.
            return loadPackages(params);
        }

        @Override
        protected void onPostExecute(SelectablePackageAdapter result)
        {
            bindAdapter(result);
        }
    }
}
