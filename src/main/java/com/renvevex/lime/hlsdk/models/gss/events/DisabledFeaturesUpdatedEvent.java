package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.state.Feature;

import java.util.Collections;
import java.util.List;

/**
 * <p>Fired when the disabled features list has changed.
 * Listen to this to track which features are disabled.</p>
 */
public class DisabledFeaturesUpdatedEvent {

    private final List<Feature> features;

    public DisabledFeaturesUpdatedEvent(List<Feature> features) {
        this.features = features;
    }

    /**
     * Returns a read-only view, not a copy, so later changes to the passed list still show
     * through. A null list makes this call throw.
     */
    public List<Feature> getDisabledFeatures() {
        return Collections.unmodifiableList(features);
    }

}
