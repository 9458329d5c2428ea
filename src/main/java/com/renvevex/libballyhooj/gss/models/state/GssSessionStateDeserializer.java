/*
 * Turns the loosely typed maps and Object arrays of a GSS session state into model objects. The
 * versioned entry points pick a layout or schema class from the schema version number and throw
 * IllegalStateException for versions they do not know. The other entry points read fixed keys, and
 * some of them fill defaults where a key is missing. Telestration parsing fans out to one private
 * helper per markup kind, and each element takes its id from the enclosing map key. All methods
 * are static and the class has no fields, so calls can come in any order.
 */
package com.renvevex.libballyhooj.gss.models.state;

import android.graphics.PointF;
import android.util.SparseArray;

import com.renvevex.libballyhooj.gss.models.ARArrow;
import com.renvevex.libballyhooj.gss.models.ARCurve;
import com.renvevex.libballyhooj.gss.models.ARPushPin;
import com.renvevex.libballyhooj.gss.models.Arrow;
import com.renvevex.libballyhooj.gss.models.OverlayImage;
import com.renvevex.libballyhooj.gss.models.Pointer;
import com.renvevex.libballyhooj.gss.models.PushPin;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.Telestration;
import com.renvevex.libballyhooj.gss.models.ZoomingCapable;
import com.renvevex.libballyhooj.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

final class GssSessionStateDeserializer {
    /**
     * The private constructor keeps the class from being instantiated, leaving it a holder for
     * static methods.
     */
    private GssSessionStateDeserializer() {
    }

    /**
     * Only schema versions 6 through 17 share this layout. Any other version, including a newer
     * one, logs and throws IllegalStateException. A missing mode fails while unboxing and a
     * missing pages map fails on keySet, both with NullPointerException.
     */
    static DocSharing deserializeDocSharing(int version, Map<String, Object> docMap) {
        switch (version) {
            case 17:
            case 16:
            case 15:
            case 14:
            case 13:
            case 12:
            case 11:
            case 10:
            case 9:
            case 8:
            case 7:
            case 6: {
                String uuid = (String) docMap.get("uuid");
                DocSharingMode mode = DocSharingMode.DOC_SHARING_OFF;

                // The cast unboxes through Integer, so mode must arrive as an Integer; a Long or
                // Double value throws ClassCastException.
                int modeNum = (int) docMap.get("mode");
                // Mode numbers 0, 1 and 2 map to OFF, NAVIGATION and MARKUP. Any other number,
                // such as 5, falls through and keeps the DOC_SHARING_OFF set above.
                switch (modeNum) {
                    case 0:
                        mode = DocSharingMode.DOC_SHARING_OFF;
                        break;
                    case 1:
                        mode = DocSharingMode.NAVIGATION_MODE;
                        break;
                    case 2:
                        mode = DocSharingMode.MARKUP_MODE;
                        break;
                }

                String presenter = (String) docMap.get("presenter");
                Integer currentPage = (Integer) docMap.get("current_page");
                Integer totalPages = (Integer) docMap.get("total_pages");

                SparseArray<String> pageMap = new SparseArray<>();
                Map pages = (Map) docMap.get("pages");
                for (Object keyObj: pages.keySet()) {
                    Map<String, Object> page = (Map<String, Object>) pages.get(keyObj);
                    // Page keys arrive as decimal strings and become int keys, so "3" becomes 3,
                    // and a key that is not a number throws NumberFormatException. String.valueOf
                    // turns a missing resource_id into the text "null" rather than a null value.
                    pageMap.put(Integer.parseInt((String)keyObj), String.valueOf(page.get("resource_id")));
                }

                // The showing map is handed on as it is, without type checks on its entries.
                Map showing = (Map) docMap.get("showing");

                return new DocSharing(uuid, mode, presenter, currentPage, totalPages, pageMap, showing);
            }
            default:
                Timber.e("doc_sharing is not supported in this version!");
                throw new IllegalStateException("Doc Sharing not supported in this version!");
        }
    }

