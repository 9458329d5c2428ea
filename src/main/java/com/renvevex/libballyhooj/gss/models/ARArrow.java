/*
 * Holds an arrow's color, vertex array and correction matrix alongside the id and owner from
 * Ownable. The setters keep the arrays passed in, not copies, and equality compares only id and
 * owner.
 */
package com.renvevex.libballyhooj.gss.models;

/**
 * An arrow laid on a surface in AR space. Vertices are xyzw quadruples.
 */
public class ARArrow extends Ownable {
    private String color;
    private float[] vertices;
    private float[] correctionMatrix;

    public String getColor() {
        return color;
    }

    public void setColor(String hexColor) {
        this.color = hexColor;
    }

    public float[] getVertices() {
        return vertices;
    }

    public void setVertices(float[] vertices) {
        this.vertices = vertices;
    }

    public float[] getCorrectionMatrix() {
        return correctionMatrix;
    }

    public void setCorrectionMatrix(float[] correctionMatrix) {
        this.correctionMatrix = correctionMatrix;
    }
}
