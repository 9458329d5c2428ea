/*
 * Renders lists of annotation request models onto transparent ARGB bitmaps: merged into one PNG in
 * the cache folder, returned as one bitmap, or drawn as one bitmap per annotation. The file and
 * separate-image entry points first collect the distinct icon URLs and load them through
 * ImageManager when there are any. They then pass the loaded bitmaps to a renderer. Rendering asks
 * each model to accept this factory as a visitor. The matching visit method configures the shared
 * drawer for that annotation type, scaled by the ratio of target size to the model's original
 * image size, and returns it for drawing. File and separate renders run on one background thread
 * and report back on the main thread.
 */
package com.talsatra.common.views.annotations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.talsatra.common.knowledge.offline.manager.KnowledgeOfflineManager;
import com.talsatra.common.quickBlox.messages.image.AnnotationsInfo;
import com.talsatra.common.utils.CanvasUtils;
import com.talsatra.common.utils.FileUtils;
import com.talsatra.common.utils.ImageManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.ScreenUtils;
import com.talsatra.common.utils.s3uploader.BitmapUtil;
import com.talsatra.common.views.annotations.models.ArAnnotationItem;
import com.talsatra.common.views.annotations.models.DrawingPath;
import com.talsatra.common.views.annotations.spatial.SpatialTextNodeAnnotationCanvasDrawer;
import com.talsatra.fieldbitcommon.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Generates the image that contains all annotations of a {@link AnnotationsInfo} object,
 * can generate the image and save it to the cache folder or simply return a drawn image on canvas
 */
