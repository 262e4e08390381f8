package com.c4x.roundcorner;

/**
 * Strings kept in the native library "ajni": a() is the donate address, nm() the author line.
 */
public class AJni {
    static {
        System.loadLibrary("ajni");
    }

    public native String a();

    public native String nm();
}
