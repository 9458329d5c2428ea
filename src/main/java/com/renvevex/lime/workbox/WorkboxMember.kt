/*
 * Sealed marker interface with no members; Guest and Participant implement it.
 */
package com.renvevex.lime.workbox

sealed interface WorkboxMember
