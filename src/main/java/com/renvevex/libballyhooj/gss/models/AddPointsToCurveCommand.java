/*
 * A state command whose parameters are 2D PointF values collected over time. appendParameters adds
 * points to a private list, and getParameters converts that list into nested arrays of Double
 * pairs instead of returning the parameters passed to the constructor.
 */
package com.renvevex.libballyhooj.gss.models;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collection;

import timber.log.Timber;

public class AddPointsToCurveCommand extends GssStateCommand {

    private ArrayList<PointF> mPoints;

    public AddPointsToCurveCommand(String path, StateOperation stateOperation, Object parameters) {
        super(path , stateOperation, parameters);
        mPoints = new ArrayList<>();
    }

    @Override
    public Object getParameters() {
        Timber.d("get parameters in AddPoints");
        // Builds the result from the collected points, so the constructor's parameters are not
        // returned here even though the base class stores them.
        return getListFromPointsArray(mPoints);
    }

    @Override
    public void appendParameters(ArrayList<?> parameters) {
        super.appendParameters(parameters);

        // The cast is unchecked: elements must be PointF, or reading x and y later throws
        // ClassCastException.
        mPoints.addAll((Collection<? extends PointF>) parameters);
    }

    // Get points as series of double pairs
    private Object[] getListFromPointsArray(ArrayList<PointF> pointsToConvert) {
        // Two points (1, 2) and (3, 4) give an outer array of length 2 holding {1.0, 2.0} and
        // {3.0, 4.0}, each coordinate widened from float to a Double.
        Object[] points = new Object[pointsToConvert.size()];
        for (int i = 0; i < pointsToConvert.size(); ++i) {
            points[i] = new Object[] {(double) pointsToConvert.get(i).x,
                    (double) pointsToConvert.get(i).y};
        }
        return points;
    }
}
