package com.renvevex.lime.controllers.contracts

import android.content.Intent

/**
 * getLoginIntent is nullable, so callers need a path for when no Intent is supplied.
 */
interface LoginNextIntentProvider {

  /** Provide the Intent to forward upon successful login */
  fun getLoginIntent(): Intent?
}
