/*
 * Turns participant-count updates into LiveData for observers and runs a two-stage inactivity
 * timeout while exactly one participant remains. A silent 540-second CountDownTimer starts first,
 * and its onFinish starts a 60-second warning timer that posts the remaining seconds on each tick
 * and finally posts true to sessionTimerExpired. Any count other than one cancels both timers and
 * clears the warning. All updates use postValue, so they may come from background threads.
 */
package com.renvevex.lime.hlsdk.models.gss

import android.os.CountDownTimer
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import java.util.concurrent.TimeUnit

const val COUNTDOWN_INTERVAL_SECONDS: Long = 1
/**
 * 9 * 60 = 540 seconds of silent waiting before the warning phase begins.
 */
const val SESSION_TIMEOUT_SECONDS: Long = 9 * 60
const val WARNING_TIME_SECONDS: Long = 60

class ParticipantCountManager : OnGssSessionEndedListener {
    private var warningCountDownTimer: CountDownTimer? = null
    private var sessionTimeoutTimer: CountDownTimer? = null

    /**
     * Starts at 2, the same value onSessionEnded restores, so no timeout state is implied before
     * the first update.
     */
    private val _participantCount: MutableLiveData<Int?> = MutableLiveData(2)
    private val _sessionTimerExpired: MutableLiveData<Boolean?> = MutableLiveData(false)
    /**
     * Null means no warning countdown is active; during the warning phase it holds whole seconds
     * left.
     */
    private val _warningTimeRemaining: MutableLiveData<Int?> = MutableLiveData(null)

    val participantCount: LiveData<Int?> = _participantCount
    val sessionTimerExpired: LiveData<Boolean?> = _sessionTimerExpired
    val warningTimeRemaining: LiveData<Int?> = _warningTimeRemaining

    fun onParticipantCountNeedsUpdate(gssSessionState: GssSessionState) {
        _participantCount.postValue(gssSessionState.stateParticipants.size)
        // Only a count of exactly one arms the timeout. Each further update with one participant
        // restarts the full 540 seconds, because startSessionTimeoutTimer cancels both timers
        // first.
        if (gssSessionState.stateParticipants.size == 1) {
            startSessionTimeoutTimer()
        } else {
            endSessionTimeoutTimer()
        }
    }

    fun extendSession(gssSessionState: GssSessionState) {
        // Does nothing unless the participant is still alone; otherwise it hides the warning and
        // restarts from 540 seconds.
        if (gssSessionState.stateParticipants.size == 1) {
            _warningTimeRemaining.postValue(null)
            startSessionTimeoutTimer()
        }
    }

    private fun startSessionTimeoutTimer() {
        // Cancelling both keeps at most one timer of each kind alive and drops any warning phase
        // already running.
        sessionTimeoutTimer?.cancel()
        warningCountDownTimer?.cancel()

        val timeoutMillis = TimeUnit.SECONDS.toMillis(SESSION_TIMEOUT_SECONDS)
        val countDownInterval = TimeUnit.SECONDS.toMillis(COUNTDOWN_INTERVAL_SECONDS)
        sessionTimeoutTimer = object : CountDownTimer(timeoutMillis, countDownInterval) {
            override fun onTick(millisUntilFinished: Long) {
                // not needed
            }

            override fun onFinish() {
                startWarningCountDownTimer()
            }
        }
        sessionTimeoutTimer?.start()
    }

    private fun startWarningCountDownTimer() {
        warningCountDownTimer?.cancel()
        val totalWarningTimeMillis = TimeUnit.SECONDS.toMillis(WARNING_TIME_SECONDS)
        val countDownInterval = TimeUnit.SECONDS.toMillis(COUNTDOWN_INTERVAL_SECONDS)
        warningCountDownTimer = object : CountDownTimer(totalWarningTimeMillis, countDownInterval) {
            override fun onTick(millisUntilFinished: Long) {
                // Truncates to whole seconds, so 59400 ms left posts 59.
                _warningTimeRemaining.postValue(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished).toInt())
            }

            override fun onFinish() {
                _sessionTimerExpired.postValue(true)
            }
        }
        warningCountDownTimer?.start()
    }

    private fun endSessionTimeoutTimer() {
        sessionTimeoutTimer?.cancel()
        warningCountDownTimer?.cancel()
        // Only the warning value is cleared here; sessionTimerExpired keeps whatever it last held
        // until onSessionEnded.
        _warningTimeRemaining.postValue(null)
    }

    override fun onSessionEnded() {
        sessionTimeoutTimer?.cancel()
        warningCountDownTimer?.cancel()
        _participantCount.postValue(2)
        _sessionTimerExpired.postValue(false)
        _warningTimeRemaining.postValue(null)
    }
}
