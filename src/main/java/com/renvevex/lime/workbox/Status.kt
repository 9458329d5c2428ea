/*
 * The three lifecycle states that a Workbox holds in its status field.
 */
package com.renvevex.lime.workbox

enum class Status {
    REPORTED, ASSIGNED, CLOSED
}
