package com.renvevex.libballyhooj.gss.models;

import com.renvevex.libballyhooj.model.AbstractIdentifiable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Telestration data
 * <p>
 * Data related to 2D and 3D telestrations
 */
public class Telestration extends AbstractIdentifiable<String> {

    /**
     * Pointers
     * <p>
     * Pointer posted by the user on the
     * image
     */
    private final Map<String, Pointer> mPointers = new ConcurrentHashMap<>();

    /**
     * Arrows
     * <p>
     * Arrow posted by the user on the
     * image
     */
    private final Map<String, Arrow> mArrows = new ConcurrentHashMap<>();

    /**
     * Curves posted by the user on the
     * image
     */
    private final Map<String, Curve> mCurves = new ConcurrentHashMap<>();

    /**
     * Push pins
     */
    private final Map<String, PushPin> pushPins = new ConcurrentHashMap<>();

    /**
     * Overlay images
     */
    private final Map<String, OverlayImage> overlayImages = new ConcurrentHashMap<>();

    /**
     * AR curves by the user
     */
    private final Map<String, ARCurve> arCurves = new ConcurrentHashMap<>();

    /**
     * AR push pins by the user
     */
    private final Map<String, ARPushPin> arPushPins = new ConcurrentHashMap<>();

    /**
     * AR arrows by the user
     */
    private final Map<String, ARArrow> arArrows = new ConcurrentHashMap<>();

    /**
     * Get pointers posted by the user on the image
     *
     * @return Pointers
     * @see #addPointer(Pointer)
     * @see #removePointer(String)
     */
    public Collection<Pointer> getPointers() {
        // Returns a read-only live view of the map's values. Later adds and removes show through.
        // Iteration follows hash order, not insertion order.
        return Collections.unmodifiableCollection(mPointers.values());
    }

    /**
     * Get pointer having the provided id
     *
     * @return Pointer or null if it doesn't exist
     */
    public Pointer getPointer(String id) {
        // ConcurrentHashMap rejects null keys, so a null id throws NullPointerException instead of
        // returning null.
        return mPointers.get(id);
    }

    /**
     * Set pointers posted by the user on
     * the image
     *
     * @param pointers Pointers to set
     * @see #getPointers()
     * @see #addPointer(Pointer pointer)
     * @see #removePointer(String id)
     */
    public void setPointers(Set<Pointer> pointers) {
        // The map is cleared before the puts, so a concurrent reader can see it empty or partly
        // filled. The replacement is not atomic.
        mPointers.clear();
        // Entries are keyed by getId(), so items sharing an id keep only the last one iterated. A
        // null set, element or id throws NullPointerException.
        for (Pointer pointer : pointers) {
            mPointers.put(pointer.getId(), pointer);
        }
    }

    /**
     * Add pointers posted by the user on
     * the image
     *
     * @param pointer Pointer to add
     * @see #getPointers()
     * @see #setPointers(Set pointers)
     * @see #removePointer(String id)
     */
    public void addPointer(Pointer pointer) {
        // Replaces any pointer already stored under the same id. A null id throws
        // NullPointerException.
        mPointers.put(pointer.getId(), pointer);
    }

    /**
     * Remove pointers
     *
     * @param id Pointer id
     * @see #getPointers()
     * @see #setPointers(Set)
     * @see #addPointer(Pointer)
     */
    public void removePointer(String id) {
        // Removing an absent id does nothing. A null id throws NullPointerException.
        mPointers.remove(id);
    }

    /**
     * Get arrows posted by the user on the image
     *
     * @return Arrows
     * @see #addArrow(Arrow)
     * @see #removeArrow(String)
     */
    public Collection<Arrow> getArrows() {
        return Collections.unmodifiableCollection(mArrows.values());
    }

    /**
     * Get arrow having the provided id
     *
     * @param id Arrow id
     * @return Arrow or null if it doesn't exist
     */
    public Arrow getArrow(String id) {
        return mArrows.get(id);
    }

