package com.renvevex.libballyhooj.gss.models;

import android.graphics.PointF;

/**
 * A participant's pointer on the shared view: where it is and its color.
 */
public class Pointer extends Ownable {
    private PointF location;
    private String color;

    public void setLocation(PointF location) {
        this.location = location;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
