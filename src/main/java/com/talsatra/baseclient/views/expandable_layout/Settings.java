/*
 * Mutable option holder: an expand duration that defaults to EXPAND_DURATION (300), and three
 * boolean flags.
 */
package com.talsatra.baseclient.views.expandable_layout;

public class Settings {

    int expandDuration = EXPAND_DURATION;

    boolean expandScrollTogether;
    boolean expandWithParentScroll;
    boolean initiallyExpanded;

    static final int EXPAND_DURATION = 300;

}
