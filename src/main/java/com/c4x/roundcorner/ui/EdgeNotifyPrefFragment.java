/*
 * Settings screen for edge notifications, built from a preference XML resource. The width is an
 * int kept in the default SharedPreferences and edited in a dialog holding a RoundButtonView.
 * Foreground color, background color and duration are edited through their own preference widgets.
 * Each change is also forwarded to a RoundService when one has been passed in through setService;
 * without one, values are only stored. onCreate must load the width before initPreferences,
 * because the width summary is built from the field.
 */
package com.c4x.roundcorner.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.c4x.roundcorner.R;
import com.c4x.roundcorner.comp.RoundButtonView;
import com.c4x.roundcorner.pre.ColorChangeListener;
import com.c4x.roundcorner.pre.ColorPreference;
import com.c4x.roundcorner.ser.RoundService;

public class EdgeNotifyPrefFragment extends PreferenceFragment
{
    /**
     * Reacts only to the duration ListPreference. The string value is parsed to an int, shown as
     * the summary and sent to the service. Returning true lets the preference store the value. A
     * value that is not numeric makes parseInt throw NumberFormatException.
     */
    private final Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            if (preference instanceof ListPreference)
            {
                if (getString(R.string.pref_key_edge_notify_duration).equals(preference.getKey()))
                {
                    int duration = Integer.parseInt(value.toString());
                    preference.setSummary(String.valueOf(duration));

                    if (null != service)
                    {
                        service.setEdgeNotifyDuration(duration);
                    }
                }
            }
            return true;
        }
    };

    private RoundService service;
    /**
     * Edge width in pixels. 10 is the fallback when nothing is stored. It changes only when the
     * width dialog is confirmed.
     */
    private int width = 10;


    @Override
    public void onCreate(Bundle saveInstanceState)
    {
        super.onCreate(saveInstanceState);

        addPreferencesFromResource(R.xml.pref_edge_notify);

        loadWidth();

        initPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void setService(RoundService service)
    {
        this.service = service;
    }

    /**
     * Reads the stored width. If the key is absent, the current field value (10 on a first run) is
     * kept.
     */
    private void loadWidth()
    {
        Context context = getActivity().getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        width = pref.getInt(getString(R.string.pref_key_edge_notify_width), width);
    }

    private void initPreferences()
    {
        Preference notifyAccessPreference = findPreference(getString(R.string.pref_key_edge_notify_switch));
        Preference widthPreference = findPreference(getString(R.string.pref_key_edge_notify_width));
        ColorPreference foreColorPreference = (ColorPreference) findPreference(getString(R.string.pref_key_edge_notify_color_fore));
        ColorPreference backColorPreference = (ColorPreference) findPreference(getString(R.string.pref_key_edge_notify_color_back));
        ListPreference durationPreference = (ListPreference) findPreference(getString(R.string.pref_key_edge_notify_duration));

        // Summary text, for example "10px" on a first run.
        widthPreference.setSummary(String.valueOf(width) + "px");

        notifyAccessPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Opens the system screen for notification-listener access. Returning false leaves
                // the default click handling in place.
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                startActivity(intent);
                return false;
            }
        });

        widthPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                showWidthDialog(widthPreference);
                return false;
            }
        });

        // The color preferences store their own values. These listeners only forward the chosen
        // color to the service when one is set.
        foreColorPreference.setColorChangeListener(new ColorChangeListener()
        {
            @Override
            public void onColorSelected(int color)
            {
                if (null != service)
                {
                    service.setEdgeNotifyColorFore(color);
                }
            }
        });

        backColorPreference.setColorChangeListener(new ColorChangeListener()
        {
            @Override
            public void onColorSelected(int color)
            {
                if (null != service)
                {
                    service.setEdgeNotifyColorBack(color);
                }
            }
        });

        durationPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        // Calls the listener once with the stored duration, or "10" if none is stored, so the
        // summary and the service are set at startup. The call is direct, so the preference's
        // stored value is not changed.
        preferenceChangeListener.onPreferenceChange(durationPreference, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(durationPreference.getKey(), "10"));
    }

    /**
     * Previews the width live: each drag sends the value to the service. The field and the stored
     * value change only on the positive button. Cancelling sends the old width back to the
     * service, which undoes the preview.
     */
    private void showWidthDialog(final Preference widthPreference)
    {
        final RoundButtonView view = new RoundButtonView(getActivity());
        // The drag range is 3 to 50 px. Values arrive as floats and are truncated, so 12.8 becomes
        // 12.
        view.setMaxValue(50.0f);
        view.setMinValue(3.0f);
        view.setText(String.valueOf(width) + "px");
        view.setValue(width);
        view.setOnProgressDragListener(new RoundButtonView.OnProgressDragListener()
        {
            @Override
            public String onProgressDrag(View view, float value)
            {
                if (null != service)
                {
                    service.setEdgeNotifyWidth((int) value);
                }

                return String.valueOf((int) value) + "px";
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("设置特效宽度");
        builder.setCancelable(true);
        builder.setView(view);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                if (null != service)
                {
                    service.setEdgeNotifyWidth(width);
                }
            }
        });

        // Confirms the width: the view's value is truncated to an int, then the summary, the
        // stored value and the service are updated. Closing through this button does not call the
        // cancel listener.
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                width = (int) view.getValue();
                widthPreference.setSummary(String.valueOf(width) + "px");

                saveWidth();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * apply() writes the width in the background. The service is then given the width, so it ends
     * at the confirmed value.
     */
    private void saveWidth()
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(getString(R.string.pref_key_edge_notify_width), width);
        editor.apply();

        if (null != service)
        {
            service.setEdgeNotifyWidth(width);
        }
    }

}
