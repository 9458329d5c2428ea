/*
 * Holds the contacts screen's tab visibility and Talsatra flag in one LiveData state, kept current
 * from shared preferences, permission refreshes and EventBus events. init registers for events,
 * fetches permissions when already authenticated and checks Talsatra; authentication,
 * user-refresh, enterprise and Talsatra-ready events rerun those same steps. Tab flags are read
 * back from shared preferences, so fetchRelevantData saves the preferences first and only then
 * recomputes the state. Event registration ends in onCleared.
 */
package com.renvevex.lime.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.talsatra.baseclient.managers.TalsatraModuleManager
import com.renvevex.lime.fragments.ContactTab
import com.renvevex.lime.fragments.ContactTabsUtil
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.events.OnEnterpriseUpdatedEvent
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.hlsdk.models.HLPermissions
import com.renvevex.lime.hlsdk.models.galdr.AuthenticationStatus
import com.renvevex.lime.hlsdk.models.galdr.events.AuthenticationEvent
import com.renvevex.lime.misc.field_bit.TalsatraInitializedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

class ContactsContainerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Declared before contactTabsUtil because that initializer reads this state, and Kotlin runs
     * initializers in order. The Talsatra tab starts hidden until checkTalsatraEnabled runs.
     */
    private val _uiState = MutableLiveData(ContactsContainerUiState(hasTeamTab(), hasDirectoryTab(), hasPersonalTab(), false))
    val uiState: LiveData<ContactsContainerUiState> = _uiState

    /**
     * Built once from the initial state, so later tab changes in uiState do not reach this object.
     */
    val contactTabsUtil = ContactTabsUtil(containsTeamTab(), containsDirectoryTab(), containsPersonalTab())

    fun init() {
        // The isRegistered guard lets init run more than once, since EventBus rejects a second
        // registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        if (HLClient.authenticated()) {
            fetchRelevantData()
        }
        checkTalsatraEnabled()
    }

    private fun fetchRelevantData() {
        // Runs only after the permission update succeeds; the personal setting is always saved as
        // false, whatever the permissions say.
        HLClient.updateUserPermissions().done {
            SharedPrefsUtil.saveSharedSetting(getApplication(), "shared_prefs_show_directory", HLPermissions.check("directory"))
            SharedPrefsUtil.saveSharedSetting(getApplication(), "shared_prefs_show_personal", false)
            // The positional copy arguments fill the first three state fields from the just-saved
            // preferences, leaving the Talsatra and page-changed fields as they were.
            _uiState.value = _uiState.value?.copy(hasTeamTab(), hasDirectoryTab(), hasPersonalTab())
        }
    }

    @Subscribe
    fun onAuthenticationEvent(event : AuthenticationEvent) {
        // Only the authenticated status triggers a refresh; any other status leaves the tabs
        // untouched.
        if (event.authenticationStatus == AuthenticationStatus.AUTHENTICATED) {
            fetchRelevantData()
        }
    }

    @Subscribe
    fun onUserRefreshed(event: RefreshUserEvent) {
        Timber.d("onUserRefreshed: $event")
        _uiState.value = _uiState.value?.copy(hasTeamTab = hasTeamTab())
        fetchRelevantData()
    }

    /**
     * Main thread mode delivers the event on the main thread, where setting LiveData.value is
     * allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEnterpriseUpdated(event: OnEnterpriseUpdatedEvent) {
        Timber.d("onEnterpriseUpdated: $event")
        checkTalsatraEnabled()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTalsatraInitialized(event: TalsatraInitializedEvent) {
        Timber.d("onTalsatraInitialized: $event")
        checkTalsatraEnabled()

    }

    private fun checkTalsatraEnabled() {
        // Talsatra shows only when the enterprise enables it and the module reports ready; enabled
        // but not ready gives false.
        _uiState.value = _uiState.value?.copy(isTalsatraEnabled = HLClient.hlGaldrClient.isEnterpriseTalsatraEnabled && TalsatraModuleManager.isTalsatraReady())
    }

    fun getTabFromPosition(position: Int): ContactTab =
        contactTabsUtil.getTabFromPosition(position)

    /**
     * Each contains method reads the current state and gives false when it holds no value.
     */
    fun containsTeamTab(): Boolean =
        _uiState.value?.hasTeamTab ?: false

    fun containsDirectoryTab(): Boolean =
        _uiState.value?.hasDirectoryTab ?: false

    fun containsPersonalTab(): Boolean =
        _uiState.value?.hasPersonalTab ?: false

    /**
     * Reads the stored enterprise flag, with the current user's enterprise membership as the
     * default value.
     */
    private fun hasTeamTab(): Boolean =
        SharedPrefsUtil.readSharedSetting(getApplication(), "pref_in_enterprise", HLClient.currentUser.inEnterprise())

    private fun hasDirectoryTab(): Boolean =
        SharedPrefsUtil.readSharedSetting(getApplication(), "shared_prefs_show_directory", false)

    /**
     * Always false, so the personal tab stays hidden.
     */
    private fun hasPersonalTab(): Boolean {
        return false
    }

    fun onContactsPageChanged() {
        _uiState.value = _uiState.value?.copy(contactsPageChanged = true)
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the bus from delivering events to a cleared view model.
        EventBus.getDefault().unregister(this)
    }
}
