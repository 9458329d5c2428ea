/*
 * Integer constants for the states of an expanding layout, including pre-initialization.
 */
package com.talsatra.baseclient.views.expandable_layout;

class ExpandState {
    static final int PRE_INIT = -1;
    static final int CLOSED = 0;
    static final int EXPANDED = 1;
    static final int EXPANDING = 2;
    static final int CLOSING = 3;
}
