/*
 * Keeps annotation views drawn over a zoomable image in step with that image, and handles their
 * undo/redo history, their layers, and their conversion to and from AnnotationsInfo request
 * models. Views are added to a container and recorded in mAnnotationViews. Each added view gets a
 * state listener: every reported change pushes a model snapshot onto the undo stack and clears the
 * redo stack. Matrix changes from the TouchImageView update the shared AnnotationModel boundaries
 * and then every view. deserializeAnnotations builds views sorted by stored z position, and
 * setAnnotations can add such a list without recoloring, relayering or placing it. A static helper
 * loads an image, overlays its rendered annotations and reports the temp file Uri.
 */
package com.talsatra.baseclient.managers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.main_activity.ImageStepsActivity;
import com.talsatra.baseclient.enums.UndoRedoActions;
import com.talsatra.baseclient.views.TouchImageView;
import com.talsatra.baseclient.views.annotations.AbsIconView;
import com.talsatra.baseclient.views.annotations.AnnotationView;
import com.talsatra.baseclient.views.annotations.ArrowView;
import com.talsatra.baseclient.views.annotations.CircleView;
import com.talsatra.baseclient.views.annotations.FreeDrawView;
import com.talsatra.baseclient.views.annotations.IconView;
import com.talsatra.baseclient.views.annotations.NoteView;
import com.talsatra.baseclient.views.annotations.SquareView;
import com.talsatra.baseclient.views.annotations.StaticIconView;
import com.talsatra.baseclient.views.annotations.models.AbsIconModel;
import com.talsatra.baseclient.views.annotations.models.AnnotationModel;
import com.talsatra.baseclient.views.annotations.models.ArrowModel;
import com.talsatra.baseclient.views.annotations.models.CircleModel;
import com.talsatra.baseclient.views.annotations.models.FreeDrawModel;
import com.talsatra.baseclient.views.annotations.models.IconModel;
import com.talsatra.baseclient.views.annotations.models.NoteModel;
import com.talsatra.baseclient.views.annotations.models.SquareModel;
import com.talsatra.baseclient.views.annotations.models.StaticIconModel;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeImage;
import com.talsatra.common.entities.Rotation;
import com.talsatra.common.quickBlox.messages.image.AnnotationsInfo;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.SoftKeyboardUtil;
import com.talsatra.common.utils.Toaster;
import com.talsatra.common.utils.s3uploader.BitmapUtil;
import com.talsatra.common.views.annotations.AnnotationsImageFactory;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Holds all annotation state for one image: the view list, both history stacks, layer state and
 * the dirty flag.
 */
public class AnnotationsManager {

    private static final String TAG = "AnnotationsManager";

    /**
     * Supplies the drawable size and the current matrix; addAnnotation and serializeAnnotations
     * read its drawable without a null check, so both need a non-null view that holds a drawable.
     */
    private final TouchImageView mTouchImageView;
    /**
     * Starts as the annotation_yellow resource and is replaced by each colorSelectedAnnotation
     * call; applied only to views added with init while not deserializing.
     */
    private int mDefaultColor;
    private final OnAnnotationListener mOnAnnotationListener;
    /**
     * Set when a history entry is pushed, when bringing a view to front changes its index, or when
     * an icon is flipped; only setDirty clears it.
     */
    private boolean mIsDirty;
    private RectF mVisibleRect;
    /**
     * Shared input given to every NoteView added here; it is null when the two-argument
     * constructor is used.
     */
    private EditText mNoteInput;

    /**
     * Maps a duplicate made in layer mode to the layer of its source, so undoing the duplicate's
     * Insert can return to that layer.
     */
    private Map<AnnotationView, Integer> mClonedViewToOriginalLayer = new HashMap<>();

    /**
     * Called with the new index after every accepted setCurrentLayer call, even when the index did
     * not change.
     */
    public interface IOnLayerChangedListener {

        void onLayerChanged(int newLayer);
    }

    private IOnLayerChangedListener mOnLayerChangedListner;

    public void setOnLayerChangedListener(IOnLayerChangedListener listener){
        mOnLayerChangedListner = listener;
    }

    /**
     * Reports whether delete, undo and redo should be enabled, and hands over each view built by
     * deserializeAnnotations. Without a listener pushToStack records nothing, so undo and redo
     * then have no effect.
     */
    public interface OnAnnotationListener {

        void onDeleteStateChanged(boolean deleteEnabled);

        void onUndoStateChanged(boolean undoEnabled);

        void onRedoStateChanged(boolean redoEnabled);

        void onAnnotationCreate(AnnotationView annotationView);
    }

    /**
     * When true, invalidateCurrentLayer shows only views on mCurrentLayer, and duplicates remember
     * their source layer.
     */
    private boolean mIsLayerModeEnabled;
    /**
     * Always within 0 to mMaxLayers - 1, because setCurrentLayer is the only place that changes it
     * and it checks that range.
     */
    private int mCurrentLayer;
    /**
     * Exclusive upper bound on layer indexes; the short constructor passes 1, which allows only
     * layer 0.
     */
    private int mMaxLayers;

    /**
     * Clears focus before switching modes; it does not refresh visibility, which happens on the
     * next layer change or invalidateCurrentLayer call.
     */
    public void setLayerModeEnabled(boolean layerModeEnabled) {
        if (layerModeEnabled != mIsLayerModeEnabled) {
            removeFocusFromAllAnnotations();
            mIsLayerModeEnabled = layerModeEnabled;
        }
    }

    /**
     * True only when there is no history in either direction.
     */
    public boolean stacksEmpty() {
        return mRedoStack.isEmpty() && mUndoStack.isEmpty();
    }

    /**
     * Parent of every annotation view, including free-draw previews that are never put into
     * mAnnotationViews.
     */
    private ViewGroup mAnnotationsContainer;

    /**
     * One history entry: the views involved, the result of cloneModel for each of them taken at
     * construction, the action to reverse, and the layer of the first view. Views are held by
     * reference, so replaying an entry acts on the same view objects.
     */
    public class UndoRedoModel {

        private List<AnnotationModel> mModels = new ArrayList<>();
        private UndoRedoActions mAction;
        private List<AnnotationView> mAnnotationViews;
        private int mLayer;

        public UndoRedoModel(List<AnnotationView> views, UndoRedoActions action) {
            mAction = action;
            // The list must not be empty; the layer is read from the first view only, so a
            // mixed-layer MassDelete entry is tied to its first view's layer.
            mLayer = views.get(0).getLayer();
            // Copies the list, so later changes to the caller's list leave the entry unchanged.
            mAnnotationViews = new ArrayList<>(views);
            for (AnnotationView view : views) {
                // Models are stored in the same order as the views, so index i of getModels
                // belongs to index i of getViews.
                mModels.add(view.getModel().cloneModel());
            }
        }

        /**
         * Wraps a single view in a one-element list so both constructors share the same logic.
         */
        public UndoRedoModel(AnnotationView view, UndoRedoActions action) {
            this(Arrays.asList(view), action);
        }

        public AnnotationView getView() {
            return mAnnotationViews.get(0);
        }

