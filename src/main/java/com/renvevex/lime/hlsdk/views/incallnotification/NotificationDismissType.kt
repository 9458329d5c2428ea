/*
 * Enumerates two dismissal kinds for notifications: temporal and permanent.
 */
package com.renvevex.lime.hlsdk.views.incallnotification

enum class NotificationDismissType {
    TEMPORAL, PERMANENT
}
