/*
 * Shows question-and-answer entries read from the raw faq resource in a RecyclerView. onCreate
 * sizes the toolbar for the status bar and enables the up arrow, which onOptionsItemSelected turns
 * into finish. It then calls loadFaq, which reads the whole resource as UTF-8, cuts it into
 * entries on text markers, and hands the resulting TextInfo list to FaqAdapter.
 */
package com.c4x.roundcorner.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.c4x.roundcorner.R;
import com.c4x.roundcorner.comp.FaqAdapter;
import com.c4x.roundcorner.util.TextInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * FAQ页
 */
public class FAQAct extends AppCompatActivity {
    RecyclerView recyclerView;
    FaqAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        Toolbar toolbar=(Toolbar)findViewById(R.id.act_faq_toolbar);
        toolbar.setTitle(getString(R.string.act_name_faq));
        setSupportActionBar(toolbar);

        // Height and top padding both grow by the status bar height, which moves the toolbar
        // content below the status bar while keeping its own height.
        ViewGroup.LayoutParams lp=toolbar.getLayoutParams();
        int statusBarHeight=getStatusBarHeight();
        lp.height+=statusBarHeight;
        toolbar.setPadding(toolbar.getPaddingLeft(),toolbar.getPaddingTop()+statusBarHeight,toolbar.getPaddingRight(),toolbar.getPaddingBottom());

        final ActionBar ab=getSupportActionBar();
        if(ab!=null)
            ab.setDisplayHomeAsUpEnabled(true);

        recyclerView=(RecyclerView)findViewById(R.id.act_faq_recycler);
        loadFaq();
    }

    /**
     * Resolves the platform status_bar_height dimension by name and returns 0 when the identifier
     * is not found, which leaves the toolbar unchanged.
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
        // The home id belongs to the up arrow enabled in onCreate, and finishing returns to the
        // screen that launched this one.
        if(id== android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadFaq(){
        ArrayList<TextInfo> tis=new ArrayList<>();
        InputStream faqStream=getResources().openRawResource(R.raw.faq);
        String s="";
        // If reading fails, s stays empty, the only piece is skipped, and the list ends up empty.
        // The readers, and with them the raw stream, are closed either way.
        try(InputStreamReader reader=new InputStreamReader(faqStream,"UTF-8");
            BufferedReader br=new BufferedReader(reader)){
            String line;
            StringBuilder builder=new StringBuilder();
            // readLine drops line terminators, so a \n is added back after each line to keep the
            // line breaks for the split and replace below.
            while((line=br.readLine())!=null) {
                builder.append(line);
                builder.append("\n");
            }
            s=builder.toString();
        }catch(Exception ignored){}
        // Entries are separated by the marker #sp and their fields by #n. Empty pieces, such as
        // the one before a leading #sp, are skipped.
        String[] array= s.split("#sp");
        for(String ss:array){
            if(ss.length()>0){
                String[] subs=ss.split("#n");
                // Only the middle field keeps its line breaks, while the first and third lose
                // every \n; the piece "\nHow?\n#nStep one.\nStep two.\n#nTag\n" becomes ("How?",
                // "Step one.\nStep two.\n", "Tag").
                tis.add(new TextInfo(subs[0].replace("\n",""), subs[1],subs[2].replace("\n","")));
            }
        }
        // The adapter is built after parsing, so an empty list just shows no rows.
        adapter=new FaqAdapter(this,tis);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

}
