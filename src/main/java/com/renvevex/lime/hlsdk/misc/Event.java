package com.renvevex.lime.hlsdk.misc;

/**
 * Wraps a value exposed through LiveData that must be acted on once, such as a message to show:
 * the first reader gets the content, later readers (an observer attached again) get null.
 */
public class Event<T> {
    private final T content;
    private boolean hasBeenHandled = false;

    public Event(T content) {
        this.content = content;
    }

    public synchronized T getContentIfNotHandled() {
        if (hasBeenHandled) {
            return null;
        }
        hasBeenHandled = true;
        return content;
    }
}
