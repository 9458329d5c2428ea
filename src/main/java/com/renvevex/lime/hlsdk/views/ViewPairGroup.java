/*
 * Groups an ordered list of ViewPair items under a name resource. Its optional drawable and
 * explanation resources use -1 for "absent". The list passed in is stored as given, so addViewPair
 * changes the caller's list and getViewPairs returns that same list.
 */
package com.renvevex.lime.hlsdk.views;

import java.util.ArrayList;
import java.util.List;

public class ViewPairGroup {

private final int nameResource;
private final List<ViewPair> viewPairs;
private int drawableResourceId;
private int explanationResourceId;

public ViewPairGroup(int nameResource) {
    // Supplies a fresh mutable list so addViewPair works; the other constructors need a list that
    // supports add.
    this(nameResource, new ArrayList<>());
}

public ViewPairGroup(int nameResource, List<ViewPair> viewPairs) {
    // Leaves the drawable and explanation at -1, so hasExplanation reports false until a setter
    // stores a value of 0 or more.
    this(nameResource, viewPairs, -1, -1);
}

public ViewPairGroup(int nameResource, List<ViewPair> viewPairs, int drawableResourceId, int explanationResourceId) {

    this.nameResource = nameResource;
    this.viewPairs = viewPairs;

    this.drawableResourceId = drawableResourceId;
    this.explanationResourceId = explanationResourceId;
}

public int getNameResource() {
    return nameResource;
}

public List<ViewPair> getViewPairs() {
    return viewPairs;
}

public void addViewPair(ViewPair viewPair) {
    this.viewPairs.add(viewPair);
}

public boolean isEmpty() {
    return viewPairs.isEmpty();
}

public boolean hasLabel() {
    // No constructor defaults the name, so callers pass a negative value to mark a group with no
    // name.
    return nameResource >= 0;
}

public int getDrawableResourceId() {
    return drawableResourceId;
}

public void setDrawableResourceId(int drawableResourceId) {
    this.drawableResourceId = drawableResourceId;
}

public int getExplanationResourceId() {
    return explanationResourceId;
}

public void setExplanationResourceId(int explanationResourceId) {
    this.explanationResourceId = explanationResourceId;
}

public boolean hasExplanation() {
    return this.explanationResourceId >= 0;
}
}
