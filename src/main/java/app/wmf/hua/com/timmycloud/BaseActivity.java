package app.wmf.hua.com.timmycloud;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import app.wmf.hua.com.utils.SPUtil;

import java.util.Locale;

/**
 * Superclass of every screen. It shows each screen in the language saved by LocalManageUtil:
 * 1 Chinese, 2 English, 0 (or nothing saved) the system's.
 */
public class BaseActivity extends Activity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language is read when the screen is created, so a change shows on the screens
        // started after it.
        int language = SPUtil.getInstance(newBase).getSelectLanguage();
        Locale locale;
        if (language == 1) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (language == 2) {
            locale = Locale.ENGLISH;
        } else {
            locale = Resources.getSystem().getConfiguration().locale;
        }
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.setLocale(locale);
        super.attachBaseContext(newBase.createConfigurationContext(configuration));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
