/*
 * Enumerates three caller flow types, as plain constants with no data.
 */
package com.talsatra.baseclient.enums;

public enum EAnnotationsEditorCallerFlowType {
    GALLERY_OR_CAMERA,
    CHAT,
    RETURN_VALUES_MODE,

}
