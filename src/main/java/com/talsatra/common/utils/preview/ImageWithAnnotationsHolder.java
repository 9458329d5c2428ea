/*
 * Describes an image item that can be drawn with an annotation overlay: its thumbnail, item id and
 * annotation data, plus a cached path to the rendered annotation image.
 */
package com.talsatra.common.utils.preview;

import com.talsatra.common.quickBlox.messages.image.AnnotationsInfo;

public interface ImageWithAnnotationsHolder {
    String getThumbnail();

    boolean hasAnnotationsInfo();

    int getImageItemId();

    AnnotationsInfo getAnnotationsInfo();

    void setThumbnail(String path);

    void setAnnotationImagePath(String path);

    String getAnnotationImagePath();

    boolean isAvailableOffline();
}
