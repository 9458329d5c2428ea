/*
 * Contract for view holders told when they become selected and when that state clears.
 */
package com.talsatra.baseclient.adapters.interfaces;

public interface ItemTouchHelperViewHolder
{
    void onItemSelected();
    void onItemClear();
}
