package app.wmf.hua.com.utils;

import android.content.Context;

/**
 * Keeps the language the user picked. BaseActivity applies it to every screen started after the
 * choice, so the caller restarts its screen to show the new language.
 */
public class LocalManageUtil {

    /**
     * @param select 0 follows the system, 1 is Chinese, 2 is English
     */
    public static void saveSelectLanguage(Context context, int select) {
        SPUtil.getInstance(context).saveLanguage(select);
        LogUtils.LogI("saveSelectLanguage:" + select);
    }
}
