/*
 * Writes error-level debug logs tagged with the caller context's simple class name, or "MyLog"
 * when the context is null; the DEBUG constant switches all output off.
 */
package com.seltara.util;

import android.content.Context;
import android.util.Log;

/**
 * 调试日志，标签为调用者的类名
 */
public class MyLog {

    private static final boolean DEBUG = true;

    public static void e(Context context, String msg) {
        if (DEBUG) {
            String tag = context == null ? "MyLog" : context.getClass().getSimpleName();
            // A null message is logged as the text "null".
            Log.e(tag, String.valueOf(msg));
        }
    }
}
