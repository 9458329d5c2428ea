/*
 * Holds the image annotations that travel with an image message as Gson-mapped data: squares,
 * circles, arrows, notes, free drawings, URL icons and static icons, each kept in its own list
 * inside Annotations. Every shape extends AnnotationRequestModel, which stores its z-position,
 * layer, colour and the image size its coordinates were recorded against. Readers get a z-ordered
 * merged list, a per-layer view, or a visitor call through acceptVisitor, which picks the matching
 * IAnnotationsVisitor overload. transform rescales a shape and moves it into a crop rectangle, and
 * factorAnnotationPosition maps a shape's anchor point onto any displayed image size.
 */
package com.talsatra.common.quickBlox.messages.image;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.talsatra.common.entities.Rotation;
import com.talsatra.common.entities.tools.cosmic.CosmicTag;
import com.talsatra.common.utils.CanvasUtils;
import com.talsatra.common.views.annotations.models.AnnotationPositionProvider;
import com.google.gson.annotations.SerializedName;
import com.velrora.utils.MathUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Wraps one Annotations container plus an offline flag; the container reference may be null when
 * built through the one-argument constructor.
 */
public class AnnotationsInfo implements Serializable {
    @SerializedName("annotations")
    private Annotations mAnnotations;
    /**
     * Not tied to a serialized key name here; it is only read and written through
     * isAvailableOffline and setAvailableOffline.
     */
    private boolean mAvailableOffline;

    public AnnotationsInfo() {
        mAnnotations = new Annotations();
    }

    /**
     * Keeps the given container as is, including null; getAnnotationCount and isEmpty both treat a
     * null container as having no annotations.
     */
    public AnnotationsInfo(Annotations mapping) {
        mAnnotations = mapping;
    }

    public Annotations getAnnotations() {
        return mAnnotations;
    }

    /**
     * Returns 0 for a null container, but otherwise requires all seven lists to be non-null, since
     * size() is called on each one.
     */
    public int getAnnotationCount() {
        if (mAnnotations == null) {
            return 0;
        }
        return mAnnotations.mSquareRequestModels.size() +
                mAnnotations.mCircleRequestModels.size() +
                mAnnotations.mArrowRequestModels.size() +
                mAnnotations.mNoteRequestModels.size() +
                mAnnotations.mFreeDrawRequestModels.size() +
                mAnnotations.mIconRequestModels.size() +
                mAnnotations.mStaticIconRequestModels.size();
    }

    public boolean isAvailableOffline() {
        return mAvailableOffline;
    }

    public void setAvailableOffline(boolean availableOffline) {
        mAvailableOffline = availableOffline;
    }

    /**
     * A null container counts as empty, so callers do not need their own null check before asking.
     */
    public boolean isEmpty() {
        return mAnnotations == null || mAnnotations.isEmpty();
    }

    /**
     * Each concrete model calls visit(this, obj, ever), so the compiler picks the overload by the
     * model's own type and the caller gets type-specific handling without instanceof checks. S and
     * Z are passed through unchanged, and T is whatever the visitor returns.
     */
    public interface IAnnotationsVisitor<T, S, Z> {
        T visit(StaticIconRequestModel nonBlendableDrawable, S obj, Z ever);

        T visit(SquareRequestModel square, S obj, Z ever);

        T visit(CircleRequestModel circle, S obj, Z ever);

        T visit(ArrowRequestModel arrow, S obj, Z ever);

        T visit(NoteRequestModel note, S obj, Z ever);

        T visit(FreeDrawRequestModel freeDraw, S obj, Z ever);

        T visit(IconRequestModel icon, S obj, Z ever);

        /**
         * SpatialNodeRequestModel has no list in Annotations, so this overload is reached only for
         * nodes that callers build and hold themselves.
         */
        T visit(SpatialNodeRequestModel spatialNodeRequestModel, S obj, Z ever);
    }

    /**
     * Seven typed lists, one per stored annotation kind, each mapped to its own JSON key; the
     * query methods below merge them into one list sorted by z-position before filtering or
     * grouping.
     */
    @SuppressWarnings("unused")
    public static class Annotations implements Serializable {
        @SerializedName("squares")
        private ArrayList<SquareRequestModel> mSquareRequestModels;
        @SerializedName("circles")
        private ArrayList<CircleRequestModel> mCircleRequestModels;
        @SerializedName("arrows")
        private ArrayList<ArrowRequestModel> mArrowRequestModels;
        @SerializedName("notes")
        private ArrayList<NoteRequestModel> mNoteRequestModels;
        @SerializedName("drawings")
        private ArrayList<FreeDrawRequestModel> mFreeDrawRequestModels;
        @SerializedName("icons")
        private ArrayList<IconRequestModel> mIconRequestModels;
        @SerializedName("staticIcons")
        private ArrayList<StaticIconRequestModel> mStaticIconRequestModels;

