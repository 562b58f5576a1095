package com.talnotix.conceptlib.utils;

/**
 * Called by LoadMoreListView when the user scrolls to its last row.
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
