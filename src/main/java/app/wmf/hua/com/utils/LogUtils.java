/*
 * Wraps android.util.Log so that info and error messages go out under one shared TAG, but only
 * while the static FLAG is true. Info messages longer than 2000 characters are split into pieces
 * of at most 2000 characters.
 */
package app.wmf.hua.com.utils;

import android.util.Log;

/**
 * Log统一管理类
 */
public class LogUtils {
    /**
     * Defaults to false, so nothing is logged until this field is set to true.
     */
    private static boolean FLAG;
    private static String TAG = "";


    public static void LogI(String logStr) {
        if (FLAG) {
            if (logStr.length() < 2000) {
                Log.i(TAG, logStr);
            } else {
                LogI_STR(logStr);
            }
        }
    }

    /**
     * 日志输出
     */
    public static void LogE(String message) {
        if (FLAG) {
            Log.e(TAG, message);
        }
    }


    public static void LogI_STR(String logStr) {
        // 判断length是否小于2000, 小于则直接输出, 大于则循环输出
        if (logStr.length() < 2000 || logStr.length() == 2000) {
            Log.i(TAG, logStr);
        } else {
            // Example: a 4500-character string logs two 2000-character pieces in the loop, then
            // the last 500 characters after it.
            while (logStr.length() > 2000) {
                String logContent = logStr.substring(0, 2000);
                logStr = logStr.substring(2000);
                Log.i(TAG, logContent);
            }
            Log.i(TAG, logStr);
        }
    }


}