public class AnnotationsImageFactory
        implements AnnotationsInfo.IAnnotationsVisitor<AbsAnnotationCanvasDrawer, PointF, Map<String, Bitmap>> {

    private static final String LOG_TAG = "AnnotationsImageFactory";

    private static final String FILE_NAME_FORMAT = "annotations%s";

    /**
     * Lazily created by getInstance on its first call and reused afterwards, so every caller
     * shares the same drawers, executor and handler.
     */
    private static AnnotationsImageFactory msInstance;

    /**
     * Bound to the main looper; used to deliver file and separated-annotation results on the main
     * thread whichever thread rendered them.
     */
    private final Handler mHandler;

    /**
     * A single worker thread, so queued file and separated renders run one at a time in the order
     * they were submitted.
     */
    private final ExecutorService mExecutor;

    /**
     * One drawer instance per annotation type, reused for every annotation. A visit method
     * overwrites the drawer's properties and returns it, so each visit must be followed by its
     * draw before the next visit of the same type. This is why all rendering below holds the lock
     * on this factory.
     */
    private final SquareAnnotationCanvasDrawer SQUARE_DRAWER = new SquareAnnotationCanvasDrawer();
    private final CircleAnnotationCanvasDrawer CIRCLE_DRAWER = new CircleAnnotationCanvasDrawer();
    private final ArrowAnnotationCanvasDrawer ARROW_DRAWER = new ArrowAnnotationCanvasDrawer();
    private final NoteAnnotationCanvasDrawer NOTE_DRAWER = new NoteAnnotationCanvasDrawer();
    private final FreeDrawAnnotationCanvasDrawer FREE_DRAW_DRAWER = new FreeDrawAnnotationCanvasDrawer();
    private final IconAnnotationCanvasDrawer ICON_DRAWER = new IconAnnotationCanvasDrawer();
    private final SpatialTextNodeAnnotationCanvasDrawer SPATIAL_NODE_DRAWER = new SpatialTextNodeAnnotationCanvasDrawer();

    /**
     * Use a {@link SparseIntArray} that contains the ids matching, this will represent what drawable
     * to use for every id
     */
    private static final SparseIntArray ICON_ID_TO_RES_ID = new SparseIntArray(){{
        // Only static icon id 0 is mapped. SparseIntArray.get returns 0 for any other id, so an
        // unknown id yields resource id 0.
        put(0, R.drawable.fast_ar_annotation);
    }};

    /**
     * Private so instances come only from getInstance.
     */
    private AnnotationsImageFactory() {
        mHandler = new Handler(Looper.getMainLooper());
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public static AnnotationsImageFactory getInstance() {
        if (msInstance == null) {
            msInstance = new AnnotationsImageFactory();
        }
        return msInstance;
    }


    /**
     * Same flow as the id-based overload, except that the cache file is looked up and written
     * under the caller's cacheFileName instead of a name built from the id. The id is then used
     * only in log lines.
     */
    public void createAnnotationsImageFile(final String id,
                                           final int width,
                                           final int height,
                                           final List<AnnotationsInfo.AnnotationRequestModel> annotationsRequestModels,
                                           final boolean tryLoadingOfflineIcons,
                                           String cacheFileName, final IOnAnnotationImageCreatedListener listener) {
        // The existence check runs on the caller's thread. A hit skips rendering entirely and only
        // posts the cached file to the listener.
        File existingFile = FileUtils.getImageFileOnCacheFolder(cacheFileName, Bitmap.CompressFormat.PNG);
        if (existingFile.exists()) {
            Log.d(LOG_TAG, "createAnnotationsImageFile() id= " + id + ", Found in cache");
            notifyOnCreationDone(existingFile, listener);
        } else {
            final String[] iconUrls = getIconAnnotationsUrls(annotationsRequestModels, tryLoadingOfflineIcons);
            // With no icon URLs, rendering starts at once with an empty bitmap map. Otherwise it
            // waits for ImageManager to finish loading the icons.
            if (iconUrls.length > 0) {
                loadIconsAndCreateAnnotationsImageFile(id, width, height, annotationsRequestModels, listener,
                                                       existingFile, iconUrls);
            } else {
                createAnnotationsImageFile(id, width, height, annotationsRequestModels, listener, existingFile,
                                           new HashMap<String, Bitmap>());
            }
        }
    }

    /**
     * Generate the annotation image file, if already exists no generation of file will be made, called if the
     * annotation object has changed (after the user finished annotating) or that the cache has been removed
     * means generate the annotations image file.
     *
     * @param id                           the annotation id to write to
     * @param width                        the width the new image should be drawn to
     * @param height                       the height the new image should be drawn to
     * @param annotationsRequestModels     the collection of annotations to draw on the image file
     * @param listener                     the interface to notify listener the file is ready to use.
     */
    public void createAnnotationsImageFile(final String id, final int width, final int height, final List<AnnotationsInfo.AnnotationRequestModel> annotationsRequestModels,
            final IOnAnnotationImageCreatedListener listener) {
        // Uses online icon URLs only; offline copies are not consulted.
        createAnnotationsImageFile(id, width, height, annotationsRequestModels, false, listener);
    }

    /**
     * Generate the annotation image file, if already exists no generation of file will be made, called if the
     * annotation object has changed (after the user finished annotating) or that the cache has been removed
     * means generate the annotations image file.
     *
     * @param id                           the annotation id to write to
     * @param width                        the width the new image should be drawn to
     * @param height                       the height the new image should be drawn to
     * @param annotationsRequestModels     the collection of annotations to draw on the image file
     * @param tryLoadingOfflineIcons       for icons that should be loaded from offline
     * @param listener                     the interface to notify listener the file is ready to use.
     */
    public void createAnnotationsImageFile(final String id, final int width, final int height, final List<AnnotationsInfo.AnnotationRequestModel> annotationsRequestModels, final boolean tryLoadingOfflineIcons,
            final IOnAnnotationImageCreatedListener listener) {
        // The cache name is FILE_NAME_FORMAT applied to the id, e.g. id "42" gives "annotations42"
        // with the PNG extension chosen by FileUtils. Once that file exists, later calls with the
        // same id reuse it without redrawing.
        File extractingFile = FileUtils.getImageFileOnCacheFolder(String.format(FILE_NAME_FORMAT, id), Bitmap.CompressFormat.PNG);
        if (extractingFile.exists()) {
            Log.d(LOG_TAG, "createAnnotationsImageFile() id= " + id + ", Found in cache");
            notifyOnCreationDone(extractingFile, listener);
        } else {
            final String[] iconUrls = getIconAnnotationsUrls(annotationsRequestModels, tryLoadingOfflineIcons);
            if (iconUrls.length > 0) {
                loadIconsAndCreateAnnotationsImageFile(id, width, height, annotationsRequestModels, listener,
                                                       extractingFile, iconUrls);
            } else {
                createAnnotationsImageFile(id, width, height, annotationsRequestModels, listener, extractingFile, new HashMap<String, Bitmap>());
            }
        }
    }

    /**
     * Will generate separated annotation image for every annotation, where every image has
     * the same size of the original image, only contains the annotation drawn on transparent canvas,
     * @param originalWidth the width of the original image
     * @param originalHeight the height of the original image
     * @param annotationsRequestModels one or more annotations to draw to bitmap separately.
     * @param listener the listener to send the new drawn annotation on with the result.
     */
    public void createSeparateAnnotations(final int originalWidth, final int originalHeight, final List<AnnotationsInfo.AnnotationRequestModel> annotationsRequestModels,
            final OnSeparatedAnnotationsGeneratedListener  listener) {
        // Always uses the online URLs; offline icon copies are not looked up for separated
        // annotations.
        String[] iconUrls = getIconAnnotationsUrls(annotationsRequestModels);
        if (iconUrls.length > 0) {
            loadIconsAndCreateSeparatedAnnotations(originalWidth, originalHeight, annotationsRequestModels, listener, iconUrls);
        } else {
            // An immutable empty map is enough here because the renderer only reads from it.
            createSeparatedAnnotations(originalWidth, originalHeight, annotationsRequestModels, listener, Collections.<String, Bitmap>emptyMap());
        }
    }

    /**
     * Draws synchronously on the caller's thread and calls the listener directly from that thread,
     * with no icon loading and an empty bitmap map.
     */
    public void cerateAnnotationsImage(final int originalWidth, final int originalHeight, final List<AnnotationsInfo.AnnotationRequestModel> annotationsRequestModels,
            final IOnAnnotationImageCreatedListenerWithBitmap listener) {
        createAnnotationsImage(originalWidth, originalHeight, annotationsRequestModels, listener,new HashMap<String, Bitmap>());
    }

    private void loadIconsAndCreateAnnotationsImageFile(final String id, final int width, final int height, final List<AnnotationsInfo.AnnotationRequestModel> annotationsRequestModels, final IOnAnnotationImageCreatedListener listener,
            final File extractingFile, final String[] iconUrls) {
        Log.d(LOG_TAG, "loadIconsAndCreateAnnotationsImageFile() id= " + id + ", Found icons, icons to load: " + iconUrls.length);
        // Rendering is chained from the load callback, so the image is built only after every
        // requested icon load has reported back. The map handed over is keyed by the same URL
        // strings that were requested.
        ImageManager.loadImages(new ImageManager.IMultipleImagesLoadingListener() {
            @Override
            public void onImagesDoneLoading(Map<String, Bitmap> imagesAsBitmaps) {
                Log.d(LOG_TAG, "loadIconsAndCreateAnnotationsImageFile.onImagesDoneLoading() id= " + id + ", Done loading icons, Constructing image");
                createAnnotationsImageFile(id, width, height, annotationsRequestModels, listener, extractingFile, imagesAsBitmaps);
            }
        }, iconUrls);
    }

    private void loadIconsAndCreateSeparatedAnnotations(final int originalWidth, final int originalHeight, final List<AnnotationsInfo.AnnotationRequestModel> annotationsRequestModels,
            final OnSeparatedAnnotationsGeneratedListener listener, final String[] iconUrls) {
        Log.d(LOG_TAG, "loadIconsAndCreateSeparatedAnnotations(), Found icons, icons to load: " + iconUrls.length);
        // Same chaining as the file path: separated rendering starts only from the load-done
        // callback.
        ImageManager.loadImages(new ImageManager.IMultipleImagesLoadingListener() {
            @Override
            public void onImagesDoneLoading(Map<String, Bitmap> imagesAsBitmaps) {
                Log.d(LOG_TAG, "loadIconsAndCreateSeparatedAnnotations.onImagesDoneLoading(), Done loading icons, Constructing annotations");
                createSeparatedAnnotations(originalWidth, originalHeight, annotationsRequestModels, listener, imagesAsBitmaps);
            }
        }, iconUrls);
    }

    public void createEmptyImageFile(final IOnAnnotationImageCreatedListener listener){
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Uses a fixed cache name and skips the existence check, so each call rewrites the
                // same 640x480 fully transparent PNG before notifying.
                File extractingFile = FileUtils.getImageFileOnCacheFolder(String.format(FILE_NAME_FORMAT, "emptyImage"), Bitmap.CompressFormat.PNG);
                Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
                bitmap.setDensity(Bitmap.DENSITY_NONE);
                FileUtils.createFile(extractingFile);
                BitmapUtil.writeBitmapToFile(bitmap, extractingFile, Bitmap.CompressFormat.PNG);
                notifyOnCreationDone(extractingFile, listener);
            }
        });
    }

    /**
     * Bitmap-returning variant of the file renderer. Annotations are drawn in list order onto one
     * transparent bitmap of the target size, so later annotations paint over earlier ones.
     */
    private void createAnnotationsImage(final int originalWidth, final int originalHeight, final List<AnnotationsInfo.AnnotationRequestModel> annotationsRequestModels, IOnAnnotationImageCreatedListenerWithBitmap listener, Map<String, Bitmap> loadedBitmaps) {
        Bitmap bitmap;
        Log.d(LOG_TAG, "createAnnotationsImage() imageWidth: " + originalWidth + " imageHeight: " + originalHeight );
        bitmap = Bitmap.createBitmap(originalWidth, originalHeight, Bitmap.Config.ARGB_8888);
        bitmap.setDensity(Bitmap.DENSITY_NONE);
        Canvas c = new Canvas(bitmap);

        // The layer-number flag is static and shared by every drawer, so it is cleared before each
        // render. Layer labels then never appear in generated images.
        AbsAnnotationCanvasDrawer.setDrawLayerNumber(false);

        // Holds the factory lock while visiting and drawing, because the shared drawers may also
        // be in use on the executor thread.
        synchronized (this) {
            for (AnnotationsInfo.AnnotationRequestModel anAnnotationsInfo : annotationsRequestModels) {
                // Each model carries the size of the image it was annotated on. The factor maps
                // its coordinates onto this bitmap.
                PointF sizeFactor = getSizeFactor(anAnnotationsInfo.getOriginalImageWidth(), anAnnotationsInfo.getOriginalImageHeight(), originalWidth, originalHeight);
                AbsAnnotationCanvasDrawer drawer = anAnnotationsInfo.acceptVisitor(this, sizeFactor,loadedBitmaps);
                // Scale the annotation thickness by the image width relative to the screen width
                drawer.setAnnotationThicknessFactor((float) originalWidth / ScreenUtils.getScreenSize().x);
                drawer.drawOnCanvas(c);
            }
            // Resets the shared icon drawer once the batch is done.
            ICON_DRAWER.clear();
        }
        listener.onAnnotationImageCreated(bitmap);
    }

    /**
     * Background render of the merged image. The bitmap is created and drawn on the executor
     * thread, then written as PNG to extractingFile, and the listener is notified on the main
     * thread.
     */
    private void createAnnotationsImageFile(final String id, final int originalWidth,
            final int originalHeight, final List<AnnotationsInfo.AnnotationRequestModel> annotationsRequestModels, final IOnAnnotationImageCreatedListener listener, final File extractingFile, final Map<String, Bitmap> loadedBitmaps) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                Log.d(LOG_TAG, "constructAnnotationsImageManually() id= " + id + ",Previous file not found ,constructing new one..");
                bitmap = Bitmap.createBitmap(originalWidth, originalHeight, Bitmap.Config.ARGB_8888);
                bitmap.setDensity(Bitmap.DENSITY_NONE);
                Canvas c = new Canvas(bitmap);

                // Cleared here as well, since another caller may have turned the shared static
                // flag on since the last render.
                AbsAnnotationCanvasDrawer.setDrawLayerNumber(false);

                synchronized (AnnotationsImageFactory.this) {
                    for (AnnotationsInfo.AnnotationRequestModel anAnnotationsInfo : annotationsRequestModels) {
                        PointF sizeFactor = getSizeFactor(anAnnotationsInfo.getOriginalImageWidth(), anAnnotationsInfo.getOriginalImageHeight(), originalWidth, originalHeight);
                        AbsAnnotationCanvasDrawer drawer = anAnnotationsInfo.acceptVisitor(AnnotationsImageFactory.this,sizeFactor, loadedBitmaps);
                        // Scale the annotation thickness by the image width relative to the screen width
                        drawer.setAnnotationThicknessFactor((float) originalWidth / ScreenUtils.getScreenSize().x);
                        drawer.drawOnCanvas(c);
                    }
                    ICON_DRAWER.clear();
                }
                // The file is created before the bitmap is written into it. Any failure inside
                // these FileUtils and BitmapUtil calls is not checked here, and the listener is
                // still notified afterwards.
                FileUtils.createFile(extractingFile);
                BitmapUtil.writeBitmapToFile(bitmap, extractingFile, Bitmap.CompressFormat.PNG);
                // Drops ImageManager's cache entry for this path after the rewrite, so a later
                // load of the path is not served an entry cached before the new PNG was written.
                ImageManager.removeItemFromCache(ImageManager.adjustLocalFileUriIfNeeded(extractingFile.getPath()));
                Log.d(LOG_TAG, "constructAnnotationsImageManually() id= " + id + ", Done constructing image");
                notifyOnCreationDone(extractingFile, listener);
            }
        });
    }

    /**
     * Produces one full-size transparent bitmap per model, each holding only that annotation,
     * paired with its model in an ArAnnotationItem. Order and size of the result match the input
     * list.
     */
    private void createSeparatedAnnotations(final int originalWidth, final int originalHeight, final List<AnnotationsInfo.AnnotationRequestModel> annotationsRequestModels,
            final OnSeparatedAnnotationsGeneratedListener listener, final Map<String, Bitmap> loadedBitmaps) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<ArAnnotationItem> result = new ArrayList<ArAnnotationItem>(annotationsRequestModels.size());
                for(AnnotationsInfo.AnnotationRequestModel model : annotationsRequestModels) {
                    // Logs the total count once per iteration, so the same number repeats for each
                    // model.
                    Log.d(LOG_TAG, "createSeparatedAnnotations(), found " + annotationsRequestModels.size() + " annotations");
                    Bitmap  bitmap = Bitmap.createBitmap(originalWidth, originalHeight, Bitmap.Config.ARGB_8888);
                    bitmap.setDensity(Bitmap.DENSITY_NONE);
                    Canvas c = new Canvas(bitmap);

                    AbsAnnotationCanvasDrawer.setDrawLayerNumber(false);

                    // The lock is taken per model rather than around the whole loop, so other
                    // renders can interleave between annotations.
                    synchronized (AnnotationsImageFactory.this) {
                        PointF sizeFactor = getSizeFactor(model.getOriginalImageWidth(), model.getOriginalImageHeight(), originalWidth, originalHeight);
                        AbsAnnotationCanvasDrawer drawer = model.acceptVisitor(AnnotationsImageFactory.this,sizeFactor, loadedBitmaps);
                        // Scale the annotation thickness by the image width relative to the screen width
                        drawer.setAnnotationThicknessFactor((float) originalWidth / ScreenUtils.getScreenSize().x);
                        // Anchors are explicitly turned off, which is the same as the one-argument
                        // drawOnCanvas.
                        drawer.drawOnCanvas(c,false);
                        ICON_DRAWER.clear();
                    }
                    result.add(new ArAnnotationItem(bitmap, model));
                }
                // The finished list is handed to the main thread in a single callback after all
                // models are drawn.
                mHandler.post(() -> listener.onSeparatedAnnotationsGenerated(result));
            }

        });
    }

    private String[] getIconAnnotationsUrls(final List<AnnotationsInfo.AnnotationRequestModel> annotationsRequestModels) {
        return getIconAnnotationsUrls(annotationsRequestModels, false);
    }

    /**
     * Collects the icon URLs to load, deduplicated by the HashSet, so two icons sharing one URL
     * load once. The array order is not the list order. Non-icon models are ignored, so an input
     * with no icons gives an empty array.
     */
    private String[] getIconAnnotationsUrls(final List<AnnotationsInfo.AnnotationRequestModel> annotationsRequestModels, boolean tryLoadingOfflineIcons) {
        Set<String> resultSet = new HashSet<String>();
        for(AnnotationsInfo.AnnotationRequestModel anAnnotationsInfo : annotationsRequestModels) {
            if (anAnnotationsInfo instanceof AnnotationsInfo.IconRequestModel) {
                String url = ((AnnotationsInfo.IconRequestModel)anAnnotationsInfo).getUrl();
                // When offline loading is requested and the icon's offline file exists, the file
                // URI replaces the online URL. The continue skips the online URL for that model.
                if(tryLoadingOfflineIcons) {
                    File offlineIcon = KnowledgeOfflineManager.getFullOfflineItemFile(
                            KnowledgeOfflineManager.getUriForAnnotationIcon(url));
                    if(offlineIcon.exists()) {
                        resultSet.add(Uri.fromFile(offlineIcon).toString());
                        continue;
                    }
                }
                // Empty or null URLs are not requested. Such an icon then finds no bitmap in the
                // loaded map.
                if (!TextUtils.isEmpty(url)) {
                    resultSet.add(url);
                }
            }
        }

        return resultSet.toArray(new String[resultSet.size()]);
    }

    private void notifyOnCreationDone(final File existingFile, final IOnAnnotationImageCreatedListener listener) {
        // Posts through the main-thread handler, so the listener runs on the main thread both for
        // cache hits and for fresh renders.
        mHandler.post(() -> listener.onAnnotationImageCreated(existingFile));
    }

    /**
     * Per-axis ratio of target size to annotated image size. For example, annotations made on a
     * 1080x1920 image drawn into a 540x960 bitmap give (0.5, 0.5). An original dimension of 0
     * gives an infinite factor.
     */
    private static PointF getSizeFactor(float originalWidth, float originalHeight, int imageWidth, int imageHeight) {
        return new PointF(imageWidth / originalWidth, imageHeight / originalHeight);
    }

    @Override
    public AbsAnnotationCanvasDrawer visit(AnnotationsInfo.SquareRequestModel model, PointF data, Map<String,Bitmap> loadedBitmaps) {
        // Scales the model's rect by the size factor on both axes before handing it to the shared
        // square drawer.
        SQUARE_DRAWER.updateProperties(model.getColor(), CanvasUtils.factorRect(model.createRect(), data));
        return SQUARE_DRAWER;
    }


    @Override
    public AbsAnnotationCanvasDrawer visit(AnnotationsInfo.CircleRequestModel model, PointF data, Map<String,Bitmap> loadedBitmaps) {
        // The radius is scaled by the horizontal factor only, so a non-uniform factor still yields
        // a circle rather than an ellipse.
        float factoredRadius = model.getRadius() * data.x;

        CIRCLE_DRAWER.updateProperties(model.getColor(), factoredRadius,
                                       CanvasUtils.factorPoint(model.getCenter(), data));


        return CIRCLE_DRAWER;
    }

    @Override
    public AbsAnnotationCanvasDrawer visit(AnnotationsInfo.ArrowRequestModel model, PointF data, Map<String,Bitmap> loadedBitmaps) {
        ARROW_DRAWER.updateProperties(model.getColor(), CanvasUtils.factorPoint(model.getHead(), data), CanvasUtils.factorPoint(model.getTail(), data));
        // Scale arrow head size and set factored size of the arrow head.
        float scale = (float) model.getOriginalImageWidth() / (float) ScreenUtils.getScreenSize().x;
        float headLength = ResourcesManager.getDimensionPixelSize(R.dimen.arrow_head_length) * scale;
        ARROW_DRAWER.setArrowHeadSize(CanvasUtils.factorSize(headLength, data));

        return ARROW_DRAWER;
    }

    @Override
    public AbsAnnotationCanvasDrawer visit(AnnotationsInfo.NoteRequestModel model, PointF data, Map<String,Bitmap> loadedBitmaps) {
        // Scale the note drawables and params to fit screen/saved image.
        NoteAnnotationCanvasDrawer.initScaledParams(data.x * model.getOriginalImageWidth() / 640f);
        // Equals the full target bitmap bounds, since each factor times the original size gives
        // the target size.
        RectF maxCanvasSizeForNote = new RectF(0, 0, data.x * model.getOriginalImageWidth(), data.y * model.getOriginalImageHeight());
        NOTE_DRAWER.updateProperties(model.getColor(), model.getText(),
                                     CanvasUtils.factorRect(model.getRect(), data),
                                     CanvasUtils.factorPoint(model.getHead(), data),
                                     CanvasUtils.factorPoint(model.getTail(), data),
                                     maxCanvasSizeForNote, noteSize -> {/*NO ACTION NEEDED*/});

        return NOTE_DRAWER;
    }


    @Override
    public AbsAnnotationCanvasDrawer visit(AnnotationsInfo.FreeDrawRequestModel model, PointF data, Map<String,Bitmap> loadedBitmaps) {
        DrawingPath path = new DrawingPath();
        // Passes the reciprocal of each size factor, unlike the other visits, which multiply by
        // it. For example, a factor of 0.5 hands 2 to addAllPoints.
        path.addAllPoints(model.getPoints(), 1f / data.x, 1f / data.y);
        FREE_DRAW_DRAWER.updateProperties(model.getColor(), path);

        return FREE_DRAW_DRAWER;
    }

    @Override
    public AbsAnnotationCanvasDrawer visit(AnnotationsInfo.IconRequestModel model, PointF data, Map<String,Bitmap> loadedBitmaps) {
        // The bitmap comes from the map loaded for this render, looked up by the model's URL first
        // and then by the offline file URI.
        ICON_DRAWER.updateProperties(getAnnotationIconBitmapFromMapForRequestModel(model, loadedBitmaps),
                CanvasUtils.factorRect(model.createRect(), data), model.getRotationModel());
        return ICON_DRAWER;
    }

    @Override
    public AbsAnnotationCanvasDrawer visit(AnnotationsInfo.StaticIconRequestModel model, PointF data, Map<String,Bitmap> loadedBitmaps) {
        // Static icons come from app resources through ICON_ID_TO_RES_ID rather than from the
        // loaded map, so they need no URL loading.
        Bitmap bitmap = getStaticIconBitmap(model.getIconId(), model.getColor());
        ICON_DRAWER.updateProperties(bitmap, CanvasUtils.factorRect(model.createRect(), data), model.getRotationModel());
        return ICON_DRAWER;
    }

    @Override
    public AbsAnnotationCanvasDrawer visit(AnnotationsInfo.SpatialNodeRequestModel model, PointF data, Map<String,Bitmap> loadedBitmaps) {
        // Uses the model's position on the image as is; no size factor is applied to it.
        SPATIAL_NODE_DRAWER.updateProperties(model.getColor(), model.getText(), model.getPositionOnImage());
        return SPATIAL_NODE_DRAWER;
    }

    private Bitmap getAnnotationIconBitmapFromMapForRequestModel(AnnotationsInfo.IconRequestModel model, Map<String, Bitmap> loadedBitmaps) {
        // The loaded map is keyed by whichever string was requested. If the online URL was
        // replaced by the offline file URI during collection, only the second lookup finds it.
        // Either lookup may return null.
        Bitmap bitmap = loadedBitmaps.get(model.getUrl());
        return bitmap == null ? loadedBitmaps.get(Uri.fromFile(KnowledgeOfflineManager.getFullOfflineItemFile(
                KnowledgeOfflineManager.getUriForAnnotationIcon(model.getUrl()))).toString()) : bitmap;
    }

    public Bitmap getStaticIconBitmap(int iconId, int color) {
        // Only the id is used to select the drawable.
        int iconBitmapResId = ICON_ID_TO_RES_ID.get(iconId);
        return ResourcesManager.getDrawableAsBitmap(iconBitmapResId);
    }

    /**
     * Called on the main thread with the cached or newly written PNG file.
     */
    public interface IOnAnnotationImageCreatedListener {
        void onAnnotationImageCreated(File annotationImageFile);
    }

    /**
     * Called on the thread that called cerateAnnotationsImage, with the merged bitmap.
     */
    public interface IOnAnnotationImageCreatedListenerWithBitmap {
        void onAnnotationImageCreated(Bitmap combinedAnnotationsImage);
    }

    /**
     * Called on the main thread with one item per input model, in input order.
     */
    public interface OnSeparatedAnnotationsGeneratedListener {
        void onSeparatedAnnotationsGenerated(List<ArAnnotationItem> newAnnotationItems);
    }
}
