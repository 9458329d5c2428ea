/*
 * Reports how many data items an adapter currently holds.
 */
package com.talsatra.common.views;

public interface IListAdapter {
    int getDataItemsCount();
}
