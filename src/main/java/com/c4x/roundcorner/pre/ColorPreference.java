/*
 * Settings entry that shows a title, summary and color swatch, and lets the user pick a new color
 * in a dialog. Construction reads the key, title, summary and a default color. Attaching to the
 * preference hierarchy replaces that default with any int stored under the key. Binding fills the
 * layout's three text views. A click opens the picker seeded with the current color; its confirm
 * button updates the swatch, saves the color to the manager's shared preferences and notifies the
 * optional listener.
 */
package com.c4x.roundcorner.pre;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.c4x.roundcorner.R;
import com.c4x.roundcorner.ui.ColorPickerDialog;

/**
 * 颜色选择
 */

public class ColorPreference extends Preference {
    private Context mContext;
    /**
     * Set in onAttachedToHierarchy and used by saveColor, so the preference must be attached
     * before the dialog confirms.
     */
    private PreferenceManager preferenceManager;
    private String key = "";
    private CharSequence title = "";
    private CharSequence summary = "";
    private int color;

    private ColorChangeListener colorListener;

    // views
    private TextView titleView;
    private TextView summaryView;
    /**
     * The swatch whose background shows the color; assigned in onBindView and reused by the
     * dialog's confirm handler.
     */
    private TextView colorView;

    public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(21)
    public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    public ColorPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setLayoutResource(R.layout.pref_layout_color);
        mContext = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorPreference, defStyleAttr, defStyleRes);

        // Copied once from the base Preference after its constructor has parsed the XML; the color
        // is read and written under this copy.
        key = super.getKey();
        title = super.getTitle();
        summary = super.getSummary();

        // Black is used when the attribute is absent.
        color = a.getInteger(R.styleable.ColorPreference_defaultColor, Color.BLACK);

        a.recycle();
    }

    @Override
    protected void onBindView(View holder) {
        super.onBindView(holder);
        titleView = (TextView) holder.findViewById(R.id.pref_layout_color_tvText);
        summaryView = (TextView) holder.findViewById(R.id.pref_layout_color_tvSummary);
        colorView = (TextView) holder.findViewById(R.id.pref_layout_color_tvColor);

        titleView.setText(title);
        summaryView.setText(summary);
        colorView.setBackgroundColor(color);
    }


    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);

        this.preferenceManager = preferenceManager;

        // A stored value wins. With nothing saved the attribute default stays: no entry and
        // defaultColor 0xFFFF0000 keeps red.
        color = preferenceManager.getSharedPreferences().getInt(key, color);
    }

    @Override
    protected void onClick() {
        super.onClick();

        final ColorPickerDialog dialog = new ColorPickerDialog(mContext);
        // Not cancelable, so the dialog closes only through its two buttons.
        dialog.setCancelable(false);
        dialog.setTitle("选取颜色");
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This local shadows the field, hence the explicit ColorPreference.this.color
                // below.
                final int color = dialog.getSelectedColor();

                colorView.setBackgroundColor(color);
                ColorPreference.this.color = color;

                // Runs after the field update because saveColor writes the field's value.
                saveColor();

                if (colorListener != null) {
                    colorListener.onColorSelected(color);
                }

                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setColor(color);
        dialog.show();
    }

    public void setColorChangeListener(ColorChangeListener listener) {
        colorListener = listener;
    }

    private void saveColor() {
        SharedPreferences p = preferenceManager.getSharedPreferences();
        SharedPreferences.Editor editor = p.edit();
        editor.putInt(key, color);
        editor.apply();
    }
}
