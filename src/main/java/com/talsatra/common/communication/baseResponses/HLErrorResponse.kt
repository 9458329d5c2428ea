/*
 * Maps a JSON error body to name, message and code with Gson. fromJson logs and returns null
 * instead of throwing when parsing fails.
 */
package com.talsatra.common.communication.baseResponses

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import timber.log.Timber

data class HLErrorResponse (
		@SerializedName("name") val name: String?,
		@SerializedName("message") val message: String?,
		@SerializedName("code") val code: Int?
) {
	companion object {

		fun fromJson(json: String): HLErrorResponse? {
			var result: HLErrorResponse? = null

			try {
				result = Gson().fromJson(json, HLErrorResponse::class.java)
			} catch (t: Exception) {
				Timber.e(t, "Failed to parse HL server response: $json")
			}

			// Fields missing from the JSON stay null, so callers must null-check code.
			return result
		}
	}
}
