/*
 * Int modes 1 to 3 for the step organizer; IntDef lets lint reject other ints, with source-only
 * retention.
 */
package com.talsatra.baseclient.enums;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Represent Step Organizer Mode
 */
@IntDef({StepOrganizerMode.EDIT, StepOrganizerMode.DELETE, StepOrganizerMode.REORDER})
@Retention(RetentionPolicy.SOURCE)
public @interface StepOrganizerMode {
    int EDIT = 1;
    int DELETE = 2;
    int REORDER = 3;
}
