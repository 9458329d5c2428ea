/*
 * Marks something as either incoming or outgoing, with exactly two constants.
 */
package com.renvevex.lime.hlsdk.models;

public enum Direction {
    INCOMING,
    OUTGOING,
}