        /**
         * Starts every list empty so isEmpty, getAllAnnotations and hashCode can call methods on
         * each list without null checks.
         */
        public Annotations() {
            mSquareRequestModels = new ArrayList<>();
            mCircleRequestModels = new ArrayList<>();
            mArrowRequestModels = new ArrayList<>();
            mNoteRequestModels = new ArrayList<>();
            mFreeDrawRequestModels = new ArrayList<>();
            mIconRequestModels = new ArrayList<>();
            mStaticIconRequestModels = new ArrayList<>();
        }

        /**
         * Stores the caller's lists directly, so later changes to those lists show up here; none
         * of them may be null if isEmpty, getAllAnnotations or hashCode will be called.
         */
        public Annotations(ArrayList<SquareRequestModel> squareRequestModels, ArrayList<CircleRequestModel> circleRequestModels,
                           ArrayList<ArrowRequestModel> arrowRequestModels, ArrayList<NoteRequestModel> noteRequestModels,
                           ArrayList<FreeDrawRequestModel> drawRequestModels, ArrayList<IconRequestModel> iconRequestModels,
                           ArrayList<StaticIconRequestModel> staticIconRequestModels) {

            mSquareRequestModels = squareRequestModels;
            mCircleRequestModels = circleRequestModels;
            mArrowRequestModels = arrowRequestModels;
            mNoteRequestModels = noteRequestModels;
            mFreeDrawRequestModels = drawRequestModels;
            mIconRequestModels = iconRequestModels;
            mStaticIconRequestModels = staticIconRequestModels;
        }

        public ArrayList<SquareRequestModel> getSquareRequestModels() {
            return mSquareRequestModels;
        }

        public ArrayList<CircleRequestModel> getCircleRequestModels() {
            return mCircleRequestModels;
        }

        public ArrayList<ArrowRequestModel> getArrowRequestModels() {
            return mArrowRequestModels;
        }

        public ArrayList<NoteRequestModel> getNoteRequestModels() {
            return mNoteRequestModels;
        }

        public ArrayList<FreeDrawRequestModel> getFreeDrawRequestModels() {
            return mFreeDrawRequestModels;
        }

        public ArrayList<IconRequestModel> getIconRequestModels() {
            return mIconRequestModels;
        }

        public ArrayList<StaticIconRequestModel> getStaticIconRequestModels() {
            return mStaticIconRequestModels;
        }

        /**
         * Unlike isEmpty, this tolerates a null icon list and reports false for it.
         */
        public boolean hasIconAnnotations() {
            return mIconRequestModels != null && mIconRequestModels.size() != 0;
        }

        /**
         * Collects each distinct non-empty icon URL; the HashSet drops duplicates, so two icons
         * sharing one URL yield a single entry.
         */
        public String[] getIconAnnotationsUrls() {
            Set<String> iconsUrls = new HashSet<>();

            if (mIconRequestModels != null) {
                for (IconRequestModel item : mIconRequestModels) {
                    String iconUrl = item.getUrl();

                    // TextUtils.isEmpty is true for both null and "", so icons without a URL are
                    // skipped rather than adding a null entry.
                    if (!TextUtils.isEmpty(iconUrl))
                        iconsUrls.add(iconUrl);
                }
            }

            // The array order follows HashSet iteration and is not related to the order of the
            // icons.
            return iconsUrls.toArray(new String[iconsUrls.size()]);
        }

        /**
         * True only when all seven lists are empty.
         */
        public boolean isEmpty() {
            return mArrowRequestModels.isEmpty() && mCircleRequestModels.isEmpty() &&
                    mFreeDrawRequestModels.isEmpty() && mNoteRequestModels.isEmpty() && mSquareRequestModels.isEmpty()
                    && mIconRequestModels.isEmpty() && mStaticIconRequestModels.isEmpty();
        }

        /**
         * Builds a fresh list on every call, so each caller may change it without touching the
         * stored lists. Each layer query below calls this again, so repeated queries rebuild and
         * re-sort the whole set every time.
         */
        public List<AnnotationRequestModel> getAllAnnotations() {
            List<AnnotationRequestModel> allAnnotations = new ArrayList<>();

            allAnnotations.addAll(getSquareRequestModels());
            allAnnotations.addAll(getCircleRequestModels());
            allAnnotations.addAll(getArrowRequestModels());
            allAnnotations.addAll(getNoteRequestModels());
            allAnnotations.addAll(getFreeDrawRequestModels());
            allAnnotations.addAll(getIconRequestModels());
            allAnnotations.addAll(getStaticIconRequestModels());
            // Sorts by z-position through compareTo. Collections.sort is stable, so annotations
            // with equal z-position keep the add order above: squares, circles, arrows, notes,
            // drawings, icons, static icons.
            Collections.sort(allAnnotations);

            return allAnnotations;
        }

