// Plain stand-in for the outside pull-to-refresh library's layout interface,
// written from this app's calls only.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {

    /** Allows a pull up even when the list does not fill the screen. */
    RefreshLayout setEnableLoadmoreWhenContentNotFull(boolean enable);

    RefreshLayout setRefreshHeader(ClassicsHeader header);

    RefreshLayout setRefreshFooter(ClassicsFooter footer);

    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    RefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener);

    /** Ends the refresh; the header closes after the given milliseconds. */
    RefreshLayout finishRefresh(int delayed);

    /** Ends the load-more as a success. */
    RefreshLayout finishLoadmore();

    /** Ends the load-more; the footer shows the finish or the failed text. */
    RefreshLayout finishLoadmore(boolean success);
}
