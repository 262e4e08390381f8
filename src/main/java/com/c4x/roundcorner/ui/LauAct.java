/*
 * Starts LauService with an int extra "key": 0 when the recents preference is on, which is the
 * default, and 1 when it is off. It then finishes at once without setting any layout.
 */
package com.c4x.roundcorner.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.c4x.roundcorner.R;
import com.c4x.roundcorner.ser.LauService;

/**
 * 启动服务
 */
public class LauAct extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(this);
        boolean showInRecents=preferences.getBoolean(getResources().getString(R.string.pref_key_recent),true);

        Intent intent=new Intent(this,LauService.class);
        if(showInRecents) {
            intent.putExtra("key",0);
        }else{
            intent.putExtra("key",1);
        }
        startService(intent);
        finish();
    }
}
