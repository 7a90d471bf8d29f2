package com.velrotor.reader;

/**
 * Implemented by the activity showing a catalog, so fragments can move between its pages.
 */
public interface SpreadNavigationInterface {

    /**
     * @return true when the page exists and is now shown
     */
    boolean goToPage(int page);

    int getCurrentPageNumber();
}
