/*
 * Implements a note annotation: a text box with an arrow whose head can be dragged, whose text is
 * typed into an external EditText. Two models are kept: mModel holds the committed state, and
 * mTempModel is the working copy that drags, typing and the canvas drawer update. Each gesture
 * commits the working copy into mModel on down and up, and reports a ShapeChange when something
 * moved by more than one pixel. A tap inside an already-focused note with no drag opens the
 * keyboard. setInput and calcMinNoteSize have to run before a note is placed, because placing uses
 * the EditText and the scaled note size.
 */
package com.talsatra.baseclient.views.annotations;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.enums.UndoRedoActions;
import com.talsatra.baseclient.views.TouchImageView;
import com.talsatra.baseclient.views.annotations.models.AnnotationModel;
import com.talsatra.baseclient.views.annotations.models.NoteModel;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.SoftKeyboardUtil;
import com.talsatra.common.views.annotations.NoteAnnotationCanvasDrawer;

public class NoteView extends AnnotationView<NoteModel, NoteAnnotationCanvasDrawer>
        implements TouchImageView.onZoomChangedListener {

    private static final String TAG = "NoteView";
    /**
     * Shared counter across all instances; each init takes the next value for mIndex.
     */
    private static int indexGen = 1;
    /**
     * These are resolved once, at class initialization, from the inherited static mResources, so
     * it must be set before NoteView is first loaded.
     */
    private static final int BASE_CIRCLE_RADIUS = mResources.getDimensionPixelSize(
            R.dimen.anchor_inner_radius);
    private static final int NOTE_WIDTH = mResources.getDimensionPixelSize(R.dimen.note_default_width);
    private static final int NOTE_HEIGHT = mResources.getDimensionPixelSize(
            R.dimen.note_default_height);

    private static int msNoteWidth;
    private static int msNoteHeight;
    private static float msNotePaddingFactor;
    private static int msNoteTextPadding;

    private static final int NOTE_LIMIT_CHAR = 160;
    private static final float DRAG_LIMIT = 15.0f;

    private boolean mShouldShowKeyboard = true;

    private PointF mSumMovement = new PointF();
    private EditText mInput;
    private OnEditPressedListener mOnEditPressedListener;
    private int mIndex;
    private boolean mIsFirstUp = true;
    private boolean mIsFinal;

    /**
     * Scales the default note size by scaleFactor, truncating to int, and passes the factor to the
     * drawer's static parameters. For example, a 200 px width at factor 1.5 becomes 300. Until
     * this runs, msNoteWidth and msNoteHeight stay 0, so placed notes would have no size.
     */
    public static void calcMinNoteSize(float scaleFactor) {
        msNoteWidth = (int) (NOTE_WIDTH * scaleFactor);
        msNoteHeight = (int) (NOTE_HEIGHT * scaleFactor);

        msNotePaddingFactor = NoteAnnotationCanvasDrawer.NOTE_PADDING_FACTOR * 1;
        msNoteTextPadding = (int) (NoteAnnotationCanvasDrawer.NOTE_TEXT_PADDING * scaleFactor);
        NoteAnnotationCanvasDrawer.initScaledParams(scaleFactor);
    }

    @Override
    protected NoteAnnotationCanvasDrawer createCanvasDrawer() {
        return new NoteAnnotationCanvasDrawer();
    }

    public NoteView(Context context) {
        super(context);
    }

    public NoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        mIndex = indexGen++;
        mModel = new NoteModel();
        mTempModel = new NoteModel();
    }

    @Override
    protected void initScaledParams() {
        super.initScaledParams();
        getAnnotationCanvasDrawer().setBaseCircleRadius(BASE_CIRCLE_RADIUS * mScaleFactor);
    }

    @Override
    protected void afterFocusChanged() {
        super.afterFocusChanged();
        // Losing focus commits the typed text and hides the keyboard; the gesture flags are reset
        // either way.
        if (!mModel.isFocused()) {
            hideKeyboard();
        }

        resetKeyboardPopupIdentifiers();
    }

    @Override
    public void setModel(AnnotationModel model) {
        // Works on a clone so that the caller's model is not changed by later edits, then syncs
        // the working copy to it.
        mModel = (NoteModel) model.cloneModel();
        mTempModel.cloneFrom(mModel);
        invalidate();
    }

    private void hideKeyboard() {
        // This has to run before mModel.text is overwritten; otherwise both texts would match and
        // the edit would never be reported. Both callers run it after focus is cleared, so the
        // watcher ignores the setText("") below.
        updateTextChange();
        SoftKeyboardUtil.hideKeyboard(mInput);
        mModel.text = mTempModel.text;
        mInput.setText("");

        resetKeyboardPopupIdentifiers();
    }

    private void updateTextChange() {
        // Only reports the change; copying the text is left to the caller.
        if (!mTempModel.text.equals(mModel.text)) {
            if (mOnStateChangeListener != null) {
                mOnStateChangeListener.onChange(UndoRedoActions.ShapeChange);
            }
        }
    }

    @Override
    public PointF getStartPoint() {
        RectF boundaries = AnnotationModel.getBoundaries();
        return new PointF(boundaries.centerX(), boundaries.centerY());
    }

    @Override
    public void placeAnnotation(PointF position) {
        // A width of 0 marks a note that has never been placed, so it gets a default-size rect; an
        // existing note keeps its size and is only moved.
        if (mModel.getWidth() == 0) {
            mModel.setRect(getStartPosition(position));
        } else {
            mModel.moveTo(position);
        }
        mTempModel.cloneFrom(mModel);
        // Loads the note's text into the shared EditText and opens the keyboard so typing starts
        // at once.
        mInput.setText(mModel.text);
        openKeyboard();
        if (mOnStateChangeListener != null) {
            mOnStateChangeListener.onChange(UndoRedoActions.Insert);
        }
    }

    private RectF getStartPosition(PointF position) {
        // The note is centred horizontally on the point and hangs below it. For example, with a
        // 300x100 note at (500, 400) the rect is (350, 400, 650, 500).
        float left = position.x - msNoteWidth / 2.0f;
        float top = position.y;
        float right = left + msNoteWidth;
        float bottom = top + msNoteHeight;
        return new RectF(left, top, right, bottom);
    }

    @Override
    public boolean isInPoint(PointF position) {
        // Builds a default-size rect at the point and another at the stored rect's top centre,
        // then compares their edges within DRAG_LIMIT. Since both have the same size, this amounts
        // to comparing x with the top centre and y with the top edge. For example, stored left 350
        // and top 400 with width 300 give (500, 400), and the point (510, 405) matches. The stored
        // rect's own width is not used.
        RectF rect = getStartPosition(position);
        PointF center = new PointF(mModel.rect.left + msNoteWidth / 2.0f, mModel.rect.top);
        RectF stored = getStartPosition(center);
        return arePointsCloseEnoughToBeConsideredSamePoint(stored.left, rect.left) &&
                arePointsCloseEnoughToBeConsideredSamePoint(stored.right, rect.right) &&
                arePointsCloseEnoughToBeConsideredSamePoint(stored.top, rect.top) &&
                arePointsCloseEnoughToBeConsideredSamePoint(stored.bottom, rect.bottom);
    }

    private boolean arePointsCloseEnoughToBeConsideredSamePoint(float point1, float point2) {
        return Math.abs(point1 - point2) <= DRAG_LIMIT;
    }

    @Override
    protected float getDefaultWidth() {
        return msNoteWidth;
    }

    @Override
    protected float getDefaultHeight() {
        // The integer division truncates; with msNoteHeight 101 this adds 50 + 101 = 151.
        return super.getDefaultHeight() + msNoteHeight/2 + msNoteHeight;
    }

    @Override
    protected float correctStartY(float topCorner, float height, RectF boundaries) {
        // If the note would reach past the bottom boundary, it starts at the top boundary instead.
        return height + topCorner >= boundaries.bottom ? boundaries.top : topCorner;
    }

    @Override
    protected void updateCanvasDrawerModel(NoteAnnotationCanvasDrawer annotationCanvasDrawer) {
        super.updateCanvasDrawerModel(annotationCanvasDrawer);
        // The drawer draws from the working model. Any rect it reports back through the listener
        // is written into mTempModel, and it is committed on the next touch down or up.
        annotationCanvasDrawer.updateProperties(mTempModel.text, mTempModel.rect,
                mTempModel.arrowModel.head, mTempModel.arrowModel.tail,
                mTempModel.arrowModel.headAnchor.center, mIsFinal, NoteModel.getImageOriginalBoundaries(),
                new NoteAnnotationCanvasDrawer.INoteModelListener() {
                    @Override
                    public void onNoteModelUpdated(RectF rect) {
                        mTempModel.setRect(rect);
                    }
                });
    }

    @Override
    public void onDoubleTapNoteView() {
        Log.d(TAG, "onDoubleTapNoteView");
        // Double taps count only when the down point is inside the note rect the drawer last used.
        if (isTouchInSquare(getAnnotationCanvasDrawer().getRect())) {
            if (mOnEditPressedListener != null) {
                mOnEditPressedListener.onEditPressed(this);
            }
        }
    }

    @Override
    protected boolean onTouchDown() {

        updateTextChange();

        // Commits the working copy, including any typed text, so that onTouchMove measures offsets
        // from the state at the start of this gesture.
        mModel.cloneFrom(mTempModel);

        // check transparent square arrow head anchor point.
        boolean isInSquare = isTouchInSquare(getAnnotationCanvasDrawer().getRect());
        // A hit is the arrow-head anchor, the note box, or a point near the arrow line; anything
        // else drops focus.
        if (isTouchInAnchor(mTempModel.arrowModel.headAnchor) || isInSquare || isLineTouched()) {
            Log.d(TAG, "onTouchDown inside isTouchInAnchor");
            if (mModel.isFocused()) {
                Log.d(TAG, "mModel.isFocused()");
                if (isInSquare) {
                    // check transparent square inner point.
                    Log.d(TAG, "touchInSquare");
                    // From the reset value true, a touch inside an already-focused note clears the
                    // flag so that onTouchUp opens the keyboard. A note that is not yet focused
                    // only gains focus on this touch.
                    if (mIsFirstUp) {
                        mIsFirstUp = false;
                    } else {
                        mIsFirstUp = true;
                    }
                }
            } else {
                Log.d(TAG, "NOT mModel.isFocused()");
                onGainedFocus();
            }
            return true;
        }

        onLostFocus();
        return false;
    }

    @Override
    protected void onTouchMove(PointF touchPoint) {

        // Each move event adds its whole distance from the down point, not the step since the last
        // event, so the sum grows quickly. For example, events 3, 6 and 9 px from the down point
        // total 18, which is past DRAG_LIMIT and cancels the keyboard for this gesture.
        mSumMovement.x += Math.abs(touchPoint.x - mDownX);
        mSumMovement.y += Math.abs(touchPoint.y - mDownY);
        if (mSumMovement.x > DRAG_LIMIT || mSumMovement.y > DRAG_LIMIT) {
            mShouldShowKeyboard = false;
        }

        if (mTempModel.arrowModel.headAnchor.isActive) {
            // Offsets are applied to the committed head, so each event places the head absolutely
            // from the gesture start. The move is skipped if the model reports the new head
            // position as not visible.
            float dx = mModel.arrowModel.head.x + touchPoint.x - mDownX;
            float dy = mModel.arrowModel.head.y + touchPoint.y - mDownY;
            if (mModel.isAnchorVisible(dx, dy)) {
                mTempModel.arrowModel.setHead(dx, dy);
            }
        } else {
            float dx = touchPoint.x - mDownX;
            float dy = touchPoint.y - mDownY;
            // With no active anchor, the whole note is translated by the offset from the down
            // point.
            mTempModel.setRect(
                    mModel.rect.left + dx,
                    mModel.rect.top + dy,
                    mModel.rect.right + dx,
                    mModel.rect.bottom + dy);
        }
    }

    @Override
    protected void onTouchUp() {
        // The keyboard opens only for an undragged tap inside a focused note. The cursor goes to
        // the end of the text.
        if (mShouldShowKeyboard && !mIsFirstUp) {
            openKeyboard();
            mInput.setText(mTempModel.text);
            mInput.setSelection(mTempModel.text.length());
        }

        resetKeyboardPopupIdentifiers();

        // Changes of one pixel or less are treated as jitter and not reported.
        if (Math.abs(mTempModel.rect.left - mModel.rect.left) > 1.0f ||
                Math.abs(mTempModel.rect.top - mModel.rect.top) > 1.0f ||
                Math.abs(mTempModel.rect.right - mModel.rect.right) > 1.0f ||
                Math.abs(mTempModel.rect.bottom - mModel.rect.bottom) > 1.0f ||
                Math.abs(mTempModel.arrowModel.head.x - mModel.arrowModel.head.x) > 1.0f ||
                Math.abs(mTempModel.arrowModel.head.y - mModel.arrowModel.head.y) > 1.0f) {
            if (mOnStateChangeListener != null) {
                mOnStateChangeListener.onChange(UndoRedoActions.ShapeChange);
            }
        }
        // Committing after the comparison keeps the reported change against the state before the
        // gesture.
        mModel.cloneFrom(mTempModel);
    }

    protected void openKeyboard() {
        mInput.requestFocus();
        SoftKeyboardUtil.showKeyboard(getContext(), mInput);
    }

    protected void resetKeyboardPopupIdentifiers() {
        // Restores the state expected at the start of the next gesture.
        mIsFirstUp = true;
        mShouldShowKeyboard = true;
        mSumMovement.x = 0.0f;
        mSumMovement.y = 0.0f;
    }

    protected boolean isLineTouched() {
        return isTouchNearLine(mTempModel.arrowModel.tail, mTempModel.arrowModel.head,
                new PointF(mDownX, mDownY));
    }

    protected void onLostFocus() {
        // Acting only while focused makes repeated calls harmless.
        if (mModel.isFocused()) {
            mModel.setFocused(false);
            hideKeyboard();
            invalidate();
        }
    }

    private boolean isTouchInSquare(RectF rect) {
        // The comparisons are strict, so a touch exactly on an edge misses.
        return mDownX < rect.right &&
                mDownX > rect.left &&
                mDownY > rect.top &&
                mDownY < rect.bottom;
    }

    private int countLines(String str) {
        if (str.isEmpty()) {
            return 1;
        }
        int lines = 1;
        int pos = 0;
        while ((pos = str.indexOf("\n", pos) + 1) != 0) {
            lines++;
        }
        return lines;
    }

    public void setInput(EditText input) {
        mInput = input;
        // Replaces any existing filters on the EditText with a single 160-character length limit.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(NOTE_LIMIT_CHAR);
        mInput.setFilters(filterArray);
        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text is mirrored into the working model only while this note is focused. The
                // committed text keeps its old value until the change is reported.
                if (mModel.isFocused()) {
                    String text = s.toString();
                    mTempModel.text = text;
                    String committedText = mModel.text;
                    mModel.cloneFrom(mTempModel);
                    mModel.text = committedText;
                    invalidate();
                }
            }
        });
    }

    public void setOnEditPressedListener(OnEditPressedListener onEditPressedListener) {
        mOnEditPressedListener = onEditPressedListener;
    }

    public String getText() {
        return mModel.text;
    }

    public void markAsFinal() {
        mIsFinal = true;
    }

    @Override
    public AnnotationView cloneAnnotation() {
        // The edit listener is carried over but the EditText is not; call setInput on the clone
        // before placing it or hiding its keyboard.
        NoteView noteView = new NoteView(getContext());
        cloneModelToView(noteView);
        noteView.setOnEditPressedListener(mOnEditPressedListener);
        return noteView;
    }

    @Override
    public void onZoomChanged(float zoomScale) {
        // Both models get the zoom, so the drawn and committed states use the same scale.
        mModel.setZoomScale(zoomScale);
        mTempModel.setZoomScale(zoomScale);
    }

    public interface OnEditPressedListener {
        void onEditPressed(NoteView noteView);
    }

}
