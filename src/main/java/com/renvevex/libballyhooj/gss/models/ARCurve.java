/*
 * Holds a three-dimensional curve as a list of WorldPoint values, a hex color string and a
 * correction matrix. Points arrive either as typed lists or as flat arrays of Doubles that are
 * grouped into x, y, z triples. setPoints replaces the list and raises the isAllNewPoints flag,
 * while addPoints appends without touching the flag. Callers clear the flag through
 * setIsAllNewPoints.
 */
package com.renvevex.libballyhooj.gss.models;

import java.util.ArrayList;
import java.util.List;

public class ARCurve extends Ownable {
    private List<WorldPoint> points = new ArrayList<>();
    private String color;
    private boolean isAllNewPoints;
    private float[] correctionMatrix;

    public ARCurve() {
        super();
    }

    public List<WorldPoint> getPoints() {
        // Returns a copy, so changes to the result do not reach the curve.
        return new ArrayList<>(points);
    }

    public void setPoints(Object[] parameters) {
        List<WorldPoint> worldPoints = getWorldPointsFromParameters(parameters);
        setPoints(worldPoints);
    }

    /**
     * A null list is ignored, which leaves both the points and the flag unchanged. Otherwise the
     * given list is stored by reference, so later changes to it by the caller show up in the
     * curve.
     */
    public void setPoints(List<WorldPoint> points) {
        if (points != null) {
            this.points = points;
            isAllNewPoints = true;
        }
    }

    public String getColor() {
        return color;
    }

    public void setColor(String hexColor) {
        this.color = hexColor;
    }

    public boolean isAllNewPoints() {
        return isAllNewPoints;
    }

    public void setIsAllNewPoints(boolean allNewPoints) {
        isAllNewPoints = allNewPoints;
    }

    public void addPoints(Object[] points) {
        List<WorldPoint> worldPoints = getWorldPointsFromParameters(points);
        addPoints(worldPoints);
    }

    /**
     * The flag stays as it was, so after a replace and then an append it still reads true until
     * cleared.
     */
    public void addPoints(List<WorldPoint> points) {
        this.points.addAll(points);
    }

    /**
     * Reads the flat array three values at a time into x, y and z. For [1.0, 2.0, 3.0, 4.0, 5.0],
     * indexes 0 to 2 make the point (1, 2, 3); indexes 3 and 4 fill only part of a row, so no
     * second point is added and those values are dropped.
     */
    private static List<WorldPoint> getWorldPointsFromParameters(Object[] parameters) {
        if (parameters != null) {
            List<WorldPoint> points = new ArrayList<>();
            double[] row = new double[3];
            for (int index = 0; index < parameters.length; ++index) {
                // Every element must be a Double; any other type throws ClassCastException.
                double value = (Double) parameters[index];
                row[index % 3] = value;
                if (index % 3 == 2) {
                    points.add(new WorldPoint((float) row[0], (float) row[1], (float) row[2]));
                }
            }

            return points;
        } else {
            // A null array gives null, which the setPoints overload treats as a call to ignore.
            return null;
        }
    }

    public float[] getCorrectionMatrix() {
        return correctionMatrix;
    }

    public void setCorrectionMatrix(float[] correctionMatrix) {
        this.correctionMatrix = correctionMatrix;
    }
}
