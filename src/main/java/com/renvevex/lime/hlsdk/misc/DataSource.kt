/*
 * Generic holder contract in which get returns the current item and set replaces it.
 */
package com.renvevex.lime.hlsdk.misc

interface DataSource<T> {
    fun get(): T
    fun set( item : T)
}
