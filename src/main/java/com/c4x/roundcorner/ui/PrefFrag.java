/*
 * Builds the settings screen from an XML resource and wires each entry to a RoundService and a
 * RecentListener that the host passes in through the setters. Either reference may be null when an
 * event fires. The switch and radius handlers then skip the call but still return true, so the new
 * value is saved anyway. Radius, color, edge, half-round and spread-navigation changes go straight
 * to the service, and the recent switch goes to the listener. The other entries open the FAQ
 * screen or a payment link, or show the app version.
 */
package com.c4x.roundcorner.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.c4x.roundcorner.R;
import com.c4x.roundcorner.pre.ColorChangeListener;
import com.c4x.roundcorner.pre.ColorPreference;
import com.c4x.roundcorner.pre.RadiusPreference;
import com.c4x.roundcorner.pre.RecentListener;
import com.c4x.roundcorner.ser.RoundService;

public class PrefFrag extends PreferenceFragment {
    /**
     * Read when an event fires rather than at setup, so setting it after onCreate still takes
     * effect.
     */
    private RecentListener recentListener;
    /**
     * Checked for null in each handler that uses it, because changes can happen before the host
     * provides it.
     */
    private RoundService service;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
        // Must run after addPreferencesFromResource, because findPreference only finds entries
        // that the XML has already added.
        initPreferences();
    }

    public void setRecentListener(RecentListener recentListener) {
        this.recentListener = recentListener;
    }

    public void setService(RoundService service) {
        this.service = service;
    }

    private void initPreferences() {
        @SuppressWarnings("RedundantCast") RadiusPreference pref_layout_radius = (RadiusPreference) findPreference(getString(R.string.pref_key_radius));
        @SuppressWarnings("RedundantCast") ColorPreference pref_layout_color = (ColorPreference) findPreference(getString(R.string.pref_key_color));
        SwitchPreference pref_layout_spread_nav = (SwitchPreference) findPreference(getString(R.string.pref_key_spread_nav));
        SwitchPreference pref_layout_edge = (SwitchPreference) findPreference(getString(R.string.pref_key_edge));
        @SuppressWarnings("RedundantCast") SwitchPreference pref_half = (SwitchPreference) findPreference(getString(R.string.pref_key_half));
        SwitchPreference pref_key_recent = (SwitchPreference) findPreference(getString(R.string.pref_key_recent));
        Preference pref_key_faq = findPreference(getResources().getString(R.string.pref_key_faq));
        Preference pref_key_author = findPreference(getResources().getString(R.string.pref_key_author));
        Preference pref_key_donate = findPreference(getResources().getString(R.string.pref_key_donate));

        // Color.rgb builds an opaque color from the three channels, so the service never gets a
        // transparent color from this picker.
        pref_layout_color.setColorChangeListener(new ColorChangeListener() {
            @Override
            public void onColorChanged(int r, int g, int b) {
                if (service == null) return;
                int rgbColor = Color.rgb(r, g, b);
                service.setRoundColor(rgbColor);
            }
        });

        pref_layout_spread_nav.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (service == null) return true;
                // A shown overlay is removed rather than updated, and a toast asks the user to tap
                // the round-corner switch again so the new setting takes effect.
                if (service.isRoundShown()) {
                    service.removeRound();
                    Toast.makeText(getActivity(), "设置已应用,请重新点击圆角开关", Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });

        pref_layout_edge.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (service == null) return true;
                if (service.isRoundShown()) {
                    // SwitchPreference passes a Boolean, so its text is compared with "true"; the
                    // edge setting is only sent to the service while the overlay is shown.
                    boolean onEdge = String.valueOf(true).equals(newValue.toString());
                    service.setRoundEdge(onEdge);
                }
                return true;
            }
        });
        pref_key_recent.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (recentListener != null) {
                    // True when the recent switch is being turned on.
                    recentListener.onRecentChanged(newValue.toString().equals(String.valueOf(true)));
                }
                return true;
            }
        });
        pref_half.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (service == null) return true;
                boolean b = newValue.toString().equals(String.valueOf(true));
                // Unlike the edge option, this is sent whether the overlay is shown or not.
                service.setHalfRound(b);
                return true;
            }
        });
        pref_layout_radius.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (service == null) return true;
                // newValue is the string RadiusPreference builds from its int, so it parses back
                // to that same int. Returning true is what lets RadiusPreference save it.
                service.setRoundRadius(Integer.parseInt(newValue.toString()));
                return true;
            }
        });
        pref_key_author.setSummary("Sample Dev\n" +
                "dev@mail.example");
        pref_key_donate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the link in whichever app handles ACTION_VIEW for it; returning false
                // reports the click as not handled.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://QR.ALIPAY.COM/YOUR_PAYMENT_CODE"));
                startActivity(intent);
                return false;
            }
        });
        PackageManager manager = getActivity().getPackageManager();
        // Stays the summary if the package lookup throws.
        String version = "unknown";
        try {
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            // For example, versionName 1.2 and versionCode 5 give "1.2Build5", with no spaces.
            version = info.versionName + "Build" + info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Looked up by key here and not kept in a field, since only its summary is set.
        findPreference(getResources().getString(R.string.pref_key_version)).setSummary(version);
        pref_key_faq.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the FAQ activity within this app; returning false, as above, reports the
                // click as not handled.
                startActivity(new Intent(getActivity(), FAQAct.class));
                return false;
            }
        });
    }



}
