/*
 * Logs an exception at error level with its stack trace, writing a null message as "null".
 */
package com.alnoVo.ob;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {

    public static void logException(String tag, Exception e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
