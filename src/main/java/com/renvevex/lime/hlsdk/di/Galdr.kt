/*
 * Runtime-retained javax.inject qualifier that marks one of several same-typed bindings.
 */
package com.renvevex.lime.hlsdk.di

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class Galdr
