package com.renvevex.libballyhooj.gss.models

/**
 * A participant's role in a session; [roleType] is its name in the session state.
 */
enum class RoleType(val roleType: String) {
    FACE_TO_FACE("face_to_face"),
    HELPER("helper"),
    RECEIVER("receiver"),
    OBSERVER("observer"),
    SOURCE_PREVIEW("rear_camera_preview"),
    TEACHER("teacher"),
    GUEST_TEACHER("guest_teacher"),
    GUEST_HOST("guest_host"),
    RECEPTION("reception"),
    BROADCASTER("broadcaster"),
    CAPTURER("capturer")
}
