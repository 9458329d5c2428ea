/*
 * Bus event carrying one integer index, set at construction.
 */
package com.talsatra.common.bus.events.user;

public class IndexEvent {

    private int index;

    public IndexEvent(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

}
