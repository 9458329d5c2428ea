package com.renvevex.lime.hlsdk.di

import androidx.lifecycle.ViewModel
import dagger.MapKey
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.reflect.KClass

/**
 * An annotation used to designate and specify a [ViewModel] for binding and providing to the
 * SDK ViewModel factory.
 */
@MapKey
@Retention(AnnotationRetention.RUNTIME)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER,
)
/**
 * Dagger builds a map keyed by this class, so binding one class twice fails at compile time.
 */
annotation class ViewModelKey(val value: KClass<out ViewModel>)
