/*
 * Callback that receives the color a user picks, as an int.
 */
package com.c4x.roundcorner.pre;

public interface ColorChangeListener {
    void onColorSelected(int color);
}
