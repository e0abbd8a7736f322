// Plain stand-in for the outside pull-to-refresh library's load-more callback,
// written from this app's calls only.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnLoadmoreListener {
    /** Called once when a pull up is released far enough. */
    void onLoadmore(RefreshLayout refreshlayout);
}
