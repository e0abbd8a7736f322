// Plain stand-in for the outside pull-to-refresh library's classic footer view,
// written from this app's calls only: a text line that the layout fills in.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

public class ClassicsFooter extends TextView {

    // Texts the layout shows while a pull up goes on; the app sets them per language.
    public static String REFRESH_FOOTER_PULLUP = "Pull up to load more";
    public static String REFRESH_FOOTER_RELEASE = "Release to load more";
    public static String REFRESH_FOOTER_LOADING = "Loading...";
    public static String REFRESH_FOOTER_REFRESHING = "Refreshing...";
    public static String REFRESH_FOOTER_FINISH = "Load finished";
    public static String REFRESH_FOOTER_FAILED = "Load failed";
    public static String REFRESH_FOOTER_ALLLOADED = "All loaded";

    /** Kept for the caller; this stand-in draws the one style there is. */
    private SpinnerStyle spinnerStyle = SpinnerStyle.Scale;

    public ClassicsFooter(Context context) {
        super(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
        setText(REFRESH_FOOTER_PULLUP);
    }

    /** Returns this footer so the call can be passed straight to setRefreshFooter. */
    public ClassicsFooter setSpinnerStyle(SpinnerStyle style) {
        if (style != null) {
            spinnerStyle = style;
        }
        return this;
    }
}
