/*
 * Callback invoked, with no arguments, when back is pressed.
 */
package com.renvevex.lime.hlsdk.controllers;

public interface BackPressListener {
    void onBackPressed();
}
