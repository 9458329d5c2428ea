/*
 * Checks RequestManager's knowledge requests against a local HTTP server held by TestCommonApp.
 * serve installs a handler that records the method, path and two headers of each request and
 * answers 200 with the given body. It then resets RequestManager so that later getInstance calls
 * do not reuse a manager made before the server was set. Results reach a JobResponseListener whose
 * success and failure store into fields that the tests read. The tests cover a folder listing, a
 * server error, a delete, and the asset reset check made while loading the organization
 * configuration.
 */
package com.talsatra

import androidx.test.core.app.ApplicationProvider
import com.talsatra.common.communication.baseResponses.ServerResponse
import com.talsatra.common.communication.callbacks.RequestCallback
import com.talsatra.common.communication.callbacks.job.JobResponseListener
import com.talsatra.common.communication.errors.RequestError
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeEntityItemsWrapper
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeFolder
import com.talsatra.common.communication.managers.RequestManager
import com.talsatra.common.managers.PersistenceManager
import com.talsatra.common.persistence.DataBaseManager
import com.talsatra.common.persistence.TalsatraContentProvider
import com.talsatra.common.utils.ImageManager
import com.talsatra.persistance.AuthorityProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Call

@RunWith(RobolectricTestRunner::class)
@Config(application = TestCommonApp::class)
class KnowledgeRestTest {

    /**
     * Each entry is one request: method, URI, API key header and authorization header, separated
     * by spaces.
     */
    private val requests = mutableListOf<String>()
    private var result: KnowledgeEntityItemsWrapper? = null
    private var error: RequestError? = null

    private val listener = object : JobResponseListener<KnowledgeEntityItemsWrapper>() {
        override fun onRequestSucceed(t: KnowledgeEntityItemsWrapper) { result = t }
        override fun onRequestFailed(requestError: RequestError) { error = requestError }
    }

    private fun serve(answer: String) {
        val app = ApplicationProvider.getApplicationContext<TestCommonApp>()
        app.server = localServer {
            requests += "${it.requestMethod} ${it.requestURI} ${it.requestHeaders["x-torvator-api-key"]} ${it.requestHeaders["authorization"]}"
            200 to answer
        }
        // The reset comes after the server is swapped, so the manager built next is set up against
        // it.
        RequestManager.resetInstance()
    }

    private fun folderItemsCall(answer: String): Call<ServerResponse<KnowledgeEntityItemsWrapper>> {
        serve(answer)
        // The unchecked cast gives the call the response type that executeGetEntitiesRequestSync
        // and RequestCallback take.
        return RequestManager.getInstance().knowledgeRequestManager
            .getAllItemsOfFolderRequestCall(5, HashMap<String, String>(), 0, 0, null) as Call<ServerResponse<KnowledgeEntityItemsWrapper>>
    }

    @After
    fun stopServer() = ApplicationProvider.getApplicationContext<TestCommonApp>().server!!.stop(0)

    @Test
    fun folderItemsAreFetchedFromTheServer() {
        RequestManager.getInstance().knowledgeRequestManager.executeGetEntitiesRequestSync(folderItemsCall(
            """{"Result":{"total":1,"items":{"added":[{"type":"FOLDER","id":9,"name":"Manuals"}]}}}"""), listener)

        // \S* lets the path carry a query string; the header values print in brackets, as lists.
        assertTrue(requests.single().matches(Regex("GET /api/talsatra/knowledge/folder/5\\S* \\[api-key] \\[auth-token]")))
        val folder = result!!.items.added.single() as KnowledgeFolder
        assertEquals("Manuals", folder.name)
    }

    @Test
    fun aServerErrorReachesTheListenerWithItsCodeAndMessage() {
        val call = folderItemsCall("""{"ErrorObj":{"ErrorCode":404,"ErrorMessage":"No such folder"}}""")
        // The call runs synchronously and its response is handed straight to RequestCallback,
        // which routes the ErrorObj body to onRequestFailed.
        RequestCallback(listener).onResponse(call, call.execute())

        assertEquals(404, error!!.errorCode)
        assertEquals("No such folder", error!!.message)
    }

    @Test
    fun deletedItemsReachTheSuccessOfTheEmptyAnswer() {
        serve("""{"Result":{}}""")
        var deleted = false
        // The flag is checked right after this call, so the listener must have been called before
        // the call returns.
        RequestManager.getInstance().knowledgeRequestManager.deleteKnowledgeItems(intArrayOf(9), object : JobResponseListener<Void>() {
            override fun onRequestSucceed(t: Void?) { deleted = true }
        })

        assertTrue(requests.single().startsWith("DELETE /api/talsatra/knowledge/deleteMultiple "))
        assertTrue("the answer's empty Result is a success", deleted)
    }

    @Test
    fun assetsSyncedAfterTheServersLastResetAreKept() {
        // The content provider and ImageManager are set up before the database manager and the
        // configuration request are used.
        Robolectric.setupContentProvider(TalsatraContentProvider::class.java, AuthorityProvider.CONTENT_AUTHORITY)
        ImageManager.initInstance(ApplicationProvider.getApplicationContext()) // the stored configuration's logo goes through it
        val store = DataBaseManager.getInstance().knowledgeEntitiesDbManager
        store.insertKnowledgeItemIdSync(12, "ASSET")
        // The local delta time of 1500 is later than the server's reset at 1000, so asset 12,
        // stored before the request, is kept.
        PersistenceManager.getInstance().setKnowledgeAssetsDeltaTime(1500L, false)
        serve("""{"Result":{"assetResetTimestamp":1000}}""")

        // Reading the property sends the configuration request synchronously.
        RequestManager.getInstance().userRequestManager.organizationConfigurationSync
        Thread.sleep(500) // a reset deletes the assets on a worker thread

        assertEquals("ASSET", store.getBaseEntityByIdSync(12)?.type)
    }
}
