package com.renvevex.lime.controllers

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import com.renvevex.libballyhooj.client.models.PaginatedResult
import com.renvevex.libballyhooj.client.models.SessionMessage
import com.renvevex.lime.DeviceHostRunner
import com.renvevex.lime.LimeApp
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.models.galdr.FakeGaldrServer
import com.renvevex.lime.hlsdk.models.galdr.signIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** Search messages: a second search typed on the open screen is the one a rotation keeps. */
@RunWith(SearchMessagesActivityTest.SearchHostRunner::class)
@Config(application = LimeApp::class)
class SearchMessagesActivityTest {

    @Test
    fun aRotationAfterASecondSearchKeepsTheSecondSearch() {
        val galdr = FakeGaldrServer()
        signIn(HLClient.hlGaldrClient, galdr)
        galdr.answers["sessionSearchMessages"] = PaginatedResult(listOf<SessionMessage>(), 1, 20, 0, 0)
        val search = { query: String -> Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query) }
        val screen = Robolectric.buildActivity(SearchMessagesActivity::class.java, search("pump")).setup()

        screen.newIntent(search("valve"))
        // a rotation relaunches the screen with the intent it holds (Robolectric's recreate() keeps the first one)
        val state = Bundle().also { screen.saveInstanceState(it) }
        val turned = Robolectric.buildActivity(SearchMessagesActivity::class.java, screen.get().intent).setup(state).get()

        assertEquals("valve", turned.viewModel.uiState.value!!.lastQuery)
    }

    /** LimeApp starts once per process: this test has a process of its own. */
    class SearchHostRunner(testClass: Class<*>) : DeviceHostRunner(testClass)
}
