/*
 * Maps feature name strings from the GSS session state to enum constants through a lookup table
 * built once when the enum class loads. Names it does not know resolve to UNSUPPORTED_FEATURE
 * rather than null.
 */
package com.renvevex.libballyhooj.gss.models.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum Feature {
    RECORDING("record_session"),
    GIVE_HELP_ON_PHOTO("give_help_on_photo"),
    PAN_ZOOM_ON_PHOTO("pan_zoom_on_photo"),
    THREE_PARTY_CALL("three_party_call"),
    DOC_SHARING("document_sharing"),
    TELESTRATION_ON_FIELD("telestration_on_field"),
    CALL_CENTER_MODE("call_center_mode"),
    UNSUPPORTED_FEATURE("unsupported_feature"),
    ENABLE_MESSAGING("enable_messaging"),
    SCREEN_SHARING("screen_sharing"),
    LIVE_CAPTIONS("live_captions");

    /**
     * Filled by the static block below from every constant's gssName, and only read after that.
     */
    private static final Map<String, Feature> featureMap = new HashMap<>();
    private final String gssName;

    static {
        for (Feature feature : Feature.values()) {
            featureMap.put(feature.gssName, feature);
        }
    }

    Feature(String gssName) {
        this.gssName = gssName;
    }

    public static Feature fromGssName(String gssName) {
        Feature feature = featureMap.get(gssName);
        // A null or unknown name, such as "foo", gives UNSUPPORTED_FEATURE, so callers never get
        // null back.
        return feature == null ? UNSUPPORTED_FEATURE : feature;
    }

    public static List<Feature> fromGssNames(List<String> gssNames) {
        // Keeps input order and length, so several unknown names give several UNSUPPORTED_FEATURE
        // entries. A null list throws NullPointerException.
        List<Feature> features = new ArrayList<>();
        for (String gssName : gssNames) {
            features.add(Feature.fromGssName(gssName));
        }
        return features;
    }
}
