/*
 * Keeps one process-wide set of permission names in a static HashSet, so every caller shares the
 * same state without creating an instance. Callers add names with enable, test them with check,
 * and drop them all with reset. The string constants supply the usual names, but any string is
 * accepted. Nothing counts as enabled until enable has been called for it.
 */
package com.renvevex.lime.hlsdk.models;

import java.util.HashSet;
import java.util.Set;

/**
 * A simple class for managing application-specific permissions. Used to control
 * what users may and may not do.
 */
public class HLPermissions {
    public static final String ADD_TAG_AND_NOTE = "add_tag_and_note";
    public static final String DISABLE_EXTERNAL = "disable_external";
    public static final String ENTERPRISE_DIRECTORY = "directory";
    public static final String VIEW_ENTERPRISE_NAME = "view_enterprise_name";
    public static final String LOGOUT = "logout";
    public static final String CALL_ROLLOVER = "call_rollover";
    public static final String DISCLAIMER = "disclaimer";
    public static final String HAS_PERSONAL_ROOM = "has_personal_room";
    public static final String QUICK_KNOWLEDGE = "quick_knowledge";
    public static final String SCREEN_CAPTURE = "screen_capture";
    public static final String CALL_CENTER_MODE = "call_center_mode";
    public static final String NOT_AVAILABLE_STATUS = "not_available_status";
    public static final String MANAGE_CONTACTS = "manage_contacts";
    public static final String LIVE_CAPTIONS = "live_captions";
    public static final String ENABLE_MESSAGING = "enable_messaging";
    public static final String ENABLE_OOC_MESSAGING = "enable_ooc_messaging";
    public static final String ONE_TIME_USE_LINKS = "one_time_use_links";

    /**
     * Duplicates collapse: enabling the same name twice leaves a single entry.
     */
    private static final Set<String> permissions = new HashSet<>();

    private HLPermissions() {
    }

    public static void enable(String permission) {
        permissions.add(permission);
    }

    /**
     * Returns false for any name not enabled since the last reset.
     */
    public static boolean check(String permission) {
        return permissions.contains(permission);
    }

    public static void reset() {
        permissions.clear();
    }

    /**
     * Get the current set of enabled permissions.
     */
    public static Set<String> getPermissions() {
        // Returns the live set itself, so changes made through it alter what check reports.
        return permissions;
    }
}
