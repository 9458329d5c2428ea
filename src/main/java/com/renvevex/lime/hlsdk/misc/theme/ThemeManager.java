package com.renvevex.lime.hlsdk.misc.theme;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.renvevex.lime.hlsdk.HLTheme;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * While a color resource file helps a lot for fixed color values, it necessarily cannot handle
 * dynamic color themes. To handle that, we create the ThemeManager, which is a singleton which
 * should handle application color themes.
 * <p>
 * Its core function is to load and save various theme settings into SharedPreferences, and to
 * also be able to return them when queried, with appropriate defaults.
 */
public class ThemeManager {

    /**
     * Opaque ARGB. It only seeds mainColorLiveData; getMainColor does not fall back to it.
     */
    public static final int DEFAULT_MAIN_COLOR = 0xFF00A8E2;
    private static ThemeManager sInstance;
    private HLTheme mHLTheme;
    private Map<Integer, String> mResourceMap = new HashMap<>();
    // Color settings
    private Integer mainColor = null;
    private Integer inCallColor = null;
    // App Settings
    private String appName = null;
    /**
     * Starts at DEFAULT_MAIN_COLOR while mainColor is still null, so observers and getMainColor
     * disagree until the first setMainColor.
     */
    private final MutableLiveData<Integer> _mainColorLiveData = new MutableLiveData<>(DEFAULT_MAIN_COLOR);
    public LiveData<Integer> mainColorLiveData = _mainColorLiveData;

    private ThemeManager() {
        setResourceMap();
    }

    /**
     * One instance per process, created on the first call.
     */
    public static synchronized ThemeManager getInstance() {
        if (sInstance == null) {
            sInstance = new ThemeManager();
        }
        return sInstance;
    }

    /**
     * Get the main theme color for the application, or null if none has been set.
     */
    public Integer getMainColor() {
        return mainColor;
    }

    public void setMainColor(Context context, Integer color, boolean postIfDifferent) {
        Integer previousMainColor = mainColor;

        mainColor = color;
        // postValue delivers later on the main thread, and observers may see only the last of
        // several quick posts. A null color is posted as is.
        _mainColorLiveData.postValue(color);

        if (color != null) {
            // If we're setting some color other than null, make sure we apply that for future runs.
            int savedEnterpriseColor = SharedPrefsUtil.Companion.readSharedSetting(context, "branding_enterprise_color", 0);
            // A previously saved enterprise color is used as the previous value for the comparison.
            if (savedEnterpriseColor != 0) previousMainColor = savedEnterpriseColor;
            // The saved color has to be read above, before this overwrite. Read afterwards, it
            // would always equal the new color and no event would be posted.
            SharedPrefsUtil.Companion.saveSharedSetting(context, "branding_enterprise_color", color.intValue());
        } else {
            SharedPrefsUtil.Companion.wipeSharedSetting(context, "branding_enterprise_color");
        }
        // Every call overwrites the in-call color with the main color, so a separate in-call color
        // has to be set after this.
        setInCallColor(color);
        // The saved color takes precedence over the in-memory one. Setting the color persisted by
        // an earlier run therefore posts nothing, even though mainColor was null until now. Two
        // nulls also compare equal here.
        if (postIfDifferent && !Objects.equals(previousMainColor, mainColor)) {
            EventBus.getDefault().post(new MainColorChangedEvent());
        }
    }

    public Integer getInCallColor() {
        return inCallColor;
    }

    /**
     * True for any non-null color that has been set, even one equal to DEFAULT_MAIN_COLOR.
     */
    public boolean isMainColorChanged() {
        return mainColor != null;
    }

    public void setInCallColor(Integer inCallColor) {
        this.inCallColor = inCallColor;
    }

    /**
     * Get application name, will return either what was set via setAppName
     * or what was defined in the application context attribute.
     */
    public String getAppName(Context context) {
        // Lookup order is the name set during this run, then the stored name, then the manifest
        // label.
        if (appName != null) return appName;
        String foo = SharedPrefsUtil.Companion.readSharedSetting(context,
                "branding_product_name",
                null);

        if (foo != null) return foo;
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // Needs the manifest label to be a string resource; labelRes is 0 when the label is
        // written inline.
        return context.getResources().getString(stringId);

    }

