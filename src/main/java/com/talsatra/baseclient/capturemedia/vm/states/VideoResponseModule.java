/*
 * Common base type for every video event posted through LiveData.
 */
package com.talsatra.baseclient.capturemedia.vm.states;

public abstract class VideoResponseModule {
}
