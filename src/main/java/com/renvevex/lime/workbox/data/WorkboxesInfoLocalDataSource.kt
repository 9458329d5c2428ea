/*
 * Holds the latest WorkboxesInfo for each workspace id in a state flow that observers collect
 * through the read-only view.
 */
package com.renvevex.lime.workbox.data

import com.renvevex.lime.workbox.WorkboxesInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keeps WorkboxesInfo in memory, per workspace.
 */
class WorkboxesInfoLocalDataSource {
  private val _workspacesWorkboxesInfo: MutableStateFlow<Map<Int, WorkboxesInfo>> =
    MutableStateFlow(mapOf())
  val workspacesWorkboxesInfo: StateFlow<Map<Int, WorkboxesInfo>> = _workspacesWorkboxesInfo.asStateFlow()

  fun onWorkspaceWorkboxesInfoObtained(workspaceId: Int, info: WorkboxesInfo) {
    // Adding the pair builds a new map that replaces any earlier info for that workspace;
    // assigning the new map is what makes the flow emit.
    _workspacesWorkboxesInfo.value += workspaceId to info
  }
}