    /**
     * Sets the application name which will be returned from getAppName().
     * By default, this should always come from the AndroidManifest.xml application
     * name attribute, however if you need to dynamically define it (e.g. via an
     * SDK/API call), use this to do it.
     * <p>
     * Note that simply setting a new name here will not automatically propagate
     * it everywhere in the app, which will require notifying the various parts
     * of the app to refresh their displays.
     */
    public void setAppName(Context context, String name) {
        // Passing null wipes the stored name, so later lookups fall back to the manifest label.
        if (name != null) {
            SharedPrefsUtil.Companion.saveSharedSetting(context, "branding_product_name", name);
        } else {
            SharedPrefsUtil.Companion.wipeSharedSetting(context, "branding_product_name");
        }
        appName = name;
    }

    public int getDrawableResourceId(int defaultDrawableID) {
        if (mHLTheme != null) {
            // Keys are default drawable ids. The theme replaces one only when it returns an
            // Integer; any other result keeps the default.
            Object returnValue = mHLTheme.getImage(mResourceMap.get(defaultDrawableID));
            if (returnValue != null && returnValue instanceof Integer) {
                Timber.d("andrsdk-259 DOING IT");
                return (int) returnValue;
            }
        }
        return defaultDrawableID;
    }

    /**
     * Passing null removes the image overrides and the theme's main_color fallback for styles.
     */
    public void setHLTheme(HLTheme hlTheme) {
        mHLTheme = hlTheme;
    }

    private void setResourceMap() {
        mResourceMap.clear();
        mResourceMap.put(R.drawable.hltheme_ic_camera_back_off, "image_camera_menu_back_camera_off");
        mResourceMap.put(R.drawable.hltheme_ic_camera_back_on, "image_camera_menu_back_camera_on");
        mResourceMap.put(R.drawable.hltheme_ic_camera_frontback_toggle, "image_camera_menu_switch_camera");
        mResourceMap.put(R.drawable.hltheme_ic_freeze_off, "image_camera_menu_freeze_off");
        mResourceMap.put(R.drawable.hltheme_ic_camera_front_off, "image_camera_menu_front_camera_off");
        mResourceMap.put(R.drawable.hltheme_ic_camera_front_on, "image_camera_menu_front_camera_on");
        mResourceMap.put(R.drawable.hltheme_ic_menu_white_48dp, "image_main_menu");
        mResourceMap.put(R.drawable.hltheme_ic_participant_menu, "image_participant_menu");
        mResourceMap.put(R.drawable.hltheme_ic_telestration_arrow_blank, "image_telestration_menu_arrow_blank");
        mResourceMap.put(R.drawable.hltheme_ic_telestration_pen_blank, "image_telestration_menu_pen_blank");
        mResourceMap.put(R.drawable.hltheme_ic_telestration_2d_pin_blank, "image_telestration_menu_2d_pin_blank");
        mResourceMap.put(R.drawable.hltheme_ic_telestration_undo, "image_telestration_undo");
        mResourceMap.put(R.drawable.hltheme_ic_telestration_trash_can, "image_telestration_clear_all");
        mResourceMap.put(R.drawable.hltheme_ic_phone_end, "image_end_call");
        mResourceMap.put(R.drawable.hltheme_ic_mic_on, "image_mic_on");
        mResourceMap.put(R.drawable.hltheme_ic_mic_off, "image_mic_off");
        mResourceMap.put(R.drawable.hltheme_ic_capture_unpressed, "image_screen_capture_unpressed");
        mResourceMap.put(R.drawable.hltheme_ic_capture_transition, "image_screen_capture_transition");
        mResourceMap.put(R.drawable.hltheme_ic_capture_pressed, "image_screen_capture_pressed");
        mResourceMap.put(R.drawable.hltheme_ic_user_avatar, "image_default_profile_icon");
        mResourceMap.put(R.drawable.hltheme_ic_chat, "image_message_chat");
        mResourceMap.put(R.drawable.hltheme_ic_chat_send, "image_message_send_button");
        mResourceMap.put(R.drawable.hltheme_ic_chat_attachment, "image_message_paperclip");
        mResourceMap.put(R.drawable.hltheme_ic_add_photo, "image_message_photo_film");
        mResourceMap.put(R.drawable.hltheme_ic_add_document, "image_message_folder_open");
        mResourceMap.put(R.drawable.hltheme_ic_take_picture, "image_message_camera");
        mResourceMap.put(R.drawable.hltheme_ic_icon_group, "image_message_group");
        mResourceMap.put(R.drawable.hltheme_ic_x_mark, "image_message_xmark");
        mResourceMap.put(R.drawable.hltheme_ic_file_solid, "image_message_file");
        mResourceMap.put(R.drawable.hltheme_ic_videocam, "image_message_video");
        mResourceMap.put(R.drawable.hltheme_ic_file_pdf_solid, "image_message_pdf");
        mResourceMap.put(R.drawable.hltheme_ic_call_quality_hd, "image_call_quality_hd");
        mResourceMap.put(R.drawable.hltheme_ic_call_quality_sd, "image_call_quality_sd");
        mResourceMap.put(R.drawable.hltheme_ic_call_quality_audio_plus, "image_call_quality_audio_plus");
        mResourceMap.put(R.drawable.hltheme_ic_merge, "image_merge_menu");
        mResourceMap.put(R.drawable.hltheme_ic_share, "image_share_menu");
        mResourceMap.put(R.drawable.hltheme_ic_knowledge, "image_quick_knowledge_menu");
        mResourceMap.put(R.drawable.hltheme_ic_video_switch, "image_video_switch");
        mResourceMap.put(R.drawable.hltheme_ic_zoom_in, "image_zoom_in");
        mResourceMap.put(R.drawable.hltheme_ic_zoom_out, "image_zoom_out");
        mResourceMap.put(R.drawable.hltheme_ic_ai_helper, "image_ai_helper");
    }

