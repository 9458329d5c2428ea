package com.renvevex.lime.hlsdk.models.galdr;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.hlsdk.client.events.LogoutEvent;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.models.HLUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Keeps the user's workspace list, the current and preferred workspace ids, and the workspaces
 * whose disclaimer was declined. An id of 0 means no workspace is chosen.
 */
public class WorkspaceManager  {

    /**
     * Replaced whole by setWorkspaces. The caller's list is stored by reference, not copied.
     */
    List<Workspace> workspaces = new ArrayList<Workspace>();

    /**
     * Ids declined since the last clear. Emptied when every workspace has been declined.
     */
    final List<Integer> declinedWorkspaceIds = new ArrayList<>();

    /**
     * Starts at 0, meaning no current workspace.
     */
    private final MutableLiveData<Integer> _currentWorkspaceIdLiveData = new MutableLiveData<>(0);
    final LiveData<Integer> currentWorkspaceIdLiveData = _currentWorkspaceIdLiveData;

    HLGaldrClient hlGaldrClient;

    private final WorkspaceCallHandler workspaceCallHandler;

    WorkspaceManager(HLGaldrClient hlGaldrClient) {

        this.hlGaldrClient = hlGaldrClient;
        workspaceCallHandler = new WorkspaceCallHandler(this);
    }

    public WorkspaceCallHandler getWorkspaceCallHandler() {
        return workspaceCallHandler;
    }

    public void setWorkspaces(List<Workspace> workspaces) {
        this.workspaces = workspaces;
    }

    public List<Workspace> getWorkspaces() {
        return workspaces;
    }

    private void setCurrentWorkspaceId(int workspaceId) {
        Timber.d("ANDRSDK-388 save workspace %s", workspaceId);
        // postValue applies later on the main thread, so getCurrentWorkspaceId may still return
        // the old id just after this call.
        _currentWorkspaceIdLiveData.postValue(workspaceId);
    }

    /**
     * this method stores the preferred workspace id in the share preferences
     * @param workspaceId the workspace id
     */
    private void setPreferredWorkspaceId(int workspaceId) {
        // Without a context nothing is saved, and no error is raised.
        if (hlGaldrClient.getContext() != null) {
            SharedPrefsUtil.Companion.saveSharedSetting(hlGaldrClient.getContext(), "workspace_id", workspaceId);
        }
    }

    /**
     * get the saved preferred workspace id
     * @param context application context
     * @return the preferred workspace id or 0 if not saved
     */
    public int getPreferredWorkspaceId (Context context) {

        return SharedPrefsUtil.Companion.readSharedSetting(context, "workspace_id", 0);
    }

    /**
     * get the preferred workspace name if the preferred workspace id is saved
     * and the current workspace list contains the id
     * @param context application context
     * @return the saved preferred workspace name or an empty string if not qualified
     */
    public String getPreferredWorkspaceName (Context context) {

        int workspaceId = getPreferredWorkspaceId(context);
        // 0 is the "never saved" default, so it is never looked up.
        if (workspaceId != 0) {

            for (Workspace workspace: getWorkspaces()) {
                // The first workspace with a matching id wins.
                if (workspace.getId() == workspaceId)
                    return workspace.getName();
            }
        }

        return "";
    }

    public int getCurrentWorkspaceId() {
        Integer workspaceId = this._currentWorkspaceIdLiveData.getValue();
        // Falls back to 0 so callers never unbox a null.
        if (workspaceId == null) {
            workspaceId = 0;
        }
        return workspaceId;
    }

    /**
     * find a workspace with the given id in the list of workspaces
     * @param workspaceId the id of the workspace
     * @return true if found, false if not
     */
    public boolean checkWorkspaceById(int workspaceId) {

        for (Workspace workspace: workspaces) {

            if (workspace.getId() == workspaceId)
                return true;
        }

        return false;
    }

    /**
     * This method is to set the list of workspaces and preferred workspace id
     * it checks if the preferred workspace exists in the list, if yes the preferred workspace
     * will switched to otherwise it switches the first workspace id in the list
     *
     * @param workspaces the list of workspaces
     * @param workspaceId the preferred workspace id
     * @return a Deferred object returned by the internal call to switchingWorkspaces
     */
    public Deferred setWorkspacesAndSwitch(List<Workspace> workspaces, int workspaceId) {

        setWorkspaces(workspaces);
        // Unknown ids fall back to the first workspace. An empty list then throws
        // IndexOutOfBoundsException.
        int id = checkWorkspaceById(workspaceId)? workspaceId: workspaces.get(0).getId();
        // This path always saves the chosen id as preferred.
        return switchingWorkspaces(id, true);
    }

    /**
     * switch to a workspace with a given name
     *
     * @param workspaceName the name of a workspace
     */
    public void switchWorkspace(String workspaceName, boolean savePreferred) {

        // Does nothing if no workspace has this name.
        for (Workspace workspace: workspaces) {

            if (workspaceName.equals(workspace.getName()))
                switchWorkspace(workspace.getId(), savePreferred);
        }
    }

