/*
 * Lists the kinds of identifier a target entity can carry.
 */
package com.talsatra.common.entities.enums;

public enum IdentifierType {
    BARCODE, BARCODE_RANGE, IMAGE_RECOGNITION, AR
}
