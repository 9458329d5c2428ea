/*
 * Merges connectivity and the chat manager's recent-session list into one screen state. Both feed
 * a mediator that recomputes the state on every change. Connectivity callbacks post into the
 * network flag. The listener registered at creation is removed in onCleared.
 */
package com.renvevex.lime.fragments

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager

class RecentSessionChatsViewModel : ViewModel(), NetworkAndInternetStateManager.OnConnectivityListener {
    /**
     * Seeded with the current connectivity, so the first state is correct before any callback
     * arrives.
     */
    private val _networkAvailable: MutableLiveData<Boolean> = MutableLiveData(NetworkAndInternetStateManager.networkAvailable)
    private val recentChatList: LiveData<List<GaldrSession>> = HLClient.getGaldrChatManager().recentSessionChatsLiveData
    var recentSessionStateLiveData: MediatorLiveData<RecentSessionChatsState> = MediatorLiveData()

    init {
        recentSessionStateLiveData.addSource(_networkAvailable) { updateState() }
        recentSessionStateLiveData.addSource(recentChatList) { updateState() }
        // Requests a refresh at creation; the results arrive through recentChatList.
        loadRecentChats()
        NetworkAndInternetStateManager.registerForConnectivityListener(this)
    }

    private fun updateState() {
        val networkAvailable = _networkAvailable.value ?: false
        val recentChats: List<GaldrSession> = recentChatList.value ?: emptyList()

        // Offline state is shown only when there are no chats to display
        if (!networkAvailable && recentChats.isEmpty()) {
            recentSessionStateLiveData.postValue(NetworkUnavailable)
        } else {
            recentSessionStateLiveData.postValue(RecentSessionChats(recentChats))
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Pairs with the registration in init, so connectivity callbacks stop once the view model
        // is cleared.
        NetworkAndInternetStateManager.unRegisterForConnectivityListener(this)
    }

    fun loadRecentChats() {
        HLClient.getGaldrChatManager().refreshRecentChats()
    }

    override fun onConnectivityRestored() {
        _networkAvailable.postValue(true)
    }

    override fun onConnectivityLost() {
        _networkAvailable.postValue(false)
    }
}
