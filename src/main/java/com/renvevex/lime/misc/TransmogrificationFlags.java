package com.renvevex.lime.misc;

/**
 * The flag is a compile-time constant, so callers inline it and must be recompiled after a change.
 */
public class TransmogrificationFlags {

    /**
     * Whether personal (non-enterprise) users are allowed.
     */
    public static final boolean ALLOW_PERSONAL_USERS = false;

}
