/*
 * Keeps the telestration drawables for a 2D renderer in a map keyed by uuid. The map is re-sorted
 * after every add, removal or z-index invalidation. setup registers with EventBus and resets the
 * matrices. pause and resume forward to each non-null drawable around destroying and recreating
 * shaders, and tearDown unregisters and clears everything. A photo transformation event only sets
 * a dirty flag, and the next render rebuilds the MVP matrix and pushes a line-width scale to the
 * drawables. Nearly all methods are synchronized on the instance, so the event thread and the
 * render thread share the map and the flag under one lock.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.Rect;
import android.opengl.Matrix;

import com.renvevex.lime.hlsdk.events.TelestrationClearedEvent;
import com.renvevex.lime.hlsdk.misc.MapUtil;
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent;

import java.util.LinkedHashMap;
import java.util.Map;

import java8.util.Objects;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public abstract class TelestrationModelBase2D {

    /**
     * Iteration follows the map's current order, and sortTelestrationDrawables replaces this
     * reference, which is why the field is not final.
     */
    protected Map<String, TelestrationDrawable> telestrationDrawables = new LinkedHashMap<>();
    /**
     * Starts true so the first render builds the MVP matrix before anything relies on it.
     */
    protected boolean needUpdateTelestrations = true;
    /**
     * Each is a 4x4 column-major array as used by android.opengl.Matrix, filled in place by
     * updateMVPMatrix, updateScaleMatrix and updateAnnotationToScreenSpaceMatrix respectively.
     */
    protected final float[] mvpMatrix = new float[16];
    protected final float[] scaleMatrix = new float[16];
    protected final float[] annotationToScreenSpaceMatrix = new float[16];

    /**
     * Empties the map without tearing drawables down, unlike clear(). Calling setup again before
     * tearDown would register this subscriber twice, which EventBus rejects.
     */
    public synchronized void setup() {
        telestrationDrawables.clear();
        createShaders();
        EventBus.getDefault().register(this);
        Matrix.setIdentityM(scaleMatrix,0);
        Matrix.setIdentityM(annotationToScreenSpaceMatrix,0);
    }

    public synchronized void resume() {
        Timber.v("resume");
        createShaders();
        // Shaders are recreated before drawables resume; pause runs the reverse order so drawables
        // stop before their shaders go away.
        StreamSupport.stream(telestrationDrawables.values()).filter(o -> Objects.nonNull(o)).forEach(TelestrationDrawable::resume);
    }

    public synchronized void pause() {
        Timber.v("pause");
        StreamSupport.stream(telestrationDrawables.values()).filter(o -> Objects.nonNull(o)).forEach(TelestrationDrawable::pause);
        destroyShaders();
    }

    /**
     * May run on whichever thread posts the event, so it only raises the flag and leaves the
     * matrix work to the next render.
     */
    @Subscribe
    @SuppressWarnings({"UnusedDeclaration", "unused"})
    public void handlePhotoTransformationMatrixChangedEvent(PhotoTransformationMatrixChangedEvent event) {
        triggerUpdate();
    }

    protected abstract void createShaders();
    protected abstract void destroyShaders();

    /**
     * Writes the unit-annotation-space to pixel transform into the field in place; see
     * TelestrationUtil.annotationSpaceToScreenSpace for the numbers.
     */
    public synchronized void updateAnnotationToScreenSpaceMatrix(Rect rect){
        TelestrationUtil.annotationSpaceToScreenSpace(rect, annotationToScreenSpaceMatrix);
    }

    /**
     * Maps pixels to a unit square, e.g. a 1000x500 rect gives scales 0.001 and 0.002; a
     * zero-sized side gives an infinite scale.
     */
    public synchronized void updateScaleMatrix(Rect rect){
        float xScale = 1.0f / rect.width();
        float yScale = 1.0f / rect.height();
        Matrix.setIdentityM(scaleMatrix,0);
        Matrix.scaleM(scaleMatrix,0,xScale,yScale,1.0f);
    }

    /**
     * Unregisters before clearing so no event can mark the model dirty mid-teardown; clear still
     * posts a TelestrationClearedEvent. Only scaleMatrix is reset here.
     */
    public synchronized void tearDown() {
        Timber.v("tearDown");
        EventBus.getDefault().unregister(this);
        clear();
        destroyShaders();
        Matrix.setIdentityM(scaleMatrix,0);
    }

    public synchronized void triggerUpdate(){
        needUpdateTelestrations = true;
    }

    /**
     * The rect is only read on frames where the dirty flag is set.
     */
    public synchronized void render(Rect rect) {
        updateTelestrationCoordinates(rect);
    }

    protected synchronized void updateTelestrationCoordinates(Rect rect) {
        if(needUpdateTelestrations) {
            updateMVPMatrix(rect);
            setScaleForDrawables();
            // Cleared only after both the matrix and the drawable scales are refreshed.
            needUpdateTelestrations = false;
        }
    }


    protected void setScaleForDrawables() {
        // Read once for all drawables; it is the inverse of the photo scale, so a 2x zoom gives
        // 0.5.
        float telestrationLineWidthScaleFactor = TelestrationUtil.getTelestrationLineWidthScaleFactor();
        StreamSupport.stream(telestrationDrawables.values())
                .filter(o -> Objects.nonNull(o))
                .forEach(drawable -> {
                    drawable.setScale(telestrationLineWidthScaleFactor);
                });
    }

    protected void updateMVPMatrix(Rect rect) {
        final float[] projectionMatrix = new float[TelestrationUtil.MATRIX_SIZE];
        // Maps the unit square [0,1]x[0,1] to clip space, with depth range -100..100.
        Matrix.orthoM(projectionMatrix, 0, 0, 1, 0, 1, TelestrationUtil.NEAR_PLANE, TelestrationUtil.FAR_PLANE);

        final float[] photoTransformationMatrix = TelestrationUtil.updatePhotoTransformMatrix(rect);

        Matrix.setIdentityM(mvpMatrix, 0);
        // Result is projection times the photo transform from TelestrationUtil, so points are
        // first moved by pan/zoom and then projected.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, photoTransformationMatrix, 0);
    }

    /**
     * Tears down every non-null drawable before emptying the map, and posts the cleared event even
     * when the map was already empty.
     */
    public synchronized void clear() {
        StreamSupport.stream(telestrationDrawables.values())
                .filter(o -> Objects.nonNull(o))
                .forEach(TelestrationDrawable::tearDown);

        telestrationDrawables.clear();
        EventBus.getDefault().post(new TelestrationClearedEvent());
    }

    public synchronized boolean hasTelestration() {
        return !telestrationDrawables.isEmpty();
    }

    protected synchronized void addTelestrationDrawable(String uuid, TelestrationDrawable telestrationDrawable) {
        // A duplicate uuid replaces the earlier entry, and the replaced drawable is not torn down
        // here.
        telestrationDrawables.put(uuid, telestrationDrawable);
        sortTelestrationDrawables();
    }

    /**
     * Not synchronized itself; every caller shown already holds the instance lock.
     */
    protected void sortTelestrationDrawables() {
        telestrationDrawables = MapUtil.INSTANCE.sortByValue(telestrationDrawables);
    }

    /**
     * Returns null for an unknown uuid and re-sorts only when an entry was actually removed; a
     * returned drawable is already torn down.
     */
    public synchronized TelestrationDrawable removeTelestrationDrawableById(String uuid) {
        TelestrationDrawable returnVal = telestrationDrawables.remove(uuid);
        if (returnVal != null) {
            returnVal.tearDown();
            sortTelestrationDrawables();
        }
        return  returnVal;
    }

    /**
     * Unsynchronized read, so it may see the map reference from before or after a concurrent
     * re-sort.
     */
    public TelestrationDrawable getTelestrationById(String uuid) {
        return telestrationDrawables.get(uuid);
    }

    public synchronized void invalidateOpenGLZIndex(){
        // The depth manager processes the current values first, then the map is re-sorted.
        TelestrationDepthManager.INSTANCE.invalidateOpenGLZIndex(telestrationDrawables.values());
        sortTelestrationDrawables();
    }
}