    /**
     * Set arrows posted by the user on
     * the image
     *
     * @param arrows Arrows to set
     * @see #getArrows()
     * @see #addArrow(Arrow arrow)
     * @see #removeArrow(String id)
     */
    public void setArrows(Set<Arrow> arrows) {
        // Follows the same clear-then-put pattern as setPointers: not atomic, and a duplicate id
        // keeps the last element.
        mArrows.clear();
        for (Arrow arrow : arrows) {
            mArrows.put(arrow.getId(), arrow);
        }
    }

    /**
     * Add arrows posted by the user on
     * the image
     *
     * @param arrow Arrow to add
     * @see #getArrows()
     * @see #setArrows(Set arrows)
     * @see #removeArrow(String id)
     */
    public void addArrow(Arrow arrow) {
        // Replaces any arrow already stored under the same id.
        mArrows.put(arrow.getId(), arrow);
    }

    /**
     * Remove Arrow
     *
     * @param id Arrow id
     * @see #getArrows()
     * @see #setArrows(Set)
     * @see #addArrow(Arrow)
     */
    public void removeArrow(String id) {
        mArrows.remove(id);
    }

    /**
     * Get Curves posted by the user on the image
     *
     * @return Curves
     * @see #addCurve(Curve)
     * @see #removeCurve(String)
     */
    public Collection<Curve> getCurves() {
        return Collections.unmodifiableCollection(mCurves.values());
    }

    /**
     * Get curve by the specified id
     *
     * @param id Curve id
     * @return Curve
     */
    public Curve getCurve(String id) {
        // Returns null when no curve has this id.
        return mCurves.get(id);
    }

    /**
     * Set curves posted by the user on
     * the image
     *
     * @param curves Curves to set
     * @see #getCurves()
     * @see #addCurve(Curve curve)
     * @see #removeCurve(String id)
     */
    public void setCurves(Set<Curve> curves) {
        // Follows the same clear-then-put pattern as setPointers: not atomic, and a duplicate id
        // keeps the last element.
        mCurves.clear();
        for (Curve curve : curves) {
            mCurves.put(curve.getId(), curve);
        }
    }

    /**
     * Add curves posted by the user on
     * the image
     *
     * @param curve Curve to add
     * @see #getCurves()
     * @see #setCurves(Set curves)
     * @see #removeCurve(String id)
     */
    public void addCurve(Curve curve) {
        mCurves.put(curve.getId(), curve);
    }

    /**
     * Remove curves
     *
     * @param id Curve id
     * @see #getCurves()
     * @see #setCurves(Set)
     * @see #addCurve(Curve)
     */
    public void removeCurve(String id) {
        mCurves.remove(id);
    }

    /**
     * Get push pins posted by the user on the image
     *
     * @return Push pins
     * @see #addPushPin(PushPin)
     * @see #removePushPin(String)
     */
    public Collection<PushPin> getPushPins() {
        return Collections.unmodifiableCollection(pushPins.values());
    }

    /**
     * Get pushpin by the specified id
     *
     * @param id Pushpin id
     * @return Push pin
     */
    public PushPin getPushPin(String id) {
        return pushPins.get(id);
    }

    /**
     * Set push pins posted by the user on
     * the image
     *
     * @param pushPins Push pins to set
     * @see #getPushPins()
     * @see #addPushPin(PushPin pushPin)
     * @see #removePushPin(String id)
     */
    public void setPushPins(Set<PushPin> pushPins) {
        // The parameter shadows the field, so the map must be reached through this.pushPins.
        this.pushPins.clear();
        for (PushPin pushPin : pushPins) {
            this.pushPins.put(pushPin.getId(), pushPin);
        }
    }

    /**
     * Add push pins posted by the user on
     * the image
     *
     * @param pushPin Push pin to add
     * @see #getPushPins()
     * @see #setPushPins(Set pushPins)
     * @see #removePushPin(String id)
     */
    public void addPushPin(PushPin pushPin) {
        pushPins.put(pushPin.getId(), pushPin);
    }

    /**
     * Remove push pins
     *
     * @param id Push pin id
     * @see #getPushPins()
     * @see #setPushPins(Set)
     * @see #addPushPin(PushPin)
     */
    public void removePushPin(String id) {
        pushPins.remove(id);
    }