        /**
         * Picks what is shown first. Example: layers 0 and 2 present → hasLayers is true → only
         * layer-0 annotations come back; if every annotation is on layer 0, all of them come back.
         */
        public List<AnnotationRequestModel> getInitialAnnotations() {
            List<AnnotationRequestModel> allAnnotations;

            if (hasLayers()) {
                allAnnotations = getAnnotationsForLayer(0);
            } else {
                allAnnotations = getAllAnnotations();
            }

            return allAnnotations;
        }

        /**
         * Result is in z-order, because filtering keeps the order of the sorted list; an unused
         * layer id gives an empty list.
         */
        public List<AnnotationRequestModel> getAnnotationsForLayer(int layerId) {
            return filterAnnotationsByLayer(getAllAnnotations(), layerId);
        }

        /**
         * Takes a wildcard list so any list of AnnotationRequestModel subtypes can be passed; the
         * output is always a new, separately owned list.
         */
        private List<AnnotationRequestModel> filterAnnotationsByLayer(List<? extends AnnotationRequestModel> allAnnotations, int requiredLayer) {
            List<AnnotationRequestModel> filterAnnotationsByLayer = new ArrayList<>();

            for (AnnotationRequestModel annotation : allAnnotations) {
                if (annotation.getLayer() == requiredLayer) {
                    filterAnnotationsByLayer.add(annotation);
                }
            }

            return filterAnnotationsByLayer;
        }

        /**
         * Groups the sorted annotations by layer. The TreeMap keeps keys in ascending layer order,
         * and each group keeps z-order because the input is already sorted.
         */
        public Map<Integer, List<AnnotationRequestModel>> getLayerToAnnotationsMapping() {
            TreeMap<Integer, List<AnnotationRequestModel>> mapping = new TreeMap<>();

            for (AnnotationRequestModel annotationRequestModel : getAllAnnotations()) {

                // A missing key returns null, which creates that layer's list on first sight;
                // later annotations on the same layer append to it.
                List<AnnotationRequestModel> layerAnnotations = mapping.get(annotationRequestModel.getLayer());

                if (layerAnnotations == null) {
                    layerAnnotations = new ArrayList<>();
                    mapping.put(annotationRequestModel.getLayer(), layerAnnotations);
                }

                layerAnnotations.add(annotationRequestModel);
            }

            return mapping;
        }

        /**
         * Returns each distinct layer once, in ascending order; an empty container gives an empty
         * list.
         */
        public List<Integer> getLayers() {
            List<Integer> layers = new ArrayList<>();

            for (AnnotationRequestModel annotation : getAllAnnotations()) {
                // List.contains uses Integer.equals, so the autoboxed layer values compare by
                // value.
                if (!layers.contains(annotation.getLayer())) {
                    layers.add(annotation.getLayer());
                }
            }

            Collections.sort(layers);

            return layers;
        }

        /**
         * Only a layer above 0 counts. Annotations on layer 0 or on negative layers make this
         * false, so getInitialAnnotations then returns everything.
         */
        public boolean hasLayers() {
            for (AnnotationRequestModel annotationRequestModel : getAllAnnotations()) {
                if (annotationRequestModel.getLayer() > 0) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public int hashCode() {
            // Each toArray result is folded element by element through the elements' own hashCode
            // overrides, so two containers holding shapes with equal geometry in the same order
            // hash the same.
            return new HashCodeBuilder(17, 37)
                    .append(mSquareRequestModels.toArray())
                    .append(mCircleRequestModels.toArray())
                    .append(mArrowRequestModels.toArray())
                    .append(mFreeDrawRequestModels.toArray())
                    .append(mIconRequestModels.toArray())
                    .append(mStaticIconRequestModels.toArray())
                    .append(mNoteRequestModels.toArray())
                    .toHashCode();
        }
    }

    /**
     * A text label at a point. It always starts on z-position 0 and layer 0 and has no list in
     * Annotations.
     */
    @SuppressWarnings("unused")
    public static class SpatialNodeRequestModel extends AnnotationRequestModel {
        @SerializedName("text")
        private String mText;
        @SerializedName("position")
        private PointF mPositionOnImage;

        /**
         * Keeps the PointF reference it is given, so later changes by the caller move this node
         * too.
         */
        public SpatialNodeRequestModel(PointF mPositionOnImage, String mText, int colorCode, int originalImageWidth, int originalImageHeight) {
            super(0, 0, colorCode, originalImageWidth, originalImageHeight);
            this.mPositionOnImage = mPositionOnImage;
            this.mText = mText;

        }

        public String getText() {
            return mText;
        }

        public void setText(String text) {
            mText = text;
        }

        public PointF getPositionOnImage() {
            return mPositionOnImage;
        }

        /**
         * Does nothing, so transform leaves the position and text unchanged and only updates the
         * stored image size.
         */
        @Override
        protected void scale(float scale) {

        }

        @Override
        protected void crop(float scaleX, float scaleY, Rect rect) {

        }

        @Override
        public <T, S, Z> T acceptVisitor(IAnnotationsVisitor<T, S, Z> visitor, S obj, Z ever) {
            return visitor.visit(this, obj, ever);
        }

        /**
         * Hashes only the position and text; z-position, layer, colour and image size are not part
         * of the hash.
         */
        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 37)
                    .append(mPositionOnImage)
                    .append(mText)
                    .toHashCode();
        }

