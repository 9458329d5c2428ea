/*
 * Stores push pins, curves and arrows in the inherited telestrationDrawables map, keyed by uid,
 * and draws them with OpenGL ES. render lets the base class draw first, then draws each drawable
 * with one of two shaders: the texture shader for push pins and the arrow shader for curves and
 * arrows. Each newX path builds a drawable, stores it, sets it up, scales it, posts a
 * TelestrationCreatedEvent and marks the z order as stale. Lookups fetch by uid and return null
 * when the entry is absent or of another type. render relies on the shader fields set by
 * createShaders, and destroyShaders clears them.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES30;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.events.TelestrationCreatedEvent;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;
import com.renvevex.lime.hlsdk.models.renderer.Shader;

import java.util.ArrayList;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;

public class TelestrationModel extends TelestrationModelBase2D {

    /**
     * Shared by curves and arrows; push pins use mTextureShader instead.
     */
    private Shader mArrowShader = null;
    private Shader mTextureShader = null;

    @Override
    public synchronized void render(Rect rect) {
        super.render(rect);
        // Iterates in the map's own order, and any drawable that is not a push pin, curve or arrow
        // is skipped.
        for(TelestrationDrawable td : telestrationDrawables.values()) {
            if(td instanceof TelestrationDrawablePushPin) {
                drawPushPin(rect, td);
            } else if(td instanceof TelestrationDrawableCurve || td instanceof TelestrationDrawableArrow) {
                drawSimpleDrawable(rect, td);
            }
        }
    }

    /**
     * Reactivates the shader and re-uploads both matrices for every drawable, so each drawable
     * renders with the current mvpMatrix and scaleMatrix whatever the previous drawable used.
     */
    private void drawSimpleDrawable(Rect rect, TelestrationDrawable td) {
        RenderModel.INSTANCE.getShaderManager().activateShader(mArrowShader, false);
        GLES30.glUniformMatrix4fv(mArrowShader.getMatrixHandle(), 1, false, mvpMatrix,0);
        // The uniform location is looked up by name on each draw; the shader source must declare
        // "transformationMatrix".
        GLES30.glUniformMatrix4fv(mArrowShader.getUniformLocation("transformationMatrix"), 1, false, scaleMatrix,0);
        // Render the curve or arrow
        td.render(mArrowShader, rect);
    }

    private void drawPushPin(Rect rect, TelestrationDrawable td) {
        RenderModel.INSTANCE.getShaderManager().activateShader(mTextureShader, false);
        GLES30.glUniformMatrix4fv(mTextureShader.getMatrixHandle(), 1, false, mvpMatrix,0);
        GLES30.glUniformMatrix4fv(mTextureShader.getUniformLocation("transformationMatrix"), 1, false, scaleMatrix,0);

        // Render the push pin
        td.render(mTextureShader, rect);
    }

    @Override
    protected void createShaders() {
        mTextureShader = RenderModel.INSTANCE.getShaderManager().createShader("texture", R.raw.texture_vert, R.raw.texture_frag);
        mArrowShader = RenderModel.INSTANCE.getShaderManager().createShader("arrow", R.raw.arrow_vert, R.raw.arrow_frag);
    }

    @Override
    protected void destroyShaders() {
        // Only drops the references held here; after this, render has no shaders until
        // createShaders runs again.
        mTextureShader = null;
        mArrowShader = null;
    }

    /**
     * A uid maps to one entry, so at most one lookup matches; the curve is tried first, and null
     * comes back when the uid holds neither a curve nor an arrow.
     */
    public TelestrationDrawable getCurveOrArrowById(String lineId) {
        if( null != getCurve(lineId)) {
            return getCurve(lineId);
        }

        return getArrow(lineId);
    }

    public TelestrationDrawablePushPin newPushPin(PointF point, String path) {
        // Passes a null id and the largest int as depth.
        return newPushPin(null, point, Integer.MAX_VALUE, path);
    }

    public TelestrationDrawablePushPin newPushPin(String uniqueId, PointF point, int depth, String path) {
        // Attributes the pin to the local participant before delegating to the full overload.
        return newPushPin(HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId(), uniqueId, point, depth, path);
    }

    public synchronized TelestrationDrawablePushPin newPushPin(String participantId, String id, PointF point, int depth, String path) {
        TelestrationDrawablePushPin te = new TelestrationDrawablePushPin(participantId, id, point, depth, path);

        // Runs inside this synchronized method, and render also locks this object, so a frame
        // cannot draw the pin before setup and scaling finish.
        addTelestrationDrawable(te.getUid(), te);
        te.setup();
        // The scale comes from the current line-width factor, so a drawable made later can get a
        // different scale if that factor changes.
        te.setScale(TelestrationUtil.getTelestrationLineWidthScaleFactor());
        EventBus.getDefault().post(new TelestrationCreatedEvent());
        // The new drawable's depth may change the draw order, so the cached z ordering is marked
        // stale.
        invalidateOpenGLZIndex();

        return te;
    }

    public TelestrationDrawableCurve newCurve(ArrayList<PointF> points, String path) {
        // Same defaults as the push-pin shortcut: a null id and a depth of Integer.MAX_VALUE.
        return newCurve(null, points, Integer.MAX_VALUE, path);
    }

    public TelestrationDrawableCurve newCurve(String uniqueId, List<PointF> points, int depth, String path) {
        return newCurve(HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId(),  uniqueId, points, depth, path);
    }

    public synchronized TelestrationDrawableCurve newCurve(String participantId, String id, List<PointF> points, int depth, String path) {
        // Construct the object
        TelestrationDrawableCurve te = new TelestrationDrawableCurve(participantId, id, points, depth, path);
        // Same sequence as newPushPin: store under the lock, set up, scale, announce, then
        // invalidate the z ordering.
        addTelestrationDrawable(te.getUid(), te);
        te.setup();
        te.setScale(TelestrationUtil.getTelestrationLineWidthScaleFactor());
        EventBus.getDefault().post(new TelestrationCreatedEvent());
        invalidateOpenGLZIndex();
        return te;
    }

    public synchronized TelestrationDrawableCurve getCurve(String uid) {
        // A missing uid gives null from the map, which fails instanceof, so absent and wrong-type
        // entries both return null.
        TelestrationDrawable drawable = telestrationDrawables.get(uid);
        if (drawable instanceof TelestrationDrawableCurve) {
            return (TelestrationDrawableCurve) drawable;
        } else {
            return null;
        }
    }

    public TelestrationDrawableArrow newArrow(PointF point0, PointF point1, String path) {
        return newArrow(null, point0, point1, Integer.MAX_VALUE, path);
    }

    public TelestrationDrawableArrow newArrow(String uniqueId, PointF point0, PointF point1, int depth, String path) {
        return newArrow(HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId(), uniqueId, point0, point1, depth, path);
    }

    public synchronized TelestrationDrawableArrow newArrow(String participantId, String uniqueId, PointF point0, PointF point1, int depth, String path) {

        TelestrationDrawableArrow te = new TelestrationDrawableArrow(participantId, uniqueId, point0, point1, depth, path);

        // Same creation order as the pin and curve paths, so listeners to TelestrationCreatedEvent
        // see the arrow already in the map.
        addTelestrationDrawable(te.getUid(), te);
        te.setup();
        te.setScale(TelestrationUtil.getTelestrationLineWidthScaleFactor());
        EventBus.getDefault().post(new TelestrationCreatedEvent());
        invalidateOpenGLZIndex();

        return te;
    }

    public synchronized TelestrationDrawableArrow getArrow(String uid) {
        TelestrationDrawable drawable = telestrationDrawables.get(uid);
        if (drawable instanceof TelestrationDrawableArrow) {
            return (TelestrationDrawableArrow) drawable;
        } else {
            return null;
        }
    }

    /**
     * Unlike getCurve and getArrow, this lookup does not take the lock.
     */
    TelestrationDrawablePushPin getPushPin(String uid) {
        TelestrationDrawable drawable = telestrationDrawables.get(uid);
        if (drawable instanceof TelestrationDrawablePushPin) {
            return (TelestrationDrawablePushPin) drawable;
        } else {
            return null;
        }
    }

    List<TelestrationDrawablePushPin> getPushPins() {
        // Builds a new list on each call from the map's current values; it is empty when no push
        // pins are present.
        return StreamSupport.stream(telestrationDrawables
                    .values())
                .filter(obj -> obj instanceof TelestrationDrawablePushPin)
                .map(obj -> (TelestrationDrawablePushPin) obj)
                .collect(Collectors.toList());
    }

    List<TelestrationDrawableArrow> getArrows() {
        // Filters with instanceof, so an entry whose class is a subclass of the arrow type is
        // included too.
        return StreamSupport.stream(telestrationDrawables
                                             .values())
                .filter(obj -> obj instanceof TelestrationDrawableArrow)
                .map(obj -> (TelestrationDrawableArrow) obj)
                .collect(Collectors.toList());
    }

    List<TelestrationDrawableCurve> getCurves() {
        // Same filtering as getArrows, returning curves in the map's iteration order.
        return StreamSupport.stream(telestrationDrawables
                                            .values())
                .filter(obj -> obj instanceof TelestrationDrawableCurve)
                .map(obj -> (TelestrationDrawableCurve) obj)
                .collect(Collectors.toList());
    }
}