    /**
     * Default the main style to mainColor or saved settings
     *
     * @return resource id of main style
     */
    public int getMainStyleResourceId(Context context) {
        return getStyleResourceId(context, getMainColor());
    }

    /**
     * This is intended to use in-call colors, defaulting to main color and saved settings
     *
     * @return resource id of the in-call style
     */
    public int getInCallStyleResourceId(Context context) {
        return getStyleResourceId(context, getInCallColor());
    }

    /**
     * Style resources are named after their color, e.g. T_000000 (black)
     *
     * @return int value of the style resource id, or 0 if no color is available
     */
    private int getStyleResourceId(Context context, Integer overrideColor) {
        // A stored 0 counts as no saved color, here and in setMainColor.
        int colorInt = SharedPrefsUtil.Companion.readSharedSetting(context, "branding_enterprise_color", 0);
        int styleId = 0;

        // Precedence is the given color, then the theme's "main_color", then the saved enterprise
        // color. getIdentifier returns 0 when no style of that name exists, so 0 also means no
        // match.
        if (overrideColor != null) {
            String colorStr = getBestFitColorString(overrideColor);
            // Style names are lowercase, so a color rounding to "00A5E1" looks up style T_00a5e1.
            styleId = context.getResources().getIdentifier("T_" + colorStr.toLowerCase(), "style", context.getPackageName());
        } else {
            // Fall back to the theme's main color, then to the saved enterprise color.
            if (mHLTheme != null && mHLTheme.getColor("main_color") != null) {
                String colorStr = getBestFitColorString((Integer) mHLTheme.getColor("main_color"));
                styleId = context.getResources().getIdentifier("T_" + colorStr.toLowerCase(), "style", context.getPackageName());
            } else if (colorInt != 0) {
                String colorStr = getBestFitColorString(colorInt);
                styleId = context.getResources().getIdentifier("T_" + colorStr.toLowerCase(), "style", context.getPackageName());
            }
        }

        return styleId;
    }

    /**
     * return a six char hex string that contains the closest color value for the subset of colors defined in
     * color resources.  We use these values to try to find the correct style
     */
    private String getBestFitColorString(Integer colorInt) {

        // drop the alpha channel and format as six digit hex
        String hexColor = String.format("%06X", (0xFFFFFF & colorInt));

        // convert each byte value from hex to integer
        int red = Integer.valueOf(hexColor.substring(0, 2), 16);
        int green = Integer.valueOf(hexColor.substring(2, 4), 16);
        int blue = Integer.valueOf(hexColor.substring(4, 6), 16);

        // round each channel to the nearest multiple of 15
        red = (red % 15) > 7 ? (red / 15) + 1 : (red / 15);
        red *= 15;
        green = (green % 15) > 7 ? (green / 15) + 1 : (green / 15);
        green *= 15;

        blue = (blue % 15) > 7 ? (blue / 15) + 1 : (blue / 15);
        blue *= 15;

        // return a hex string
        return String.format("%02X", (0xFF & red)) + String.format("%02X", (0xFF & green)) + String.format("%02X", (0xFF & blue));
    }
}
