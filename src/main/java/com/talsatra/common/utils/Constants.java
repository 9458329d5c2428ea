/*
 * Holds shared request codes, broadcast action names, default image dimensions and a layer limit.
 * The image defaults are also served through ImageSizeProvider, so an instance can be passed
 * wherever a size provider is expected.
 */
package com.talsatra.common.utils;

/**
 * This class contains Constants
 */
public class Constants implements ImageSizeProvider {

    /**
     * Width:Height Aspect ratio
     */
    public static final float ASPECT_RATIO_WIDTH = 4.0f;

    /**
     * Width:Height Aspect ratio
     */
    public static final float ASPECT_RATIO_HEIGHT = 3.0f;

    public static final int REQUEST_CODE_DOCUMENT = 723;
    public static final int REQUEST_CODE_MEDIA = 724;

    public static final String TICKET_IMAGE_PREFIX = "ticket_";

    /**
     * Each action name carries the "com.talsatra.common." prefix followed by a suffix equal to the
     * constant's own name.
     */
    public static final String ACTION_KNOWLEDGE_BASE_ENTITIES_UPDATE = "com.talsatra.common.ACTION_KNOWLEDGE_BASE_ENTITIES_UPDATE";
    public static final String ACTION_KNOWLEDGE_ASSETS_UPDATE = "com.talsatra.common.ACTION_KNOWLEDGE_ASSETS_UPDATE";
    public static final String ACTION_KNOWLEDGE_AR_SCENES_UPDATE = "com.talsatra.common.ACTION_KNOWLEDGE_AR_SCENES_UPDATE";
    public static final String ACTION_KNOWLEDGE_AR_SCENE_NODES_UPDATE = "com.talsatra.common.ACTION_KNOWLEDGE_AR_SCENE_NODES_UPDATE";
    public static final String ACTION_KNOWLEDGE_PROCEDURE_UPDATE = "com.talsatra.common.ACTION_KNOWLEDGE_PROCEDURE_UPDATE";
    public static final String ACTION_KNOWLEDGE_FOLDER_FILES_LIST_UPDATE = "com.talsatra.common.ACTION_KNOWLEDGE_FOLDER_FILES_LIST_UPDATE";
    public static final String ACTION_LOGIC_PROCEDURE_UPDATE = "com.talsatra.common.ACTION_LOGIC_PROCEDURE_UPDATE";
    public static final String ACTION_SPATIAL_REALTIME_TAGS_UPDATE = "com.talsatra.common.ACTION_SPATIAL_REALTIME_TAGS_UPDATE";
    public static final String ACTION_COSMIC_SPACES_UPDATE = "com.talsatra.common.ACTION_COSMIC_SPACES_UPDATE";

    public static final int REQUEST_WRITE_PERMISSIONS_CHAT_HANDLER = 404;

    public static final int DEFAULT_IMAGE_WIDTH = 640;
    public static final int DEFAULT_IMAGE_HEIGHT = 480;
    /**
     * The float cast must come before the division, otherwise integer division gives 640 / 480 = 1
     * instead of about 1.333.
     */
    public static final float DEFAULT_IMAGE_RATIO = (float) DEFAULT_IMAGE_WIDTH / DEFAULT_IMAGE_HEIGHT;
    /**
     * The result is 480 / 640 = 0.75, and without the cast the integer division would yield 0.
     */
    public static final float DEFAULT_IMAGE_RATIO_REVERSE = (float) DEFAULT_IMAGE_HEIGHT / DEFAULT_IMAGE_WIDTH;
    public static final int MAX_LAYERS = 15;

    /**
     * The size getters ignore instance state, so every Constants instance reports 640 by 480.
     */
    @Override
    public int getWidth() {
        return DEFAULT_IMAGE_WIDTH;
    }

    @Override
    public int getHeight() {
        return DEFAULT_IMAGE_HEIGHT;
    }

    @Override
    public float getAspectRatio() {
        // This returns the width-to-height ratio (about 1.333), not the reverse 0.75 value.
        return DEFAULT_IMAGE_RATIO;
    }
}