    /**
     * Get overlay images
     *
     * @return OverlayImages
     * @see #addOverlayImage(OverlayImage)
     * @see #removeOverlayImage(String)
     */
    public Collection<OverlayImage> getOverlayImages() {
        return Collections.unmodifiableCollection(overlayImages.values());
    }

    /**
     * Get OverlayImage by the specified id
     *
     * @param id OverlayImage id
     * @return OverlayImage
     */
    public OverlayImage getOverlayImage(String id) {
        return overlayImages.get(id);
    }

    /**
     * Set OverlayImages
     *
     * @param overlayImages Overlay images to set
     * @see #getOverlayImages()
     * @see #addOverlayImage(OverlayImage overlayImage)
     * @see #removeOverlayImage(String id)
     */
    public void setOverlayImages(Set<OverlayImage> overlayImages) {
        // The parameter shadows the field, so the map must be reached through this.overlayImages.
        this.overlayImages.clear();
        for (OverlayImage overlayImage : overlayImages) {
            this.overlayImages.put(overlayImage.getId(), overlayImage);
        }
    }

    /**
     * Add OverlayImages
     *
     * @param overlayImage Overlay Image to add
     * @see #getOverlayImages()
     * @see #setOverlayImages(Set overlayImages)
     * @see #removeOverlayImage(String id)
     */
    public void addOverlayImage(OverlayImage overlayImage) {
        overlayImages.put(overlayImage.getId(), overlayImage);
    }

    /**
     * Remove OverlayImage
     *
     * @param id OverlayImage id
     * @see #getOverlayImages()
     * @see #setOverlayImages(Set)
     * @see #addOverlayImage(OverlayImage)
     */
    public void removeOverlayImage(String id) {
        overlayImages.remove(id);
    }

    /**
     * Get AR curves posted by the user
     *
     * @return AR Curves
     * @see #addARCurve(ARCurve)
     * @see #removeARCurve(String)
     */
    public Collection<ARCurve> getARCurves() {
        return Collections.unmodifiableCollection(arCurves.values());
    }

    /**
     * Get AR curve by the specified id
     *
     * @param id AR curve id
     * @return AR curve
     */
    public ARCurve getARCurve(String id) {
        return arCurves.get(id);
    }

    /**
     * Set AR curves posted by the user
     *
     * @param arCurves AR curves to set
     * @see #getARCurves()
     * @see #addARCurve(ARCurve arCurve)
     * @see #removeARCurve(String id)
     */
    public void setARCurves(Set<ARCurve> arCurves) {
        // The parameter shadows the field. Like the 2D setters, this clears first and then puts,
        // so it is not atomic.
        this.arCurves.clear();
        for (ARCurve arCurve : arCurves) {
            this.arCurves.put(arCurve.getId(), arCurve);
        }
    }

    /**
     * Add AR curves posted by the user
     *
     * @param arCurve AR curve to add
     * @see #getARCurves()
     * @see #setARCurves(Set arCurves)
     * @see #removeARCurve(String id)
     */
    public void addARCurve(ARCurve arCurve) {
        arCurves.put(arCurve.getId(), arCurve);
    }

    /**
     * Remove AR curves
     *
     * @param id AR curve id
     * @return Whether the object was in fact removed
     * @see #getARCurves()
     * @see #setARCurves(Set)
     * @see #addARCurve(ARCurve)
     */
    public boolean removeARCurve(String id) {
        // Reports whether an entry existed, so removing an absent id returns false. The AR push
        // pin and arrow removals follow the same contract.
        return arCurves.remove(id) != null;
    }

    /**
     * Get AR push pins posted by the user
     *
     * @return AR push pins
     * @see #addARPushPin(ARPushPin)
     * @see #removeARPushPin(String)
     */
    public Collection<ARPushPin> getARPushPins() {
        return Collections.unmodifiableCollection(arPushPins.values());
    }

    /**
     * Get AR push pin by the specified id
     *
     * @param id AR push pin id
     * @return AR push pin
     */
    public ARPushPin getARPushPin(String id) {
        return arPushPins.get(id);
    }

