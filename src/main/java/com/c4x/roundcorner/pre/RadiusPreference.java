/*
 * Shows a seek bar that sets a corner radius from 5 to 100, kept as an int in the shared
 * preferences. When the preference is attached to the hierarchy it reads the stored value (50 if
 * the key is absent) and keeps the manager. Each bind writes that value and the title into the
 * layout and wires up the seek bar. Dragging updates the value and its label as it moves.
 * Releasing the bar asks the change listener, and the int is saved only when a listener is set and
 * returns true.
 */
package com.c4x.roundcorner.pre;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.c4x.roundcorner.R;

/**
 * 调整圆角半径的Preference
 */
public class RadiusPreference extends Preference {
    /**
     * Last view passed to onBindView; refreshViews looks up its children, so it can only run after
     * a bind.
     */
    private View boundView;
    private String prefKey = "",title="";
    private PreferenceManager prefManager;
    /**
     * Current radius, from 5 to 100; it is replaced while dragging even if the listener later
     * declines the save, so the screen can differ from what is stored.
     */
    private int value;
    private OnPreferenceChangeListener changeListener;

    public RadiusPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr, 0);
    }

    public RadiusPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @TargetApi(21)
    public RadiusPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // refreshViews expects the title, value and seek bar ids from this layout.
        setLayoutResource(R.layout.pref_layout_radius);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RadiusPreference, defStyleAttr, defStyleRes);

        // Indices follow the order of R.styleable.RadiusPreference: 0 is the title, 1 is the
        // key under which the radius is stored.
        prefKey = ta.getString(1);
        title = ta.getString(0);

        ta.recycle();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }


    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        boundView = view;
        refreshViews();
    }

    private void refreshViews() {
        final TextView valueView = (TextView) boundView.findViewById(R.id.pref_layout_radius_tvValue);
        valueView.setText(String.valueOf(value));
        TextView titleView = (TextView) boundView.findViewById(R.id.pref_layout_radius_tvTitle);
        titleView.setText(title);
        SeekBar sb = (SeekBar) boundView.findViewById(R.id.pref_layout_radius_sb);
        // A recycled view's seek bar still holds the listener of its last bind, so it is cleared
        // before the progress is set, and binding does not push the stored value through the
        // lossy mapping below.
        sb.setOnSeekBarChangeListener(null);
        // maps the radius range 5..100 onto progress 0..100
        sb.setProgress((int) (100f * (value - 5) / (100 - 5)));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 yields 5 here, which the formula below would also give, so the result
                // stays at or above 5.
                if (progress != 0) {
                    // The inverse of the progress mapping, truncated: a stored 50 is shown as
                    // progress 47, and moving the bar to 47 gives (int)44.65 + 5 = 49; progress
                    // 100 gives 100.
                    value = (int) (0.95f * progress) + 5;

                } else {
                    value = 5;
                }
                // Only the label follows the drag; nothing is written until the touch ends.
                valueView.setText(String.valueOf(value));


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The string form is what PrefFrag parses back to an int. If no listener was set,
                // the new value stays in memory only and is replaced by the stored one the next
                // time the preference is attached.
                if (changeListener != null && changeListener.onPreferenceChange(RadiusPreference.this, String.valueOf(value))) {
                    SharedPreferences.Editor editor = prefManager.getSharedPreferences().edit();
                    editor.putInt(prefKey, value);
                    editor.apply();
                }
            }
        });
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        prefManager = preferenceManager;
        // This is read here and not in the constructor because the shared preferences are reached
        // through the manager, which only exists once the preference is attached.
        value = preferenceManager.getSharedPreferences().getInt(prefKey, 50);
    }


    @Override
    public void setOnPreferenceChangeListener(OnPreferenceChangeListener onPreferenceChangeListener) {
        // The base setter is not called, so Preference never calls the listener on its own. It is
        // consulted only from onStopTrackingTouch.
        changeListener = onPreferenceChangeListener;
    }
}
