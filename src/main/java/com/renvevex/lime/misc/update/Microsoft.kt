/*
 * Wraps a single VersionDetail under the hololens property, forming the Microsoft branch of
 * Version.
 */
package com.renvevex.lime.misc.update

data class Microsoft(
        val hololens: VersionDetail
)
