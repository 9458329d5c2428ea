/*
 * Checks that an enterprise_changed message renames the enterprise shown in the main screen's
 * toolbar. The test opens AppMainScreen and signs the shared client in. It then replaces the
 * current user with a proxy that reports one enterprise, Acme, as both its list and its default,
 * and forwards every other call to the signed-in user. After the rename is played, the main looper
 * runs so the toolbar title can be read.
 */
package com.renvevex.lime.hlsdk.models.galdr

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.renvevex.libballyhooj.client.models.Enterprise
import com.renvevex.lime.DeviceHostRunner
import com.renvevex.lime.LimeApp
import com.renvevex.lime.controllers.AppMainScreen
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.models.HLPermissions
import com.renvevex.lime.hlsdk.models.UserInterface
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** An enterprise renamed by its administrator (the main server's enterprise_changed) shows its new name in the toolbar. */
@RunWith(EnterpriseChangedTest.OwnHostRunner::class)
@Config(application = LimeApp::class)
class EnterpriseChangedTest {

    @Test
    fun theToolbarShowsTheEnterprisesNewName() {
        val app = ApplicationProvider.getApplicationContext<LimeApp>()
        // Gives the app's own package install-source info with no installer before the screen
        // starts.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
        val activity = Robolectric.buildActivity(AppMainScreen::class.java).setup().get()
        val client = HLClient.hlGaldrClient
        signIn(client, FakeGaldrServer())
        val me = client.mCurrentUser
        // Keyed by enterprise id 1, the id the rename below carries.
        val enterprises = linkedMapOf(1 to Enterprise(1, "Acme", null, "e-1", false, true, null))
        client.mCurrentUser = Proxy.newProxyInstance(UserInterface::class.java.classLoader,
            arrayOf(UserInterface::class.java)) { _, method, args ->
            when (method.name) {
                "getEnterprises" -> enterprises
                "getDefaultEnterprise" -> enterprises.values.first()
                "inEnterprise" -> true
                else -> method.invoke(me, *(args ?: emptyArray()))
            }
        } as UserInterface
        // Turns on showing the enterprise name, which the toolbar check depends on.
        HLPermissions.enable(HLPermissions.VIEW_ENTERPRISE_NAME)

        // Same id 1 and e-1 as the stored enterprise; only the name changes to Acme Group.
        client.clientEnterpriseChanged(7, Enterprise(1, "Acme Group", null, "e-1", false, true, null))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Acme Group", activity.supportActionBar!!.title)
    }

    /** LimeApp starts once per process: this test has a process of its own. */
    class OwnHostRunner(testClass: Class<*>) : DeviceHostRunner(testClass)
}