        public AnnotationModel getModel() {
            return mModels.get(0);
        }

        public List<AnnotationView> getViews() {
            return mAnnotationViews;
        }

        public List<AnnotationModel> getModels() {
            return mModels;
        }

        public UndoRedoActions getAction() {
            return mAction;
        }

        public int getLayer() {
            return mLayer;
        }
    }

    /**
     * Committed annotations in insertion order; this order drives serialization, focus lookup and
     * placement checks.
     */
    private ArrayList<AnnotationView> mAnnotationViews = new ArrayList<>();
    /**
     * Both stacks are capped at 15 entries by pushToStack.
     */
    private Stack<UndoRedoModel> mUndoStack = new Stack<>();
    private Stack<UndoRedoModel> mRedoStack = new Stack<>();
    /**
     * True only inside setAnnotations; addAnnotation reads it to skip default color, layer and
     * placement for the views being restored.
     */
    private boolean mIsDeserialize = false;
    /**
     * Treated as the highest layer index in use by addLayer, removeLayer and both layer-count
     * methods, not as a number of layers.
     */
    private int mLayerCount = 0;

    /**
     * Reads the default color from the application resources and, when an image view is given,
     * forwards its matrix changes and touches. noteInput may be null if no NoteView will need an
     * input.
     */
    public AnnotationsManager(ViewGroup view_annotations_container,
                              TouchImageView annotation_view,
                              EditText noteInput,
                              int maxLayers,
                              OnAnnotationListener onAnnotationListener) {
        mNoteInput = noteInput;
        mMaxLayers = maxLayers;
        mOnAnnotationListener = onAnnotationListener;
        Resources resources = BaseTalsaTraApplication.getContext().getResources();
        mDefaultColor = resources.getColor(R.color.annotation_yellow);
        mTouchImageView = annotation_view;
        mAnnotationsContainer = view_annotations_container;

        if (mTouchImageView != null) {
            mTouchImageView.setOnImageChangedListener(new TouchImageView.OnImageChangedListener() {

                @Override
                public void onMatrixChanged(Matrix newMatrix) {
                    // The boundaries are static, so they are updated once for all models before
                    // each view gets the new matrix.
                    AnnotationModel.updateBoundaries(newMatrix);
                    for (AnnotationView view : mAnnotationViews) {
                        view.updateMatrix(newMatrix);
                    }
                }

                @Override
                public void onTouched() {
                    if (mOnAnnotationListener != null) {
                        mOnAnnotationListener.onDeleteStateChanged(false);
                    }
                }
            });
        }
    }

    /**
     * Has no note input, allows only layer 0 and has no listener, so with this constructor no
     * history is recorded and undo and redo do nothing.
     */
    public AnnotationsManager(ViewGroup view_annotations_container, TouchImageView annotation_view) {
        this(view_annotations_container, annotation_view, null, 1, null);
    }

    public ViewGroup getAnnotationsContainer() {
        return mAnnotationsContainer;
    }

    /**
     * Adds the view as a newly created annotation: focused, colored, put on the current layer and
     * placed.
     */
    public void addAnnotation(AnnotationView view) {
        addAnnotation(view, false, true);
    }

    /**
     * Like the single-argument form, but init false adds the view as is, with no focus, color,
     * layer or placement.
     */
    public void addAnnotation(final AnnotationView view, boolean init) {
        addAnnotation(view, false, init);
    }

    /**
     * Does nothing while any annotation is being dragged. isDeserializing controls focus and the
     * delete-state callback; the color, layer and placement step depends on the mIsDeserialize
     * field instead, which setAnnotations sets for its whole loop.
     */
    private void addAnnotation(final AnnotationView view, boolean isDeserializing, boolean init) {
        if (!isAnotherAnnotationBeingDragged()) {
            view.setOnStateChangeListener(new AnnotationView.OnStateChangedListener() {

                @Override
                public void onChange(UndoRedoActions action) {
                    // Each reported change pushes a snapshot of the view and clears redo, since a
                    // new edit ends the redo chain.
                    pushToStack(mUndoStack, view, action);
                    clearRedoStack();
                }

                @Override
                public void onGainFocus() {
                    // The view is raised before focus is cleared; removeFocusFromAllAnnotations
                    // reports delete as off, so the call below must follow it to turn delete back
                    // on.
                    bringAnnotationToFront(view);
                    removeFocusFromAllAnnotations();
                    if (mOnAnnotationListener != null) {
                        mOnAnnotationListener.onDeleteStateChanged(true);
                    }
                }

                @Override
                public boolean isAnotherAnnotationBeingDragged() {
                    return AnnotationsManager.this.isAnotherAnnotationBeingDragged();
                }
            });
            // Every NoteView shares the one input field held by this manager.
            if (view instanceof NoteView) {
                ((NoteView) view).setInput(mNoteInput);
            }
            Drawable drawable = mTouchImageView.getDrawable();
            // Gives the view the image's intrinsic size so it can map between image and screen
            // coordinates.
            view.setDrawableSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // Uses the current matrix so the new view matches the present zoom and pan.
            view.updateMatrix(mTouchImageView.getTheMatrix());
            removeFocusFromAllAnnotations();
            // Added before focus and placement, so the view is already the last entry of
            // mAnnotationViews when placeAnnotationRandomly runs.
            addAnnotationView(view, isDeserializing);
            if (init && !isDeserializing) {
                view.setFocus(true);
            }
            // Example: addAnnotation(view) outside setAnnotations takes mDefaultColor,
            // mCurrentLayer and a position; inside setAnnotations both this and the focus step are
            // skipped.
            if (init && !mIsDeserialize) {
                view.setColor(mDefaultColor);
                view.setLayer(mCurrentLayer);
                if (view.isPlacedRandomly()) {
                    placeAnnotationRandomly(view);
                } else {
                    view.placeAnnotation(null);
                }
            }
        }
    }

    /**
     * Only marks the annotations dirty when the child index actually changes, so raising a view
     * that is already on top changes nothing.
     */
    private void bringAnnotationToFront(AnnotationView view) {
        int currentPosition = mAnnotationsContainer.indexOfChild(view);
        view.bringToFront();
        int newPosition = mAnnotationsContainer.indexOfChild(view);
        if(newPosition != currentPosition) {
            mIsDirty = true;
        }
    }

    /**
     * Checks all views except the last, which is the new view itself. If an earlier view of the
     * same class contains the new view's start point, the new one is placed randomly so it does
     * not cover it; otherwise it is focused and placed at the start point. Example: two circles
     * added in a row with the same start point put the second one at a random spot.
     */
    private void placeAnnotationRandomly(AnnotationView newAnnotation) {
        PointF startPoint = newAnnotation.getStartPoint();
        AnnotationView other;
        boolean placedRandomly = false;
        for (int i = 0; i < mAnnotationViews.size() - 1; i++) {
            other = mAnnotationViews.get(i);
            if (other.getClass().equals(newAnnotation.getClass())) {
                if (other.isInPoint(startPoint)) {
                    placedRandomly = true;
                    break;
                }
            }
        }
        if (placedRandomly) {
            newAnnotation.placeRandom();
        } else {
            newAnnotation.setFocus(true);
            newAnnotation.placeAnnotation(startPoint);
        }
    }

