/*
 * Routes touch events on the video view either to a telestration (drawing) handler or to a
 * pan/zoom handler, holding a lock session from the video manager's lock manager when the action
 * is shared with other participants. Each gesture chooses a Route on its down, a move or a second
 * pointer, and routeTouchEvent forwards events to the chosen handler only while a session is held,
 * except local pan/zoom, which needs none. Remote lock grabs, remote clears and role changes end
 * the session; losing a lock also marks the touch invalid, and later events are then ignored until
 * the finger lifts. A gesture detector watches routed events for double taps that reset the photo
 * transform.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.state.ScreenSharing;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.locks.LockSession;
import com.renvevex.lime.hlsdk.models.gss.locks.PanZoomLockSession;
import com.renvevex.lime.hlsdk.models.gss.locks.TelestrationLockSession;

import java.util.Objects;

import timber.log.Timber;

public class GestureRouter {
    /**
     * Milliseconds after the down event during which a move starts drawing only if it is fast
     * enough; after that any move starts drawing.
     */
    private static final int TIME_THRESHOLD = 300;
    /**
     * Pixels per second, since velocity is computed per 1000 ms, that an early move must exceed to
     * start drawing.
     */
    private static final int VELOCITY_THRESHOLD = 1000;
    /**
     * Fraction of the view's width and height treated as an edge band; a gesture starting there
     * picks no route on its down and skips the velocity check.
     */
    private static final double EDGE_THICKNESS = 0.05;
    private final GestureDetector doubleTapDetector;

    private final TelestrationGestureHandler telestrationGestureHandler;
    private PanZoomGestureHandler panZoomGestureHandler;
    /**
     * Route of the gesture in progress; reset to OFF on up, on cancel, and when an invalid or dead
     * gesture ends.
     */
    private Route route = Route.OFF;

    private LockSession currentLockSession;

    /**
     * Set when a lock was lost or could not be acquired mid-gesture; routeTouchEvent then drops
     * events until up or cancel clears it.
     */
    private boolean isTouchInvalid;
    private boolean isEdgeSwipe = false;
    private VelocityTracker velocityTracker = null;

    public GestureRouter(Context context) {
        doubleTapDetector = new GestureDetector(context, new DoubleTapListener());
        telestrationGestureHandler = new TelestrationGestureHandler();
        panZoomGestureHandler = new PanZoomGestureHandler(context);
        velocityTracker = VelocityTracker.obtain();
    }

    /**
     * The pan/zoom handler is recreated from the new context, and any buffered telestration points
     * are dropped.
     */
    public void onConfigurationChanged(Context context) {
        panZoomGestureHandler = new PanZoomGestureHandler(context);
        telestrationGestureHandler.clearHoldingPoints();
    }

    public void setup() {
        telestrationGestureHandler.setup();
    }

    public void tearDown() {
        telestrationGestureHandler.tearDown();
    }

    public boolean isTelestrationEnabled() {
        return telestrationGestureHandler.isEnabled();
    }

    public void setTool(TelestrationTool tool) {
        telestrationGestureHandler.setTool(tool);
    }

    public void disableTelestration() {
        telestrationGestureHandler.disable();
    }

    public void enableTelestration() {
        telestrationGestureHandler.enable();
    }

    public TelestrationTool getTool() {
        return telestrationGestureHandler.getTool();
    }

    public void setColor(TelestrationColor color) {
        telestrationGestureHandler.setColor(color);
    }

    public TelestrationColor getColor() {
        return telestrationGestureHandler.getColor();
    }

    public void setToolAndColor(TelestrationTool tool, TelestrationColor color) {
        telestrationGestureHandler.setToolAndColor(tool, color);
    }

    public void clearAllTelestrations() {
        telestrationGestureHandler.clearAllTelestrations();
    }

    public void undoTelestration() {
        telestrationGestureHandler.undoTelestration();
    }

    /**
     * Ends any stroke in progress; only a telestration session is also dropped, along with every
     * lock session, while a pan/zoom session is kept.
     */
    public void onRemoteClearedTelestrations() {
        if(currentLockSession != null) {
            telestrationGestureHandler.onTelestrationActionUp(currentLockSession, true);
            if (currentLockSession instanceof TelestrationLockSession) {
                // Telestrations were cleared remotely, kill any current lock sessions
                HLGssVideoManager.INSTANCE.getLockManager().invalidateLockSessions(true);
                currentLockSession = null;
            }
        }
    }

    /**
     * Main handler method.  Routes the touch event to the matching gesture handler.
     *
     * @param event    the event
     * @param viewRect the view rect
     * @return true if the event was handled
     */
    public boolean routeTouchEvent(MotionEvent event, Rect viewRect) {
        final HLGssVideoManager hlGssVideoManager = HLGssVideoManager.INSTANCE;
        // A dead session or invalid touch swallows the rest of the gesture; state is reset only on
        // up or cancel, so the next down starts fresh.
        if ((currentLockSession != null && currentLockSession.isDead()) || isTouchInvalid) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                currentLockSession = null;
                route = Route.OFF;
                telestrationGestureHandler.clearHoldingPoints();
                isTouchInvalid = false;
            }
            return false;
        }

        // desiredRoute starts as the existing route and changes only where the switch picks a new
        // one; it decides where this event is forwarded.
        Route desiredRoute = route;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The edge test uses only the down position; the resulting flag also blocks the
                // velocity check on later moves of this gesture.
                setIsEdgeSwipe((int) event.getX(), (int) event.getY(), viewRect);
                if (!isEdgeSwipe) {
                    // Outside coop mode a down picks no route and buffers no points.
                    if (isCoopMode()) {
                        ScreenSharing currentScreenSharing = hlGssVideoManager.getScreenSharingState().getValue();
                        // Viewing someone else's shared screen allows only local pan/zoom, with no
                        // lock session.
                        if (currentScreenSharing.isScreenSharing() && !Objects.equals(HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId(), currentScreenSharing.getPresenter())) {
                            desiredRoute = Route.PANZOOM_LOCAL;
                            route = desiredRoute;
                            currentLockSession = null;
                        } else if (shouldEnableGestureRecognizer() && !telestrationGestureHandler.isEnabled()) {
                            desiredRoute = Route.PANZOOM_GSS;
                            route = desiredRoute;
                            currentLockSession = hlGssVideoManager.getLockManager().getPanZoomLockSession();
                        } else {
                            // We'll need to preemptively preserve the holding points if we're in a telestrate route so we
                            // don't miss any points when this route is determined.
                            velocityTracker.clear();
                            velocityTracker.addMovement(event);
                            telestrationGestureHandler.addHoldingPoints(event, viewRect);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // Route and invalid flag are cleared here, but the session itself is released
                // below, after the handler has seen this up.
                telestrationGestureHandler.clearHoldingPoints();
                route = Route.OFF;
                isTouchInvalid = false;
                break;

            case MotionEvent.ACTION_MOVE:
                switch (route) {
                    case OFF:
                        // Points are buffered on every move while drawing is enabled and no route
                        // is set, so the stroke keeps its start once drawing is chosen.
                        if (telestrationGestureHandler.isEnabled()) {
                            telestrationGestureHandler.addHoldingPoints(event, viewRect);
                            // Switch to alwaysDraw if the user swipes quickly while having drawing enabled
                            if (event.getEventTime() - event.getDownTime() < TIME_THRESHOLD) {
                                if (!isEdgeSwipe) {
                                    velocityTracker.addMovement(event);
                                    velocityTracker.computeCurrentVelocity(1000);
                                    float currentXVelocity = velocityTracker.getXVelocity(event.getPointerId(event.getActionIndex()));
                                    float currentYVelocity = velocityTracker.getYVelocity(event.getPointerId(event.getActionIndex()));
                                    if (Math.sqrt(Math.pow(currentXVelocity, 2) + Math.pow(currentYVelocity, 2)) > VELOCITY_THRESHOLD) {
                                        desiredRoute = Route.TELESTRATE;
                                        route = desiredRoute;
                                        currentLockSession = hlGssVideoManager.getLockManager().getTelestrationLockSession();
                                    }
                                }
                            } else {
                                desiredRoute = Route.TELESTRATE;
                                route = desiredRoute;
                                currentLockSession = hlGssVideoManager.getLockManager().getTelestrationLockSession();
                            }
                        }
                        break;

                    case TELESTRATE:
                        break;

                    case PANZOOM_GSS:
                        break;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                telestrationGestureHandler.clearHoldingPoints();
                route = Route.OFF;
                isTouchInvalid = false;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                switch (route) {
                    case OFF:
                        // A second finger with no route set tries shared pan/zoom, reusing a held
                        // session or asking the lock manager for one.
                        if (shouldEnableGestureRecognizer()) {
                            if (currentLockSession == null) {
                                currentLockSession = hlGssVideoManager.getLockManager().getPanZoomLockSession();
                            }
                            if (currentLockSession == null) {
                                // Unable to acquire pan zoom lock
                                ScreenSharing currentScreenSharing = hlGssVideoManager.getScreenSharingState().getValue();
                                // With no lock available, viewing someone else's shared screen
                                // falls back to local pan/zoom; otherwise the whole gesture is
                                // marked invalid.
                                if (currentScreenSharing.isScreenSharing() && hlGssVideoManager.getLocalParticipant().getParticipantId() != currentScreenSharing.getPresenter()) {
                                    desiredRoute = Route.PANZOOM_LOCAL;
                                    route = desiredRoute;
                                } else {
                                    isTouchInvalid = true;
                                }
                            } else {
                                desiredRoute = Route.PANZOOM_GSS;
                                route = desiredRoute;
                            }
                        }
                        break;

                    case TELESTRATE:
                        break;
                    case PANZOOM_GSS:
                        break;
                    case PANZOOM_LOCAL:
                        break;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                break;
        }

        // The double-tap detector sees every event that passes the dead/invalid check, whatever
        // the route.
        doubleTapDetector.onTouchEvent(event);

        boolean forwardEvent = false;
        // Shared routes forward only while a session is held and drop it on up or cancel; the
        // casts rely on each route having been paired with its matching session type.
        if (currentLockSession != null) {
            switch (desiredRoute) {
                case TELESTRATE:
                    forwardEvent = telestrationGestureHandler.onTouchEvent(event, viewRect, (TelestrationLockSession) currentLockSession, desiredRoute);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        currentLockSession = null;
                    }
                    break;
                case PANZOOM_GSS:
                    forwardEvent = panZoomGestureHandler.onTouchEvent(event, viewRect, (PanZoomLockSession) currentLockSession, desiredRoute);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        currentLockSession = null;
                    }
                    break;
                case PANZOOM_LOCAL:
                    forwardEvent = panZoomGestureHandler.onTouchEvent(event, viewRect, null, desiredRoute);
                    // A local pan/zoom keeps no session, so later events of the gesture take the
                    // else branch below.
                    currentLockSession = null;
                    break;
            }
        } else {
            // With no session only local pan/zoom is forwarded, e.g. a TELESTRATE route whose
            // session was cleared forwards nothing and returns false.
            if (desiredRoute == Route.PANZOOM_LOCAL) {
                forwardEvent = panZoomGestureHandler.onTouchEvent(event, viewRect, null, desiredRoute);
            }
        }

        return forwardEvent;
    }

    /**
     * Acts only while a session is held: a remote pan/zoom lock ends any session, while a remote
     * telestration lock ends only a pan/zoom session.
     */
    public void onRemoteAcquiredLock(PhotoLockType photoLockType) {
        if (currentLockSession != null) {
            switch (photoLockType) {
                case PAN_ZOOM:
                    // Another participant has the pan zoom lock, disable the current session
                    currentLockSession.invalidate();
                    HLGssVideoManager.INSTANCE.getLockManager().invalidateLockSessions(true); // We lost a GSS pan zoom lock, kill any lock sessions
                    isTouchInvalid = true; // Touch is invalid until we let go
                    telestrationGestureHandler.onTelestrationActionUp(currentLockSession, true);
                    currentLockSession = null;
                    break;

                case TELESTRATION:
                    if (currentLockSession.getLockType() == PhotoLockType.PAN_ZOOM) {
                        // Local pan zoom session.  Something else has acquired telestration rights.
                        currentLockSession.invalidate();
                        HLGssVideoManager.INSTANCE.getLockManager().invalidateLockSessions(true); // Someone claimed telestration, kill any current lock sessions
                        isTouchInvalid = true; // Touch is invalid until we let go
                        telestrationGestureHandler.onTelestrationActionUp(currentLockSession, true);
                        currentLockSession = null;
                    }
                    break;
            }
        }
    }

    /**
     * Passes the current session, which may be null, to the pan/zoom handler.
     */
    public void disableZoomAndPan() {
        panZoomGestureHandler.disableZoomAndPan(currentLockSession);
    }

    /**
     * Unlike the remote-lock handlers, this keeps currentLockSession assigned and leaves
     * isTouchInvalid unset.
     */
    public void onNewRoleDoesNotSupportTelestration() {
        disableZoomAndPan();
        if (currentLockSession != null) {
            currentLockSession.invalidate();
            telestrationGestureHandler.onTelestrationActionUp(currentLockSession, true);
        }
    }

    /**
     * Photo gestures are allowed only when pan/zoom on photos is enabled and the view shows a
     * photo, a frozen frame or markup.
     */
    private boolean shouldEnableGestureRecognizer() {
        final HLGssVideoManager hlGssVideoManager = HLGssVideoManager.INSTANCE;
        return hlGssVideoManager.isPanZoomOnPhotoEnabled()
                && (hlGssVideoManager.isPhotoMode() || hlGssVideoManager.isFrozen() || hlGssVideoManager.inMarkupMode());
    }

    /**
     * Coop mode means any local role other than face-to-face.
     */
    private boolean isCoopMode() {
        return RoleType.FACE_TO_FACE != HLGssVideoManager.INSTANCE.getLocalRoleType().getValue();
    }

    /**
     * Example: in a 1000x2000 view at the origin the inner rect spans 50..950 across and 100..1900
     * down, so a touch at x=30 counts as an edge swipe.
     */
    private void setIsEdgeSwipe(int x, int y, Rect viewRect) {
        Rect restrictedRect = new Rect(viewRect.left + (int) (viewRect.width() * EDGE_THICKNESS), viewRect.top + (int) (viewRect.height() * EDGE_THICKNESS),
                viewRect.right - (int) (viewRect.width() * EDGE_THICKNESS), viewRect.bottom - (int) (viewRect.height() * EDGE_THICKNESS));
        isEdgeSwipe = !restrictedRect.contains(x, y);
    }

    /**
     * OFF has no handler chosen; TELESTRATE draws under a telestration lock, PANZOOM_GSS pans
     * under a shared lock and PANZOOM_LOCAL pans without any lock.
     */
    enum Route {
        OFF,
        TELESTRATE,
        PANZOOM_GSS,
        PANZOOM_LOCAL
    }

    /**
     * Listener fed by doubleTapDetector; it reads the router's route and session fields.
     */
    private final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Timber.d("andrsdk-251 single tap");
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent ev) {
            // The photo transform is reset on the second tap's up only when no route or session is
            // active, so a double tap that began a drawing or pan does not reset it.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                if (route == Route.OFF && currentLockSession == null) { // Make sure an alwaysDraw isn't intended to be a reset pan/zoom
                    HLGssVideoManager.INSTANCE.resetPhotoTransformMatrix(true);
                }
            }
            return true;
        }
    }
}
