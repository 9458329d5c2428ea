/*
 * Drives RecentContactsViewModel.onItemClick for a recent call in two setups and checks which
 * LiveData fires. Process-wide state is changed through reflection and put back in finally: the
 * video manager's ready-session field in one test, and the Galdr client's current user in the
 * other.
 */
package com.renvevex.lime.fragments.recent

import androidx.test.core.app.ApplicationProvider
import com.renvevex.libballyhooj.client.models.Avatar
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.libballyhooj.client.models.Enterprise
import com.renvevex.libballyhooj.client.models.LicenseType
import com.renvevex.libballyhooj.client.models.RecentCall
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.hlsdk.models.UserInterface
import com.renvevex.lime.hlsdk.models.galdr.FakeGaldrServer
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient
import com.renvevex.lime.hlsdk.models.galdr.signIn
import com.renvevex.lime.hlsdk.models.gss.HLGssClient
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import java.lang.reflect.Proxy
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecentContactsViewModelTest {

    @Test
    fun aRecentContactTappedDuringACallIsOfferedAnInviteInsteadOfASecondCall() {
        NetworkAndInternetStateManager.startup(ApplicationProvider.getApplicationContext())
        // the video manager is in a call once the session server has handed out the video session
        val readyInfo = HLGssClient::class.java.getDeclaredField("mGssSessionReadyInfo").apply { isAccessible = true }
        readyInfo.set(HLGssVideoManager, GssSessionReadyInfo("ot-session", "ot-token", 10, null, 1))
        try {
            val viewModel = RecentContactsViewModel()
            val contact = BriefContact(40, "Bo Park", "bo", Avatar(false, "", Date(1)))
            viewModel.onItemClick(RecentCall(contact, true, Date(0), 60, "", true, arrayOf(), "call-1", "token-40"))

            // During a call, the tap opens the invite dialog for the contact and navigates
            // nowhere.
            assertEquals(contact, viewModel.openInviteDialog.value)
            assertNull(viewModel.navigateTo.value)
        } finally {
            // Clearing the field takes the video manager out of the call for later tests.
            readyInfo.set(HLGssVideoManager, null)
        }
    }

    @Test
    fun sendOnTheUnreachableContactDialogInvitesThemAndClosesIt() {
        NetworkAndInternetStateManager.startup(ApplicationProvider.getApplicationContext())
        val field = HLGaldrClient::class.java.getDeclaredField("mCurrentUser").apply { isAccessible = true }
        // The current user from before sign-in is saved so it can be restored at the end.
        val before = field.get(HLClient.hlGaldrClient)
        val galdr = FakeGaldrServer().apply { answers["contactSendInvite"] = Deferred() }
        signIn(HLClient.hlGaldrClient, galdr)
        // a member of an enterprise, with no recent calls yet
        val user = field.get(HLClient.hlGaldrClient)
        // A dynamic proxy over UserInterface answers getDefaultEnterprise and getRecentCalls
        // itself and passes every other call to the signed-in user. args is null for methods
        // without parameters, hence orEmpty.
        field.set(HLClient.hlGaldrClient, Proxy.newProxyInstance(UserInterface::class.java.classLoader, arrayOf(UserInterface::class.java)) { _, method, args ->
            when (method.name) {
                "getDefaultEnterprise" -> Enterprise()
                "getRecentCalls" -> ArrayList<RecentCall>()
                else -> method.invoke(user, *args.orEmpty())
            }
        })
        try {
            val viewModel = RecentContactsViewModel()
            val contact = BriefContact(40, "Bo Park", "bo", Avatar(false, "", Date(1)), false, "", "", false, true, LicenseType.TEAM, false)
            // For this contact, the tap opens the unreachable dialog.
            viewModel.onItemClick(RecentCall(contact, true, Date(0), 60, "", true, arrayOf(), "call-1", "token-40"))
            assertEquals(contact, viewModel.openUnreachableDialog.value)

            viewModel.inviteUnreachableUser(contact)
            // The invite's second argument is the contact id, 40.
            assertEquals(40, galdr.args("contactSendInvite")[1])
            // Sending the invite clears the dialog value, which closes it.
            assertNull(viewModel.openUnreachableDialog.value)
        } finally {
            field.set(HLClient.hlGaldrClient, before)
        }
    }
}
