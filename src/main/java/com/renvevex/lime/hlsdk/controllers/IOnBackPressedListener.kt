/*
 * Lets a fragment handle a back press first; returning true tells the activity the press was
 * consumed.
 */
package com.renvevex.lime.hlsdk.controllers

interface IOnBackPressedListener {
    fun onBackPressed(): Boolean
}
