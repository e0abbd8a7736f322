// Plain stand-in for the outside pull-to-refresh library's refresh callback,
// written from this app's calls only.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshListener {
    /** Called once when a pull down is released far enough. */
    void onRefresh(RefreshLayout refreshlayout);
}