        /**
         * The stored point is mapped from the recorded image size to the requested size, e.g.
         * (100, 50) on a 1000×500 image becomes (50, 25) at 500×250.
         */
        @Override
        public PointF getAnnotationPosition(int imageWidth, int imageHeight) {
            return factorAnnotationPosition(mPositionOnImage.x, mPositionOnImage.y, imageWidth, imageHeight);
        }
    }

    /**
     * An axis-aligned rectangle stored as RectBounds, so scaling and cropping mutate its four
     * edges in place.
     */
    @SuppressWarnings("unused")
    public static class SquareRequestModel extends AnnotationRequestModel {
        @SerializedName("rect")
        private RectBounds mRect;

        public SquareRequestModel(int zPosition, int layer, RectF rect, int colorCode, int originalImageWidth, int originalImageHeight) {
            super(zPosition, layer, colorCode, originalImageWidth, originalImageHeight);
            mRect = new RectBounds(rect);
        }

        @Override
        protected void scale(float multiplication) {
            mRect.scale(multiplication);
        }

        @Override
        protected void crop(float scaleX, float scaleY, Rect rect) {
            mRect.crop(scaleX, scaleY, rect);
        }

        public RectF createRect() {
            return mRect.getRect();
        }

        @Override
        public <T, S, Z> T acceptVisitor(IAnnotationsVisitor<T, S, Z> visitor, S obj, Z ever) {
            return visitor.visit(this, obj, ever);
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 37)
                    .append(mRect)
                    .toHashCode();
        }

