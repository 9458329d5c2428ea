/*
 * Drives the client side of login, user switch and logout. Login and user switch both ask the user
 * request manager to complete login. Only on its success do they run the caller's callback, post a
 * ConfigurationLoadedEvent and schedule the entity jobs. Errors and stage changes are only logged,
 * so the callback does not run for them. Translation sync starts at once, without waiting for that
 * result.
 */
package com.talsatra.baseclient.managers

import com.talsatra.common.BaseTalsaTraApplication
import com.talsatra.common.bus.FBEventBus
import com.talsatra.common.bus.events.user.ConfigurationLoadedEvent
import com.talsatra.common.bus.events.user.HLUserAuthenticatedEvent
import com.talsatra.common.bus.events.user.UserSwitchEvent
import com.talsatra.common.communication.errors.RequestError
import com.talsatra.common.communication.managers.RequestManager
import com.talsatra.common.communication.userServerInterface.UserRequestManager
import com.talsatra.common.communication.userServerInterface.responses.OrganizationConfigurationResponse
import com.talsatra.common.job.general.TranslationSyncJob
import com.talsatra.common.job.knowledge.GetAllEntitiesJob
import com.talsatra.common.managers.FBStateManager
import com.talsatra.common.managers.PersistenceManager
import com.talsatra.translationrepository.TranslationManager

import timber.log.Timber

/**
 * a manager to communicate events to the Talsatra module
 */
object TalsatraModuleManager {

    fun onLogin(initializedCallback: () -> Unit) {
        Timber.d("onLogin")
        getTalsatraConfig(initializedCallback)

        syncCustomFieldTranslations()
    }

    private fun getTalsatraConfig(initializedCallback: () -> Unit) {
        RequestManager.getInstance().userRequestManager.onSuccessfulLogin(object : UserRequestManager.LoginListener {
            override fun success() {
                Timber.d("success")
                initializedCallback()
                FBEventBus.getBus().post(ConfigurationLoadedEvent())
                GetAllEntitiesJob.scheduleJobs()
            }

            override fun error(requestError: RequestError?) {
                Timber.d("error: $requestError")
            }

            override fun onStageChange(newStage: UserRequestManager.LoginListener.LoginStage?) {
                Timber.d("onStageChange: $newStage")
            }
        })
    }

    private fun syncCustomFieldTranslations() {
        // Schedules a background sync from the translation field URL for the current user id, then
        // loads that user's translations.
        TranslationSyncJob.scheduleJob(
            BaseTalsaTraApplication.getInstance().hlApiProvider.getTranslationFieldUrl(),
            BaseTalsaTraApplication.getInstance().hlApiProvider.userId
        )
        TranslationManager.loadTranslations(
            BaseTalsaTraApplication.getInstance().hlApiProvider.userId,
            BaseTalsaTraApplication.getContext()
        )
    }

    fun onLogout() {
        // Clears the user request manager of the current instance first, then resets the
        // RequestManager singleton.
        RequestManager.getInstance().userRequestManager.clearAll()
        RequestManager.resetInstance()
    }

    fun onUserSwitched(initializedCallback: () -> Unit) {
        Timber.d("onUserSwitched -> post event")
        FBEventBus.getBus().post(UserSwitchEvent())
        // The UserSwitchEvent is posted before the new configuration is requested, so subscribers
        // see the switch before any ConfigurationLoadedEvent that follows.
        getTalsatraConfig(initializedCallback)
        syncCustomFieldTranslations()
    }

    fun isTalsatraReady(): Boolean {
        return FBStateManager.getInstance().isLoggedIn
    }

    fun onHLUserAuthenticated() {
        FBEventBus.getBus().post(HLUserAuthenticatedEvent())
    }

    fun getOrganizationConfiguration(): OrganizationConfigurationResponse? {
        // Returns null while not logged in, so callers must handle a missing configuration.
        if (isTalsatraReady()) {
            return PersistenceManager.getInstance().organizationConfiguration
        }
        return null
    }

}
