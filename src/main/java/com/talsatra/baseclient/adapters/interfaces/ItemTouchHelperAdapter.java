/*
 * Contract for adapters told when a list item moves or is dismissed.
 */
package com.talsatra.baseclient.adapters.interfaces;

public interface ItemTouchHelperAdapter
{

    void onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(int position);
}
