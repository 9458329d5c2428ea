/*
 * Turns touches on a video view into telestration drawings (curves, arrows and push pins), either
 * as flat 2D annotations or as AR annotations, and publishes each change. Touches can be collected
 * as holding points before any drawing exists. The first ACTION_MOVE then calls
 * getNewTelestration, which picks a creator by tool, by the AR flag and by the local role, and
 * seeds the new drawable with those held points. Later moves are throttled by time and either
 * update the drawable and queue commands on the lock session, or stream normalized image points
 * over the relay. ACTION_UP applies the final point and finishes the drawing, and
 * onTelestrationActionUp then clears the shared state: the current drawable and uid, both
 * holding-point lists, and the timing fields.
 */
package com.renvevex.lime.hlsdk.views;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.renvevex.libballyhooj.gss.TelestrationCommandGenerator;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.LockSession;
import com.renvevex.lime.hlsdk.models.gss.locks.TelestrationLockSession;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawableArrow;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawableCurve;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ARTelestrationDrawablePushPin;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ControlPoint;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawable;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawableArrow;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawableCurve;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawablePushPin;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModel;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModelAR;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import timber.log.Timber;

/**
 * Handler for telestration touch input.
 */
public class TelestrationGestureHandler
        extends InCallGestureHandler<TelestrationLockSession> {

    private enum GestureState {
        START,
        CONTINUE,
        END,
        UNKNOWN
    }

    private boolean isReleasingLock = false;

    /**
     * Is telestration enabled?
     */
    private boolean enabled = true;

    /**
     * Unique Uid of the telestration being drawn
     */
    private String mCurrentUid = null;

    /**
     * Telestration drawable being drawn
     */
    private TelestrationDrawable mCurrentTelestration = null;

    /**
     * Last time sent the curve point
     */
    private long mLastTouchTime = SystemClock.elapsedRealtime();

    /**
     * First touch time
     */
    private long mFirstTouchTime = SystemClock.elapsedRealtime();

    private static final int TIME_THRESHOLD = 300;

    /**
     * Minimum interval between curve points; grows while a curve is drawn
     */
    private int mCurveTouchPeriod = 10;

    /**
     * Touches converted to annotation space by pointForGesture, kept until a 2D drawable is
     * created; createCurve uses all of them, createArrow the first and last, createPushPin only
     * the last. Cleared after each creation and at the end of each gesture.
     */
    private ArrayList<PointF> mHoldingPoints = new ArrayList<>();

    /**
     * Raw screen coordinates of the same touches, filled alongside mHoldingPoints; the AR creators
     * use these and convert them against the video rect themselves or through the relay.
     */
    private ArrayList<PointF> arHoldingPoints = new ArrayList<>();
    /**
     * True while a non-receiver draws AR on live (unfrozen) video; such a drawable is built
     * directly instead of through the AR model, and moves are accepted even though it is not
     * initialized. Reset on ACTION_UP and ACTION_CANCEL.
     */
    private boolean isLiveArTelestrationFromNonReceiver = false;

    /**
     * Uids of the finished telestrations, most recent on top
     */
    private Stack<String> mUndoCache = null;

    /**
     * Selected drawing tool
     */
    private TelestrationTool mSelectedDrawTool = TelestrationTool.PEN;

    /**
     * Selected color
     */
    private TelestrationColor mSelectedDrawColor = TelestrationColor.RED;

    /**
     * State of the current gesture
     */
    private GestureState gestureState = GestureState.UNKNOWN;

    /**
     * Is telestration enabled?
     *
     * @return true if telestration is enabled, else false
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Constructor
     */
    public TelestrationGestureHandler() {
        // Filled on ACTION_UP, and only for the 2D drawables; emptied by clearAllTelestrations.
        mUndoCache = new Stack<>();
    }

    //region Public Interface

    /**
     * Set the drawing tool
     *
     * @param pTool                the drawing tool
     */
    public void setTool(TelestrationTool pTool) {
        // Takes effect when the next drawable is created, because getNewTelestration reads the
        // tool only while mCurrentTelestration is null; a gesture already in progress keeps its
        // kind.
        mSelectedDrawTool = pTool;
    }

    public void disable() {
        // Only stored and returned by isEnabled; onTouchEvent in this class does not read it.
        enabled = false;
    }

    public void enable() {
        enabled = true;
    }

    /**
     * Get the current drawing tool
     *
     * @return current drawing tool
     */
    public TelestrationTool getTool() {
        return mSelectedDrawTool;
    }

    /**
     * Set the drawing color
     *
     * @param pColor     the color
     */
    public void setColor(TelestrationColor pColor) {
        // Read at creation time: the creators pass colorString to the models and the relay, and
        // the creation command carries the drawable's hex color.
        mSelectedDrawColor = pColor;
    }

    /**
     * Get the current drawing color
     *
     * @return current drawing color
     */
    public TelestrationColor getColor() {
        return mSelectedDrawColor;
    }

    /**
     * Set the drawing tool and the color
     *
     * @param pTool                the drawing tool
     * @param pColor               the color
     */
    public void setToolAndColor(TelestrationTool pTool, TelestrationColor pColor) {
        mSelectedDrawTool = pTool;
        mSelectedDrawColor = pColor;
    }

    /**
     * Clears all telestrations drawn
     */
    public void clearAllTelestrations() {
        // Emptying the stack together with the models leaves it holding no uid of a removed
        // drawing.
        mUndoCache.clear();
        TelestrationManager.getInstance().clearTelestrationModels();
        // Dropping the current drawable makes the next ACTION_MOVE start a new one instead of
        // adding to a cleared one.
        mCurrentUid = null;
        mCurrentTelestration = null;
        mFirstTouchTime = SystemClock.elapsedRealtime();
    }

    public void undoTelestration() {
        // Resets only the in-progress drawable and the first-touch time; the undo stack and the
        // models are left as they are.
        mCurrentUid = null;
        mCurrentTelestration = null;
        mFirstTouchTime = SystemClock.elapsedRealtime();
    }
    //endregion Public Interface

    public void setup() {
        // With no current drawable, the next ACTION_MOVE goes through getNewTelestration.
        mCurrentUid = null;
        mCurrentTelestration = null;
    }

    public void tearDown() {
    }

    /**
     * Records one touch in both coordinate spaces; the next drawable creation consumes these lists
     * and getNewTelestration clears them afterwards.
     */
    public void addHoldingPoints(MotionEvent event, Rect rect) {
        // The integer Rect is widened to RectF because pointForGesture and TelestrationUtil work
        // with float rects.
        final RectF videoRect = new RectF(rect.left, rect.top, rect.right, rect.bottom);
        PointF holdingPoint = pointForGesture(event, videoRect);
        mHoldingPoints.add(holdingPoint);
        
        Timber.d(">>>>andrsdk-342 add point 1");
        // Raw event coordinates, with no annotation-space conversion, for the AR creators.
        PointF pp = new PointF(event.getX(), event.getY());
        arHoldingPoints.add(pp);
    }

    public void clearHoldingPoints() {
        // Both lists are cleared together so they keep describing the same touches.
        mHoldingPoints.clear();
        arHoldingPoints.clear();
    }

    /**
     * Returns true when a point was applied on move or up, and also for the early no-op return;
     * throttled moves, ACTION_DOWN and cancel return false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event, Rect rect, TelestrationLockSession session, GestureRouter.Route route) {
        // Stays false for any action with no matching case, for throttled moves, and for ACTION_UP
        // without a current drawable.
        boolean opSuccessful = false;

        final RectF videoRect = new RectF(rect.left, rect.top, rect.right, rect.bottom);
        // Annotation-space point used by the 2D branches; the AR branches use event.getX/getY
        // directly instead.
        PointF point = pointForGesture(event, videoRect);

        event.getPointerId(event.getActionIndex());

        final HLGssVideoManager manager = HLGssVideoManager.INSTANCE;
        // getAction() keeps the pointer-index bits, so pointer up/down events match none of these
        // cases; ACTION_DOWN has no case either and falls through to return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:

                // A drawable that exists but is not yet initialized swallows moves without
                // drawing. The exception is the live non-receiver AR drawable, which is built
                // outside the model and only streams its points.
                if (mCurrentTelestration != null
                        && !mCurrentTelestration.isInitialized()
                        && !isLiveArTelestrationFromNonReceiver) {
                    return true; // no op
                }

                // Monotonic milliseconds since boot, so the throttle intervals below are
                // unaffected by wall-clock changes.
                long currentTouchTime = SystemClock.elapsedRealtime();

                // Create a new drawable when this is first used.
                if (mCurrentTelestration == null) {
                    // Built from the held touches; the AR arrow and pin creators set
                    // mLastTouchTime to -1 so the first check below passes at once, while the
                    // curve and 2D creators set it to now.
                    getNewTelestration(mSelectedDrawTool, videoRect, session);
                }

                if (mCurrentTelestration instanceof TelestrationDrawableCurve) {
                    // Curve points are accepted when more than mCurveTouchPeriod ms have passed.
                    // Each accepted point adds 10 ms to the period: it starts at 10 and reads 20
                    // after the first point, 30 after the second, and reaches 100 after the ninth,
                    // where it stays.
                    if (currentTouchTime - mLastTouchTime > mCurveTouchPeriod) {
                        ArrayList<PointF> points = new ArrayList<>();
                        points.add(point);
                        ((TelestrationDrawableCurve) mCurrentTelestration).addPoints(points);
                        sendAddPointsMessage(points, session);

                        mLastTouchTime = currentTouchTime;

                        // Caps the growing interval at 100 ms, the same interval used for arrows
                        // and pins.
                        if (mCurveTouchPeriod < 100) {
                            mCurveTouchPeriod += 10;
                        }
                        opSuccessful = true;
                    }
                } else if (mCurrentTelestration instanceof TelestrationDrawableArrow) {
                    // Arrow ends are updated at most once per 100 ms; each update replaces the end
                    // point and queues a REPLACE command.
                    if (currentTouchTime - mLastTouchTime > 100) {
                        ((TelestrationDrawableArrow) mCurrentTelestration).setEndPosition(point);
                        sendSetEndPointMessage(point, session);
                        mLastTouchTime = currentTouchTime;
                        opSuccessful = true;
                    }
                } else if (mCurrentTelestration instanceof TelestrationDrawablePushPin) {
                    if (currentTouchTime - mLastTouchTime > 100) {
                        ((TelestrationDrawablePushPin) mCurrentTelestration).setPoint(point);
                        sendSetPositionMessage(point, session);
                        mLastTouchTime = currentTouchTime;
                        opSuccessful = true;
                    }
                } else if (mCurrentTelestration instanceof ARTelestrationDrawableCurve) {
                    if (currentTouchTime - mLastTouchTime > mCurveTouchPeriod) {
                        // Three paths: the receiver adds the raw point locally, a non-receiver on
                        // a frozen frame also adds it locally, and a non-receiver on live video
                        // only streams the normalized point over the relay without drawing it
                        // here.
                        if (manager.getLocalRoleType().getValue() == RoleType.RECEIVER) {
                            ArrayList<PointF> points = new ArrayList<>();
                            points.add(new PointF(event.getX(), event.getY()));
                            ((ARTelestrationDrawableCurve) mCurrentTelestration).addPoints(points);
                        } else if (manager.isFrozen()) {
                            ArrayList<PointF> points = new ArrayList<>();
                            points.add(new PointF(event.getX(), event.getY()));
                            ((ARTelestrationDrawableCurve) mCurrentTelestration).addPoints(points);
                        } else {
                            PointF pp = new PointF(event.getX(), event.getY());
                            sendImagePointWithGssRelayStream(pp, videoRect, manager, mCurrentTelestration);
                        }
                        mLastTouchTime = currentTouchTime;

                        if (mCurveTouchPeriod < 100) {
                            mCurveTouchPeriod += 10;
                        }
                        opSuccessful = true;
                    }
                } else if (mCurrentTelestration instanceof ARTelestrationDrawableArrow) {
                    // Same three-way split as the curve, using addPoint with the video rect so the
                    // drawable can map the raw point itself.
                    if (currentTouchTime - mLastTouchTime > 100) {
                        if (manager.getLocalRoleType().getValue() == RoleType.RECEIVER) {
                            PointF pp = new PointF(event.getX(), event.getY());
                            ((ARTelestrationDrawableArrow) mCurrentTelestration).addPoint(pp, videoRect);
                        } else if (HLGssVideoManager.INSTANCE.isFrozen()) {
                            PointF pp = new PointF(event.getX(), event.getY());
                            ((ARTelestrationDrawableArrow) mCurrentTelestration).addPoint(pp, videoRect);
                        } else {
                            PointF pp = new PointF(event.getX(), event.getY());
                            sendImagePointWithGssRelayStream(pp, videoRect, manager, mCurrentTelestration);
                        }
                        mLastTouchTime = currentTouchTime;
                        opSuccessful = true;
                    }
                } else if (mCurrentTelestration instanceof ARTelestrationDrawablePushPin) {
                    // Same split for pins; updatePosition moves the single point rather than
                    // adding one.
                    if (currentTouchTime - mLastTouchTime > 100) {
                        if (manager.getLocalRoleType().getValue() == RoleType.RECEIVER) {
                            PointF pp = new PointF(event.getX(), event.getY());
                            ((ARTelestrationDrawablePushPin) mCurrentTelestration).updatePosition(pp, videoRect);
                        } else if (HLGssVideoManager.INSTANCE.isFrozen()) {
                            PointF pp = new PointF(event.getX(), event.getY());
                            ((ARTelestrationDrawablePushPin) mCurrentTelestration).updatePosition(pp, videoRect);
                        } else {
                            PointF pp = new PointF(event.getX(), event.getY());
                            sendImagePointWithGssRelayStream(pp, videoRect, manager, mCurrentTelestration);
                        }
                        mLastTouchTime = currentTouchTime;
                        opSuccessful = true;
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                // Cleared first so the next gesture does not inherit the live-relay mode, whatever
                // branch follows.
                isLiveArTelestrationFromNonReceiver = false;
                // Set to false only by the frozen non-receiver AR branches; there the drawable is
                // just marked as finished receiving touch points, and the session is left open.
                boolean canComplete = true;
                if (mCurrentTelestration != null) {
                    if (mCurrentTelestration instanceof TelestrationDrawableCurve) {
                        ArrayList<PointF> points = new ArrayList<>();
                        points.add(point);
                        ((TelestrationDrawableCurve) mCurrentTelestration).addPoints(points);
                        sendAddPointsMessage(points, session);
                        // The uid is pushed only after the final point is applied, and only for
                        // the 2D kinds; the AR kinds never reach the undo stack here.
                        mUndoCache.push(mCurrentUid);
                    } else if (mCurrentTelestration instanceof TelestrationDrawableArrow) {
                        ((TelestrationDrawableArrow) mCurrentTelestration).setEndPosition(point);
                        sendSetEndPointMessage(point, session);
                        mUndoCache.push(mCurrentUid);
                    } else if (mCurrentTelestration instanceof TelestrationDrawablePushPin) {
                        ((TelestrationDrawablePushPin) mCurrentTelestration).setPoint(point);
                        sendSetPositionMessage(point, session);
                        mUndoCache.push(mCurrentUid);
                    } else if (mCurrentTelestration instanceof ARTelestrationDrawableCurve) {
                        ARTelestrationDrawableCurve ar = (ARTelestrationDrawableCurve) mCurrentTelestration;
                        if (manager.getLocalRoleType().getValue() == RoleType.RECEIVER) {
                            ArrayList<PointF> points = new ArrayList<>();
                            points.add(new PointF(event.getX(), event.getY()));
                            ar.addPoints(points);
                            // The receiver adds the last point and then closes the drawing through
                            // the AR model.
                            getTelestrationModelAR().finishDrawingARTelestration(ar);
                        } else if (manager.isFrozen()) {
                            ArrayList<PointF> points = new ArrayList<>();
                            points.add(new PointF(event.getX(), event.getY()));
                            ar.addPoints(points);
                            ar.setFinishedReceivingNewTouchPoints(true);
                            canComplete = false;
                        } else {
                            PointF pp = new PointF(event.getX(), event.getY());
                            sendImagePointWithGssRelayStream(pp, videoRect, manager, ar);
                            // On live video the last point is streamed first, and then the relay
                            // stream for this uid is closed.
                            manager.getTelestrationCommunicator().finishRelayingOutputStream(ar.getUid());
                        }
                    } else if (mCurrentTelestration instanceof ARTelestrationDrawableArrow) {
                        ARTelestrationDrawableArrow ar = (ARTelestrationDrawableArrow) mCurrentTelestration;
                        if (manager.getLocalRoleType().getValue() == RoleType.RECEIVER) {
                            PointF pp = new PointF(event.getX(), event.getY());
                            ar.addPoint(pp, videoRect);
                            getTelestrationModelAR().finishDrawingARTelestration(ar);
                        } else if (manager.isFrozen()) {
                            PointF pp = new PointF(event.getX(), event.getY());
                            ar.addPoint(pp, videoRect);
                            ar.setFinishedReceivingNewTouchPoints(true);
                            canComplete = false;
                        } else {
                            PointF pp = new PointF(event.getX(), event.getY());
                            sendImagePointWithGssRelayStream(pp, videoRect, manager, ar);
                            manager.getTelestrationCommunicator().finishRelayingOutputStream(ar.getUid());
                        }
                    } else if (mCurrentTelestration instanceof ARTelestrationDrawablePushPin) {
                        ARTelestrationDrawablePushPin ar = (ARTelestrationDrawablePushPin) mCurrentTelestration;
                        if (manager.getLocalRoleType().getValue() == RoleType.RECEIVER) {
                            PointF pp = new PointF(event.getX(), event.getY());
                            ar.updatePosition(pp, videoRect);
                            getTelestrationModelAR().finishDrawingARTelestration(ar);
                        } else if (manager.isFrozen()) {
                            PointF pp = new PointF(event.getX(), event.getY());
                            ar.updatePosition(pp, videoRect);
                            ar.setFinishedReceivingNewTouchPoints(true);
                            canComplete = false;
                        } else {
                            PointF pp = new PointF(event.getX(), event.getY());
                            sendImagePointWithGssRelayStream(pp, videoRect, manager, ar);
                            manager.getTelestrationCommunicator().finishRelayingOutputStream(ar.getUid());
                        }
                    }
                    // Set whenever a drawable existed at touch-up, even if no branch above matched
                    // its type.
                    opSuccessful = true;
                }

                // Runs even without a drawable, so the held points and the current uid are always
                // reset at the end of a gesture.
                onTelestrationActionUp(session, canComplete);

                break;

            case MotionEvent.ACTION_CANCEL:
                isLiveArTelestrationFromNonReceiver = false;
                // A cancelled gesture never completes the session and adds no final point or undo
                // entry; the drawable is simply dropped.
                onTelestrationActionUp(session, false);
                break;
        }
        return opSuccessful;
    }

    /**
     * Wraps the raw screen point in a ControlPoint, normalizes it against the video rect and the
     * receiver's video size, and sends it by the drawable's uid; nothing is drawn locally.
     */
    private void sendImagePointWithGssRelayStream(PointF pp, RectF videoRect, HLGssVideoManager manager, TelestrationDrawable telestration) {
        ControlPoint cp = new ControlPoint(pp);
        TelestrationUtil.convertScreenPointToNormalizedImagePoint(cp, videoRect, TelestrationUtil.getReceiverVideoSize(manager));
        manager.getTelestrationCommunicator().sendImagePoints(telestration.getUid(), cp.getImagePoint());
    }

    /**
     * called on touch up to notify of telestration changes
     *
     * @param session an optional lock session
     * @param canComplete if true, complete the session
     */
    void onTelestrationActionUp(LockSession session, boolean canComplete) {
        // A null session is tolerated here; with canComplete false the session also stays open,
        // and the local state is reset in either case.
        if (session != null) {
            if (canComplete) {
                session.complete();
            }
        }
        // Clearing these makes the next ACTION_MOVE create a fresh drawable.
        mCurrentUid = null;
        mCurrentTelestration = null;
        clearHoldingPoints();
    }

    /**
     * Create a new telestration based on the selected draw tool
     */
    private void getNewTelestration(TelestrationTool selectedTool, RectF videoRect, TelestrationLockSession session) {
        // Without AR the 2D creators are used; with AR the receiver gets a local drawable and any
        // other role a remote one. An unmatched tool leaves mCurrentTelestration null, so the move
        // does nothing and the next move tries again.
        final HLGssVideoManager manager = HLGssVideoManager.INSTANCE;
        boolean enableAR = manager.isArTelestrationEnabled();
        RoleType roleType = manager.getLocalRoleType().getValue();
        switch (selectedTool) {
            case PEN:
                if (enableAR) {
                    if (roleType == RoleType.RECEIVER) {
                        createLocalARCurve(session);
                    } else {
                        createRemoteARCurve(videoRect, session);
                    }
                } else {
                    createCurve(session);
                }
                break;

            case ARROW:
                if (enableAR) {
                    if (roleType == RoleType.RECEIVER) {
                        createLocalARArrow(videoRect, session);
                    } else {
                        createRemoteARArrow(videoRect, session);
                    }
                } else {
                    createArrow(session);
                }
                break;

            case PIN:
                if (enableAR) {
                    if (roleType == RoleType.RECEIVER) {
                        createLocalARPushPin(videoRect, session);
                    } else {
                        createRemoteARPushPin(videoRect, session);
                    }
                } else {
                    createPushPin(session);
                }
                break;
            default:
                break;
        }

        // The held touches have been consumed by the creator, so later moves in the same gesture
        // do not seed them again.
        clearHoldingPoints();
    }

    /**
     * Builds the pin through the AR model, queues its creation command as ADD, and places it at
     * the most recent held touch, if there is one.
     */
    private void createLocalARPushPin(RectF videoRect, TelestrationLockSession session) {
        mCurrentTelestration = getTelestrationModelAR().newLocalARPushPin(mSelectedDrawColor.colorString, session);

        session.addChange(TelestrationCommandGenerator.INSTANCE.createTelestration(
            mCurrentTelestration.getDrawableType(), mCurrentTelestration.getUid(),
            mCurrentTelestration.getHexColor()), TelestrationQueue.OperationType.ADD);

        if (arHoldingPoints.size() > 0) {
            PointF point = arHoldingPoints.get(arHoldingPoints.size() - 1);
            ((ARTelestrationDrawablePushPin) mCurrentTelestration).updatePosition(point, videoRect);
        }

        mCurrentUid = mCurrentTelestration.getUid();
        // -1 puts the last touch far in the past, so the first move passes the 100 ms check at
        // once.
        mLastTouchTime = -1;
    }

    /**
     * On a frozen frame the pin comes from the AR model and its creation is queued on the session.
     * On live video it is built directly, gets no session command, and is flagged for live relay.
     * In both cases the relay is opened for this uid and color before any image point is sent.
     */
    private void createRemoteARPushPin(RectF videoRect, TelestrationLockSession session) {
        if (HLGssVideoManager.INSTANCE.isFrozen()) {
            mCurrentTelestration = getTelestrationModelAR().newRemoteARPushPin(mSelectedDrawColor.colorString, session);

            session.addChange(TelestrationCommandGenerator.INSTANCE.createTelestration(mCurrentTelestration.getDrawableType(), mCurrentTelestration.getUid(), mCurrentTelestration.getHexColor()), TelestrationQueue.OperationType.ADD);
        } else {
            mCurrentTelestration = new ARTelestrationDrawablePushPin(HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId(), null, 1, mSelectedDrawColor.colorString, null);
            isLiveArTelestrationFromNonReceiver = true;
        }

        mCurrentUid = mCurrentTelestration.getUid();
        mLastTouchTime = -1;
        HLGssVideoManager manager = HLGssVideoManager.INSTANCE;
        manager.getTelestrationCommunicator().relayARPushPinImagePoints(mCurrentTelestration.getUid(), mSelectedDrawColor.colorString);
        if (arHoldingPoints.size() > 0) {
            // A frozen frame places the latest held touch locally; live video streams it instead.
            if (HLGssVideoManager.INSTANCE.isFrozen()) {
                PointF point = arHoldingPoints.get(arHoldingPoints.size() - 1);
                ((ARTelestrationDrawablePushPin) mCurrentTelestration).updatePosition(point, videoRect);
            } else {
                PointF point = arHoldingPoints.get(arHoldingPoints.size() - 1);
                sendImagePointWithGssRelayStream(point, videoRect, manager, mCurrentTelestration);
            }
        }

    }

    /**
     * Needs at least one held point, since the pin uses the last one; with an empty list get(-1)
     * throws.
     */
    private void createPushPin(TelestrationLockSession session) {
        PointF point = mHoldingPoints.get(mHoldingPoints.size() - 1);

        mCurrentTelestration = getTelestrationModel().newPushPin(point, mSelectedDrawColor.colorString);

        // The creation command carries the position as a two-element [x, y] array in annotation
        // space.
        Double[] array = {(double) point.x, (double) point.y};

        session.addChange(TelestrationCommandGenerator.INSTANCE.createTelestration(
            mCurrentTelestration.getDrawableType(), mCurrentTelestration.getUid(),
            array, mCurrentTelestration.getHexColor()), TelestrationQueue.OperationType.ADD);

        mCurrentUid = mCurrentTelestration.getUid();
        // Set to now, so the first move must come more than 100 ms later before the pin moves.
        mLastTouchTime = SystemClock.elapsedRealtime();
    }

    /**
     * The first held touch becomes the arrow's start; the last is added only when there are at
     * least two, so a single touch is not added twice.
     */
    private void createLocalARArrow(RectF videoRect, TelestrationLockSession session) {
        mCurrentTelestration = getTelestrationModelAR().newLocalARArrow(mSelectedDrawColor.colorString, session);

        session.addChange(TelestrationCommandGenerator.INSTANCE.createTelestration(
            mCurrentTelestration.getDrawableType(), mCurrentTelestration.getUid(),
            mCurrentTelestration.getHexColor()), TelestrationQueue.OperationType.ADD);

        if (arHoldingPoints.size() > 0) {
            ((ARTelestrationDrawableArrow) mCurrentTelestration).addPoint(arHoldingPoints.get(0), videoRect);
        }
        if (arHoldingPoints.size() > 1) {
            ((ARTelestrationDrawableArrow) mCurrentTelestration).addPoint(arHoldingPoints.get(arHoldingPoints.size() - 1), videoRect);
        }

        mCurrentUid = mCurrentTelestration.getUid();
        mLastTouchTime = -1;
    }

    /**
     * Same frozen/live split as the remote pin: a model drawable plus a session command on a
     * frozen frame, or a direct, relay-only drawable on live video, with the relay opened before
     * any point is sent.
     */
    private void createRemoteARArrow(RectF videoRect, TelestrationLockSession session) {
        if (HLGssVideoManager.INSTANCE.isFrozen()) {
            mCurrentTelestration = getTelestrationModelAR().newRemoteARArrow(mSelectedDrawColor.colorString, session);

            session.addChange(TelestrationCommandGenerator.INSTANCE.createTelestration(mCurrentTelestration.getDrawableType(), mCurrentTelestration.getUid(), mCurrentTelestration.getHexColor()), TelestrationQueue.OperationType.ADD);
        } else {
            mCurrentTelestration = new ARTelestrationDrawableArrow(HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId(), null, 1, mSelectedDrawColor.colorString, null);
            isLiveArTelestrationFromNonReceiver = true;
        }

        mCurrentUid = mCurrentTelestration.getUid();
        mLastTouchTime = -1;
        HLGssVideoManager manager = HLGssVideoManager.INSTANCE;
        manager.getTelestrationCommunicator().relayARArrowImagePoints(mCurrentTelestration.getUid(), mSelectedDrawColor.colorString);
        // The first and last held touches are applied locally on a frozen frame, or streamed in
        // that order on live video.
        if (HLGssVideoManager.INSTANCE.isFrozen()) {
            if (arHoldingPoints.size() > 0) {
                ((ARTelestrationDrawableArrow) mCurrentTelestration).addPoint(arHoldingPoints.get(0), videoRect);
            }
            if (arHoldingPoints.size() > 1) {
                ((ARTelestrationDrawableArrow) mCurrentTelestration).addPoint(arHoldingPoints.get(arHoldingPoints.size() - 1), videoRect);
            }
        } else {
            if (arHoldingPoints.size() > 0) {
                sendImagePointWithGssRelayStream(arHoldingPoints.get(0), videoRect, manager, mCurrentTelestration);
            }
            if (arHoldingPoints.size() > 1) {
                sendImagePointWithGssRelayStream(arHoldingPoints.get(arHoldingPoints.size() - 1), videoRect, manager, mCurrentTelestration);
            }
        }

    }

    /**
     * Needs at least one held point; with exactly one, start and end are the same point, and later
     * moves move the end.
     */
    private void createArrow(TelestrationLockSession session) {
        PointF start = mHoldingPoints.get(0);
        PointF end = mHoldingPoints.get(mHoldingPoints.size() - 1);

        mCurrentTelestration = getTelestrationModel().newArrow(start, end, mSelectedDrawColor.colorString);

        Double[] startArray = {(double) start.x, (double) start.y};
        Double[] endArray = {(double) end.x, (double) end.y};

        session.addChange(TelestrationCommandGenerator.INSTANCE.createTelestration(
            mCurrentTelestration.getDrawableType(), mCurrentTelestration.getUid(),
            startArray, endArray, mCurrentTelestration.getHexColor()), TelestrationQueue.OperationType.ADD);

        mCurrentUid = mCurrentTelestration.getUid();
        mLastTouchTime = SystemClock.elapsedRealtime();
    }

    /**
     * Copies the raw held touches into a new list, then adds them to the curve after its creation
     * command is queued.
     */
    private void createLocalARCurve(TelestrationLockSession session) {
        ArrayList<PointF> points = new ArrayList<>();
        points.addAll(arHoldingPoints);
        mCurrentTelestration = getTelestrationModelAR().newLocalARCurve(mSelectedDrawColor.colorString, session);

        session.addChange(TelestrationCommandGenerator.INSTANCE.createTelestration(
            mCurrentTelestration.getDrawableType(), mCurrentTelestration.getUid(),
            mCurrentTelestration.getHexColor()), TelestrationQueue.OperationType.ADD);

        ((ARTelestrationDrawableCurve) mCurrentTelestration).addPoints(points);

        mCurrentUid = mCurrentTelestration.getUid();
        mLastTouchTime = SystemClock.elapsedRealtime();
        // Each new curve starts the throttle again at 10 ms.
        mCurveTouchPeriod = 10;
    }

    /**
     * Same frozen/live split as the other remote AR creators; here mLastTouchTime is set to now
     * rather than -1, so the curve's first move also waits out the throttle.
     */
    private void createRemoteARCurve(RectF videoRect, TelestrationLockSession session) {
        if (HLGssVideoManager.INSTANCE.isFrozen()) {
            Timber.d(">>>>andrsdk-342 add point2");
            mCurrentTelestration = getTelestrationModelAR().newRemoteARCurve(mSelectedDrawColor.colorString, session);

            session.addChange(TelestrationCommandGenerator.INSTANCE.createTelestration(
                    mCurrentTelestration.getDrawableType(), mCurrentTelestration.getUid(),
                    mCurrentTelestration.getHexColor()), TelestrationQueue.OperationType.ADD);
        } else {
            mCurrentTelestration = new ARTelestrationDrawableCurve(HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId(), null, 1, mSelectedDrawColor.colorString);
            isLiveArTelestrationFromNonReceiver = true;
        }

        mCurrentUid = mCurrentTelestration.getUid();
        mLastTouchTime = SystemClock.elapsedRealtime();
        mCurveTouchPeriod = 10;
        HLGssVideoManager manager = HLGssVideoManager.INSTANCE;
        manager.getTelestrationCommunicator().relayARCurveImagePoints(mCurrentTelestration.getUid(), mSelectedDrawColor.colorString);

        if (HLGssVideoManager.INSTANCE.isFrozen()) {
            ArrayList<PointF> points = new ArrayList<>();
            // A frozen frame gets all held touches added locally in one batch.
            points.addAll(arHoldingPoints);
            ((ARTelestrationDrawableCurve) mCurrentTelestration).addPoints(points);
        } else {
            // On live video each held touch is streamed separately, in the order it was recorded.
            for (PointF point : arHoldingPoints){
                sendImagePointWithGssRelayStream(point, videoRect, manager, mCurrentTelestration);
            }
        }
    }

    private void createCurve(TelestrationLockSession session) {
        // Copied because getNewTelestration clears mHoldingPoints right after this creator
        // returns; the copy keeps the points for both the drawable and the command.
        ArrayList<PointF> start = new ArrayList<>(mHoldingPoints);

        mCurrentTelestration = getTelestrationModel().newCurve(start, mSelectedDrawColor.colorString);

        session.addChange(TelestrationCommandGenerator.INSTANCE.createTelestration(
            mCurrentTelestration.getDrawableType(), mCurrentTelestration.getUid(),
            getListFromPointsArray(start), mCurrentTelestration.getHexColor()), TelestrationQueue.OperationType.ADD);

        mCurrentUid = mCurrentTelestration.getUid();
        mLastTouchTime = SystemClock.elapsedRealtime();
        mCurveTouchPeriod = 10;
    }

    /**
     * Curve points are queued as ADD, so each batch adds to what was sent before; synchronized on
     * the handler like the other senders.
     */
    private synchronized void sendAddPointsMessage(ArrayList<PointF> points, TelestrationLockSession session) {
        session.addChange(TelestrationCommandGenerator.INSTANCE.append2DPoints(
            mCurrentTelestration.getDrawableType(), mCurrentTelestration.getUid(), getListFromPointsArray(points)),
            TelestrationQueue.OperationType.ADD);
    }

    private synchronized void sendSetPositionMessage(PointF point, TelestrationLockSession session) {
        Double[] array = {(double) point.x, (double) point.y};
        // Position updates are queued as REPLACE, unlike the ADD used for curve points.
        session.addChange(TelestrationCommandGenerator.INSTANCE.updatePosition(
            mCurrentTelestration.getDrawableType(), mCurrentTelestration.getUid(), array),
            TelestrationQueue.OperationType.REPLACE);
    }

    private synchronized void sendSetEndPointMessage(PointF point, TelestrationLockSession session) {
        Double[] array = {(double) point.x, (double) point.y};
        // End-point updates are queued as REPLACE, like position updates.
        session.addChange(TelestrationCommandGenerator.INSTANCE.updateEnd(
            mCurrentTelestration.getDrawableType(), mCurrentTelestration.getUid(), array),
            TelestrationQueue.OperationType.REPLACE);
    }

    /**
     * Converts PointF array to a list of list of doubles
     *
     * @param points       list of PointF's
     */
    private List<List<Double>> getListFromPointsArray(ArrayList<PointF> points) {
        // Widens each float coordinate to double; for example (0.25f, 0.5f), (0.75f, 1f) gives
        // [[0.25, 0.5], [0.75, 1.0]]. An empty input gives an empty list.
        List<List<Double>> result = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            double x = points.get(i).x;
            double y = points.get(i).y;
            result.add(List.of(x, y));
        }

        return result;
    }

    private PointF pointForGesture(MotionEvent event, RectF videoRect) {
        // Starts from the raw view coordinates, which TelestrationUtil maps into annotation space
        // relative to the video rect.
        PointF point = new PointF(event.getX(), event.getY());
        point = TelestrationUtil.convertScreenCoordinatesToAnnotationSpaceCoordinate(point, videoRect);
        return point;
    }

    TelestrationModel getTelestrationModel() {
        // Fetched from the singleton manager on each call, so the handler keeps no model reference
        // of its own.
        return TelestrationManager.getInstance().getTelestrationModel();
    }

    TelestrationModelAR getTelestrationModelAR() {
        // The AR model, also fetched from the singleton on each call; used by the receiver and
        // frozen-frame paths.
        return TelestrationManager.getInstance().getTelestrationModelAR();
    }
}
