package com.torvator.camera;

public final class R {

    private R() {
    }
}