    /**
     * Only detaches the view from the container; it is for views that were never added to
     * mAnnotationViews.
     */
    public void removeAnnotationPreview(AnnotationView view) {
        mAnnotationsContainer.removeView(view);
    }

    /**
     * A FreeDrawView in preview mode is only attached to the container, so it is not serialized,
     * not in history and not affected by layer visibility.
     */
    private void addAnnotationView(AnnotationView view, boolean isDeserializing) {
        mAnnotationsContainer.addView(view);
        if (!(view instanceof FreeDrawView) || !((FreeDrawView) view).isPreviewMode()) {
            mAnnotationViews.add(view);
            if (!isDeserializing && mOnAnnotationListener != null) {
                mOnAnnotationListener.onDeleteStateChanged(true);
            }
        }
    }

    /**
     * Also tells the listener redo is now off.
     */
    private void clearRedoStack() {
        mRedoStack.clear();
        if (mOnAnnotationListener != null) {
            mOnAnnotationListener.onRedoStateChanged(false);
        }
    }

    /**
     * Checks every view, the calling view included; adding, duplicating, deleting, undo and redo
     * are all ignored while it is true.
     */
    private boolean isAnotherAnnotationBeingDragged() {
        for (AnnotationView annotation : mAnnotationViews) {
            if (annotation.isDragging()) {
                return true;
            }
        }
        return false;
    }

    private void pushToStack(Stack<UndoRedoModel> type,
                             AnnotationView annotation,
                             UndoRedoActions action) {

        pushToStack(type, new UndoRedoModel(annotation, action));
    }

    private void pushToStack(Stack<UndoRedoModel> type,
                             List<AnnotationView> annotations,
                             UndoRedoActions action) {

        pushToStack(type, new UndoRedoModel(annotations, action));
    }

    /**
     * Records nothing without a listener. At 15 entries the oldest entry, at index 0 of the Stack,
     * is dropped before the push, so a stack never holds more than 15. Every push marks the
     * annotations dirty, including the redo entries made by undo.
     */
    private void pushToStack(Stack<UndoRedoModel> type,
                             UndoRedoModel undoRedoModel) {
        if (mOnAnnotationListener != null) {
            if (type.size() == 15) {
                type.remove(0);
            }
            if (type == mUndoStack) {
                mOnAnnotationListener.onUndoStateChanged(true);
            } else {
                mOnAnnotationListener.onRedoStateChanged(true);
            }
            type.push(undoRedoModel);
            mIsDirty = true;
        }
    }

    public void undo() {
        redoOrUndo(mUndoStack, mRedoStack);
    }

    public void redo() {
        redoOrUndo(mRedoStack, mUndoStack);
    }

    /**
     * Shared by undo and redo. Pops from fromStack, applies the entry and pushes its inverse onto
     * toStack, so undo and redo mirror each other. Does nothing without a listener, when fromStack is
     * empty, or while an annotation is being dragged.
     */
    private void redoOrUndo(Stack<UndoRedoModel> fromStack, Stack<UndoRedoModel> toStack) {
        if (mOnAnnotationListener != null) {
            // Delete is turned off even when there is nothing to apply.
            mOnAnnotationListener.onDeleteStateChanged(false);
            if (!fromStack.empty() && !isAnotherAnnotationBeingDragged()) {
                UndoRedoModel undoRedoModel = fromStack.pop();
                // Only the stack being popped is switched off here; the push onto toStack below
                // switches the other one on.
                if (fromStack.empty()) {
                    if (fromStack == mUndoStack) {
                        mOnAnnotationListener.onUndoStateChanged(false);
                    } else {
                        mOnAnnotationListener.onRedoStateChanged(false);
                    }
                }

                // Moves to the entry's layer first so the change takes place on a visible layer.
                if (undoRedoModel.getLayer() != mCurrentLayer) {
                    setCurrentLayer(undoRedoModel.getLayer());
                }

                List<AnnotationView> views = undoRedoModel.getViews();
                AnnotationView view = undoRedoModel.getView();
                switch (undoRedoModel.getAction()) {
                    case Insert:
                        // The inverse snapshot is taken before removal, while the view still has
                        // its current model.
                        pushToStack(toStack, new UndoRedoModel(view, UndoRedoActions.Delete));
                        removeAnnotation(view);
                        if (mIsLayerModeEnabled) {
                            // Only duplicates made in layer mode have an entry; undoing one
                            // returns to the layer of the annotation it was copied from.
                            Integer originalLayer = mClonedViewToOriginalLayer.get(view);
                            if (originalLayer != null && originalLayer != mCurrentLayer) {
                                setCurrentLayer(originalLayer);
                            }
                        }
                        break;
                    case MassInsert:
                        // One MassDelete entry covers all views, so a single redo removes them all
                        // again.
                        pushToStack(toStack, new UndoRedoModel(views, UndoRedoActions.MassDelete));
                        for (AnnotationView annotationView : views) {
                            removeAnnotation(annotationView);
                        }
                        break;
                    case ShapeChange:
                        // Looks up the stored view in mAnnotationViews by equality and stores its
                        // present state as the inverse, then applies the saved model. Example:
                        // after a color change from yellow to red, undo saves red for redo and
                        // sets yellow back.
                        view = mAnnotationViews.get(mAnnotationViews.indexOf(view));
                        pushToStack(toStack, new UndoRedoModel(view, UndoRedoActions.ShapeChange));
                        view.setModel(undoRedoModel.getModel());
                        break;
                    case Delete:
                        // The same view object is put back with its own current model reapplied,
                        // then recorded as an Insert so it can be removed again.
                        view.setModel(view.getModel());
                        addAnnotationView(view, false);
                        pushToStack(toStack, view, UndoRedoActions.Insert);
                        break;
                    case MassDelete:
                        // Restores every view of the entry; the single MassInsert entry lets one
                        // later undo remove them all again.
                        for (AnnotationView annotationView : views) {
                            annotationView.setModel(annotationView.getModel());
                            addAnnotationView(annotationView, false);
                        }
                        pushToStack(toStack, views, UndoRedoActions.MassInsert);
                        break;
                }
                // Runs after every applied entry, whatever its action.
                removeFocusFromAllAnnotations();
                hideKeyboardAndResetInput();
            }
        }
    }

    /**
     * Records no history; callers that need undo push an entry themselves. Delete is turned off
     * once the list is empty.
     */
    public void removeAnnotation(AnnotationView view) {
        mAnnotationViews.remove(view);
        mAnnotationsContainer.removeView(view);
        if (mAnnotationViews.isEmpty() && mOnAnnotationListener != null) {
            mOnAnnotationListener.onDeleteStateChanged(false);
        }
    }

    public void lockAnnotationsFromFocus() {
        for (AnnotationView view : mAnnotationViews) {
            view.setFocusable(false);
        }
    }

    public void freeAnnotationsToFocus() {
        for (AnnotationView view : mAnnotationViews) {
            view.setFocusable(true);
        }
    }

