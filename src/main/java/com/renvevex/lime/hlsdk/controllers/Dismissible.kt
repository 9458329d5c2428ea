package com.renvevex.lime.hlsdk.controllers

/** Interface to identify things that can be dismissed, such as fragments */
interface Dismissible {
  /** Called when the object is dismissed */
  fun onDismiss()
}
