/*
 * Drives the about section of PrefAct. It opens the FAQ and recommend screens and checks what they
 * show, and it clicks the version, author, accessibility and donate rows to check the intents they
 * start. The before-method grants storage, connects RoundService and launches as the home screen
 * would, which also installs the system activities that Host provides. Activity checks are on, so
 * an intent with no matching activity is not recorded as started.
 */
package com.c4x.roundcorner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.c4x.roundcorner.AJni;
import com.c4x.roundcorner.R;
import com.c4x.roundcorner.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private PrefAct act;
    private PreferenceFragment settings;

    @Before
    public void start() {
        Host.grantStorage();
        Host.connectRoundService();
        act = Host.launch().get();
        // The settings fragment is found in PrefAct's main_pref_layout container.
        settings = (PreferenceFragment) act.getFragmentManager().findFragmentById(R.id.main_pref_layout);
    }

    /**
     * Clicks a preference row and returns the activity it started, or null if none started.
     */
    private Intent click(String key) {
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        Host.idle();
        return shadowOf(act).getNextStartedActivity();
    }

    private static android.graphics.Bitmap bitmap(ImageView image) {
        // Null when the view has no drawable, so a cleared image can be asserted as null.
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void faqListsTheEntriesAndTheImageFillsTheRowWidth() {
        FAQAct faq = Robolectric.buildActivity(FAQAct.class, click("faq")).setup().get();
        RecyclerView list = faq.findViewById(R.id.act_faq_recycler);
        // The list is measured 5000 px tall so that the rows checked here are laid out and have
        // view holders.
        list.measure(720, 5000);
        list.layout(0, 0, 720, 5000);
        assertEquals(4, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertEquals("开启后看不到圆角？", ((TextView) first.itemView.findViewById(R.id.item_faq_tv_q)).getText().toString());
        assertTrue(((TextView) first.itemView.findViewById(R.id.item_faq_tv_a)).getText().toString().contains("悬浮窗权限"));
        assertNull(bitmap(first.itemView.findViewById(R.id.item_faq_iv)));

        RecyclerView.ViewHolder pictured = list.findViewHolderForAdapterPosition(1);
        ImageView image = pictured.itemView.findViewById(R.id.item_faq_iv);
        android.graphics.Bitmap bitmap = bitmap(image);
        // The picture is scaled to the image view's measured width at a 2:1 ratio. Example: width
        // 720 gives a bitmap 720 × 360, and the view takes that height.
        assertEquals(image.getMeasuredWidth(), bitmap.getWidth());
        assertEquals(image.getMeasuredWidth() / 2, bitmap.getHeight());
        assertEquals(bitmap.getHeight(), image.getMeasuredHeight());

        // a reused row whose entry has no picture ("0") is cleared
        list.getAdapter().onBindViewHolder(pictured, 0);
        assertNull(bitmap(image));
    }

    @Test
    public void recommendOpensWeChatAndCopiesTheIdOrToasts() {
        RecommendAct recommend = Robolectric.buildActivity(RecommendAct.class, click("recommend")).setup().get();
        recommend.findViewById(R.id.act_recommend_souluo).performClick();
        // With the package not installed, clicking shows a toast instead of starting anything.
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());

        Host.installApp("com.tencent.mm", "微信");
        ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        // A MAIN and LAUNCHER activity makes the package launchable, so the second click starts it
        // and copies DEMOID to the clipboard.
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(weChat);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(weChat, main);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        recommend.findViewById(R.id.act_recommend_souluo).performClick();
        assertEquals("com.tencent.mm", shadowOf(recommend).getNextStartedActivity().getComponent().getPackageName());
        ClipboardManager clip = (ClipboardManager) recommend.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("DEMOID", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aboutRowsShowTheirSummariesAndOpenTheirPages() {
        // The version row shows the build string, and the author row shows the text from
        // AJni.nm().
        assertEquals("1.0Build1", settings.findPreference("version").getSummary());
        assertEquals(Intent.ACTION_VIEW, click("version").getAction());
        assertEquals(new AJni().nm(), settings.findPreference("author").getSummary());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, click("accessibility").getAction());

        // no mail app on the device: a toast instead of a crash
        assertNull(click("author"));
        assertEquals(act.getString(R.string.report_not_found_email), ShadowToast.getTextOfLatestToast());
        // A mailto activity is added, so the same click now sends the report mail with the version
        // line as its body.
        Host.addActivity("com.android.email", Intent.ACTION_SENDTO, "mailto");
        Intent mail = click("author");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(act.getString(R.string.uri_mail_to_author), mail.getDataString());
        assertEquals(act.getString(R.string.report_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("ver:1.0Build1\n", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Turning activity checks off lets the donate intent be recorded whatever its data. Its
        // data must equal AJni.a().
        shadowOf(Host.app()).checkActivities(false);
        assertEquals(new AJni().a(), click("donate").getDataString());
    }
}