    /**
     * Returns the first focused view in list order, or null when none is focused.
     */
    public AnnotationView getFocusedAnnotation() {
        for (AnnotationView annotation : mAnnotationViews) {
            if (annotation.isAnnotationFocused()) {
                return annotation;
            }
        }
        return null;
    }

    /**
     * Reports delete as off even when no view was focused.
     */
    public void removeFocusFromAllAnnotations() {
        for (AnnotationView annotation : mAnnotationViews) {
            if (annotation.isAnnotationFocused()) {
                annotation.setFocus(false);
            }
        }
        if (mOnAnnotationListener != null) {
            mOnAnnotationListener.onDeleteStateChanged(false);
        }
    }

    /**
     * Clears focus without the delete callback that removeFocusFromAllAnnotations sends, then
     * updates visibility and notifies the layer listener.
     */
    private void onLayerChanged() {
        for (AnnotationView view : mAnnotationViews) {
            if (view.isAnnotationFocused()) {
                view.setFocus(false);
            }
        }
        invalidateCurrentLayer();
        if (mOnLayerChangedListner != null) {
            mOnLayerChangedListner.onLayerChanged(mCurrentLayer);
        }
    }

    /**
     * Example: in layer mode with layer 1 current, views on layers 0 and 2 become GONE; with layer
     * mode off every view is VISIBLE.
     */
    public void invalidateCurrentLayer() {
        for (AnnotationView annotation : mAnnotationViews) {
            annotation.setVisibility(mIsLayerModeEnabled && annotation.getLayer() != mCurrentLayer ? View.GONE : View.VISIBLE);
            annotation.invalidate();
        }
    }

