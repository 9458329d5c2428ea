package com.renvevex.lime.hlsdk.di

import javax.inject.Scope
import kotlin.annotation.AnnotationRetention

/**
 * A dependency injection scope for the main SDK component.
 */
@Scope
@Retention(AnnotationRetention.RUNTIME)
internal annotation class SdkScope
