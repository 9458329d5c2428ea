package com.talsatra.common.quickBlox.messages.image;

import android.text.TextUtils;

import com.google.android.gms.common.util.CollectionUtils;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility class to work with message annotations.
 */
public class AnnotationUtils {

    /**
     * Remove all empty layers of the message. This affects annotations and descriptions,
     * which are shifted down to fill the gaps.
     */
    public static void removeEmptyLayers(ImageChatMessage message) {

        removeEmptyLayers(message.getAnnotationsInfo(),
                message.getAnnotationsLayersDescriptions());
    }

    /**
     * Both maps are edited in place, and either may be null. Every layer from 0 up to the highest
     * key in either map is checked.
     */
    public static void removeEmptyLayers(AnnotationsInfo info, Map<Integer, String> descriptions) {

        // 0. difficult to choose what map to remove - it could contain any layer, so go through
        // all available layers, and check if it is exists or not.

        final Map<Integer, List<AnnotationsInfo.AnnotationRequestModel>> annotations =
                info == null ? null : info.getAnnotations().getLayerToAnnotationsMapping();
        final int maximum = getMaximumLayer(annotations, descriptions);
        removeEmptyLayers(annotations, descriptions, maximum);
    }

    private static int getMaximumLayer(
            Map<Integer, List<AnnotationsInfo.AnnotationRequestModel>> annotations,
            Map<Integer, String> descriptions) {

        // Starting at 0 means null or empty maps still give maximum 0, so layer 0 is always
        // checked.
        int descriptionLayer = 0;
        if (descriptions != null && !descriptions.isEmpty()) {

            // Copies into a TreeMap to find the highest key without changing the caller's map.
            descriptionLayer = new TreeMap<>(descriptions).lastKey();
        }

        if (annotations != null && !annotations.isEmpty()) {

            // The layer mapping must be a TreeMap, because its lastKey is the highest annotated
            // layer.
            int annotationLayer =
                    ((TreeMap<Integer, List<AnnotationsInfo.AnnotationRequestModel>>) annotations).lastKey();
            return Math.max(descriptionLayer, annotationLayer);
        }

        return descriptionLayer;
    }

    private static void removeEmptyLayers(
            Map<Integer, List<AnnotationsInfo.AnnotationRequestModel>> annotations,
            Map<Integer, String> descriptions, int maximum) {

        int removedCount = 0;
        // Example: descriptions {0:"a", 1:"", 2:"c"} with no annotations. Layer 1 is removed, so
        // removedCount becomes 1, and "c" then moves from layer 2 to layer 1.
        for (int layer = 0; layer <= maximum; layer++) {

            String description = descriptions == null ? null : descriptions.get(layer);
            List<AnnotationsInfo.AnnotationRequestModel> annotation =
                    annotations == null ? null : annotations.get(layer);

            // A layer counts as empty only when it has neither description text nor annotations.
            if (TextUtils.isEmpty(description) && CollectionUtils.isEmpty(annotation)) {

                safeRemoveDescription(descriptions, layer);
                removedCount += 1;

                continue;
            }

            // Layers are visited in ascending order. The target layer (layer minus removedCount)
            // has therefore already been cleared or moved away, so nothing is overwritten.
            if (removedCount > 0) {

                int offsetLayer = layer - removedCount;

                updateDescriptions(descriptions, description, layer, offsetLayer);
                updateAnnotations(annotation, offsetLayer);
            }
        }
    }

    /**
     * Remove from map if any only.
     *
     * @param descriptions map to remove description from
     * @param layer        layer to remove description with
     */
    private static void safeRemoveDescription(Map<Integer, String> descriptions, int layer) {
        if (descriptions != null) {
            descriptions.remove(layer);
        }
    }

    private static void updateDescriptions(Map<Integer, String> descriptions, String description,
                                           int oldLayer, int offsetLayer) {
        // A null description has nothing to move. An empty description still moves when its layer
        // has annotations.
        if (description != null) {

            descriptions.remove(oldLayer);
            descriptions.put(offsetLayer, description);
        }
    }

    /**
     * Each annotation stores its own layer number, so every one is relabelled to the shifted
     * layer.
     */
    private static void updateAnnotations(
            List<AnnotationsInfo.AnnotationRequestModel> annotations, int offsetLayer) {
        if (!CollectionUtils.isEmpty(annotations)) {

            for (AnnotationsInfo.AnnotationRequestModel annotation : annotations) {

                annotation.setLayer(offsetLayer);
            }
        }
    }
}
