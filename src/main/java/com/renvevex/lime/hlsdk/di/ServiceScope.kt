/*
 * Scope annotation for bindings held once per service subcomponent instance.
 */
package com.renvevex.lime.hlsdk.di

import javax.inject.Scope
import kotlin.annotation.AnnotationRetention

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ServiceScope
