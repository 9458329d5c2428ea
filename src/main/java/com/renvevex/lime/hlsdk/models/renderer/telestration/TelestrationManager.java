/*
 * Keeps one process-wide set of three telestration models: a 2D model, an AR model and an overlay
 * model built with the injected DrawableKnowledgeFactory. Lifecycle calls such as setup, pause,
 * resume, tearDown, clear and triggerUpdate are passed on to the models. Session telestration
 * state reaches the models through redraw, which queues a RedrawRunnable and drains the queue on
 * one background thread in arrival order. Each runnable adds or updates the drawables the session
 * lists and prunes the ones it no longer lists. reset(Set) patches single 2D curves and arrows,
 * and removals are announced on the default EventBus.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;

import com.renvevex.libballyhooj.gss.models.ARArrow;
import com.renvevex.libballyhooj.gss.models.ARCurve;
import com.renvevex.libballyhooj.gss.models.ARPushPin;
import com.renvevex.libballyhooj.gss.models.Arrow;
import com.renvevex.libballyhooj.gss.models.Curve;
import com.renvevex.libballyhooj.gss.models.OverlayImage;
import com.renvevex.libballyhooj.gss.models.Ownable;
import com.renvevex.libballyhooj.gss.models.PushPin;
import com.renvevex.libballyhooj.gss.models.Telestration;
import com.renvevex.libballyhooj.gss.models.ZIndexHolder;
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode;
import com.renvevex.lime.hlsdk.di.DaggerHolder;
import com.renvevex.lime.hlsdk.events.TelestrationClearedEvent;
import com.renvevex.lime.hlsdk.events.TelestrationDeletedEvent;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import java8.util.Optional;
import java8.util.function.Predicate;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class TelestrationManager {

    /**
     * Created lazily by getInstance under the class lock, so concurrent first calls still yield a
     * single manager.
     */
    private static TelestrationManager sInstance;
    /**
     * Pending redraw jobs, run in arrival order. The list is also the lock that guards
     * redrawThread, so enqueueing and the worker's empty check cannot interleave.
     */
    ArrayList<Runnable> redrawQueue = new ArrayList<Runnable>();
    /**
     * Worker that drains redrawQueue. It is null or dead when a new one must be started.
     */
    Thread redrawThread;
    /**
     * Set by Dagger during the constructor and needed before the overlay model is built.
     */
    @Inject
    DrawableKnowledgeFactory drawableKnowledgeFactory;
    private TelestrationModel mTelestrationModel;
    private TelestrationModelAR telestrationModelAR = new TelestrationModelAR();
    private TelestrationModelQKO telestrationModelQKO;

    private TelestrationManager() {
        DaggerHolder.INSTANCE.getSdkComponent().inject(this);
        mTelestrationModel = new TelestrationModel();
        telestrationModelQKO = new TelestrationModelQKO(drawableKnowledgeFactory);
    }

    public static synchronized TelestrationManager getInstance() {
        if (sInstance == null) {
            sInstance = new TelestrationManager();
        }
        return sInstance;
    }

    /**
     * Empties all three models, then has the video manager draw again from session state, so the
     * models are rebuilt from scratch.
     */
    public synchronized void reset() {
        clearTelestrationModels();
        HLGssVideoManager.INSTANCE.drawTelestrationFromState();
    }

    /**
     * Patches only the listed ids in the 2D model. Each curve or arrow is updated from the session
     * copy, or removed when the session no longer has it. An empty set returns before reading
     * session state and without invalidating z-order.
     */
    public synchronized void reset(Set<String> updatedDrawables)
    {
        if (updatedDrawables.isEmpty()) return;
        Telestration telestration = HLGssVideoManager.INSTANCE.getGssSessionState().getTelestration();
        for(String updatedDrawableId : updatedDrawables)
        {
            // An id this lookup does not resolve to a curve or arrow matches neither instanceof
            // test below, so it is skipped.
            TelestrationDrawable drawable = mTelestrationModel.getCurveOrArrowById(updatedDrawableId);
            if (drawable instanceof TelestrationDrawableCurve)
            {
                TelestrationDrawableCurve mapDrawable = mTelestrationModel.getCurve(updatedDrawableId);
                Curve gssDrawable = telestration.getCurve(updatedDrawableId);
                if (gssDrawable != null){
                    List<PointF> points = gssDrawable.getPoints();
                    String color = gssDrawable.getColor();
                    if (mapDrawable == null)
                    {
                        // Created only when the typed lookup misses; the update on the next line
                        // still applies points, z-index and colour.
                        mapDrawable = mTelestrationModel.newCurve(updatedDrawableId,points,gssDrawable.getZIndex(),color);
                    }
                    mapDrawable.update(points, gssDrawable.getZIndex(), color);
                }
                else{
                    // The session no longer lists this curve, so the local copy is dropped.
                    mTelestrationModel.removeTelestrationDrawableById(updatedDrawableId);
                }
            }

            if (drawable instanceof TelestrationDrawableArrow)
            {
                TelestrationDrawableArrow mapDrawable = mTelestrationModel.getArrow(updatedDrawableId);
                Arrow gssDrawable = telestration.getArrow(updatedDrawableId);
                if (gssDrawable != null) {
                    PointF start = gssDrawable.getStart();
                    PointF end = gssDrawable.getEnd();
                    String color = gssDrawable.getColor();
                    if (mapDrawable == null) {
                        mapDrawable = mTelestrationModel.newArrow(updatedDrawableId, start, end,gssDrawable.getZIndex(), color);
                    }
                    // The arrow's start point is only passed when it is created; later updates
                    // carry the end point, z-index and colour.
                    mapDrawable.update(end, gssDrawable.getZIndex(), color);
                }
                else{
                    mTelestrationModel.removeTelestrationDrawableById(updatedDrawableId);
                }
            }
        }
        // Z-order is invalidated once after all ids are handled, not per drawable.
        getTelestrationModel().invalidateOpenGLZIndex();
    }
    /**
     * True when the 2D or the AR model holds anything; the overlay model is not consulted here.
     */
    public boolean has2dOrArTelestration() {
        return mTelestrationModel.hasTelestration()|| telestrationModelAR.hasTelestration();
    }

    public boolean hasAnyTelestration() {
        return mTelestrationModel.hasTelestration() || telestrationModelAR.hasTelestration() || telestrationModelQKO.hasTelestration();
    }

    /**
     * Tries the 2D model, then AR, then overlay, and stops at the first that returns a drawable;
     * returns null if none held the id. TelestrationDeletedEvent is posted on every call, even
     * when nothing was removed. TelestrationClearedEvent is posted before it when all three models
     * are now empty.
     */
    public TelestrationDrawable removeDrawable(String uid)
    {
        TelestrationDrawable telestrationDrawable = mTelestrationModel.removeTelestrationDrawableById(uid);
        if(telestrationDrawable == null)
        {
            telestrationDrawable = telestrationModelAR.removeDrawable(uid);
        }
        if (telestrationDrawable == null)
        {
            telestrationDrawable = telestrationModelQKO.removeTelestrationDrawableById(uid);
        }

        if(!hasAnyTelestration())
        {
            EventBus.getDefault().post(new TelestrationClearedEvent());
        }
        EventBus.getDefault().post(new TelestrationDeletedEvent());
        return telestrationDrawable;
    }

    public synchronized void setup() {
        // Models are set up before drawing from session state, so the drawing has models to fill.
        mTelestrationModel.setup();
        telestrationModelQKO.setup();
        telestrationModelAR.setup();
        HLGssVideoManager.INSTANCE.drawTelestrationFromState();
    }

    public synchronized void tearDown() {
        mTelestrationModel.tearDown();
        telestrationModelQKO.tearDown();
        telestrationModelAR.tearDown();
    }

    public synchronized void pause() {
        mTelestrationModel.pause();
        telestrationModelQKO.pause();
        telestrationModelAR.pause();
    }

    public synchronized void resume() {
        mTelestrationModel.resume();
        telestrationModelQKO.resume();
        telestrationModelAR.resume();
    }

    public synchronized void render(Rect screenSize) {
        // Only the 2D model is rendered from here.
        mTelestrationModel.render(screenSize);
    }

    public TelestrationModel getTelestrationModel() {
        return mTelestrationModel;
    }

    public TelestrationModelAR getTelestrationModelAR() {
        return telestrationModelAR;
    }

    public TelestrationModelQKO getTelestrationModelQKO() {
        return telestrationModelQKO;
    }

    public synchronized void clearTelestrationModels() {
        mTelestrationModel.clear();
        telestrationModelAR.clear();
        telestrationModelQKO.clear();
    }

    /**
     * The "2d" clear covers both the 2D and the overlay model; the AR model is left untouched.
     */
    public synchronized void clear2dTelestrationModels() {
        mTelestrationModel.clear();
        telestrationModelQKO.clear();
    }

    public synchronized void clear3dTelestrationModels() {
        telestrationModelAR.clear();
    }

    public synchronized void redrawEverything(Telestration telestration) {
        // Clearing happens now, while the forced redraw runs later on the worker thread, so the
        // models stay empty until that job runs.
        clearTelestrationModels();
        redraw(HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId(), telestration, true);
    }

    public synchronized void deleteTelestration(String gssUserId, String drawableId)
    {
        // Removal goes by drawable id alone.
        removeDrawable(drawableId);
    }


    /**
     * Not synchronized on the manager; only the queue lock is held. For example, if two calls
     * arrive back to back, the first starts the worker, and the second sees it alive and only
     * enqueues.
     */
    public void redraw(String gssUserId, Telestration telestration, boolean forceRedraw) {
        Timber.d("&&& redraw before");
        synchronized (redrawQueue) {
            redrawQueue.add(new RedrawRunnable(gssUserId, telestration, mTelestrationModel, telestrationModelAR, forceRedraw));
            // The worker sets redrawThread to null under this same lock before exiting, so a job
            // added here is either picked up by the running worker or gets a new worker.
            if(redrawThread==null || !redrawThread.isAlive()){
                redrawThread = new Thread(null, new Runnable() {
                    @Override
                    public void run() {
                        while(true) {
                            Runnable rd;
                            synchronized (redrawQueue) {
                                if (redrawQueue.isEmpty()) {
                                    redrawThread = null;
                                    return;
                                }
                                // Taking index 0 keeps arrival order. The job runs outside the
                                // lock, so new jobs can be queued while it works.
                                rd = redrawQueue.remove(0);
                            }
                            if (rd != null) rd.run();
                        }
                    }
                }, "redraw-thread");
                redrawThread.start();
            }
        }
    }

    /**
     * One queued sync of a session snapshot into the models. The 2D and AR models are captured,
     * while the overlay model and clearTelestrationModels come from the enclosing manager.
     */
    private class RedrawRunnable implements Runnable{
        private final Telestration telestration;
        private final TelestrationModel telestrationModel;
        private final TelestrationModelAR telestrationModelAR;

        private final String participant;
        private final boolean force;

        public RedrawRunnable(String participant, Telestration telestration, TelestrationModel telestrationModel, TelestrationModelAR telestrationModelAR, boolean force){
            this.participant = participant;
            this.telestration = telestration;
            this.force = force;
            this.telestrationModel = telestrationModel;
            this.telestrationModelAR = telestrationModelAR;
        }
        @Override
        public void run() {
            //refresh 2d telestration
            Timber.d("JEDI tele redraw with force: %s", force);
            final String localParticipantId = HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId();
            // A full sync runs when forced or when the update comes from another participant. An
            // unforced update from the local participant only refreshes z-indexes in the else
            // branch.
            if (force || !java.util.Objects.equals(participant, localParticipantId)){
                // In navigation mode every model is emptied and nothing is drawn.
                if(HLGssVideoManager.INSTANCE.getDocSharingMode().getValue() == DocSharingMode.NAVIGATION_MODE) {
                    clearTelestrationModels();
                    return;
                }
                boolean modelUpdated = false;
                // When not forced, items owned by the local participant are neither added, updated
                // nor pruned. Two predicates are needed because session items and model drawables
                // have different types.
                Predicate<Ownable> predOwnable = o -> force || !java.util.Objects.equals(o.getOwner(), localParticipantId);
                Predicate<TelestrationDrawable> predDrawable = o -> force || !java.util.Objects.equals(o.getOwner(), localParticipantId);
                // Ids of session items that passed the filter, for one item type at a time; the
                // set is cleared before each type.
                Set<String> ids = new HashSet<>();
                for (PushPin pp : telestration.getPushPins())
                {
                    if(!predOwnable.test(pp)) continue;
                    ids.add(pp.getId());
                    // Reuses the existing pin or creates one, then applies the session values; any
                    // change sets modelUpdated.
                    TelestrationDrawablePushPin telestrationDrawablePushPin = Optional.ofNullable(telestrationModel.getPushPin(pp.getId()))
                            .orElseGet(() -> telestrationModel.newPushPin(pp.getOwner(), pp.getId(), pp.getPosition(), pp.getZIndex(), pp.getColor()));
                    modelUpdated |= telestrationDrawablePushPin.update(pp.getPosition(), pp.getZIndex(), pp.getColor());
                }
                // Pruning runs also when no session item of this type passed the filter, so the last
                // item of a type is dropped once the session no longer lists it.
                for (TelestrationDrawablePushPin pp : telestrationModel.getPushPins()) {
                    if(ids.contains(pp.getUid()) || !predDrawable.test(pp)) continue;
                    modelUpdated = true;
                    telestrationModel.removeTelestrationDrawableById(pp.getUid());
                }

                ids.clear();
                for (OverlayImage oi : telestration.getOverlayImages()) {
                    if(!predOwnable.test(oi)) continue;
                    ids.add(oi.getId());
                    // The cast assumes whatever the overlay model holds under an overlay image's
                    // id is a knowledge drawable.
                    TelestrationDrawableKnowledge telestrationDrawableKnowledge = Optional.ofNullable((TelestrationDrawableKnowledge) telestrationModelQKO.getTelestrationById(oi.getId()))
                            .orElseGet(() -> telestrationModelQKO.newOverlaySticker(oi, Integer.MAX_VALUE));
                    modelUpdated |= telestrationDrawableKnowledge.update(oi.getPose(), oi.getZIndex());
                }
                for (TelestrationDrawableKnowledge oi : telestrationModelQKO.getOverlayImages()) {
                    if(ids.contains(oi.getUid()) || !predDrawable.test(oi)) continue;
                    modelUpdated = true;
                    telestrationModelQKO.removeTelestrationDrawableById(oi.getUid());
                }

                ids.clear();
                for (Arrow a : telestration.getArrows()) {
                    if(!predOwnable.test(a)) continue;
                    ids.add(a.getId());
                    TelestrationDrawableArrow telestrationDrawableArrow = Optional.ofNullable(telestrationModel.getArrow(a.getId()))
                            .orElseGet(() -> telestrationModel.newArrow(a.getOwner(), a.getId(), a.getStart(), a.getEnd(), Integer.MAX_VALUE, a.getColor()));
                    modelUpdated |= telestrationDrawableArrow.update(a.getEnd(), a.getZIndex(), a.getColor());
                }
                for (TelestrationDrawableArrow a : telestrationModel.getArrows()) {
                    // Same prune rule as pins: a model arrow is dropped when the session lacks its
                    // id and the owner filter passes.
                    if(ids.contains(a.getUid()) || !predDrawable.test(a)) continue;
                    modelUpdated = true;
                    telestrationModel.removeTelestrationDrawableById(a.getUid());
                }

                ids.clear();
                for (Curve c : telestration.getCurves()) {
                    if(!predOwnable.test(c)) continue;
                    ids.add(c.getId());
                    TelestrationDrawableCurve telestrationDrawableCurve = Optional.ofNullable(telestrationModel.getCurve(c.getId()))
                            .orElseGet(() -> telestrationModel.newCurve(c.getOwner(), c.getId(), c.getPoints(), Integer.MAX_VALUE, c.getColor()));
                    modelUpdated |= telestrationDrawableCurve.update(c.getPoints(), c.getZIndex(), c.getColor());
                }
                for (TelestrationDrawableCurve c : telestrationModel.getCurves()) {
                    if(ids.contains(c.getUid()) || !predDrawable.test(c)) continue;
                    modelUpdated = true;
                    telestrationModel.removeTelestrationDrawableById(c.getUid());
                }


                ids.clear();
                //refresh 3d telestration
                for(ARCurve curve : telestration.getARCurves()){
                    if(!predOwnable.test(curve)) continue;
                    ids.add(curve.getId());
                    ARTelestrationDrawableCurve drawableCurve = Optional.ofNullable(telestrationModelAR.getARCurve(curve.getId()))
                            .orElseGet(() -> {
                                // Items from the session arrive finished, so they are marked
                                // drawingCompleted as soon as they are created.
                                ARTelestrationDrawableCurve created = telestrationModelAR.newARCurve(curve.getOwner(), curve.getId(), curve.getPoints(), Integer.MAX_VALUE, curve.getColor(), null, true);
                                created.drawingCompleted = true;
                                return created;
                            });
                    // The AR curve update takes the whole session curve rather than separate
                    // fields.
                    modelUpdated |= drawableCurve.update(curve);
                }

                for (ARTelestrationDrawableCurve c : telestrationModelAR.getARCurves()) {
                    if(ids.contains(c.getUid()) || !predDrawable.test(c)) continue;
                    modelUpdated = true;
                    telestrationModelAR.removeARCurve(c.getUid());
                }

                ids.clear();
                for (ARPushPin pp : telestration.getARPushPins()) {
                    if(!predOwnable.test(pp)) continue;
                    ids.add(pp.getId());
                    ARTelestrationDrawablePushPin drawablePushPin = Optional.ofNullable(telestrationModelAR.getARPushPin(pp.getId()))
                            .orElseGet(() -> {
                                ARTelestrationDrawablePushPin created = telestrationModelAR.newARPushPin(pp.getOwner(), pp.getId(), 1, pp.getColor(), null, true);
                                created.drawingCompleted = true;
                                return created;
                            });
                    // AR pins and arrows update from the session object through updateFromGss.
                    modelUpdated |= drawablePushPin.updateFromGss(pp);
                }
                for (ARTelestrationDrawablePushPin pp : telestrationModelAR.getARPushPins()) {
                    if(ids.contains(pp.getUid()) || !predDrawable.test(pp)) continue;
                    modelUpdated = true;
                    telestrationModelAR.removeARPushPin(pp.getUid());
                }

                ids.clear();
                for (ARArrow arrow : telestration.getARArrows()) {
                    if(!predOwnable.test(arrow)) continue;
                    ids.add(arrow.getId());
                    ARTelestrationDrawableArrow drawableArrow = Optional.ofNullable(telestrationModelAR.getARArrow(arrow.getId()))
                            .orElseGet(() -> {
                                ARTelestrationDrawableArrow created = telestrationModelAR.newARArrow(arrow.getOwner(), arrow.getId(), 1, arrow.getColor(), null, true);
                                created.drawingCompleted = true;
                                return created;
                            });
                    modelUpdated |= drawableArrow.updateFromGss(arrow);
                }
                for (ARTelestrationDrawableArrow a : telestrationModelAR.getARArrows()) {
                    if(ids.contains(a.getUid()) || !predDrawable.test(a)) continue;
                    modelUpdated = true;
                    telestrationModelAR.removeARArrow(a.getUid());
                }

                // Models are refreshed and z-order invalidated only when something was added,
                // changed or removed.
                if(modelUpdated){
                    telestrationModel.triggerUpdate();
                    telestrationModelAR.triggerUpdate();
                    telestrationModelAR.updateARCameraCurrentFrameLock();
                    telestrationModelQKO.triggerUpdate();
                    telestrationModel.invalidateOpenGLZIndex();
                    telestrationModelQKO.invalidateOpenGLZIndex();
                }
            }else {
                // Unforced local update: only z-indexes of regular telestrations and overlay
                // images are copied into the 2D and overlay models.
                invalidateZIndex(telestration.getRegularTelestrations(), telestrationModel);
                invalidateZIndex(telestration.getOverlayImages(), telestrationModelQKO);
                return;
            }
            Timber.d("&&& redraw after");
        }

        /**
         * For each session item found in the model by id that carries a z-index, copies that
         * z-index when it differs. OpenGL z-order is invalidated once if any value changed. For
         * example, a session z of 5 against a gssZIndex of 3 sets 5 and invalidates.
         */
        private void invalidateZIndex(Collection<? extends Ownable> telestrations, TelestrationModelBase2D tm2D) {
            boolean invalidated = false;
            for (Ownable ownable : telestrations)
            {
                TelestrationDrawable pp = tm2D.getTelestrationById(ownable.getId());
                if (pp!=null && ownable instanceof ZIndexHolder && pp.gssZIndex != ((ZIndexHolder)ownable).getZIndex()) {
                    invalidated = true;
                    pp.gssZIndex = ((ZIndexHolder)ownable).getZIndex();
                }
            }
            if(invalidated){
                tm2D.invalidateOpenGLZIndex();
            }
        }

    }

    /**
     * Forwards to all three models without taking the manager lock.
     */
    public void triggerUpdate()
    {
        mTelestrationModel.triggerUpdate();
        telestrationModelAR.triggerUpdate();
        telestrationModelQKO.triggerUpdate();
    }
}
