/*
 * Builds the settings screen from the pref_general XML and passes each change to a RoundService
 * when one has been handed in through setRoundService, so the running overlay updates at once.
 * onCreate must run setupEdgeListener before setupPreferences, because setupPreferences registers
 * that listener on the two edge lists and calls it directly. Other keys reach the service through
 * a SharedPreferences listener that is live only between onResume and onPause. With no service,
 * changes are only stored. The remaining preferences open activities, the system accessibility
 * settings, a mail composer or view intents.
 */
package com.c4x.roundcorner.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.c4x.roundcorner.AJni;
import com.c4x.roundcorner.R;
import com.c4x.roundcorner.pre.ColorChangeListener;
import com.c4x.roundcorner.pre.ColorPreference;
import com.c4x.roundcorner.ser.RoundService;

public class SettingsFragment extends PreferenceFragment {
  /**
   * Kept in a field because SharedPreferences holds registered listeners only weakly; it is
   * created in onCreate and attached only while the fragment is resumed.
   */
  private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener;
  /**
   * One instance serves both the edge range and edge site lists and tells them apart by key.
   */
  private Preference.OnPreferenceChangeListener edgeChangeListener;
  /**
   * Null until setRoundService is called; every use checks for null first, so the screen also
   * works with no service.
   */
  private RoundService roundService;
  /**
   * Read once in onCreate; shown as the version summary and put in the report mail body.
   */
  private String appVersion;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.pref_general);
    appVersion = getAppVersion();
    setupEdgeListener();
    setupPreferences();
    prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Keys are compared with string resources; any key not matched here is ignored by this
        // listener.
        if (s.equals(getString(R.string.pref_key_radius))) {
          if (roundService != null) {
            // The radius is sent whether or not the service is running; 25 is used when the key is
            // absent.
            roundService.setRoundRadius(sharedPreferences.getInt(getString(R.string.pref_key_radius), 25));
          }
        } else if (s.equals(getString(R.string.pref_key_cover_nav))) {
          // A nav cover change removes the corners and shows them again rather than updating them
          // in place.
          if (roundService != null && roundService.isRunning()) {
            roundService.removeRoundCorner();
            roundService.showRoundCorner(false);
          }
        } else if (s.equals(getString(R.string.pref_key_spread_nav))) {
          if (roundService != null && roundService.isRunning()) {
            roundService.setSpreadNav(sharedPreferences.getBoolean(s, false));
          }
        } else if (s.equals(getString(R.string.pref_key_edge_enable))) {
          if (roundService != null && roundService.isRunning()) {
            // The edge switch falls back to true when the key is absent, unlike the spread switch,
            // which falls back to false.
            roundService.setEdgeEnabled(sharedPreferences.getBoolean(s, true));
          }
        } else if (s.equals(getString(R.string.pref_key_recent))) {
          // The host activity must be a PrefAct, or this cast throws ClassCastException.
          PrefAct prefAct = (PrefAct) getActivity();
          prefAct.showExitDialog();
        } else if (s.equals(getString(R.string.pref_key_half))) {
          if (roundService != null) {
            // Like the radius, half is sent even when the service is not running.
            roundService.setHalf(sharedPreferences.getBoolean(s, false));
          }
        } else if (s.equals(getString(R.string.pref_key_top_offset))) {
          // Top offset takes the same remove-then-show path as nav cover.
          if (roundService != null && roundService.isRunning()) {
            roundService.removeRoundCorner();
            roundService.showRoundCorner(false);
          }
        }
      }
    };
  }

  /**
   * Joins versionName, the literal Build and versionCode with no spaces, e.g. name 1.0 and code 3
   * give 1.0Build3; any failure in the lookup yields unknown.
   */
  private String getAppVersion() {
    PackageManager pm = getActivity().getPackageManager();
    PackageInfo packageInfo;

    try {
      packageInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
      return packageInfo.versionName + "Build" + packageInfo.versionCode;
    } catch (Exception e) {
      e.printStackTrace();
      return "unknown";
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    pref.registerOnSharedPreferenceChangeListener(prefChangeListener);
  }

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    pref.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
  }

  /**
   * Listeners read this field when they fire, so a service set after onCreate is used from then
   * on, but the edge values seeded in setupPreferences reach only a service set before that.
   */
  public void setRoundService(RoundService service) {
    roundService = service;
  }

  private void setupEdgeListener() {
    // The guard keeps a single listener instance if this method runs again.
    if (edgeChangeListener != null) return;
    edgeChangeListener = new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object value) {
        // Always returns true so the new value is saved; non-list preferences and unknown keys
        // pass through untouched.
        if (preference instanceof ListPreference) {
          if (getString(R.string.pref_key_edge_range).equals(preference.getKey())) {
            int index = -1;
            int range = 0;
            String[] array = getResources().getStringArray(R.array.pref_array_item_edge_range);
            // Maps the stored string to a summary item and range: 0 gives array[0] and range 0, 1
            // gives array[1] and range 1, and 2 gives array[2] and range 2; any other value leaves
            // index at -1 and falls to the default, the same as 0.
            switch (value.toString()) {
              case "0":
                index = 2;
                break;
              case "1":
                index = 0;
                break;
              case"2":
                index = 1;
                break;
            }
            switch (index) {
              case 0:
                preference.setSummary(array[1]);
                range = 1;
                break;
              case 1:
                preference.setSummary(array[2]);
                range = 2;
                break;
              default:
                preference.setSummary(array[0]);
                break;
            }
            // The range is written straight into the service field, and the overlay is shown again
            // only if the service is running.
            if (roundService != null) {
              roundService.edgeRange = range;
              if (roundService.isRunning()) roundService.showRoundCorner(true);
            }
          } else if (getString(R.string.pref_key_edge_site).equals(preference.getKey())) {
            int index = -1;
            int site = 0;
            String[] array = getResources().getStringArray(R.array.pref_array_item_edge_site);
            // The same scheme for site: 1 gives array[1] and site 1; 0 or any other value gives
            // array[0] and site 0.
            switch (value.toString()) {
              case "0":
                index = 1;
                break;
              case "1":
                index = 0;
                break;
            }
            switch (index) {
              case 0:
                preference.setSummary(array[1]);
                site = 1;
                break;
              default:
                preference.setSummary(array[0]);
                break;
            }
            if (roundService != null) {
              roundService.edgeSite = site;
              if (roundService.isRunning()) roundService.showRoundCorner(true);
            }
          }
        }
        return true;
      }
    };
  }

  private void setupPreferences() {
    // No findPreference result is null-checked, so every key used here must exist in pref_general.
    ColorPreference colorPreference = (ColorPreference) findPreference(getString(R.string.pref_key_color));
    SwitchPreference saveScreenPref = (SwitchPreference) findPreference(getString(R.string.pref_key_screen_save));
    ListPreference edgeRangePref = (ListPreference) findPreference(getString(R.string.pref_key_edge_range));
    ListPreference edgeSitePref = (ListPreference) findPreference(getString(R.string.pref_key_edge_site));
    Preference specialPreference = findPreference(getString(R.string.pref_key_special));
    Preference faqPreference = findPreference(getResources().getString(R.string.pref_key_faq));
    Preference author = findPreference(getResources().getString(R.string.pref_key_author));
    Preference donate = findPreference(getResources().getString(R.string.pref_key_donate));
    // handle color change
    colorPreference.setColorChangeListener(new ColorChangeListener() {
      @Override public void onColorSelected(int color) {
        // Without a service the colour is only stored; the service reads it when it shows.
        if (roundService != null) roundService.setRoundColor(color);
      }
    });
    edgeSitePref.setOnPreferenceChangeListener(edgeChangeListener);
    edgeRangePref.setOnPreferenceChangeListener(edgeChangeListener);
    // Called by hand with the stored values (default 0) because Android runs it only on user
    // changes; this sets the initial summaries and seeds a service that is already set.
    edgeChangeListener.onPreferenceChange(edgeRangePref,
        PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(edgeRangePref.getKey(), "0"));
    edgeChangeListener.onPreferenceChange(edgeSitePref,
        PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(edgeSitePref.getKey(), "0"));
    Preference notify = findPreference(getString(R.string.pref_key_edge_notify));
    notify.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override public boolean onPreferenceClick(Preference preference) {
        startActivityForResult(new Intent(getActivity().getApplicationContext(), EdgeNotifyAct.class), 0);
        // Returning false leaves the preference's default click handling in place; the other click
        // listeners below do the same.
        return false;
      }
    });
    // The colour picker is disabled while screen save is on, here at start and on later toggles
    // below.
    if (saveScreenPref.getPreferenceManager().getSharedPreferences().getBoolean(getString(R.string.pref_key_screen_save), false)) {
      colorPreference.setEnabled(false);
    }

    saveScreenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override public boolean onPreferenceChange(Preference preference, Object value) {
        // Compares the text form, so it works whatever the boxed type of value is. Without a
        // service the switch is only stored.
        if (String.valueOf(true).equals(value.toString())) {
          colorPreference.setEnabled(false);
          if (roundService != null) roundService.setScreenSave(true);
        } else {
          colorPreference.setEnabled(true);
          if (roundService != null) roundService.setScreenSave(false);
        }
        return true;
      }
    });
    // One AJni instance supplies both the donate URI, from a(), and the author summary, from nm().
    final AJni aJni = new AJni();
    donate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(aJni.a()));
        startActivity(intent);
        return false;
      }
    });
    Preference accessibilityPreference = findPreference(getString(R.string.pref_key_accessibility));
    // Giving the preference an intent lets the framework open the system accessibility settings on
    // click without a listener.
    accessibilityPreference.setIntent(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
    // handle app version
    Preference versionPreference = findPreference(getResources().getString(R.string.pref_key_version));
    versionPreference.setSummary(appVersion);
    versionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens a fixed web address through whatever app handles ACTION_VIEW.
        intent.setData(Uri.parse("https://www.coolapk.com/apk/154985"));
        startActivity(intent);
        return false;
      }
    });
    // handle author summary
    author.setSummary(aJni.nm());
    author.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
        intent.setData(Uri.parse(getString(R.string.uri_mail_to_author)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_title));
        // body
        StringBuilder body = new StringBuilder();
        // The body holds only the version line, e.g. ver:1.0Build3 followed by a newline.
        body.append("ver:").append(appVersion).append("\n");
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        // startActivity throws when no app takes the mailto intent; a long toast reports this
        // instead of crashing.
        try {
          startActivity(intent);
        } catch (Exception e) {
          Toast.makeText(getActivity(), getString(R.string.report_not_found_email), Toast.LENGTH_LONG).show();
        }
        return false;
      }
    });
    faqPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override public boolean onPreferenceClick(Preference preference) {
        startActivity(new Intent(getActivity(), FAQAct.class));
        return false;
      }
    });
    specialPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override public boolean onPreferenceClick(Preference preference) {
        startActivity(new Intent(getActivity(), SpecialConfigAct.class));
        return false;
      }
    });
    Preference recommendPreference = findPreference(getString(R.string.pref_key_recommend));
    recommendPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        startActivity(new Intent(getActivity(), RecommendAct.class));
        return false;
      }
    });
    Preference foregroundPreference = findPreference(getString(R.string.pref_key_foreground));
    foregroundPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Without a service the switch is only stored.
        if (roundService == null) {
          return true;
        }
        // newValue is a Boolean, so equals(true) compares it with the boxed TRUE.
        if (newValue.equals(true)) {
          // On starts RoundService through an intent; off calls stopForeground(true), which drops
          // the foreground state and removes the notification.
          Intent intent = new Intent(getActivity(), RoundService.class);
          getActivity().startService(intent);
        } else {
          roundService.stopForeground(true);
        }
        return true;
      }
    });
  }
}
