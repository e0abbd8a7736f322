package app.wmf.hua.com.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar colour and device facts shown or sent by the screens.
 */
public class SystemStyleUtils {

    /**
     * Colours the status bar with a colour resource. Systems before 5.0 have no status bar colour,
     * so nothing changes there.
     */
    public static void setStatusBarColor(Activity activity, int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, colorRes));
        }
    }

    /**
     * The device id, or null when READ_PHONE_STATE is not granted or the system refuses it (from
     * Android 10 on, ordinary apps get a SecurityException). Callers then use their own text.
     */
    public static String getIMEI(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return null;
            }
            return telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            LogUtils.LogE("getIMEI SecurityException:" + e.getMessage());
            return null;
        } catch (Exception e) {
            LogUtils.LogE("getIMEI Exception:" + e.getMessage());
            return null;
        }
    }

    /**
     * The versionName of the manifest, or "" when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.LogE("getVersionName NameNotFoundException:" + e.getMessage());
            return "";
        }
    }
}
