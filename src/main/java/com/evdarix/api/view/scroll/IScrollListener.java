package com.evdarix.api.view.scroll;

/**
 * Callbacks from a scroll pager. onScrollStarted and onScrollFinished are called from the pager's
 * Timer thread.
 */
public interface IScrollListener {
    /**
     * Sroll started
     */
    public void onScrollStarted();

    /**
     * Scroll finished
     */
    public void onScrollFinished();

    /**
     * Current page changed
     *
     * @param page
     */
    public void onCurrentPageChange(int page);
}
