/*
 * Shows a modal color chooser whose layout holds a ColorPickerView, an alpha seek bar, a color
 * swatch and a text label in (a,r,g,b) form. Callers may call setColor, setTitle and the button
 * setters before or after the dialog is created. Values set before creation are kept in fields and
 * copied into the views by initViews during onCreate; values set afterwards go straight to the
 * views. A touch in the picker updates the swatch, the label and the seek bar. Dragging the seek
 * bar replaces only the alpha byte of the picker's color.
 */
package com.c4x.roundcorner.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.c4x.roundcorner.R;
import com.c4x.roundcorner.comp.ColorPickerView;

public class ColorPickerDialog extends AlertDialog
{
    /**
     * Starting color, opaque black. initViews pushes it into the picker, the swatch and the seek
     * bar. Only setColor changes it; touches in the picker do not.
     */
    private int color = 0xff000000;
    /**
     * Label shown before any change. setColor replaces it with the four-part (a,r,g,b) form.
     */
    private String colorText = "(0,0,0)";
    private TextView colorTextView, colorDisplay, titleView;
    private Button positiveButton, negativeButton;
    /**
     * Button text and listeners set before the views exist are kept here until initViews applies
     * them.
     */
    private CharSequence positiveText, negativeText;
    private View.OnClickListener positiveListener, negativeListener;
    private SeekBar alphaSeekBar;
    private ColorPickerView colorPicker;
    /**
     * Title set before creation, held until initViews copies it into titleView.
     */
    private CharSequence title;

    // Only react to alpha changes while the user is dragging the seek bar
    private boolean isAlphaTracking = false;

    public ColorPickerDialog(Context context)
    {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Center the content
        final Window window = getWindow();
        // getWindow can return null, in which case no gravity is applied.
        if (null != window)
        {
            window.setGravity(Gravity.CENTER);
        }

        // Layout the content
        setContentView(R.layout.dialog_color_picker_new);

        // Perform contents assignment
        initViews();
    }

    /**
     * Looks up the views and copies the stored fields into them. It must run after setContentView,
     * because findViewById only finds views in the inflated content.
     */
    private void initViews()
    {
        colorTextView = (TextView) findViewById(R.id.color_picker_tvColorText);
        colorDisplay = (TextView) findViewById(R.id.color_picker_tvColorDisplay);
        titleView = (TextView) findViewById(R.id.color_picker_tvTitle);
        positiveButton = (Button) findViewById(R.id.color_picker_btnPositive);
        negativeButton = (Button) findViewById(R.id.color_picker_btnNegative);

        colorTextView.setText(colorText);
        colorDisplay.setBackgroundColor(color);

        if (null != title)
        {
            titleView.setText(title);
        }

        alphaSeekBar = (SeekBar) findViewById(R.id.color_picker_sbAlpha);
        // The thumb position is the alpha byte of the starting color, for example 255 for the
        // default 0xff000000.
        alphaSeekBar.setProgress(Color.alpha(color));
        // This listener is installed before colorPicker is assigned below. It only reads
        // colorPicker during a user drag, and by then the assignment has run.
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // setProgress calls from onColorTouch and setColor also trigger this callback.
                // Returning here stops them from writing back into the picker, so only a drag
                // changes the color.
                if (!isAlphaTracking)
                {
                    return;
                }
                // Keeps the RGB bytes and replaces the top byte. For a picker color of 0xff336699
                // and progress 128 the result is 0x80336699.
                int c = colorPicker.getSelectedColor() & 0x00ffffff;
                c |= progress << 24;
                colorPicker.setSelectedColor(c);

                colorDisplay.setBackgroundColor(c);

                int alpha = Color.alpha(c);
                int red = Color.red(c);
                int green = Color.green(c);
                int blue = Color.blue(c);

                colorTextView.setText(String.format("(%d,%d,%d,%d)", alpha, red, green, blue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                isAlphaTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                isAlphaTracking = false;
            }
        });

        // setSelectedColor seeds the picker with the stored color, so the first touch starts from
        // it.
        colorPicker = (ColorPickerView) findViewById(R.id.color_picker_colorPicker);
        colorPicker.setSelectedColor(color);
        colorPicker.setOnColorTouchListener(new ColorPickerView.OnColorTouchListener()
        {
            @SuppressLint("DefaultLocale")
            @Override
            public void onColorTouch(int color)
            {
                colorDisplay.setBackgroundColor(color);

                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                int a = Color.alpha(color);
                colorTextView.setText(String.format("(%d,%d,%d,%d)", a, r, g, b));

                // Moves the alpha thumb to match the touched color. Tracking is off at this point,
                // so the seek bar listener returns early.
                alphaSeekBar.setProgress(a);
            }
        });

        if (null != positiveText)
        {
            positiveButton.setText(positiveText);
        }

        if (null != positiveListener)
        {
            positiveButton.setOnClickListener(positiveListener);
        }

        if (null != negativeText)
        {
            negativeButton.setText(negativeText);
        }

        if (null != negativeListener)
        {
            negativeButton.setOnClickListener(negativeListener);
        }
    }

    /**
     * Stores the color and its label. If the views already exist, it also updates the label, the
     * swatch and the seek bar. The picker itself only receives the color in initViews.
     */
    public void setColor(int color)
    {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Color.alpha(color);

        colorText = String.format("(%d,%d,%d,%d)", a, r, g, b);
        this.color = color;

        if (null != colorTextView && null != colorDisplay && null != alphaSeekBar)
        {
            colorTextView.setText(colorText);
            colorDisplay.setBackgroundColor(this.color);
            alphaSeekBar.setProgress(a);
        }
    }

    /**
     * Stores the text and listener for initViews. If the button already exists, both are applied
     * at once, including a null text or listener.
     */
    public void setPositiveButton(CharSequence text, View.OnClickListener listener)
    {
        positiveText = text;
        positiveListener = listener;

        if (null != positiveButton)
        {
            positiveButton.setText(positiveText);
            positiveButton.setOnClickListener(positiveListener);
        }
    }

    public void setNegativeButton(CharSequence text, View.OnClickListener listener)
    {
        negativeText = text;
        negativeListener = listener;

        if (null != negativeButton)
        {
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(negativeListener);
        }
    }

    /**
     * Returns the picker's current color, including any alpha set from the seek bar. colorPicker
     * is assigned only in initViews, so the dialog must have been created first.
     */
    public int getSelectedColor()
    {
        return colorPicker.getSelectedColor();
    }

    /**
     * Also sets the framework title. titleView gets the text directly if it exists; otherwise the
     * resolved resource text is stored for initViews.
     */
    @Override
    public void setTitle(int titleId)
    {
        super.setTitle(titleId);
        if (null != titleView)
        {
            titleView.setText(titleId);
        }
        else
        {
            title = getContext().getResources().getText(titleId);
        }
    }

    /**
     * Same split as the resource-id variant: the text goes to titleView when it exists, otherwise
     * it is kept in the title field.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
        if (null != titleView)
        {
            titleView.setText(title);
        }
        else
        {
            this.title = title;
        }
    }
}