    /**
     * Version ranges share one schema class: version 14 builds RoleSchema13 and version 9 builds
     * RoleSchema8. Each class gets the same name and params. Versions below 1 or above 17 fall out
     * of the switch and reach the throw.
     */
    static Role deserializeRole(int version, Map<String, Object> roleMap) {
        switch (version) {
            case 17:
            case 16:
                return new RoleSchema16((String) roleMap.get("name"), (Map<String, Object>) roleMap.get("params"));
            case 15:
            case 14:
            case 13:
                return new RoleSchema13((String) roleMap.get("name"), (Map<String, Object>) roleMap.get("params"));
            case 12:
            case 11:
            case 10:
            case 9:
            case 8:
                return new RoleSchema8((String) roleMap.get("name"), (Map<String, Object>) roleMap.get("params"));
            case 7:
            case 6:
            case 5:
                return new RoleSchema5((String) roleMap.get("name"), (Map<String, Object>) roleMap.get("params"));
            case 4:
                return new RoleSchema4((String) roleMap.get("name"), (Map<String, Object>) roleMap.get("params"));
            case 3:
                return new RoleSchema3((String) roleMap.get("name"), (Map<String, Object>) roleMap.get("params"));
            case 2:
                return new RoleSchema2((String) roleMap.get("name"), (Map<String, Object>) roleMap.get("params"));
            case 1:
                return new RoleSchema1((String) roleMap.get("name"), (Map<String, Object>) roleMap.get("params"));
        }
        throw new IllegalStateException("Unknown GSS schema version: " + version);
    }

    private static StateParticipant deserializeStateParticipant(Map<String, Object> participantMap) {
        // Both participant map builders come through here, so the rules for reading a participant
        // live in the factory, not in this class.
        GssSessionStateFactory factory = GssSessionStateFactory.getInstance();
        return factory.getStateParticipantFromMap(participantMap);
    }

    static Map<String, StateParticipant> deserializeStateParticipants(Map<String, Map<String, Object>> participantsMap) {
        // A null input map gives an empty map instead of null. The result is keyed by each
        // participant's own id, not by the keys of the input map, and two participants with the
        // same id make the collector throw IllegalStateException.
        return java8.util.Optional.ofNullable(participantsMap)
                .map(pt -> java8.util.stream.StreamSupport.stream(pt.values()))
                .orElse(java8.util.stream.RefStreams.empty())
                .map(GssSessionStateDeserializer::deserializeStateParticipant)
                .collect(java8.util.stream.Collectors.toMap(StateParticipant::getParticipantId, java8.util.function.Functions.identity()));
    }

    static Map<String, StateParticipant> getParticipantMap(Object[] participants) {
        // Each array element must be a participant Map. The result is keyed by participant id, as
        // in deserializeStateParticipants.
        return java8.util.stream.RefStreams.of(participants)
                .map(m -> (Map<String, Object>) m)
                .map(GssSessionStateDeserializer::deserializeStateParticipant)
                .collect(java8.util.stream.Collectors.toMap(StateParticipant::getParticipantId, java8.util.function.Functions.identity()));
    }

    static HLCallQuality deserializeCallQuality(Map<String, Object> callQualityMap) {
        // The map itself must not be null. A missing status gives 2 and a missing updated_by gives
        // an empty string, so an empty map becomes status 2 with updated-by "".
        final int status = (Integer) java8.util.Optional.ofNullable(callQualityMap.get("status")).orElse(2);
        final String updatedBy = (String) java8.util.Optional.ofNullable(callQualityMap.get("updated_by")).orElse("");

        return new HLCallQuality(status, updatedBy);
    }

