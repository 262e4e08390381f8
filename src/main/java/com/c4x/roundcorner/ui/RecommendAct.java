/*
 * Shows a recommendation screen with one clickable entry that opens another installed app by its
 * package name and copies a fixed text to the clipboard for use there. If the app is missing, if
 * the clipboard service is unavailable, or if the launch fails, a short toast is shown.
 */
package com.c4x.roundcorner.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.c4x.roundcorner.R;

/**
 * 对于其他应用的推荐
 */
public class RecommendAct extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend);

        findViewById(R.id.act_recommend_souluo)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PackageManager packageManager=getPackageManager();
                        // getLaunchIntentForPackage returns null when the package is not installed
                        // or has no launcher activity, which leads to the toast and the early
                        // return.
                        Intent intent=packageManager.getLaunchIntentForPackage("com.tencent.mm");
                        if(intent==null){
                            Toast.makeText(RecommendAct.this,"未安装微信",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // FLAG_ACTIVITY_NEW_TASK opens the other app in its own task rather than
                        // on top of this one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                            // The clipboard is written only after startActivity returns without
                            // throwing, so a failed launch leaves it untouched and shows the
                            // failure toast instead.
                            ClipboardManager cMgr=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip=ClipData.newPlainText("label","DEMOID");
                            if(cMgr!=null)
                                cMgr.setPrimaryClip(clip);
                            else
                                Toast.makeText(RecommendAct.this, "无法访问剪贴板", Toast.LENGTH_SHORT).show();
                        }catch(Exception e){
                            Toast.makeText(RecommendAct.this, "打开微信失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
