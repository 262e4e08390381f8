/*
 * Hosts the edge-notification preference screen once RoundService is bound, and has the service
 * keep its edge effect applied while the screen is in front. onCreate sizes the toolbar for the
 * status bar and starts the bind. onServiceConnected stores the service, swaps in
 * EdgeNotifyPrefFragment and applies the effect, and onAttachFragment hands the stored service to
 * that fragment. onResume and onPause reapply and reset the overlay, and onDestroy unbinds.
 */
package com.c4x.roundcorner.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.c4x.roundcorner.R;
import com.c4x.roundcorner.ser.RoundService;

/**
 * 屏幕边缘推送设置活动
 */
public class EdgeNotifyAct extends AppCompatActivity implements ServiceConnection {
    /**
     * Null until the bind completes and again after a disconnect, so every use below checks it
     * first.
     */
    private RoundService roundService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edge_notify);

        Toolbar toolbar=(Toolbar)findViewById(R.id.act_edge_notify_toolbar);
        toolbar.setTitle(getString(R.string.title_activity_edge_notify));
        setSupportActionBar(toolbar);

        // The toolbar grows by the status bar height and its top padding grows by the same amount,
        // so its content starts below the status bar; with a 24px status bar, a 56px toolbar
        // becomes 80px tall with its content moved 24px down.
        ViewGroup.LayoutParams lp=toolbar.getLayoutParams();
        int statusBarHeight=getStatusBarHeight();
        lp.height+=statusBarHeight;
        toolbar.setPadding(toolbar.getPaddingLeft(),toolbar.getPaddingTop()+statusBarHeight,toolbar.getPaddingRight(),toolbar.getPaddingBottom());

        final ActionBar ab=getSupportActionBar();
        if(ab!=null)
            ab.setDisplayHomeAsUpEnabled(true);

        Intent intent=new Intent(this,RoundService.class);
        bindService(intent,this,BIND_AUTO_CREATE);
    }

    /**
     * Looks up the platform dimension status_bar_height by name; getIdentifier returns 0 when it
     * is not found, and then 0 is returned so the toolbar keeps its size.
     */
    private int getStatusBarHeight(){
        int h=0;
        int resourceId=getResources().getIdentifier("status_bar_height","dimen","android");
        if (resourceId > 0) {
            h=getResources().getDimensionPixelOffset(resourceId);
        }
        return h;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        if(id== android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        roundService=((RoundService.LocalBinder) service).getService();
        FragmentManager fragman=getFragmentManager();
        FragmentTransaction transaction=fragman.beginTransaction();
        // The fragment is created only after roundService is set, so when it attaches,
        // onAttachFragment can pass the service to it.
        EdgeNotifyPrefFragment fragment=new EdgeNotifyPrefFragment();
        transaction.replace(R.id.edge_notify_pref,fragment);
        transaction.commit();
        roundService.applyEdgeNotifyAlways();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if(fragment instanceof EdgeNotifyPrefFragment){
            // A fragment that attaches before the service has connected is not given a service
            // here.
            if(roundService!=null){
                ((EdgeNotifyPrefFragment)fragment).setService(roundService);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        roundService=null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first start the service is usually not connected yet, and onServiceConnected
        // applies the effect instead.
        if(roundService!=null)
            roundService.applyEdgeNotifyAlways();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the apply in onResume, so the effect is reset whenever the screen leaves the
        // foreground.
        if(roundService!=null)
            roundService.resetRoundView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the bindService call in onCreate.
        unbindService(this);
    }
}