    /**
     * Ignores layers; the next invalidateCurrentLayer call applies layer filtering again.
     */
    public void setAnnotationsVisible(boolean visibile) {
        for (AnnotationView annotation : mAnnotationViews) {
            annotation.setVisibility(visibile ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With no focused annotation the call has no effect.
     */
    public void duplicateSelectedAnnotation() {
        AnnotationView selectedAnnotation = getFocusedAnnotation();
        duplicateAnnotation(selectedAnnotation, true);
    }

    /**
     * The copy is added without init, so it keeps the source's color and is not placed, then it is
     * moved to the current layer and focused. With init it is placed randomly and this method
     * records no Insert; without init it reports an Insert through its own listener, which pushes
     * undo and clears redo.
     */
    public void duplicateAnnotation(AnnotationView originalAnnotation, boolean init) {
        if (!isAnotherAnnotationBeingDragged() && originalAnnotation != null) {
            AnnotationView duplicate = originalAnnotation.cloneAnnotation();
            addAnnotation(duplicate, false, false);
            duplicate.setLayer(mCurrentLayer);
            if (mIsLayerModeEnabled){
                mClonedViewToOriginalLayer.put(duplicate, originalAnnotation.getLayer());
            }
            duplicate.setFocus(true);
            if (init) {
                duplicate.placeRandom();
            } else {
                duplicate.getOnStateChangeListener().onChange(UndoRedoActions.Insert);
            }
            if (originalAnnotation instanceof NoteView) {
            }
        }

    }

    /**
     * The snapshot is pushed before removal so undo can put the same view back with the state it
     * had. Ignored while a view is being dragged.
     */
    public void deleteSelectedAnnotation() {
        if (mOnAnnotationListener != null) {
            mOnAnnotationListener.onDeleteStateChanged(false);
        }
        if (!isAnotherAnnotationBeingDragged()) {
            AnnotationView selectedAnnotation = getFocusedAnnotation();
            if (selectedAnnotation != null) {
                selectedAnnotation.setFocus(false);
                if (selectedAnnotation instanceof NoteView) {
                    hideKeyboardAndResetInput();
                }
                pushToStack(mUndoStack, selectedAnnotation, UndoRedoActions.Delete);
                clearRedoStack();
                removeAnnotation(selectedAnnotation);
            }
        }
    }

    /**
     * Example: in layer mode with onlyCurrentLayer true and layer 2 current, only layer-2 views
     * are removed; with layer mode off every view is removed whatever the flag. All removals
     * become one MassDelete entry, none when nothing matched, though redo is cleared in both
     * cases.
     */
    public void deleteAllAnnotations(boolean onlyCurrentLayer) {
        if (mOnAnnotationListener != null) {
            mOnAnnotationListener.onDeleteStateChanged(false);
        }
        List<AnnotationView> annotationsToDelete = new ArrayList<>();
        if (mIsLayerModeEnabled) {
            for (AnnotationView annotation : mAnnotationViews) {
                if (onlyCurrentLayer && annotation.getLayer() == mCurrentLayer) {
                    annotationsToDelete.add(annotation);
                } else if (!onlyCurrentLayer) {
                    annotationsToDelete.add(annotation);
                }
            }
        } else {
            annotationsToDelete.addAll(mAnnotationViews);
        }
        for (AnnotationView annotation : annotationsToDelete) {
            if (annotation instanceof NoteView) {
                hideKeyboardAndResetInput();
            }
            removeAnnotation(annotation);
        }
        if (!annotationsToDelete.isEmpty()) {
            pushToStack(mUndoStack, annotationsToDelete, UndoRedoActions.MassDelete);
        }
        clearRedoStack();
    }

    /**
     * Only hides the soft keyboard; mNoteInput is left as it is.
     */
    private void hideKeyboardAndResetInput() {
        SoftKeyboardUtil.hideKeyboard(mAnnotationsContainer);
    }

    /**
     * Clears views, container children and both stacks without any history entry, so this cannot
     * be undone; free-draw previews in the container are removed as well.
     */
    public void removeAllAnnotations() {
        mAnnotationViews.clear();
        mAnnotationsContainer.removeAllViews();
        mUndoStack.clear();
        clearRedoStack();
        if (mOnAnnotationListener != null) {
            mOnAnnotationListener.onDeleteStateChanged(false);
            mOnAnnotationListener.onUndoStateChanged(false);
        }
    }

    public int getCurrentLayer() {
        return mCurrentLayer;
    }

    public boolean goToFirstLayer() {
        return setCurrentLayer(0);
    }

    /**
     * Returns false and stays on layer 0 when already there.
     */
    public boolean decrementCurrentLayer() {
        return setCurrentLayer(mCurrentLayer - 1);
    }

    /**
     * mLayerCount is raised before the range check, so it grows even when the move is refused.
     */
    public boolean incrementCurrentLayer() {
        mLayerCount++;
        return setCurrentLayer(mCurrentLayer + 1);
    }

    /**
     * Example: with mLayerCount 2 and mMaxLayers 5, mLayerCount becomes 3 and layer 3 becomes
     * current; with mMaxLayers 3 the count still becomes 3 but the current layer stays.
     */
    public void addLayer() {
        setCurrentLayer(++mLayerCount);
    }

    public boolean goToLastLayer() {
        return setCurrentLayer(mMaxLayers - 1);
    }

    /**
     * Accepts 0 to mMaxLayers - 1 and returns false otherwise. Setting the current index again
     * still clears focus, refreshes visibility and notifies the layer listener.
     */
    public boolean setCurrentLayer(int layerIndex) {
        if (layerIndex < mMaxLayers && layerIndex >= 0) {
            mCurrentLayer = layerIndex;
            onLayerChanged();
            return true;
        }

        return false;
    }

    public void colorSelectedAnnotation(int color) {
        // The color becomes the default for later annotations even when nothing is selected.
        mDefaultColor = color;
        AnnotationView selectedAnnotation = getFocusedAnnotation();
        if (selectedAnnotation != null) {
            // The snapshot is taken before the color changes, so undo restores the old color.
            pushToStack(mUndoStack, selectedAnnotation, UndoRedoActions.ShapeChange);
            selectedAnnotation.setColor(mDefaultColor);
            clearRedoStack();
        }
    }

    public void clearTextFromNotes() {
        for (AnnotationView view : mAnnotationViews) {
            if (view instanceof NoteView) {
                NoteView noteView = (NoteView) view;
                NoteModel model = noteView.getModel();
                // Only notes whose text is null or empty are marked final and get their model
                // reapplied; notes with text are left as they are.
                if (TextUtils.isEmpty(model.text)) {
                    noteView.markAsFinal();
                    noteView.setModel(model);
                }
            }
        }
    }

    /**
     * Adds each view with isDeserializing true and mIsDeserialize set, so views keep the color,
     * layer and position from their models, are not focused and do not trigger the delete
     * callback. List order becomes container and list order. Views are skipped while another
     * annotation is dragged.
     */
    public void setAnnotations(List<AnnotationView> annotations) {
        mIsDeserialize = true;
        for (AnnotationView annotation : annotations) {
            addAnnotation(annotation, true, true);
        }

        removeFocusFromAllAnnotations();
        mIsDeserialize = false;
    }

    public AnnotationsInfo getAnnotationsInfo() {
        // Without a z map every serialized annotation gets z position 0.
        return new AnnotationsInfo(serializeAnnotations(null));
    }

    /**
     * The map must hold every view in mAnnotationViews; a missing view gives null, and unboxing it
     * throws.
     */
    public AnnotationsInfo getAnnotationsInfo(HashMap<View, Integer> annotationViewToZPosition) {
        return new AnnotationsInfo(serializeAnnotations(annotationViewToZPosition));
    }

    /**
     * Walks mAnnotationViews in order and sorts each model into a list by its type. Each request
     * carries the drawable's intrinsic width and height, which deserializeAnnotations later uses
     * to rescale coordinates. Clearing focus on every view is a side effect of serializing.
     */
    protected AnnotationsInfo.Annotations serializeAnnotations(HashMap<View, Integer> annotationViewToZPosition) {
        ArrayList<AnnotationsInfo.SquareRequestModel> squareModels = new ArrayList<>();
        ArrayList<AnnotationsInfo.CircleRequestModel> circleModels = new ArrayList<>();
        ArrayList<AnnotationsInfo.ArrowRequestModel> arrowModels = new ArrayList<>();
        ArrayList<AnnotationsInfo.NoteRequestModel> noteModels = new ArrayList<>();
        ArrayList<AnnotationsInfo.FreeDrawRequestModel> freeDrawModels = new ArrayList<>();
        ArrayList<AnnotationsInfo.IconRequestModel> iconRequestModels = new ArrayList<>();
        ArrayList<AnnotationsInfo.StaticIconRequestModel> staticIconRequestModels = new ArrayList<>();
        int w = mTouchImageView.getDrawable().getIntrinsicWidth();
        int h = mTouchImageView.getDrawable().getIntrinsicHeight();
        int zPosition = 0;
        for (AnnotationView view : mAnnotationViews) {
            if (annotationViewToZPosition != null) {
                // Without a map zPosition stays 0 for every view.
                zPosition = annotationViewToZPosition.get(view);
            }
            AnnotationModel model = view.getModel();
            view.setFocus(false);
            if (model instanceof SquareModel) {
                SquareModel squareModel = (SquareModel) model;
                squareModels.add(new AnnotationsInfo.SquareRequestModel(
                        zPosition,
                        squareModel.getLayer(),
                        squareModel.getRect(),
                        model.getColor(), w, h));
            } else if (model instanceof CircleModel) {
                CircleModel circleModel = (CircleModel) model;
                circleModels.add(new AnnotationsInfo.CircleRequestModel(
                        zPosition,
                        circleModel.getLayer(),
                        circleModel.center,
                        circleModel.radius,
                        model.getColor(), w, h));
            } else if (model instanceof ArrowModel) {
                ArrowModel arrowModel = (ArrowModel) model;
                arrowModels.add(new AnnotationsInfo.ArrowRequestModel(
                        zPosition,
                        arrowModel.getLayer(),
                        arrowModel.head,
                        arrowModel.tail,
                        model.getColor(), w, h));
            } else if (model instanceof NoteModel) {
                NoteModel noteModel = (NoteModel) model;
                noteModels.add(new AnnotationsInfo.NoteRequestModel(
                        zPosition,
                        noteModel.getLayer(),
                        noteModel.rect,
                        noteModel.arrowModel.head,
                        noteModel.arrowModel.tail,
                        noteModel.text,
                        model.getColor(), w, h));
            } else if (model instanceof IconModel) {
                IconModel iconModel = (IconModel) model;
                // Rotation is passed in z, x, y order for both icon kinds.
                Rotation rotation = iconModel.getRotation();
                iconRequestModels.add(new AnnotationsInfo.IconRequestModel(
                        zPosition,
                        iconModel.getLayer(),
                        iconModel.getColor(),
                        iconModel.getRect(),
                        rotation.getZ(),
                        rotation.getX(),
                        rotation.getY(),
                        iconModel.getUrl(),
                        w,
                        h));
            } else  if (model instanceof StaticIconModel) {
                StaticIconModel staticIconModel = (StaticIconModel) model;
                Rotation rotation = staticIconModel.getRotation();
                staticIconRequestModels.add(new AnnotationsInfo.StaticIconRequestModel(
                        zPosition,
                        staticIconModel.getLayer(),
                        staticIconModel.getColor(),
                        staticIconModel.getRect(),
                        rotation.getZ(),
                        rotation.getX(),
                        rotation.getY(),
                        staticIconModel.getIconId(),
                        w,
                        h));
            } else {
                // The final branch casts every remaining model to FreeDrawModel.
                FreeDrawModel freeDrawModel = (FreeDrawModel) model;
                freeDrawModels.add(new AnnotationsInfo.FreeDrawRequestModel(
                        zPosition,
                        freeDrawModel.getLayer(),
                        freeDrawModel.getDrawingPath().getDrawPoints(),
                        model.getColor(), w, h));
            }
        }
        return new AnnotationsInfo.Annotations(
                squareModels,
                circleModels,
                arrowModels,
                noteModels,
                freeDrawModels,
                iconRequestModels,
                staticIconRequestModels);
    }

    /**
     * Builds unattached views from saved request models, in this order: icons, static icons,
     * squares, circles, arrows, notes, free draws; coordinates are divided by a per-request ratio
     * to reach this bitmap's space. The listener gets each view as it is built. The current layer
     * moves to the highest layer found, and the views are then sorted by stored z position.
     */
    public List<AnnotationView> deserializeAnnotations(Context context,
                                                       AnnotationsInfo annotationsInfo,
                                                       final NoteView.OnEditPressedListener editListener,
                                                       float bitmapWidth,
                                                       float bitmapHeight,
                                                       float displayWidth,
                                                       float displayHeight,
                                                       Map<String, Bitmap> iconUrlToBitmap) {

        AnnotationsInfo.Annotations annotations;
        if (annotationsInfo != null) {
            annotations = annotationsInfo.getAnnotations();
        } else {
            // A null info yields the annotations of a freshly constructed AnnotationsInfo.
            annotations = new AnnotationsInfo().getAnnotations();
        }
        ArrayList<AnnotationsInfo.SquareRequestModel> squareModels = annotations.getSquareRequestModels();
        ArrayList<AnnotationsInfo.CircleRequestModel> circleModels = annotations.getCircleRequestModels();
        ArrayList<AnnotationsInfo.ArrowRequestModel> arrowModels = annotations.getArrowRequestModels();
        ArrayList<AnnotationsInfo.NoteRequestModel> noteModels = annotations.getNoteRequestModels();
        ArrayList<AnnotationsInfo.FreeDrawRequestModel> freeDrawModels = annotations.getFreeDrawRequestModels();
        ArrayList<AnnotationsInfo.IconRequestModel> iconRequestModels = annotations.getIconRequestModels();
        ArrayList<AnnotationsInfo.StaticIconRequestModel> staticIconRequestModels = annotations.getStaticIconRequestModels();
        List<AnnotationView> annotationViews = new ArrayList<>();
        // Only the free-draw list gets a fallback for null.
        if (freeDrawModels == null) {
            freeDrawModels = new ArrayList<>();
        }
        // Used only for requests saved without an original image size.
        float scaleX = displayWidth / bitmapWidth;
        float scaleY = displayHeight / bitmapHeight;

        final HashMap<View,Integer> annotationViewToZPosition = new HashMap<>();

        int layers = 0;
        for (AnnotationsInfo.IconRequestModel model : iconRequestModels) {

            float widthRatio = getWidthRatioFromAnnotationRequest(model, bitmapWidth, scaleX);
            float heightRatio = getHeightRatioFromAnnotationRequest(model, bitmapHeight, scaleY);

            IconView iconView = new IconView(context);
            // The bitmap comes from iconUrlToBitmap by url, so the map must be non-null; a url
            // missing from it gives a null bitmap.
            IconModel modelView = new IconModel(model.getUrl(), iconUrlToBitmap.get(model.getUrl()), model.getRotationModel());
            deserializeAbsIconAnnotation(annotationViews, widthRatio, heightRatio, annotationViewToZPosition, model, iconView, modelView);

            if (modelView.getLayer() > layers) {
                layers = modelView.getLayer();
            }
            if (mOnAnnotationListener != null) {
                mOnAnnotationListener.onAnnotationCreate(iconView);
            }
        }
        for (AnnotationsInfo.StaticIconRequestModel model : staticIconRequestModels) {

            float widthRatio = getWidthRatioFromAnnotationRequest(model, bitmapWidth, scaleX);
            float heightRatio = getHeightRatioFromAnnotationRequest(model, bitmapHeight, scaleY);

            StaticIconView staticIconView = new StaticIconView(context);
            // The static icon's bitmap comes from the factory for its icon id and color.
            StaticIconModel modelView = new StaticIconModel(
                    model.getIconId(),
                    AnnotationsImageFactory.getInstance().getStaticIconBitmap(model.getIconId(), model.getColor()),
                    model.getRotationModel(), model.getColor());
            deserializeAbsIconAnnotation(annotationViews, widthRatio, heightRatio, annotationViewToZPosition, model, staticIconView, modelView);
            if (modelView.getLayer() > layers) {
                layers = modelView.getLayer();
            }
            if (mOnAnnotationListener != null) {
                mOnAnnotationListener.onAnnotationCreate(staticIconView);
            }
        }
        for (AnnotationsInfo.SquareRequestModel model : squareModels) {

            float widthRatio = getWidthRatioFromAnnotationRequest(model, bitmapWidth, scaleX);
            float heightRatio = getHeightRatioFromAnnotationRequest(model, bitmapHeight, scaleY);

            SquareView sqView = new SquareView(context);
            SquareModel squareModel = new SquareModel();
            RectF rect = model.createRect();
            // Example: a request saved against a 2000-pixel-wide image, loaded onto a 1000-pixel
            // bitmap, has width ratio 2, so a left edge of 800 becomes 400.
            squareModel.setRect(rect.left / widthRatio, rect.top / heightRatio,
                    rect.right / widthRatio, rect.bottom / heightRatio);
            squareModel.setColor(model.getColor());
            squareModel.setLayer(model.getLayer());
            if (squareModel.getLayer() > layers) {
                layers = squareModel.getLayer();
            }
            sqView.setModel(squareModel);
            annotationViews.add(sqView);

            annotationViewToZPosition.put(sqView, model.getZPosition());

            if (mOnAnnotationListener != null) {
                mOnAnnotationListener.onAnnotationCreate(sqView);
            }
        }
        for (AnnotationsInfo.CircleRequestModel model : circleModels) {

            float widthRatio = getWidthRatioFromAnnotationRequest(model, bitmapWidth, scaleX);
            float heightRatio = getHeightRatioFromAnnotationRequest(model, bitmapHeight, scaleY);

            CircleView cView = new CircleView(context);
            CircleModel circleModel = new CircleModel();
            circleModel.center = model.getCenter();
            circleModel.center.x /= widthRatio;
            circleModel.center.y /= heightRatio;
            // The radius is scaled by the width ratio only, so circles stay round even when the
            // two ratios differ.
            circleModel.radius = model.getRadius() / widthRatio;
            circleModel.setColor(model.getColor());
            circleModel.setLayer(model.getLayer());
            if (circleModel.getLayer() > layers) {
                layers = circleModel.getLayer();
            }
            cView.setModel(circleModel);
            annotationViews.add(cView);

            annotationViewToZPosition.put(cView, model.getZPosition());

            if (mOnAnnotationListener != null) {
                mOnAnnotationListener.onAnnotationCreate(cView);
            }
        }
        for (AnnotationsInfo.ArrowRequestModel model : arrowModels) {

            float widthRatio = getWidthRatioFromAnnotationRequest(model, bitmapWidth, scaleX);
            float heightRatio = getHeightRatioFromAnnotationRequest(model, bitmapHeight, scaleY);

            ArrowView aView = new ArrowView(context);
            ArrowModel arrowModel = new ArrowModel();
            PointF head = model.getHead();
            PointF tail = model.getTail();
            arrowModel.setHeadAndTail(
                    head.x / widthRatio, head.y / heightRatio,
                    tail.x / widthRatio, tail.y / heightRatio);
            arrowModel.setColor(model.getColor());
            arrowModel.setLayer(model.getLayer());
            if (arrowModel.getLayer() > layers) {
                layers = arrowModel.getLayer();
            }
            aView.setModel(arrowModel);
            annotationViews.add(aView);

            annotationViewToZPosition.put(aView, model.getZPosition());

            if (mOnAnnotationListener != null) {
                mOnAnnotationListener.onAnnotationCreate(aView);
            }
        }
        Resources resources = ResourcesManager.getResources();

        // Minimum note size in pixels; smaller saved notes are grown around their center.
        int minWidth = resources.getDimensionPixelSize(R.dimen.note_default_width);
        int minHeight = resources.getDimensionPixelSize(R.dimen.note_default_height);

        for (AnnotationsInfo.NoteRequestModel model : noteModels) {

            float widthRatio = getWidthRatioFromAnnotationRequest(model, bitmapWidth, scaleX);
            float heightRatio = getHeightRatioFromAnnotationRequest(model, bitmapHeight, scaleY);

            NoteView nView = new NoteView(context);
            NoteModel noteModel = new NoteModel();
            RectF rect = model.getRect();
            rect.left /= widthRatio;
            rect.top /= heightRatio;
            rect.right /= widthRatio;
            rect.bottom /= heightRatio;
            // Example: a width of 60 with a minimum of 100 gives an addition of 20, so left moves
            // out by 20 and right by 20, keeping the center.
            if (rect.width() < minWidth) {
                float addition = (minWidth - rect.width()) / 2;
                rect.left -= addition;
                rect.right += addition;
            }
            if (rect.height() < minHeight) {
                float addition = (minHeight - rect.height()) / 2;
                rect.top -= addition;
                rect.bottom += addition;
            }
            noteModel.setRect(rect.left, rect.top, rect.right, rect.bottom);
            noteModel.text = model.getText();
            PointF head = model.getHead();
            PointF tail = model.getTail();
            noteModel.arrowModel.setHeadAndTail(
                    head.x / widthRatio, head.y / heightRatio,
                    tail.x / widthRatio, tail.y / heightRatio);
            noteModel.setColor(model.getColor());
            noteModel.setLayer(model.getLayer());
            if (noteModel.getLayer() > layers) {
                layers = noteModel.getLayer();
            }
            if (editListener != null) {
                nView.setOnEditPressedListener(editListener);
            }
            nView.setModel(noteModel);
            annotationViews.add(nView);

            annotationViewToZPosition.put(nView,model.getZPosition());

            if (mOnAnnotationListener != null) {
                mOnAnnotationListener.onAnnotationCreate(nView);
            }
        }
        for (AnnotationsInfo.FreeDrawRequestModel model : freeDrawModels) {

            float widthRatio = getWidthRatioFromAnnotationRequest(model, bitmapWidth, scaleX);
            float heightRatio = getHeightRatioFromAnnotationRequest(model, bitmapHeight, scaleY);

            FreeDrawView fView = new FreeDrawView(context);
            FreeDrawModel freeDrawModel = new FreeDrawModel();
            // The ratios are passed in so the path's points are rescaled the same way as other
            // annotations.
            freeDrawModel.getDrawingPath().addAllPoints(model.getPoints(), widthRatio, heightRatio);
            freeDrawModel.setColor(model.getColor());
            freeDrawModel.setLayer(model.getLayer());
            if (freeDrawModel.getLayer() > layers) {
                layers = freeDrawModel.getLayer();
            }
            fView.setModel(freeDrawModel);
            annotationViews.add(fView);

            annotationViewToZPosition.put(fView, model.getZPosition());

            if (mOnAnnotationListener != null) {
                mOnAnnotationListener.onAnnotationCreate(fView);
            }
        }
        // Succeeds only if the highest saved layer is below mMaxLayers; otherwise the current
        // layer is left unchanged.
        setCurrentLayer(layers);
        // Every view was put in the map as it was built, so lookups are not null. The sort is
        // stable, so views with equal z, such as those saved without a map, keep the build order
        // above.
        Collections.sort(annotationViews, new Comparator<AnnotationView>() {
            @Override
            public int compare(AnnotationView first, AnnotationView second) {

                Integer firstZPosition = annotationViewToZPosition.get(first);
                Integer secondZPosition = annotationViewToZPosition.get(second);

                return firstZPosition - secondZPosition;
            }
        });
        return annotationViews;
    }

    /**
     * Shared by both icon kinds: scales the rect, copies the layer, attaches the model and records
     * the z position. Color is not set here.
     */
    private void deserializeAbsIconAnnotation(List<AnnotationView> annotationViews, float widthRatio,
                                              float heightRatio, HashMap<View, Integer> annotationViewToZPosition,
                                              AnnotationsInfo.AbsIconRequestModel model,
                                              AbsIconView iconView, AbsIconModel modelView) {
        RectF rect = model.createRect();
        modelView.setRect(rect.left / widthRatio, rect.top / heightRatio,
                rect.right / widthRatio, rect.bottom / heightRatio);
        modelView.setLayer(model.getLayer());

        iconView.setModel(modelView);
        annotationViews.add(iconView);

        annotationViewToZPosition.put(iconView, model.getZPosition());
    }

    /**
     * Uses the saved original width over this bitmap's width when one was stored, otherwise
     * display width over bitmap width. Example: display 500 and bitmap 1000 give 0.5, and dividing
     * by 0.5 doubles a coordinate.
     */
    private static float getWidthRatioFromAnnotationRequest(AnnotationsInfo.AnnotationRequestModel model, float bitmapWidth, float scaleX) {
        return model.getOriginalImageWidth() != 0 ? model.getOriginalImageWidth() / bitmapWidth : scaleX;
    }
    private static float getHeightRatioFromAnnotationRequest(AnnotationsInfo.AnnotationRequestModel model, float bitmapHeight, float scaleY) {
        return model.getOriginalImageHeight() != 0 ? model.getOriginalImageHeight() / bitmapHeight : scaleY;
    }

    public void setTextForSelectedNoteView(String text) {
        // Writes straight into the shared input; mNoteInput is null when the two-argument
        // constructor was used.
        mNoteInput.setText(text);
    }

    public boolean isAnnotationsDirty() {
        return mIsDirty;
    }

    public void setDirty(boolean dirty) {
        mIsDirty = dirty;
    }

    /**
     * Centers the scaled image inside the visible rect and stores that area as the static
     * boundaries shared by every AnnotationView. Example: visible 1080 by 1920 and scaled image
     * 1080 by 810 give left 0, right 1080, top 555, bottom 1365. Model boundaries are then
     * refreshed from the current matrix.
     */
    public void setVisibleRect(RectF visibleRect, float scaledImageWidth, float scaledImageHeight) {
        Log.d(TAG, "setVisibleRect() called with: visibleRect = [" + visibleRect +
                "], scaledImageWidth = [" + scaledImageWidth +
                "], scaledImageHeight = [" + scaledImageHeight + "]");
        mVisibleRect = visibleRect;

        RectF bitmapBoundaries = new RectF();
        bitmapBoundaries.left = (mVisibleRect.width() - scaledImageWidth) / 2;
        bitmapBoundaries.right = bitmapBoundaries.left + scaledImageWidth;
        bitmapBoundaries.top = (mVisibleRect.height() - scaledImageHeight) / 2;
        bitmapBoundaries.bottom = bitmapBoundaries.top + scaledImageHeight;
        AnnotationView.setBoundaries(bitmapBoundaries);

        AnnotationModel.updateBoundaries(mTouchImageView.getTheMatrix());
    }

    public boolean isEmpty() {
        return mAnnotationViews.isEmpty();
    }

    public void invalidateViews() {
        for (AnnotationView view : mAnnotationViews){
            view.invalidate();
        }
    }

    /**
     * Checks committed views only; free-draw previews are never counted.
     */
    public boolean isLayerEmpty(int layer) {
        for (AnnotationView view : mAnnotationViews) {
            if (view.getLayer() == layer) {
                return false;
            }
        }
        return true;
    }

    public void flipSelectedAnnotation(boolean isFlipHorz) {
        AnnotationView selectedAnnotation = getFocusedAnnotation();
        // Only icon annotations flip. The flip marks the annotations dirty but adds no history
        // entry, so it cannot be undone.
        if (selectedAnnotation != null && selectedAnnotation instanceof AbsIconView) {
            AbsIconView abstractIconView = (AbsIconView) selectedAnnotation;
            if (isFlipHorz) {
                abstractIconView.flipHorz();
            } else {
                abstractIconView.flipVert();
            }
            abstractIconView.invalidate();
            mIsDirty = true;
        }
    }

    /**
     * Highest layer in use plus one. It is 1 when there are no annotations. Layers 0 and 2 give 3.
     * mLayerCount holds the highest layer index, so it is raised to the result minus one.
     */
    public int getLayerCountAccordingToAvailableAnnotations() {
        int layers = 0;
        for (AnnotationView annotationView : mAnnotationViews) {
            int currentLayer = annotationView.getLayer();
            layers = currentLayer > layers ? currentLayer : layers;
        }
        layers++;
        mLayerCount = Math.max(mLayerCount, layers - 1);
        return layers;
    }

    /**
     * Works on request models and leaves manager state unchanged; an empty list gives 1, and
     * negative layers never lower the result below 1.
     */
    public static int getLayerCountAccordingToAvailableAnnotations(List<AnnotationsInfo.AnnotationRequestModel> annotationRequestModels) {
        int layers = 0;
        for (AnnotationsInfo.AnnotationRequestModel model : annotationRequestModels) {
            int currentLayer = model.getLayer();
            layers = currentLayer > layers ? currentLayer : layers;
        }
        layers++;
        return layers;
    }

    public void setLayerCount(int layerCount) {
        mLayerCount = layerCount;
    }

    public int getLayerCount() {
        return mLayerCount;
    }

    /**
     * In one pass it raises mLayerCount to the highest layer seen, removes views on the given
     * layer and moves higher ones down by one, with no history entry. Example: layers 0, 1, 2 with
     * mLayerCount 2 and removing 1 removes the layer-1 views, moves layer 2 to 1, makes layer 1
     * current and leaves mLayerCount at 1.
     */
    public void removeLayer(int layer) {
        Iterator<AnnotationView> iterator = mAnnotationViews.iterator();
        AnnotationView view;
        int viewLayer;

        while (iterator.hasNext()) {
            view = iterator.next();
            viewLayer = view.getLayer();

            // Compared before any shift, so mLayerCount reflects the layers as they were before
            // removal.
            if (viewLayer > mLayerCount) {
                mLayerCount = viewLayer;
            }

            if (viewLayer == layer) {
                mAnnotationsContainer.removeView(view);
                iterator.remove();
            } else {
                viewLayer = view.getLayer();
                if (viewLayer > layer) {
                    view.setLayer(viewLayer - 1);
                }
            }
        }

        // The layer to show is chosen from the count before the final decrement: removing the top
        // layer shows the one below it, otherwise the same index, which now holds the next layer.
        if (mLayerCount == 1) {
            setCurrentLayer(0);
        } else if (layer == mLayerCount) {
            setCurrentLayer(mLayerCount - 1);
        } else {
            setCurrentLayer(layer);
        }
        mLayerCount--;
    }

    /**
     * Keeps layer 0 only, so layer 0 becomes the highest layer index.
     */
    public void removeAllButFirstLayer() {
        Iterator<AnnotationView> iterator = mAnnotationViews.iterator();
        AnnotationView view;

        // Removes views from both container and list with no history entry.
        while (iterator.hasNext()) {
            view = iterator.next();
            if (view.getLayer() > 0) {
                mAnnotationsContainer.removeView(view);
                iterator.remove();
            }
        }
        setCurrentLayer(0);
        mLayerCount = 0;
    }

    /**
     * steps is keyed by the old layer, and each new index counts from 1. Example: a view on layer
     * 2 with a step whose new index is 1 moves to layer 0. Views whose layer has no key are
     * removed without history. The current layer, visibility and mLayerCount are not changed here.
     */
    public void updateAnnotationLayers(Map<Integer,ImageStepsActivity.StepModel> steps){
        Iterator<AnnotationView> iterator = mAnnotationViews.iterator();
        AnnotationView view;

        int layer;

        while (iterator.hasNext()) {
            view = iterator.next();
            layer = view.getLayer();

            if (steps.containsKey(layer)){
                ImageStepsActivity.StepModel step = steps.get(layer);
                view.setLayer(step.getNewIndex() - 1);
            } else {
                mAnnotationsContainer.removeView(view);
                iterator.remove();
            }
        }
    }

    /**
     * Loads the image and, once it is loaded, renders the item's annotations at the loaded size,
     * overlays them on the image, writes the result to a temp file and passes its Uri to the
     * listener.
     */
    public static void generateAnnotationsThumbnail(final KnowledgeImage knowledgeItem, String itemImageUri, final IAnnotationLoader listener) {
        ImageLoadingListener thumbnailLoaderListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // On failure or cancel only a toast is shown and the listener is not called.
                Toaster.show(R.string.failed_to_generate_thumbnail);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {


                AnnotationsImageFactory.getInstance().cerateAnnotationsImage(loadedImage.getWidth(), loadedImage.getHeight(), knowledgeItem.getAnnotationsInfo().getAnnotations().getAllAnnotations(), bitmap -> {
                    Bitmap bmp = BitmapUtil.overlayBitmaps(loadedImage, bitmap);
                    final Uri uri = BitmapUtil.writeBitmapToTempFile(bmp);
                    listener.onLoadingCompleted(uri);
                });
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Toaster.show(R.string.failed_to_generate_thumbnail);
            }
        };

        // The uri is adjusted for local files before loading.
        ImageManager.loadImage(ImageManager.adjustLocalFileUriIfNeeded(itemImageUri), thumbnailLoaderListener);
    }

    /**
     * Receives the Uri of the finished thumbnail.
     */
    public interface IAnnotationLoader {

        void onLoadingCompleted(Uri uri);
    }
}
