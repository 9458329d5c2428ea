/*
 * Describes one change to the shared session state: a path, an operation and untyped parameters,
 * plus processed and successful flags. Subclasses override getParameters and appendParameters to
 * gather parameters incrementally, as AddPointsToCurveCommand does.
 */
package com.renvevex.libballyhooj.gss.models;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import timber.log.Timber;

public class GssStateCommand {
    private String mPath;
    private StateOperation mStateOperation;
    private Object mParameters;
    private boolean mProcessed = false;
    private boolean mSuccessful = false;

    public GssStateCommand(String path, StateOperation stateOperation, Object parameters) {
        mPath = path;
        mStateOperation = stateOperation;
        mParameters = parameters;
    }

    /**
     * Passes path, operation and parameters to the three-argument constructor, then sets the two
     * flags. The three-argument constructor leaves both flags false.
     */
    public GssStateCommand(String path, StateOperation stateOperation, Object parameters,
                           boolean processed, boolean successful) {
        this(path, stateOperation, parameters);
        mProcessed = processed;
        mSuccessful = successful;
    }

    public String getPath() {
        return mPath;
    }

    public StateOperation getStateOperation() {
        return mStateOperation;
    }

    /**
     * Subclasses override this, so the result may be built from other data and need not equal the
     * value passed in or set with setParameters.
     */
    public Object getParameters() {
        Timber.d("getParameters in general");
        return mParameters;
    }

    public void setParameters(Object parameters) {
        mParameters = parameters;
    }

    public boolean isProcessed() {
        return mProcessed;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the stored parameters field directly, not the result of getParameters, so a
        // subclass's collected data is not shown.
        return "Path: " + mPath + "\nStateOperation: " + mStateOperation + "\nParameters: " + mParameters + "\n";
    }

    /**
     * Does nothing here; subclasses override it to take in extra parameters.
     */
    public void appendParameters(ArrayList<?> parameters) { }
}
