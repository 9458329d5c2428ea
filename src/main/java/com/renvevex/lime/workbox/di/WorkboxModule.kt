/*
 * Bundles the internal workbox bindings and the worker bindings into one module to install.
 */
package com.renvevex.lime.workbox.di

@dagger.Module(includes = [InternalWorkboxModule::class, WorkerModule::class])
interface WorkboxModule
