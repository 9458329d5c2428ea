/*
 * Choices read from the CallHandling annotation to select a call handler.
 */
package com.renvevex.lime.services;

public enum CallHandlingServiceType {

    DEFAULT,
    NOOP;
}
