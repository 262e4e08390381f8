/*
 * Holds a title, message and hint, set once in the constructor.
 */
package com.c4x.roundcorner.util;

public class TextInfo {
  public String title;
  public String message;
  public String hint;
  public TextInfo(String t, String m, String h) {
    title = t;
    message = m;
    hint = h;
  }
}
