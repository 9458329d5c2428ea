package com.renvevex.libyuv;

public final class R {
    private R() {}
}
