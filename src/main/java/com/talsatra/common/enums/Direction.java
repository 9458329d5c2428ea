package com.talsatra.common.enums;

/**
 * A side of a rectangle: left, top, right, bottom.
 */
public enum Direction {
    L, T, R, B
}
