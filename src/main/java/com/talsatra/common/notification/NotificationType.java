/*
 * Source-retained annotation listing the accepted notification type strings; the compiler discards
 * it.
 */
package com.talsatra.common.notification;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface NotificationType {
    String TICKET = "TICKET";
    String MESSAGE = "MESSAGE";
    String VIDEO = "VIDEO";
    String GENERAL = "GENERAL";
}
