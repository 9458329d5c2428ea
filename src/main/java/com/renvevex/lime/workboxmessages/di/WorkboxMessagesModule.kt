/*
 * Public Dagger module that brings in the internal bindings, so other components can include it.
 */
package com.renvevex.lime.workboxmessages.di

import dagger.Module

@Module(includes = [InternalWorkboxMessagesModule::class])
interface WorkboxMessagesModule