    static ScreenSharing deserializeScreenSharing(Map<String, Object> screenSharingMap) {
        // status is an integer flag where only 1 means on: 1 gives true, while 0, 2 or a missing
        // status give false. A missing presenter becomes an empty string.
        final boolean status = (Integer) java8.util.Optional.ofNullable(screenSharingMap.get("status")).orElse(0) == 1;
        final String presenter = (String) java8.util.Optional.ofNullable(screenSharingMap.get("presenter")).orElse("");

        return new ScreenSharing(status, presenter);
    }

    static LastSharedVideo deserializeLastSharedVideo(Map<String, Object> lastSharedVideoMap) {
        // Unlike the other small parsers, this one leaves an absent helper or receiver as null,
        // because orElse(null) adds no default.
        final String helper = (String) java8.util.Optional.ofNullable(lastSharedVideoMap.get("helper")).orElse(null);
        final String receiver = (String) java8.util.Optional.ofNullable(lastSharedVideoMap.get("receiver")).orElse(null);

        return new LastSharedVideo(helper, receiver);
    }

    static ZoomingCapable deserializeZoomingCapable(Map<String, Object> zoomingCapableMap) {
        // available defaults to false, and min, max and step each default to 1 when missing or of
        // an unhandled type. So an empty map gives a zoom range of exactly 1 with a step of 1.
        final boolean available = (Boolean) java8.util.Optional.ofNullable(zoomingCapableMap.get("available")).orElse(false);
        final float min = getFloatValue(zoomingCapableMap.get("min"), 1f);
        final float max = getFloatValue(zoomingCapableMap.get("max"), 1f);
        final float step = getFloatValue(zoomingCapableMap.get("step"), 1f);

        return new ZoomingCapable(available, min, max, step);
    }

    /**
     * Accepts any of the three numeric boxes a decoded map may hold: Double 2.5 gives 2.5f and
     * Integer 3 gives 3.0f. Null, Long, String or any other type returns defaultValue instead of
     * throwing.
     */
    static float getFloatValue(Object value, float defaultValue) {
        if (value instanceof Double) {
            return ((Double) value).floatValue();
        } else if(value instanceof Integer) {
            return ((Integer) value).floatValue();
        } else if(value instanceof Float) {
            return (Float) value;
        }
        return defaultValue;
    }

    /**
     * Each of the eight markup kinds is optional, and a missing key is skipped. Within a kind, the
     * map key becomes the element's id and the value map supplies its fields. Kinds are added in a
     * fixed order: pointers, arrows, curves, push pins, overlay images, then the three AR kinds.
     */
    static Telestration deserializeTelestration(Map<String, Object> telestrationMap) {
        Telestration telestration = new Telestration();
        telestration.setId((String) telestrationMap.get("uuid"));
        Map<String, Object> pointers = (Map<String, Object>) telestrationMap.get("pointers");
        if (pointers != null) {
            for (Map.Entry<String, Object> m : pointers.entrySet()) {
                telestration.addPointer(deserializePointer(m.getKey(), (Map<String, Object>) m.getValue()));
            }
        }
        Map<String, Object> arrows = (Map<String, Object>) telestrationMap.get("arrows");
        if (arrows != null) {
            for (Map.Entry<String, Object> m : arrows.entrySet()) {
                telestration.addArrow(deserializeArrow(m.getKey(), (Map<String, Object>) m.getValue()));
            }
        }
        Map<String, Object> curves = (Map<String, Object>) telestrationMap.get("curves");
        if (curves != null) {
            for (Map.Entry<String, Object> m : curves.entrySet()) {
                telestration.addCurve(deserializeCurve(m.getKey(), (Map<String, Object>) m.getValue()));
            }
        }
        Map<String, Object> pushPins = (Map<String, Object>) telestrationMap.get("push_pins");
        if (pushPins != null) {
            for (Map.Entry<String, Object> m : pushPins.entrySet()) {
                telestration.addPushPin(deserializePushPin(m.getKey(), (Map<String, Object>) m.getValue()));
            }
        }
        Map<String, Object> overlayImages = (Map<String, Object>) telestrationMap.get("overlay_images");
        if (overlayImages != null) {
            for (Map.Entry<String, Object> m : overlayImages.entrySet()) {
                telestration.addOverlayImage(deserializeOverlayImage(m.getKey(), (Map<String, Object>) m.getValue()));
            }
        }
        Map<String, Object> arCurves = (Map<String, Object>) telestrationMap.get("ar_curves");
        if (arCurves != null) {
            for (Map.Entry<String, Object> m : arCurves.entrySet()) {
                telestration.addARCurve(deserializeARCurve(m.getKey(), (Map<String, Object>) m.getValue()));
            }
        }
        Map<String, Object> arArrows = (Map<String, Object>) telestrationMap.get("ar_arrows");
        if (arArrows != null) {
            for (Map.Entry<String, Object> m : arArrows.entrySet()) {
                telestration.addARArrow(deserializeARArrow(m.getKey(), (Map<String, Object>) m.getValue()));
            }
        }
        Map<String, Object> arPushPins = (Map<String, Object>) telestrationMap.get("ar_push_pins");
        if (arPushPins != null) {
            for (Map.Entry<String, Object> m : arPushPins.entrySet()) {
                telestration.addARPushPin(deserializeARPushPin(m.getKey(), (Map<String, Object>) m.getValue()));
            }
        }
        return telestration;
    }

