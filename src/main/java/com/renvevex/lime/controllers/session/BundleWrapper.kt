/*
 * Wraps an optional Bundle, defaulting to null, in a data class.
 */
package com.renvevex.lime.controllers.session

import android.os.Bundle

data class BundleWrapper(val bundle: Bundle? = null)
