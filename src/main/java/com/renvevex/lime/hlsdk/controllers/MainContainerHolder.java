/*
 * Lets a caller hide and show the holder's main content.
 */
package com.renvevex.lime.hlsdk.controllers;

public interface MainContainerHolder {
    void hideMainContent();
    void showMainContent();
}
