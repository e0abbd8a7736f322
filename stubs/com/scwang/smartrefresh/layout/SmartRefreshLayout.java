// Plain stand-in for the outside pull-to-refresh library's layout, written from this
// app's calls only. It wraps one scrolling child (a ListView in the app's layouts):
// a vertical drag down while the child is at its top calls the refresh listener, a
// drag up while it is at its bottom calls the load-more listener. The header and the
// footer are text lines laid over the top and the bottom of the child.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final int IDLE = 0;
    private static final int DRAG_DOWN = 1;
    private static final int DRAG_UP = 2;
    private static final int REFRESHING = 3;
    private static final int LOADING = 4;

    /** How long the finish or failed text stays before the header or footer hides. */
    private static final int RESULT_SHOW_MS = 400;

    private final int touchSlop;
    /** Drag distance past which a release starts the refresh or the load-more. */
    private final int triggerDistance;

    private ClassicsHeader header;
    private ClassicsFooter footer;
    private OnRefreshListener refreshListener;
    private OnLoadmoreListener loadmoreListener;
    private boolean loadmoreWhenContentNotFull = false;

    private int state = IDLE;
    private float downX;
    private float downY;
    private Date lastRefresh;

    private final Runnable closeHeader = new Runnable() {
        @Override
        public void run() {
            if (header != null) {
                header.setVisibility(GONE);
            }
        }
    };

    private final Runnable showHeaderFinished = new Runnable() {
        @Override
        public void run() {
            showHeader(ClassicsHeader.REFRESH_HEADER_FINISH);
            postDelayed(closeHeader, RESULT_SHOW_MS);
        }
    };

    private final Runnable closeFooter = new Runnable() {
        @Override
        public void run() {
            if (footer != null) {
                footer.setVisibility(GONE);
            }
        }
    };

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = Math.max(touchSlop * 2,
                (int) (24 * context.getResources().getDisplayMetrics().density));
    }

    // ---- RefreshLayout ----

    @Override
    public RefreshLayout setEnableLoadmoreWhenContentNotFull(boolean enable) {
        loadmoreWhenContentNotFull = enable;
        return this;
    }

    /**
     * This layout takes only a ClassicsHeader and lays it over the top of the child, which stays
     * in place during the drag. The library's setRefreshHeader accepts any RefreshHeader and, by
     * default, moves the content down with the pull.
     */
    @Override
    public RefreshLayout setRefreshHeader(ClassicsHeader newHeader) {
        if (header != null) {
            removeView(header);
        }
        header = newHeader;
        if (header != null) {
            header.setVisibility(GONE);
            addView(header, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        return this;
    }

    /**
     * Likewise, this layout only overlays a ClassicsFooter on the bottom of the child without
     * moving it. The library accepts any RefreshFooter and, by default, moves the content up with
     * the pull.
     */
    @Override
    public RefreshLayout setRefreshFooter(ClassicsFooter newFooter) {
        if (footer != null) {
            removeView(footer);
        }
        footer = newFooter;
        if (footer != null) {
            footer.setVisibility(GONE);
            addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener) {
        loadmoreListener = listener;
        return this;
    }

    /**
     * In the library, the layout stays in its refreshing state until the given delay has passed,
     * so no new pull can start before then.
     */
    @Override
    public RefreshLayout finishRefresh(int delayed) {
        // The layout takes new drags at once; only the header lingers for the delay.
        if (state == REFRESHING) {
            state = IDLE;
            lastRefresh = new Date();
            removeCallbacks(closeHeader);
            removeCallbacks(showHeaderFinished);
            postDelayed(showHeaderFinished, Math.max(0, delayed));
        }
        return this;
    }

    @Override
    public RefreshLayout finishLoadmore() {
        return finishLoadmore(true);
    }

    @Override
    public RefreshLayout finishLoadmore(boolean success) {
        // Screens also call this after loads that no pull started; then nothing is shown.
        if (state == LOADING) {
            state = IDLE;
            showFooter(success ? ClassicsFooter.REFRESH_FOOTER_FINISH
                    : ClassicsFooter.REFRESH_FOOTER_FAILED);
            removeCallbacks(closeFooter);
            postDelayed(closeFooter, RESULT_SHOW_MS);
        }
        return this;
    }

    // ---- touch handling ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || state == REFRESHING || state == LOADING) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                state = IDLE;
                return false;
            case MotionEvent.ACTION_MOVE:
                return startDragIfPulled(ev);
            default:
                return state == DRAG_DOWN || state == DRAG_UP;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || state == REFRESHING || state == LOADING) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Taken so that the rest of the gesture comes here when no child wants it.
                downX = ev.getX();
                downY = ev.getY();
                state = IDLE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (state == IDLE) {
                    startDragIfPulled(ev);
                }
                showDragText(ev.getY() - downY);
                return true;
            case MotionEvent.ACTION_UP:
                release(ev.getY() - downY);
                return true;
            case MotionEvent.ACTION_CANCEL:
                release(0);
                return true;
            default:
                return true;
        }
    }

    /** Starts a drag when the move is vertical, past the slop and the child is at that edge. */
    private boolean startDragIfPulled(MotionEvent ev) {
        float dy = ev.getY() - downY;
        float dx = ev.getX() - downX;
        if (Math.abs(dy) <= touchSlop || Math.abs(dy) < Math.abs(dx)) {
            return false;
        }
        if (dy > 0 && canPullDown()) {
            state = DRAG_DOWN;
        } else if (dy < 0 && canPullUp()) {
            state = DRAG_UP;
        } else {
            return false;
        }
        disallowParentIntercept();
        showDragText(dy);
        return true;
    }

    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void showDragText(float dy) {
        boolean far = Math.abs(dy) >= triggerDistance;
        if (state == DRAG_DOWN) {
            showHeader(far ? ClassicsHeader.REFRESH_HEADER_RELEASE
                    : ClassicsHeader.REFRESH_HEADER_PULLDOWN);
        } else if (state == DRAG_UP) {
            showFooter(far ? ClassicsFooter.REFRESH_FOOTER_RELEASE
                    : ClassicsFooter.REFRESH_FOOTER_PULLUP);
        }
    }

    private void release(float dy) {
        if (state == DRAG_DOWN) {
            if (dy >= triggerDistance && refreshListener != null) {
                state = REFRESHING;
                showHeader(ClassicsHeader.REFRESH_HEADER_REFRESHING);
                refreshListener.onRefresh(this);
            } else {
                state = IDLE;
                closeHeader.run();
            }
        } else if (state == DRAG_UP) {
            if (-dy >= triggerDistance && loadmoreListener != null) {
                state = LOADING;
                showFooter(ClassicsFooter.REFRESH_FOOTER_LOADING);
                loadmoreListener.onLoadmore(this);
            } else {
                state = IDLE;
                closeFooter.run();
            }
        }
    }

    // ---- edges of the content ----

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) {
                return child;
            }
        }
        return null;
    }

    private static boolean canScroll(View view, int direction) {
        if (view instanceof AbsListView) {
            return ((AbsListView) view).canScrollList(direction);
        }
        return view.canScrollVertically(direction);
    }

    private boolean canPullDown() {
        if (refreshListener == null) {
            return false;
        }
        View content = content();
        return content == null || !canScroll(content, -1);
    }

    private boolean canPullUp() {
        if (loadmoreListener == null) {
            return false;
        }
        View content = content();
        if (content == null) {
            return loadmoreWhenContentNotFull;
        }
        if (canScroll(content, 1)) {
            return false;
        }
        // At the bottom: a list that can scroll back up fills the screen.
        return loadmoreWhenContentNotFull || canScroll(content, -1);
    }

    // ---- header and footer texts ----

    private void showHeader(String text) {
        if (header == null) {
            return;
        }
        removeCallbacks(closeHeader);
        removeCallbacks(showHeaderFinished);
        String shown = text;
        if (lastRefresh != null && ClassicsHeader.REFRESH_HEADER_LASTTIME != null) {
            try {
                shown = text + "\n" + new SimpleDateFormat(ClassicsHeader.REFRESH_HEADER_LASTTIME)
                        .format(lastRefresh);
            } catch (IllegalArgumentException badPattern) {
                shown = text;
            }
        }
        header.setText(shown);
        header.setVisibility(VISIBLE);
    }

    private void showFooter(String text) {
        if (footer == null) {
            return;
        }
        removeCallbacks(closeFooter);
        footer.setText(text);
        footer.setVisibility(VISIBLE);
    }
}
