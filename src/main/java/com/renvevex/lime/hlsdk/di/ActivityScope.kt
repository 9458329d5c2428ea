/*
 * Runtime-retained Dagger scope; SdkActivityComponent is annotated with it.
 */
package com.renvevex.lime.hlsdk.di

import javax.inject.Scope
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ActivityScope
