/*
 * Selects the background color applied to a notification's container.
 */
package com.renvevex.lime.hlsdk.views.incallnotification

enum class NotificationColorType {
    INFO, ALERT, PROMPT
}