    private static Pointer deserializePointer(String id, Map<String, Object> pointerMap) {
        Pointer pointer = new Pointer();
        pointer.setId(id);

        Object[] location = (Object[]) pointerMap.get("location");
        // location must be an array whose first two elements are Doubles. An Integer coordinate,
        // such as 1 instead of 1.0, throws ClassCastException, and the same holds for the other 2D
        // shape parsers below.
        pointer.setLocation(new PointF(((Double) location[0]).floatValue(), ((Double) location[1]).floatValue()));

        pointer.setColor((String) pointerMap.get("color"));
        pointer.setOwner((String) pointerMap.get("owner"));
        return pointer;
    }

    private static Arrow deserializeArrow(String id, Map<String, Object> arrowMap) {
        Arrow arrow = new Arrow();
        arrow.setId(id);

        Object[] start = (Object[]) arrowMap.get("start");
        Object[] end = (Object[]) arrowMap.get("end");

        arrow.setStart(new PointF(((Double) start[0]).floatValue(), ((Double) start[1]).floatValue()));
        arrow.setEnd(new PointF(((Double) end[0]).floatValue(), ((Double) end[1]).floatValue()));

        arrow.setZIndex((Integer) arrowMap.get("zindex"));

        arrow.setColor((String) arrowMap.get("color"));
        arrow.setOwner((String) arrowMap.get("owner"));
        return arrow;
    }

    private static com.renvevex.libballyhooj.gss.models.Curve deserializeCurve(String id, Map<String, Object> curveMap) {
        com.renvevex.libballyhooj.gss.models.Curve curve = new com.renvevex.libballyhooj.gss.models.Curve();
        curve.setId(id);

        Object[] points = (Object[]) curveMap.get("points");

        List<PointF> curvePoints = new ArrayList<>();
        // points is an array of [x, y] pairs with Double coordinates, converted in source order
        // into the curve's point list.
        for (Object o : points) {
            Object[] point = (Object[]) o;
            Double x = (Double) point[0];
            Double y = (Double) point[1];
            curvePoints.add(new PointF(x.floatValue(), y.floatValue()));
        }
        curve.setPoints(curvePoints);

        curve.setZIndex((Integer) curveMap.get("zindex"));

        curve.setColor((String) curveMap.get("color"));
        curve.setOwner((String) curveMap.get("owner"));
        return curve;
    }

    private static PushPin deserializePushPin(String id, Map<String, Object> pushPinMap) {
        PushPin pushPin = new PushPin();
        pushPin.setId(id);
        Object[] position = (Object[]) pushPinMap.get("position");

        pushPin.setPosition(new PointF(((Double) position[0]).floatValue(), ((Double) position[1]).floatValue()));

        pushPin.setZIndex((Integer) pushPinMap.get("zindex"));

        pushPin.setColor((String) pushPinMap.get("color"));
        pushPin.setOwner((String) pushPinMap.get("owner"));
        return pushPin;
    }

