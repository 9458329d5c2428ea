/*
 * Int modes 1 to 3; IntDef lets lint flag other ints, and source retention keeps the annotation
 * out of bytecode.
 */
package com.talsatra.baseclient.enums;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Represent QR Activity Mode
 */
@IntDef({QRActivityMode.SCAN, QRActivityMode.RESULT, QRActivityMode.OBSERVE})
@Retention(RetentionPolicy.SOURCE)
public @interface QRActivityMode {
    int SCAN = 1;
    int RESULT = 2;
    int OBSERVE = 3;
}