    /**
     * Set AR push pins posted by the user
     *
     * @param arPushPins AR push pins to set
     * @see #getARPushPins()
     * @see #addARPushPin(ARPushPin arPushPin)
     * @see #removeARPushPin(String id)
     */
    public void setARPushPins(Set<ARPushPin> arPushPins) {
        this.arPushPins.clear();
        for (ARPushPin arPushPin : arPushPins) {
            this.arPushPins.put(arPushPin.getId(), arPushPin);
        }
    }

    /**
     * Add AR push pins posted by the user
     *
     * @param arPushPin AR push pin to add
     * @see #getARPushPins()
     * @see #setARPushPins(Set arPushPins)
     * @see #removeARPushPin(String id)
     */
    public void addARPushPin(ARPushPin arPushPin) {
        arPushPins.put(arPushPin.getId(), arPushPin);
    }

    /**
     * Remove AR push pins
     *
     * @param id AR push pin id
     * @return Whether the object was in fact removed
     * @see #getARPushPins()
     * @see #setARPushPins(Set)
     * @see #addARPushPin(ARPushPin)
     */
    public boolean removeARPushPin(String id) {
        return arPushPins.remove(id) != null;
    }

    /**
     * Get AR arrows posted by the user
     *
     * @return AR arrows
     * @see #addARArrow(ARArrow)
     * @see #removeARArrow(String)
     */
    public Collection<ARArrow> getARArrows() {
        return Collections.unmodifiableCollection(arArrows.values());
    }

    /**
     * Get AR arrow by the specified id
     *
     * @param id AR arrow id
     * @return AR arrow
     */
    public ARArrow getARArrow(String id) {
        return arArrows.get(id);
    }

    /**
     * Set AR arrows posted by the user
     *
     * @param arArrows AR arrows to set
     * @see #getARArrows()
     * @see #addARArrow(ARArrow arArrow)
     * @see #removeARArrow(String id)
     */
    public void setARArrows(Set<ARArrow> arArrows) {
        this.arArrows.clear();
        for (ARArrow arArrow : arArrows) {
            this.arArrows.put(arArrow.getId(), arArrow);
        }
    }

    /**
     * Add AR arrows posted by the user
     *
     * @param arArrow AR arrow to add
     * @see #getARArrows()
     * @see #setARArrows(Set arArrows)
     * @see #removeARArrow(String id)
     */
    public void addARArrow(ARArrow arArrow) {
        arArrows.put(arArrow.getId(), arArrow);
    }

    /**
     * Remove AR arrows
     *
     * @param id AR arrow id
     * @return Whether the object was in fact removed
     * @see #getARArrows()
     * @see #setARArrows(Set)
     * @see #addARArrow(ARArrow)
     */
    public boolean removeARArrow(String id) {
        return arArrows.remove(id) != null;
    }

    /**
     * Reset regular and AR telestrations
     */
    public void clear() {
        // Each map is cleared separately, so a concurrent reader can see some kinds emptied while
        // others still hold items.
        mPointers.clear();
        mArrows.clear();
        mCurves.clear();
        pushPins.clear();
        overlayImages.clear();

        // The AR maps are cleared after the 2D ones. clear2d and clear3d each perform one half of
        // these steps.
        arCurves.clear();
        arPushPins.clear();
        arArrows.clear();
    }

    /**
     * Reset regular telestrations
     */
    public void clear2d() {
        mPointers.clear();
        mArrows.clear();
        mCurves.clear();
        pushPins.clear();
        overlayImages.clear();
    }

    /**
     * Reset AR telestrations
     */
    public void clear3d() {
        arCurves.clear();
        arPushPins.clear();
        arArrows.clear();
    }

    /**
     * @return Push pins, curves and arrows.
     */
    public Collection<Ownable> getRegularTelestrations() {
        // Builds a fresh list on each call, so later map changes do not affect it. Pointers,
        // overlay images and all AR items are left out.
        Collection<Ownable> telestrations = new ArrayList<>();
        // The order is push pins, then curves, then arrows. Within each kind, the order follows
        // the map's iteration order.
        telestrations.addAll(getPushPins());
        telestrations.addAll(getCurves());
        telestrations.addAll(getArrows());
        return telestrations;
    }
}
