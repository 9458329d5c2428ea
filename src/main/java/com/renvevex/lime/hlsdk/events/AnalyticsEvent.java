/*
 * Immutable pair of a category and an event string; when only a category is given, the event is
 * the empty string rather than null.
 */
package com.renvevex.lime.hlsdk.events;

public class AnalyticsEvent {

    final String category;
    final String event;

    public AnalyticsEvent(String category) {
        this (category, "");
    }

    public AnalyticsEvent(String category, String event) {
        this.category = category;
        this.event = event;
    }

    public String getCategory() {
        return category;
    }

    public String getEvent() {
        return event;
    }

}
