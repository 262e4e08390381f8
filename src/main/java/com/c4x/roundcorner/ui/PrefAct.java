/*
 * Main settings screen: a round button whose drag sets the corner radius and whose tap turns the
 * RoundService overlay on or off, shown above a SettingsFragment. onCreate binds the service,
 * sizes the toolbar, asks for storage permission if it is missing, and builds the button and the
 * fragment. onServiceConnected also starts the service so that it outlives the bind, gives it to
 * the fragment, and sets the button's value and text. The resting text shows the radius with a pix
 * suffix when the overlay runs and show-radius is on, a happy face when it runs with show-radius
 * off, and an enable hint when the overlay is stopped.
 */
package com.c4x.roundcorner.ui;

import android.app.AppOpsManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.c4x.roundcorner.R;
import com.c4x.roundcorner.comp.RoundButtonView;
import com.c4x.roundcorner.ser.RoundService;

import java.lang.reflect.Method;
import java.util.Objects;

/**
 * 设置的起始活动
 */
public class PrefAct extends AppCompatActivity implements ServiceConnection {

    /**
     * Set in onServiceConnected and cleared on disconnect; it is null before the bind completes,
     * so the handlers below return early or skip their work until then.
     */
    private RoundService roundService;
    /**
     * Kept in a field so that onPause unregisters the same instance onResume registered; the field
     * also keeps the listener strongly reachable, which matters because SharedPreferences holds
     * its listeners only weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    private RoundButtonView roundButton;
    private SettingsFragment prefFragment;

    /**
     * The button's text from just before a press or drag, so the matching release callback can put
     * it back.
     */
    private String cachedText;
    private final String faceSadText="（＞ . ＜）";
    private final String faceHappyText="（￣▽￣）";
    private final String enableHintText="点此开启";
    /**
     * Appended to radius values, so 25 is shown as "25pix".
     */
    private final String unitSuffix="pix";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pref);

        // 启动服务，当解绑时由系统销毁。
        Intent intent=new Intent(this, RoundService.class);
        bindService(intent,this,BIND_AUTO_CREATE); // bindService可以不需要intent中的类已经startService

        Toolbar tb=(Toolbar)findViewById(R.id.toolbar_main);
        setSupportActionBar(tb);
        // The toolbar is extended by the status bar height only from KitKat on; on older versions
        // it keeps its layout height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            tb.getLayoutParams().height+=getStatusBarHeight();
            tb.setPadding(tb.getPaddingLeft(),tb.getPaddingTop()+getStatusBarHeight(),tb.getPaddingRight(),tb.getPaddingBottom());
        }

        // The dialog can appear before the service connects; its buttons only request the
        // permission or show a toast.
        if(!hasStoragePermission()){
            showStoragePermissionDialog();
        }

        setupRoundButton();

        // prefFragment is assigned here before any service callback can run, since the connection
        // callbacks use it without a null check.
        FragmentManager fragman=getFragmentManager();
        FragmentTransaction transaction=fragman.beginTransaction();
        prefFragment=new SettingsFragment();
        transaction.replace(R.id.main_pref_layout,prefFragment);
        transaction.commit();
    }

    private void setupRoundButton(){
        roundButton=(RoundButtonView)findViewById(R.id.main_pref_roundButton);
        // The drag range is 5 to 200, and values are cast to int when shown or saved, so 37.8
        // becomes 37.
        roundButton.setMaxValue(200);
        roundButton.setMinValue(5);
        roundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the bind completes do nothing.
                if(roundService==null) return;
                toggleService();
                // The text is chosen after toggleService, so it reflects the new state; if the
                // permission dialog was shown instead, the overlay is still stopped and the enable
                // hint is set.
                if(roundService.isRunning()){
                    if(shouldShowRadius()){
                        roundButton.setText(String.valueOf((int)roundButton.getValue())+unitSuffix);
                    }else{
                        roundButton.setText(faceHappyText);
                    }
                }else{
                    roundButton.setText(enableHintText);
                }
            }
        });
        roundButton.setOnButtonTouchListener(new RoundButtonView.OnButtonTouchListener() {
            @Override
            public String onPressDown(View v) {
                // A plain press shows the sad face and remembers the current text, which onPressUp
                // returns to restore it.
                cachedText=roundButton.getText();
                return faceSadText;
            }

            @Override
            public String onPressUp(View v) {
                return cachedText;
            }
        });
        roundButton.setOnProgressDownListener(new RoundButtonView.OnProgressDownListener() {
            @Override
            public String onProgressDown(View v, float value) {
                // The start of a drag also saves the text, so onProgressUp can restore it when the
                // radius is not to be shown.
                cachedText=roundButton.getText();
                return String.valueOf((int)value)+unitSuffix;
            }
        });
        roundButton.setOnProgressDragListener(new RoundButtonView.OnProgressDragListener() {
            @Override
            public String onProgressDrag(View v, float value) {
                return String.valueOf((int)value)+unitSuffix;
            }
        });
        roundButton.setOnProgressUpListener(new RoundButtonView.OnProgressUpListener() {
            @Override
            public String onProgressUp(View v, float value) {
                // The released value is saved as an int under the radius key; apply writes to disk
                // asynchronously, but readers of the same preferences see the new value at once.
                SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(PrefAct.this);
                SharedPreferences.Editor editor=preferences.edit();
                editor.putInt(getString(R.string.pref_key_radius),(int)value);
                editor.apply();
                // When the radius is shown and the overlay runs, the text stays on the new value,
                // such as 42pix; in every other case the text from before the drag comes back.
                if(shouldShowRadius()){
                    if(roundService!=null && roundService.isRunning()){
                        return String.valueOf((int)roundButton.getValue())+unitSuffix;
                    }else{
                        return cachedText;
                    }
                }
                return cachedText;
            }
        });
    }

    /**
     * The caller must ensure roundService is non-null. A running overlay is removed and reset. A
     * stopped overlay without overlay permission opens the permission dialog and stays off.
     * Otherwise showRoundCorner(false) is tried, and a green or red snackbar reports the result.
     */
    private void toggleService(){
        if(roundService.isRunning()){
            roundService.removeRoundCorner();
            roundService.resetRoundView();
            Snackbar snackbar=Snackbar.make(findViewById(R.id.main_pref_layout),"已关闭", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.argb(230,180,180,100));
            snackbar.show();
        }else if(!hasOverlayPermission()){
            showFloatPermissionDialog();
        }else{
            if(roundService.showRoundCorner(false)){
                Snackbar snackbar=Snackbar.make(findViewById(R.id.main_pref_layout),"已启用", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.argb(230,100,180,100));
                snackbar.show();
            }else{

                Snackbar snackbar;
                // On failure the cover-navigation option is the one cause reported to the user,
                // and any other failure gets a generic message.
                if(roundService.isCoverNav()){
                    snackbar=Snackbar.make(findViewById(R.id.main_pref_layout),
                            "开启失败！请关闭\"强制覆盖导航栏\"选项", Snackbar.LENGTH_LONG);
                }else{
                    snackbar=Snackbar.make(findViewById(R.id.main_pref_layout),
                            "未知错误！请联系开发者", Snackbar.LENGTH_LONG);
                }

                snackbar.getView().setBackgroundColor(Color.argb(230,220,100,100));
                snackbar.show();
            }
        }
    }

    /**
     * Any reflection failure, such as the method being absent or inaccessible, counts as not
     * granted, which leads toggleService to show the permission dialog.
     */
    private boolean hasOverlayPermission(){
        // 通过反射检查悬浮窗权限（OP_SYSTEM_ALERT_WINDOW = 24）
        AppOpsManager manager=(AppOpsManager)getSystemService(Context.APP_OPS_SERVICE);
        try{
            Method method=AppOpsManager.class.getDeclaredMethod("checkOp", Integer.TYPE,Integer.TYPE,String.class);
            int result=(int)method.invoke(manager,24,Binder.getCallingUid(),getPackageName());
            return result==AppOpsManager.MODE_ALLOWED;
        }catch(Exception e){
            return false;
        }
    }

    private boolean hasStoragePermission(){
        // Below API 23 permissions are granted at install, so the check starts true and a runtime
        // check is made only on API 23 and later.
        boolean hasPerm=Build.VERSION.SDK_INT<Build.VERSION_CODES.M;
        if(!hasPerm) {
            hasPerm=(ContextCompat.checkSelfPermission(getApplicationContext(),android.Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED);
        }
        return hasPerm;
    }

    private void showStoragePermissionDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_no_storage_permission));
        builder.setMessage(getString(R.string.msg_no_storage_permission));
        // The dialog cannot be cancelled, so the user must pick one of its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Activity.requestPermissions exists only from API 23; the result arrives in
                // onRequestPermissionsResult with request code 0.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    String[] permissions={android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    requestPermissions(permissions,0);
                }
            }
        });
        builder.setNegativeButton("暂不",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(PrefAct.this,getString(R.string.msg_storage_permission_denied),Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a denial of the first requested permission, when it is the storage permission,
        // produces a toast; a grant is silent, and the empty arrays the platform passes for an
        // interrupted request fall through.
        if(permissions.length>0 && grantResults.length>0
                && Objects.equals(permissions[0], android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && grantResults[0]==PackageManager.PERMISSION_DENIED){
            Toast.makeText(this,getString(R.string.msg_storage_permission_denied),Toast.LENGTH_LONG).show();
        }
    }

    private void showFloatPermissionDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        // The title is trimmed and every space is removed from the message before they are shown.
        builder.setTitle(getResources().getString(R.string.text_title_no_float_permission).trim());
        builder.setMessage(getResources().getString(R.string.text_msg_no_float_permission).replace(" ",""));
        builder.setCancelable(false);
        builder.setPositiveButton("设置",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openPermissionSettings();
            }
        });
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Tries a vendor-specific permission editor for this package first, then the system
     * overlay-permission screen on API 23 and later, and finally a toast asking the user to allow
     * the permission by hand. Only an ActivityNotFoundException from the first attempt leads to
     * the overlay screen; any other exception leads to the app details settings instead.
     */
    private void openPermissionSettings(){
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            intent.putExtra("extra_pkgname", getPackageName());
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                } else {
                    // Below API 23 there is no overlay settings screen to open, so this throw goes
                    // straight to the toast below.
                    throw new RuntimeException("在没有悬浮窗管理的系统版本上禁用了悬浮窗权限");
                }
            } catch (Exception ee) {
                Toast.makeText(this, "请手动允许小圆角的悬浮窗权限", Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            } catch (Exception ee) {
                Toast.makeText(this, "请手动允许小圆角的悬浮窗权限", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 询问是否退出应用
     */
    public void showExitDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("设置已改变，退出并重新开启应用方可生效，是否立即退出？");
        // The dialog cannot be cancelled, so the user must pick one of its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton("退出",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes the overlay before stopping, so nothing stays on screen after exit.
                // Without a bound service there is nothing to stop, and the screen just closes.
                if(roundService!=null){
                    if(roundService.isRunning()){
                        roundService.removeRoundCorner();
                    }
                    roundService.stopSelf();
                }
                finish();
            }
        });
        builder.setNegativeButton("不必",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Resolves the platform status_bar_height dimension by name and returns 0 when the identifier
     * is not found, which leaves the toolbar unchanged; onCreate calls it twice, once for the
     * height and once for the padding.
     */
    private int getStatusBarHeight(){
        int h=0;
        int resourceId=getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            h=getResources().getDimensionPixelSize(resourceId);
        }
        return h;
    }

    private boolean shouldShowRadius(){
        // Defaults to false, so the radius stays hidden until the preference is set.
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(getString(R.string.pref_key_show_radius), false);
    }

    /**
     * 监听设置更改
     */
    private void initPrefListener(){
        // Reacts only to the show-radius key and only while the button exists and the overlay
        // runs, switching between the pix text and the happy face; a stopped overlay keeps the
        // enable hint.
        prefListener=new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                String key_show_radius=getString(R.string.pref_key_show_radius);
                if(!key_show_radius.equals(key)) return;
                if(roundButton==null || roundService==null || !roundService.isRunning()) return;
                if(sharedPreferences.getBoolean(key_show_radius,false)){
                    roundButton.setText(String.valueOf((int)roundButton.getValue())+unitSuffix);
                }else{
                    roundButton.setText(faceHappyText);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is created once and reused, so the unregister in onPause removes the same
        // instance that was registered here.
        if(prefListener==null)
            initPrefListener();
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    protected void onDestroy() {
        // When the overlay is stopped, the service started in onServiceConnected is stopped as
        // well; when the overlay is running, the service stays started and survives the unbind
        // below.
        if(roundService!=null){
            if(!roundService.isRunning()){
                Intent intent=new Intent(this,RoundService.class);
                stopService(intent);
            }
        }
        // The bind from onCreate is undone whether or not it has connected, or has dropped since.
        unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        roundService=((RoundService.LocalBinder)service).getService();
        // Starting the service as well as binding it keeps it alive after unbindService in
        // onDestroy, so a running overlay outlives this screen.
        Intent intent=new Intent(this, RoundService.class);
        startService(intent);

        prefFragment.setRoundService(roundService);
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
        // With nothing saved the radius is 25, so a running overlay with show-radius on shows
        // "25pix".
        int radius=prefs.getInt(getString(R.string.pref_key_radius),25);
        boolean showRadius=prefs.getBoolean(getString(R.string.pref_key_show_radius),false);
        roundButton.setValue(radius);
        if(roundService.isRunning()){
            if(showRadius){
                roundButton.setText(String.valueOf(radius)+unitSuffix);
            }else{
                roundButton.setText(faceHappyText);
            }
        }else{
            roundButton.setText(enableHintText);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The fragment is handed null as well, and the button handlers skip service calls until a
        // new connection arrives.
        roundService=null;
        prefFragment.setRoundService(null);
    }
}
