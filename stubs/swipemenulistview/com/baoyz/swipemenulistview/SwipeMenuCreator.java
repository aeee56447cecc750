package com.baoyz.swipemenulistview;

/**
 * Stand-in for the SwipeMenuListView library (no registry serves it): builds the menu of a row.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