    private static OverlayImage deserializeOverlayImage(String id, Map<String, Object> overlayImageMap) {
        // fromMap builds the image from its own fields, and the id is set afterwards, so the
        // enclosing map key is the id that stays.
        OverlayImage oi = OverlayImage.Companion.fromMap(overlayImageMap);
        oi.setId(id);

        return oi;
    }

    private static ARCurve deserializeARCurve(String id, Map<String, Object> arCurveMap) {
        ARCurve arCurve = new ARCurve();
        arCurve.setId(id);
        // world_points is stored as the raw Object array, while the correction matrix is converted
        // to floats.
        arCurve.setPoints((Object[]) arCurveMap.get("world_points"));
        arCurve.setColor((String) arCurveMap.get("color"));
        arCurve.setOwner((String) arCurveMap.get("owner"));

        Object[] matrix = (Object[]) arCurveMap.get("correction_matrix");
        arCurve.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray(matrix));

        return arCurve;
    }

    private static ARArrow deserializeARArrow(String id, Map<String, Object> arArrowMap) {
        ARArrow arArrow = new ARArrow();
        arArrow.setId(id);

        Object[] vertices = (Object[]) arArrowMap.get("surface_vertices");
        // Surface vertices come as flat xyz values and are widened to xyzw, so 6 values become 8.
        arArrow.setVertices(deserializeVertices(vertices));
        arArrow.setColor((String) arArrowMap.get("color"));
        arArrow.setOwner((String) arArrowMap.get("owner"));

        Object[] matrix = (Object[]) arArrowMap.get("correction_matrix");
        arArrow.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray(matrix));

        return arArrow;
    }

    private static ARPushPin deserializeARPushPin(String id, Map<String, Object> arPushPinMap) {
        ARPushPin arPushPin = new ARPushPin();
        arPushPin.setId(id);
        arPushPin.setOwner((String) arPushPinMap.get("owner"));
        arPushPin.setColor((String) arPushPinMap.get("color"));
        arPushPin.setzIndex((Integer) arPushPinMap.get("zindex"));
        arPushPin.setPose(Utils.getFloatArrayFromObjectArray((Object[]) arPushPinMap.get("pose")));

        Object[] matrix = (Object[]) arPushPinMap.get("correction_matrix");
        arPushPin.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray(matrix));

        return arPushPin;
    }

    // Expands xyz triples into xyzw quadruples with w = 1
    static float[] deserializeVertices(Object[] vertices) {
        // Null or empty input gives an empty array rather than null, so callers can use the result
        // directly.
        if (vertices == null || vertices.length <= 0) {
            return new float[0];
        }
        // One extra slot is made for every three inputs: 6 values make room for 8 and 9 values for
        // 12. The input length is expected to be a multiple of three.
        float[] floatVertices = new float[vertices.length + vertices.length / 3];

        int i = 0;
        int shift = 0;
        while (i < vertices.length) {
            // Before input i is written, a write position that lands on the fourth slot of a group
            // of four gets the w value 1, and later writes shift one slot right. For
            // [x0,y0,z0,x1,y1,z1], i = 3 first writes 1 at slot 3, then x1 at slot 4.
            if ((i + shift) % 4 > 2) {
                floatVertices[i + shift] = 1;
                shift++;
            }

            // The cast goes through Double, so each input element must be a Double.
            floatVertices[i + shift] = (float)(double) vertices[i];
            i++;
        }
        // The loop checks for a w slot only before a write, so the last group's w is never written
        // inside it. This line sets it, for example slot 7 for six inputs.
        floatVertices[floatVertices.length - 1] = 1;
        return floatVertices;
    }
}
