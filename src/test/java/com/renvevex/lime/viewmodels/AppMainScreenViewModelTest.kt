package com.renvevex.lime.viewmodels

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.renvevex.lime.hlsdk.client.events.ContactRequestAddedEvent
import com.renvevex.lime.hlsdk.client.events.ContactRequestEvent
import com.renvevex.lime.hlsdk.client.events.ContactRequestRemovedEvent
import com.renvevex.lime.hlsdk.models.Direction
import com.renvevex.lime.hlsdk.models.HLPermissions
import com.renvevex.lime.hlsdk.models.galdr.events.UserPermissionsUpdatedEvent
import com.renvevex.lime.workbox.WorkboxRepository
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppMainScreenViewModelTest {
    private lateinit var viewModel: AppMainScreenViewModel

    @Before
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Only the two flows the view model reads are answered.
        val repository = Proxy.newProxyInstance(WorkboxRepository::class.java.classLoader, arrayOf(WorkboxRepository::class.java)) { _, method, _ ->
            when (method.name) {
                "getUnreadMessageCount" -> flowOf(0)
                "getWorkspacesWorkboxesInfo" -> MutableStateFlow(emptyMap<Int, Any>())
                else -> throw UnsupportedOperationException(method.name)
            }
        } as WorkboxRepository
        viewModel = AppMainScreenViewModel(context, repository,
            WorkManagerImpl(context, Configuration.Builder().setExecutor {}.setTaskExecutor {}.build()))
    }

    @After
    fun tearDown() {
        HLPermissions.reset()
        EventBus.getDefault().unregister(viewModel)
    }

    private fun state(): AppMainScreenUiState {
        shadowOf(Looper.getMainLooper()).idle()
        return viewModel.uiState.value!!
    }

    @Test
    fun permissionsDecideTheMessagesTabAndContactManagement() {
        assertFalse(state().isShowingMessages)
        assertFalse(state().canManageContacts)
        HLPermissions.enable(HLPermissions.ENABLE_OOC_MESSAGING)
        HLPermissions.enable(HLPermissions.MANAGE_CONTACTS)
        viewModel.onUserPermissionsUpdatedEvent(UserPermissionsUpdatedEvent())
        assertTrue(state().isShowingMessages)
        assertTrue(state().canManageContacts)
    }

    @Test
    fun onlyIncomingRequestsCountAndTheCountNeverGoesBelowZero() {
        // Every ContactRequestEvent reaches both subscriber methods, as the bus index registers them.
        fun post(event: ContactRequestEvent) {
            viewModel.onContactRequestAdded(event); viewModel.onContactRequestRemoved(event)
        }
        post(ContactRequestAddedEvent(null, Direction.INCOMING))
        post(ContactRequestAddedEvent(null, Direction.OUTGOING))
        assertEquals(1, state().incomingContactRequestCount)
        post(ContactRequestRemovedEvent(null, Direction.INCOMING))
        post(ContactRequestRemovedEvent(null, Direction.INCOMING))
        assertEquals(0, state().incomingContactRequestCount)
    }
}
