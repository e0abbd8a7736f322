package app.wmf.hua.com.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts. Must be called on the UI thread; the screens call it from their handlers.
 */
public class ToastUtils {

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
