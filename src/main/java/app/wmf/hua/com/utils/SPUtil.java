package app.wmf.hua.com.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the settings kept in SharedPreferences. LocalManageUtil writes the language through the
 * same file and key.
 */
public class SPUtil {
    private static final String SP_NAME = "language_setting";
    private static final String TAG_LANGUAGE = "language_select";

    private final SharedPreferences mSharedPreferences;

    private SPUtil(Context context) {
        mSharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call reads the preferences of the given context's package, so a new application (a new
     * test, say) never sees an earlier one's cached state.
     */
    public static SPUtil getInstance(Context context) {
        return new SPUtil(context);
    }

    /**
     * 0 follows the system, 1 is Chinese, 2 is English. 0 when nothing was saved.
     */
    public int getSelectLanguage() {
        return mSharedPreferences.getInt(TAG_LANGUAGE, 0);
    }

    void saveLanguage(int select) {
        mSharedPreferences.edit().putInt(TAG_LANGUAGE, select).commit();
    }
}
