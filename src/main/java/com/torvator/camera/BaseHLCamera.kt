/*
 * Orders cameras by openCameraId, with id 1 placed first, and uses the camera's name as its string
 * form.
 */
package com.torvator.camera

abstract class BaseHLCamera : HLCameraInterface, Comparable<HLCameraInterface> {
  // Camera id 1 is ordered ahead of all other ids
  override fun compareTo(other: HLCameraInterface): Int {
    // For example, ids 0, 1 and 2 sort as 1, 0, 2, and a camera with id -1 would tie with id 1.
    val thisId = if (openCameraId == 1) -1 else openCameraId
    val otherId = if (other.openCameraId == 1) -1 else other.openCameraId
    return when {
      thisId > otherId -> 1
      thisId < otherId -> -1
      else -> 0
    }
  }

  override fun toString(): String {
    return name
  }
}
