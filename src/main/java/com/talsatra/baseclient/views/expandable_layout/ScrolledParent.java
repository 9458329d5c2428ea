/*
 * Plain data holder pairing a ViewGroup with an integer count, with no behavior of its own.
 */
package com.talsatra.baseclient.views.expandable_layout;

import android.view.ViewGroup;

public class ScrolledParent {
    ViewGroup scrolledView;
    int childBetweenParentCount;
}
