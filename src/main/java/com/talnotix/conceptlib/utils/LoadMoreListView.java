package com.talnotix.conceptlib.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks its OnLoadMoreListener for the next page when the user scrolls to the last
 * row. Only one request is made until onLoadMoreComplete is called; calling it several times, or
 * never (an empty last page), is fine. Layout passes alone never start a load, so an empty page
 * does not cause a loop of requests.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    private OnLoadMoreListener onLoadMoreListener;
    private boolean loadingMore;
    private int scrollState = SCROLL_STATE_IDLE;

    public LoadMoreListView(Context context) {
        super(context);
        super.setOnScrollListener(this);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Allows the next load; call it when a requested page has arrived.
     */
    public void onLoadMoreComplete() {
        loadingMore = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (onLoadMoreListener == null || loadingMore || scrollState == SCROLL_STATE_IDLE || totalItemCount == 0)
            return;
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadingMore = true;
            onLoadMoreListener.onLoadMore();
        }
    }
}