    /**
     * this method switches to the the specified workspace and save its id to the shared
     * preference only if the given flag is set to true
     * @param workspaceId the workspace id
     * @param savePreferred true to the id of this workspace in the share preference
     * @return a Deferred object returned by the internal call to switchingWorkspaces,
     * with a callback added to refresh the user and return the value.
     */
    public Deferred switchWorkspace(int workspaceId, boolean savePreferred) {

        Deferred deferred = switchingWorkspaces(workspaceId, savePreferred);

        // After the deferred completes, refresh our user data with a call to the server
        deferred.addCallback(new Callback<Object>() {
            @Override
            public Object cb(Object cbValue) throws Exception {
                return hlGaldrClient.refreshUser(hlGaldrClient.mCurrentUser);
            }
        });

        return deferred;
    }

    // Called when current workspace's disclaimer is declined, the the manager will keep
    // track of the declined disclaimers, switch to next workspace whose disclaimer hasn't
    // been declined, if all workspace's disclaimer is declined, user will be logged out.
    public void onDisclaimerDeclined() {
        // The declined id is recorded before the search, so the current workspace is never picked
        // again.
        declinedWorkspaceIds.add(getCurrentWorkspaceId());

        // Stays 0 if the current id is not in the list.
        int currentIndex = 0;
        for (int i = 0; i < workspaces.size(); i ++) {
            if (workspaces.get(i).getId() == getCurrentWorkspaceId()) {
                currentIndex = i;
                break;
            }
        }

        // Rotates a copy so the shared workspaces list keeps its order.
        ArrayList<Workspace> list = new ArrayList<Workspace>(workspaces);
        Collections.rotate(list, -currentIndex);

        // Switches to the first workspace in the rotated order that has not been declined.
        for (Workspace s : list) {
            if (!declinedWorkspaceIds.contains(s.getId())) {
                hlGaldrClient.getAuthenticationManager().switchToWorkspace(s.getId());
                return;
            }
        }

        // Reached when every workspace is declined, or the list is empty. Clearing afterwards lets
        // the next login start with no declines.
        EventBus.getDefault().post(new LogoutEvent(false));
        clearDeclinedDisclaimers();
    }

    public void clearDeclinedDisclaimers() {
        declinedWorkspaceIds.clear();
    }

    //--- private methods ---//

    /**
     * start switching workspaces
     * @param workspaceId id of the target workspace
     * @param savePreferred a flag indicating whether the id of this workspace to be stored as the
     *                      the preferred workspace in share preference
     * @return a Deferred oject returned by the call to galdr client
     */
    private Deferred switchingWorkspaces(int workspaceId, final boolean savePreferred) {

        Timber.d("ANDRSDK-388 switch to %s", workspaceId);
        Deferred deferred = hlGaldrClient.switchWorkspace(workspaceId);

        // Stores the tokens before publishing the new current id, and saves the preferred id only
        // after the switch succeeds.
        deferred.addBlocks(result -> {

                    // result[0] = auth token, result[1] = refresh token
                    setCurrentUser((Object[]) result);
                    setCurrentWorkspaceId(workspaceId);
                    if (savePreferred) {
                        setPreferredWorkspaceId(workspaceId);
                    }
                    return true;
                },

                error -> {
                    // A deactivated account also logs out. The error is rethrown either way, so
                    // later handlers still see the failure.
                    if (BallyhooExceptionDB.isAccountDeactivatedException(error)) {
                        EventBus.getDefault().post(new LogoutEvent());
                    }
                    throw (Exception) error;
                }
        );

        return deferred;
    }

    private void setCurrentUser(Object[] tokens) {
        // NULL_USER is compared by identity. Otherwise the existing user is updated in place, so
        // anyone holding it sees the new tokens.
        if (hlGaldrClient.mCurrentUser == HLUser.NULL_USER) {
            hlGaldrClient.setCurrentUser(new HLUser((String) tokens[0], (String) tokens[1]));

        } else {
            hlGaldrClient.mCurrentUser.setAuthToken((String) tokens[0]);
            hlGaldrClient.mCurrentUser.setRefreshToken((String) tokens[1]);
        }
    }

    /**
     * this method sets the workspace to the preferred workspace id without switching to it and
     * without saving it.
     *
     * i.e. getCurrentWorkspaceId() returns the value that this method reserved, however,
     * in reality, the user has not switched to this workspace at all nor created a session
     * for the workspace
     *
     * @param context application context
     */
    public void silentSetPreferredWorkspace(Context context) {

        int workspaceId = getPreferredWorkspaceId(context);
        // Only positive ids are applied, so 0 and negative saved values leave the current id
        // unchanged.
        if (workspaceId > 0)
            setCurrentWorkspaceId(workspaceId);
    }
}