        @Override
        public PointF getAnnotationPosition(int imageWidth, int imageHeight) {
            // Uses the rectangle's centre as the anchor: left 100, right 300, top 40, bottom 80
            // gives (200, 60) before the size factor is applied.
            float x = (mRect.mLeft + mRect.mRight) / 2f;
            float y = (mRect.mBottom + mRect.mTop) / 2f;
            return factorAnnotationPosition(x, y, imageWidth, imageHeight);
        }
    }

    /**
     * A circle stored as centre coordinates plus radius in the recorded image's pixels.
     */
    @SuppressWarnings("unused")
    public static class CircleRequestModel extends AnnotationRequestModel {
        @SerializedName("center_x")
        private float mCenterX;
        @SerializedName("center_y")
        private float mCenterY;
        @SerializedName("radius")
        private float mRadius;


        public CircleRequestModel(int zPosition, int layer, PointF center, float radius, int colorCode, int originalImageWidth, int originalImageHeight) {
            super(zPosition, layer, colorCode, originalImageWidth, originalImageHeight);
            mCenterX = center.x;
            mCenterY = center.y;
            mRadius = radius;
        }

        public PointF getCenter() {
            return new PointF(mCenterX, mCenterY);
        }

        public float getRadius() {
            return mRadius;
        }

        @Override
        protected void scale(float multiplication) {
            mCenterX = mCenterX * multiplication;
            mCenterY = mCenterY * multiplication;
            mRadius = mRadius * multiplication;
        }

        /**
         * The centre is moved into crop space like any point: (500, 300) with crop left 100, top
         * 50 and scale 0.5 becomes (200, 125).
         */
        @Override
        protected void crop(float scaleX, float scaleY, Rect rect) {
            mCenterX = (mCenterX - rect.left) * scaleX;
            mCenterY = (mCenterY - rect.top) * scaleY;
            // The radius follows scaleX only, so a crop with scaleX 0.5 and scaleY 1 halves the
            // radius even though vertical distances keep their length.
            mRadius = mRadius * scaleX;
        }

        @Override
        public <T, S, Z> T acceptVisitor(IAnnotationsVisitor<T, S, Z> visitor, S obj, Z ever) {
            return visitor.visit(this, obj, ever);
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 37)
                    .append(mCenterX)
                    .append(mCenterY)
                    .append(mRadius)
                    .toHashCode();
        }

        @Override
        public PointF getAnnotationPosition(int imageWidth, int imageHeight) {
            return factorAnnotationPosition(mCenterX, mCenterY, imageWidth, imageHeight);
        }
    }

    /**
     * A tail-to-head segment shared by arrows and notes; the coordinates are protected so the
     * owning models can read the head directly for their anchor point.
     */
    public static class Line implements Serializable {
        @SerializedName("tail_x")
        protected float mTailX;
        @SerializedName("tail_y")
        protected float mTailY;
        @SerializedName("head_x")
        protected float mHeadX;
        @SerializedName("head_y")
        protected float mHeadY;

        /**
         * The parameter order is tail then head; both callers in this class pass (tail, head) even
         * though their own constructors take head first.
         */
        public Line(PointF tail, PointF head) {
            mTailX = tail.x;
            mTailY = tail.y;
            mHeadX = head.x;
            mHeadY = head.y;
        }

        public PointF getHead() {
            return new PointF(mHeadX, mHeadY);
        }

        public PointF getTail() {
            return new PointF(mTailX, mTailY);
        }

        /**
         * Subtracts the crop origin first and then scales. Example: head x 300, crop left 100,
         * scaleX 2 → 400.
         */
        protected void crop(float scaleX, float scaleY, Rect rect) {
            mHeadX = (mHeadX - rect.left) * scaleX;
            mHeadY = (mHeadY - rect.top) * scaleY;
            mTailX = (mTailX - rect.left) * scaleX;
            mTailY = (mTailY - rect.top) * scaleY;
        }

        protected void scale(float multiplication) {
            mHeadX = mHeadX * multiplication;
            mHeadY = mHeadY * multiplication;
            mTailX = mTailX * multiplication;
            mTailY = mTailY * multiplication;
        }
    }

    /**
     * Plain float edges of a rectangle; unlike RectF it is mutated in place by scale and crop and
     * is mapped as four named JSON fields.
     */
    public static class RectBounds implements Serializable {
        @SerializedName("left")
        protected float mLeft;
        @SerializedName("top")
        protected float mTop;
        @SerializedName("right")
        protected float mRight;
        @SerializedName("bottom")
        protected float mBottom;

        public RectBounds(RectF rect) {
            mLeft = rect.left;
            mTop = rect.top;
            mRight = rect.right;
            mBottom = rect.bottom;
        }

        /**
         * Multiplies every edge by the same factor, so the rectangle's proportions stay the same.
         */
        protected void scale(float multiplication) {
            mTop = mTop * multiplication;
            mLeft = mLeft * multiplication;
            mRight = mRight * multiplication;
            mBottom = mBottom * multiplication;
        }

        /**
         * Each edge is shifted by the crop origin on its axis and then scaled on that axis.
         * Example: left 150, crop left 100, scaleX 2 → 100.
         */
        protected void crop(float scaleX, float scaleY, Rect rect) {
            mLeft = (mLeft - rect.left) * scaleX;
            mTop = (mTop - rect.top) * scaleY;
            mRight = (mRight - rect.left) * scaleX;
            mBottom = (mBottom - rect.top) * scaleY;
        }

        /**
         * Returns a new RectF each call, so changing the result does not affect the stored edges.
         */
        public RectF getRect() {
            return new RectF(mLeft, mTop, mRight, mBottom);
        }
    }

    /**
     * A text box plus a line pointing from it, with an optional tag; the tag is never set by the
     * constructor.
     */
    @SuppressWarnings("unused")
    public static class NoteRequestModel extends AnnotationRequestModel {
        @SerializedName("rect")
        protected RectBounds mRect;
        @SerializedName("line")
        private Line mLine;
        @SerializedName("text")
        private String mText;
        @SerializedName("tag")
        private CosmicTag mCosmicTag;

        /**
         * head and tail are swapped into Line's (tail, head) order; the rectangle is copied into
         * RectBounds, so the caller's RectF stays separate.
         */
        public NoteRequestModel(int zPosition, int layer, RectF rect, PointF head, PointF tail, String text, int colorCode, int originalImageWidth, int originalImageHeight) {
            super(zPosition, layer, colorCode, originalImageWidth, originalImageHeight);
            mRect = new RectBounds(rect);
            mLine = new Line(tail, head);
            mText = text;
        }

        public String getText() {
            return mText;
        }

        public void setText(String text) {
            mText = text;
        }

        public RectF getRect() {
            return mRect.getRect();
        }

        public PointF getHead() {
            return mLine.getHead();
        }

        public PointF getTail() {
            return mLine.getTail();
        }

        /**
         * The line and the box are scaled by the same factor, so the pointer stays attached to the
         * box.
         */
        @Override
        protected void scale(float multiplication) {
            mLine.scale(multiplication);
            mRect.scale(multiplication);
        }

        @Override
        protected void crop(float scaleX, float scaleY, Rect rect) {
            mLine.crop(scaleX, scaleY, rect);
            mRect.crop(scaleX, scaleY, rect);
        }

        @Override
        public <T, S, Z> T acceptVisitor(IAnnotationsVisitor<T, S, Z> visitor, S obj, Z ever) {
            return visitor.visit(this, obj, ever);
        }

        /**
         * Returns null when no tag is present, which is always the case for a note built by this
         * constructor.
         */
        public String getTagKey() {
            return mCosmicTag == null ? null : mCosmicTag.getKeyName();
        }

        public CosmicTag getCosmicTag() {
            return mCosmicTag;
        }

        /**
         * The tag is not hashed, so two notes differing only in tag produce the same hash.
         */
        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 37)
                    .append(mRect)
                    .append(mLine)
                    .append(mText)
                    .toHashCode();
        }

        /**
         * Anchors on the line head rather than on the text box.
         */
        @Override
        public PointF getAnnotationPosition(int imageWidth, int imageHeight) {
            return factorAnnotationPosition(mLine.mHeadX, mLine.mHeadY, imageWidth, imageHeight);
        }
    }

    /**
     * A freehand stroke held as an ordered list of DrawPoint; the list reference is stored as
     * given, not copied.
     */
    @SuppressWarnings("unused")
    public static class FreeDrawRequestModel extends AnnotationRequestModel {
        @SerializedName("points")
        private LinkedList<DrawPoint> mPoints;

        public FreeDrawRequestModel(int zPosition, int layer, LinkedList<DrawPoint> points, int colorCode, int originalImageWidth, int originalImageHeight) {
            super(zPosition, layer, colorCode, originalImageWidth, originalImageHeight);
            mPoints = points;
        }

        public LinkedList<DrawPoint> getPoints() {
            return mPoints;
        }

        /**
         * Changes each DrawPoint's fields in place, so every holder of the same point objects sees
         * the new coordinates.
         */
        @Override
        protected void scale(float multiplication) {
            for (int i = 0; i < mPoints.size(); i++) {
                mPoints.get(i).mX *= multiplication;
                mPoints.get(i).mY *= multiplication;
            }
        }

        /**
         * Uses the same shift-then-scale rule as RectBounds.crop, applied to each point.
         */
        @Override
        protected void crop(float scaleX, float scaleY, Rect rect) {
            for (int i = 0; i < mPoints.size(); i++) {
                mPoints.get(i).mX = (mPoints.get(i).mX - rect.left) * scaleX;
                mPoints.get(i).mY = (mPoints.get(i).mY - rect.top) * scaleY;
            }
        }

        @Override
        public <T, S, Z> T acceptVisitor(IAnnotationsVisitor<T, S, Z> visitor, S obj, Z ever) {
            return visitor.visit(this, obj, ever);
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 37)
                    .append(mPoints)
                    .toHashCode();
        }

        /**
         * Anchors on the centre of the stroke's bounding box. Example: points (10, 20) and (30,
         * 60) give min (10, 20) and max (30, 60), so the centre is (20, 40) before the size
         * factor.
         */
        @Override
        public PointF getAnnotationPosition(int imageWidth, int imageHeight) {
            float minX = Float.MAX_VALUE;
            float maxX = Float.MIN_VALUE;
            float minY = Float.MAX_VALUE;
            float maxY = Float.MIN_VALUE;

            for (DrawPoint point : mPoints) {
                if (point.getX() < minX) {
                    minX = point.getX();
                }
                if (point.getY() < minY) {
                    minY = point.getY();
                }
                if (point.getX() > maxX) {
                    maxX = point.getX();
                }
                if (point.getY() > maxY) {
                    maxY = point.getY();
                }
            }

            return factorAnnotationPosition(((minX + maxX) / 2), ((minY + maxY) / 2), imageWidth, imageHeight);
        }
    }

    /**
     * One sampled point of a freehand stroke. The start flag marks where a new segment begins
     * within the same stroke.
     */
    @SuppressWarnings("unused")
    public static class DrawPoint implements Serializable {
        /**
         * Passed to MathUtils.formatFloat for both coordinates on construction.
         */
        private static final int PRECISION = 1;
        @SerializedName("x")
        protected float mX;
        @SerializedName("y")
        protected float mY;
        @SerializedName("start_point")
        protected Boolean mIsStartPoint;

        /**
         * Coordinates are passed through formatFloat once, here. Later scale and crop write raw
         * products back into mX and mY without that step.
         */
        public DrawPoint(float x, float y, boolean isStartPoint) {
            mX = MathUtils.formatFloat(x, PRECISION);
            mY = MathUtils.formatFloat(y, PRECISION);

            // A false flag leaves the field null instead of storing false; isStartPoint reads null
            // as false, so both cases behave the same.
            if (isStartPoint) {
                mIsStartPoint = true;
            }
        }

        public float getX() {
            return mX;
        }

        public float getY() {
            return mY;
        }

        public boolean isStartPoint() {
            return mIsStartPoint != null && mIsStartPoint;
        }

        /**
         * Uses Android's screen axes, where y grows downward, so a larger y means lower on the
         * image.
         */
        public boolean isBelow(DrawPoint other) {
            return getY() > other.getY();
        }

        public boolean isToLeft(DrawPoint other) {
            return getX() < other.getX();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 37)
                    .append(mX)
                    .append(mY)
                    .append(mIsStartPoint)
                    .toHashCode();
        }
    }

    /**
     * An arrow is a single Line; the head is the pointed end and serves as the anchor.
     */
    @SuppressWarnings("unused")
    public static class ArrowRequestModel extends AnnotationRequestModel {
        @SerializedName("line")
        private Line mLine;

        /**
         * Takes head first but stores tail first, matching Line's constructor order.
         */
        public ArrowRequestModel(int zPosition, int layer, PointF head, PointF tail, int colorCode, int originalImageWidth, int originalImageHeight) {
            super(zPosition, layer, colorCode, originalImageWidth, originalImageHeight);
            mLine = new Line(tail, head);
        }

        public PointF getHead() {
            return mLine.getHead();
        }

        public PointF getTail() {
            return mLine.getTail();
        }

        @Override
        protected void scale(float multiplication) {
            mLine.scale(multiplication);
        }

        @Override
        protected void crop(float scaleX, float scaleY, Rect rect) {
            mLine.crop(scaleX, scaleY, rect);
        }

        @Override
        public <T, S, Z> T acceptVisitor(IAnnotationsVisitor<T, S, Z> visitor, S obj, Z ever) {
            return visitor.visit(this, obj, ever);
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 37)
                    .append(mLine)
                    .toHashCode();
        }

        @Override
        public PointF getAnnotationPosition(int imageWidth, int imageHeight) {
            return factorAnnotationPosition(mLine.mHeadX, mLine.mHeadY, imageWidth, imageHeight);
        }
    }

    /**
     * Shared base for every shape. Sorting uses z-position, visitors use acceptVisitor, and
     * display mapping uses the recorded image size in factorAnnotationPosition.
     */
    public static abstract class AnnotationRequestModel implements Serializable,
            Comparable<AnnotationRequestModel>, AnnotationPositionProvider {
        /**
         * The JSON key is "position", but the value is the z-order read by getZPosition and
         * compareTo.
         */
        @SerializedName("position")
        private int mPosition;
        @SerializedName("layer")
        private int mLayer;
        @SerializedName("color")
        private int mColor;
        /**
         * Stored as double but always set from and read back as int, so the getters cast it.
         */
        @SerializedName("original_image_width")
        private double mOriginalImageWidth;
        @SerializedName("original_image_height")
        private double mOriginalImageHeight;

        /**
         * originalImageWidth and originalImageHeight are the pixel size the coordinates were
         * recorded against; both later serve as divisors in transform and
         * factorAnnotationPosition.
         */
        protected AnnotationRequestModel(int position, int layer, int colorCode, int originalImageWidth, int originalImageHeight) {
            mPosition = position;
            mLayer = layer;
            mColor = colorCode;
            mOriginalImageWidth = originalImageWidth;
            mOriginalImageHeight = originalImageHeight;
        }

        protected abstract void scale(float scale);

        protected abstract void crop(float scaleX, float scaleY, Rect rect);

        public abstract <T, S, Z> T acceptVisitor(IAnnotationsVisitor<T, S, Z> visitor, S obj, Z ever);

        public int getZPosition() {
            return mPosition;
        }

        public int getLayer() {
            return mLayer;
        }

        public void setLayer(int layer) {
            mLayer = layer;
        }

        public int getColor() {
            return mColor;
        }

        public void setColor(int color) {
            mColor = color;
        }

        public int getOriginalImageWidth() {
            return (int) mOriginalImageWidth;
        }

        public void setOriginalImageHeight(int height) {
            mOriginalImageHeight = height;
        }

        public void setOriginalImageWidth(int width) {
            mOriginalImageWidth = width;
        }

        public int getOriginalImageHeight() {
            return (int) mOriginalImageHeight;
        }

        /**
         * Subtraction gives ascending z-order; equal z-positions compare as 0, and the stable sort
         * in getAllAnnotations keeps them in list order.
         */
        @Override
        public int compareTo(AnnotationRequestModel other) {
            return mPosition - other.mPosition;
        }

        // Rescales to the new image width, then maps the coordinates into the crop rectangle.
        public void transform(int imageOriginWidth, int croppedImageWidth, int croppedImageHeight, Rect cropRect) {
            // Only widths are compared, so one factor scales both axes. Example: recorded width
            // 1000, new width 2000 → ratio 2.
            float scaleRatio = imageOriginWidth / (float) getOriginalImageWidth();
            // cropRect is in the coordinates of the image after rescaling, since scale runs before
            // crop. Example: crop 100..1100 into 500 px gives scaleX 0.5.
            float scaleX = croppedImageWidth / (float) (cropRect.right - cropRect.left);
            float scaleY = croppedImageHeight / (float) (cropRect.bottom - cropRect.top);
            // The order matters: scaling first puts coordinates in the same space as cropRect.
            // Example: (300, 200) → (600, 400) → ((600−100)×0.5, (400−50)×0.5) = (250, 175) with
            // crop top 50 and scaleY 0.5.
            scale(scaleRatio);
            crop(scaleX, scaleY, cropRect);
            // The recorded size now matches the cropped output, so later factorAnnotationPosition
            // calls scale from that size.
            setOriginalImageWidth(croppedImageWidth);
            setOriginalImageHeight(croppedImageHeight);
        }

        /**
         * The base returns null, and none of the models in this class override it.
         */
        public CanvasUtils.VectorPointerAngle getAnnotationPointerAngle() {
            return null;
        }

        /**
         * Converts recorded coordinates to a target size, one ratio per axis. Example: recorded
         * 1000×500, target 500×250, point (400, 100) → (200, 50).
         */
        PointF factorAnnotationPosition(float x, float y, int imgWidth, int imgHeigth) {
            float widthRatio = (float) imgWidth / (float) getOriginalImageWidth();
            float heightRatio = (float) imgHeigth / (float) getOriginalImageHeight();
            return new PointF(x * widthRatio, y * heightRatio);
        }
    }

    /**
     * Base for both icon kinds: a bounding rectangle plus three rotation values. Scaling and
     * cropping change only the rectangle.
     */
    public static abstract class AbsIconRequestModel extends AnnotationRequestModel {
        @SerializedName("rect")
        private RectBounds mRect;
        @SerializedName("rotation")
        private float mRotation;
        @SerializedName("rotationX")
        private float mRotationX;
        @SerializedName("rotationY")
        private float mRotationY;

        /**
         * The rectangle is copied into RectBounds; the rotation values are stored as given and are
         * kept through every later transform.
         */
        public AbsIconRequestModel(int zPosition, int layer, int colorCode, RectF rect, float rotation,
                                   float rotationX, float rotationY, int originalImageWidth, int originalImageHeight) {
            super(zPosition, layer, colorCode, originalImageWidth, originalImageHeight);
            mRect = new RectBounds(rect);
            mRotation = rotation;
            mRotationX = rotationX;
            mRotationY = rotationY;
        }

        public RectF createRect() {
            return mRect.getRect();
        }

        public float getRotation() {
            return mRotation;
        }

        public float getRotationY() {
            return mRotationY;
        }

        public float getRotationX() {
            return mRotationX;
        }

        /**
         * Builds a new Rotation on each call from the three stored values.
         */
        public Rotation getRotationModel() {
            return new Rotation(mRotation, mRotationX, mRotationY);
        }

        /**
         * Only the rectangle is scaled; mRotation, mRotationX and mRotationY keep their values.
         */
        @Override
        protected void scale(float multiplication) {
            mRect.scale(multiplication);
        }

        @Override
        protected void crop(float scaleX, float scaleY, Rect rect) {
            mRect.crop(scaleX, scaleY, rect);
        }

        /**
         * Anchors on the rectangle's centre, computed the same way as for squares.
         */
        @Override
        public PointF getAnnotationPosition(int imageWidth, int imageHeight) {
            float x = (mRect.mLeft + mRect.mRight) / 2f;
            float y = (mRect.mBottom + mRect.mTop) / 2f;
            return factorAnnotationPosition(x, y, imageWidth, imageHeight);
        }
    }

    /**
     * An icon chosen by numeric id, with the id read from the "staticIconId" key.
     */
    public static class StaticIconRequestModel extends AbsIconRequestModel {
        /**
         * Read only from the "iconId" key; the constructor never sets it and no getter exposes it.
         */
        @Deprecated
        @SerializedName("iconId")
        private int mOldIconId;
        @SerializedName("staticIconId")
        private int mIconId;

        public StaticIconRequestModel(int zPosition, int layer, int colorCode, RectF rect, float rotation,
                                      float rotationX, float rotationY, int iconId, int originalImageWidth, int originalImageHeight) {
            super(zPosition, layer, colorCode, rect, rotation, rotationX, rotationY, originalImageWidth, originalImageHeight);
            mIconId = iconId;
        }

        public int getIconId() {
            return mIconId;
        }

        @Override
        public <T, S, Z> T acceptVisitor(IAnnotationsVisitor<T, S, Z> visitor, S obj, Z ever) {
            return visitor.visit(this, obj, ever);
        }

        /**
         * Hashes only the icon id, so the same static icon at different places gives the same
         * hash.
         */
        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 37)
                    .append(mIconId)
                    .toHashCode();
        }
    }

    /**
     * An icon loaded from a URL; getIconAnnotationsUrls in Annotations collects these URLs.
     */
    public static class IconRequestModel extends AbsIconRequestModel {
        @SerializedName("url")
        private String mUrl;

        public IconRequestModel(int zPosition, int layer, int colorCode, RectF rect, float rotation, float rotationX, float rotationY, String url, int originalImageWidth, int originalImageHeight) {
            super(zPosition, layer, colorCode, rect, rotation, rotationX, rotationY, originalImageWidth, originalImageHeight);
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }

        @Override
        public <T, S, Z> T acceptVisitor(IAnnotationsVisitor<T, S, Z> visitor, S obj, Z ever) {
            return visitor.visit(this, obj, ever);
        }

        /**
         * Hashes only the URL, so every icon with the same URL hashes the same regardless of
         * position or rotation.
         */
        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 37)
                    .append(mUrl)
                    .toHashCode();
        }
    }
}
