package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.state.Feature;

import java.util.List;

/**
 * <p>Carries the current features together with the features that changed as part of the update.</p>
 */
public class FeaturesUpdatedEvent {

    private final List<Feature> features;
    private final List<Feature> changedFeatures;

    /**
     * Both lists are kept and returned as passed, with no copy. Changes made through either side
     * are visible to the other.
     */
    public FeaturesUpdatedEvent(List<Feature> features, List<Feature> changedFeatures) {
        this.features = features;
        this.changedFeatures = changedFeatures;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public List<Feature> getChangedFeatures() {
        return changedFeatures;
    }
}
