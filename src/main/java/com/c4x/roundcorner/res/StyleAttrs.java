package com.c4x.roundcorner.res;

import com.c4x.roundcorner.R;

/**
 * Attribute sets of the app's own preferences, declared in res/values/attrs.xml.
 */
public final class StyleAttrs {
    /** Index 0 is the colour. */
    public static final int[] ColorPreference = R.styleable.ColorPreference;
}
