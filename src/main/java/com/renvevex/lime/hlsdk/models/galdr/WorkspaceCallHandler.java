/*
 * Stores an optional workspace id requested for a call, where -1 means none. Before the call it
 * returns either a Deferred that switches WorkspaceManager to that workspace or one already
 * resolved to true.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.content.Context;

import com.renvevex.libballyhooj.deferred.Deferred;

/**
 * Makes sure the workspace requested for a call is the current one before the call starts.
 */
public class WorkspaceCallHandler {

    private final WorkspaceManager workspaceManager;
    private int requestWorkspaceId = -1;

    public WorkspaceCallHandler(WorkspaceManager workspaceManager) {
        this.workspaceManager = workspaceManager;
    }

    public void setRequestWorkspaceId(int requestWorkspaceId) {
        this.requestWorkspaceId = requestWorkspaceId;
    }

    public Deferred setCorrectWorkspaceBeforeCall() {
        Deferred d = new Deferred();
        d.resolve(true);
        // Example: request 7 with current 3 calls switchWorkspace(7, false); a request of -1, or a
        // current workspace of 7, returns the resolved true.
        if (requestWorkspaceId != -1 && workspaceManager.getCurrentWorkspaceId() != requestWorkspaceId) {
            d = workspaceManager.switchWorkspace(requestWorkspaceId, false);
        }
        return d;
    }

    public boolean hasToChangeWorkspace(Context context) {
        return workspaceManager.getCurrentWorkspaceId() != workspaceManager.getPreferredWorkspaceId(context);
    }
}
