/*
 * Holds a theme as two string-keyed maps, one of colors and one of images, filled through
 * chainable setters and read back by key or as whole maps. The string constants are ready-made
 * keys, but any key is accepted and none is checked. getThemeResources exposes the live maps under
 * the keys colors and images, while GetColors and GetImages hand out copies.
 */
package com.renvevex.lime.hlsdk;

import java.util.HashMap;
import java.util.Map;

public class HLTheme {
    public final static String IMAGE_DEFAULT_PROFILE_ICON = "image_default_profile_icon";
    public final static String IMAGE_AI_HELPER = "image_ai_helper";
    public final static String IMAGE_CALL_QUALITY_AUDIO_PLUS = "image_call_quality_audio_plus";
    public final static String IMAGE_CALL_QUALITY_HD = "image_call_quality_hd";
    public final static String IMAGE_CALL_QUALITY_SD = "image_call_quality_sd";
    public final static String IMAGE_CAMERA_MENU_BACK_CAMERA_OFF = "image_camera_menu_back_camera_off";
    public final static String IMAGE_CAMERA_MENU_BACK_CAMERA_ON = "image_camera_menu_back_camera_on";
    public final static String IMAGE_CAMERA_MENU_FRONT_CAMERA_OFF = "image_camera_menu_front_camera_off";
    public final static String IMAGE_CAMERA_MENU_FRONT_CAMERA_ON = "image_camera_menu_front_camera_on";
    public final static String IMAGE_CAMERA_MENU_FREEZE_OFF = "image_camera_menu_freeze_off";
    public final static String IMAGE_CAMERA_MENU_SWITCH_CAMERA = "image_camera_menu_switch_camera";
    public final static String IMAGE_END_CALL = "image_end_call";
    public final static String IMAGE_MAIN_MENU = "image_main_menu";
    public final static String IMAGE_MERGE_MENU = "image_merge_menu";
    public final static String IMAGE_MESSAGE_CHAT = "image_message_chat";
    public final static String IMAGE_MESSAGE_XMARK = "image_message_xmark";
    public final static String IMAGE_MESSAGE_CAMERA = "image_message_camera";
    public final static String IMAGE_MESSAGE_SEND_BUTTON = "image_message_send_button";
    public final static String IMAGE_MESSAGE_GROUP = "image_message_group";
    public final static String IMAGE_MESSAGE_PAPERCLIP = "image_message_paperclip";
    public final static String IMAGE_MESSAGE_FILE = "image_message_file";
    public final static String IMAGE_MESSAGE_PHOTO_FILM = "image_message_photo_film";
    public final static String IMAGE_MESSAGE_VIDEO = "image_message_video";
    public final static String IMAGE_MESSAGE_PDF = "image_message_pdf";
    public final static String IMAGE_MESSAGE_FOLDER_OPEN = "image_message_folder_open";
    public final static String IMAGE_MIC_ON = "image_mic_on";
    public final static String IMAGE_MIC_OFF = "image_mic_off";
    public final static String IMAGE_PARTICIPANT_MENU = "image_participant_menu";
    public final static String IMAGE_QUICK_KNOWLEDGE_MENU = "image_quick_knowledge_menu";
    public final static String IMAGE_SCREEN_CAPTURE_PRESSED = "image_screen_capture_pressed";
    public final static String IMAGE_SCREEN_CAPTURE_TRANSITION = "image_screen_capture_transition";
    public final static String IMAGE_SCREEN_CAPTURE_UNPRESSED = "image_screen_capture_unpressed";
    public final static String IMAGE_SHARE_MENU = "image_share_menu";
    public final static String IMAGE_TELESTRATION_CLEAR_ALL = "image_telestration_clear_all";
    public final static String IMAGE_TELESTRATION_MENU_2D_PIN_BLANK = "image_telestration_menu_2d_pin_blank";
    /**
     * This constant and the next have strings ending in _blank while their names end in _ON;
     * lookups go by the string, so an image stored under either constant is found under that
     * _blank string.
     */
    public final static String IMAGE_TELESTRATION_MENU_ARROW_ON = "image_telestration_menu_arrow_blank";
    public final static String IMAGE_TELESTRATION_MENU_PEN_ON = "image_telestration_menu_pen_blank";
    public final static String IMAGE_TELESTRATION_UNDO = "image_telestration_undo";
    public final static String IMAGE_VIDEO_SWITCH = "image_video_switch";
    public final static String IMAGE_ZOOM_IN = "image_zoom_in";
    public final static String IMAGE_ZOOM_OUT = "image_zoom_out";
    public final static String COLOR_MAIN = "main_color";
    
    /**
     * Keys of the outer map that getThemeResources returns.
     */
    public static final String RESOURCE_COLORS = "colors";
    public static final String RESOURCE_IMAGES = "images";

    /**
     * Values are typed Object although setColor accepts only Integer, so getColor returns Object
     * and callers cast; a null value stored here reads back the same as a missing key.
     */
    private Map<String, Object> mColors = new HashMap<>();
    private Map<String, Object> mImages = new HashMap<>();

    /**
     * Returns this so calls chain, as in new HLTheme().setColor(COLOR_MAIN,
     * c).setImage(IMAGE_END_CALL, img); setting a key again overwrites its earlier value.
     */
    public HLTheme setColor(String key, Integer value) {
        mColors.put(key, value);
        return this;
    }

    public Object getColor(String key) {
        return mColors.get(key);
    }

    /**
     * Any Object is stored as given; its type is not checked here.
     */
    public HLTheme setImage(String key, Object value) {
        mImages.put(key, value);
        return this;
    }

    public Object getImage(String key) {
        return mImages.get(key);
    }

    /**
     * Builds a new outer map on each call but puts the theme's own maps inside it, so changes made
     * through the returned inner maps alter this theme, and later setColor or setImage calls show
     * up in maps already handed out.
     */
    public Map<String, Map<String, Object>> getThemeResources() {
        Map<String, Map<String, Object>> resources = new HashMap<>();
        resources.put(RESOURCE_COLORS, mColors);
        resources.put(RESOURCE_IMAGES, mImages);
        return resources;
    }

    /**
     * Shallow copy: adding or removing keys in the result leaves the theme unchanged, though the
     * value objects themselves are shared.
     */
    public Map<String, Object> GetColors() {
        return new HashMap<>(mColors);
    }

    public Map<String, Object> GetImages() {
        return new HashMap<>(mImages);
    }
}
