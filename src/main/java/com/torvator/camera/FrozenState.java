/*
 * Names three freeze states: not frozen, freezing, and frozen.
 */
package com.torvator.camera;

/* ############################## FROZEN STATE ############################################## */
public enum FrozenState
{
    NOT_FROZEN,
    FREEZING,
    FROZEN
}
