package com.renvevex.lime.hlsdk.models.gss

import androidx.lifecycle.MutableLiveData
import com.renvevex.libballyhooj.comm.TransmissionProgress
import kotlin.concurrent.thread
import timber.log.Timber

/**
 * This class will monitor a Gss resource transmission, either a download or an upload, and
 * post its state to the given MutableLiveData.
 */
class GssResourceTransmissionMonitor(private val mutableLiveData: MutableLiveData<GssResourceTransmissionState?>) {

    enum class State {
        INITIALIZING,
        PROCESSING,
        FINISHED
    }

    @Volatile
    var state: State
    lateinit var thread: Thread
    private lateinit var transmissionProgress: TransmissionProgress
    private lateinit var gssResourceTransmissionState: GssResourceTransmissionState
    private var initializeTimer: Long = 0
    private var onMonitorFinishedListener: Runnable? = null
    private var finishHandled = false

    init {
        // Starts as FINISHED so a monitor that was never started reads as idle.
        state = State.FINISHED
    }

    /**
     * This method is synchronized to avoid it being called at the same time from several threads.
     * If the thread is running already, then the previous thread will be stopped and the new
     * information will be used instead.
     *
     * @param transmissionProgress    The progress of the resource transmission to monitor.
     * @param gssResourceTransmissionState This is a data class that is handed to the MutableLiveData
     *                                object and holds all information about the current
     *                                Gss resource transmission
     */
    @Synchronized
    fun start(transmissionProgress: TransmissionProgress, gssResourceTransmissionState: GssResourceTransmissionState) {
        // A live thread is stopped first, and the restart is passed as its finish listener. The
        // new loop then starts only after the old one has run runFinished, so two loops never
        // share the fields.
        if (::thread.isInitialized && thread.isAlive && !finishHandled) {
            stopMonitoring { startMonitoring(transmissionProgress, gssResourceTransmissionState) }
        } else {
            startMonitoring(transmissionProgress, gssResourceTransmissionState)
        }
    }

    private fun startMonitoring(transmissionProgress: TransmissionProgress, gssResourceTransmissionState: GssResourceTransmissionState) {
        state = State.INITIALIZING
        finishHandled = false
        this.transmissionProgress = transmissionProgress
        this.gssResourceTransmissionState = gssResourceTransmissionState
        thread = thread(start = true) { this.run() }
    }

    /**
     * A Runnable that can be passed to be notified once the transmission monitor thread has
     * finished.
     */
    fun stopMonitoring(onMonitorFinishedListener: Runnable?) {
        // The listener is set before the state changes, because the loop may see FINISHED at once
        // and call runFinished.
        this.onMonitorFinishedListener = onMonitorFinishedListener
        state = State.FINISHED
    }

    /**
     * Stops monitoring if the given resource is the one being transmitted.
     */
    fun stopMonitoringResource(resourceId: String) {
        // Must only be called after start, since gssResourceTransmissionState is lateinit and
        // throws until it is assigned.
        if (resourceId == gssResourceTransmissionState.resourceId) state = State.FINISHED
    }

    private fun run() {
        gssResourceTransmissionState.isTransmitting = true
        // Polls once every PERIOD ms. Other threads end the loop by setting state to FINISHED.
        while(state != State.FINISHED) {
            when (state) {
                State.INITIALIZING -> runInitializing()
                State.PROCESSING -> runProcessing()
                State.FINISHED -> break
            }
        }
        runFinished()
    }

    private fun runInitializing() {
        Timber.d("ANDRSDK-761 runInitializing")
        // A null request means the transfer has not begun yet.
        val requestProgress = transmissionProgress.requestProgressHolder.get()
        if (requestProgress != null) {
            state = State.PROCESSING
            initializeTimer = 0
        } else {
            // Each poll without a request adds 50 ms, so 300 empty polls reach the 15000 ms limit
            // below.
            initializeTimer += PERIOD
        }
        // Give up if the request has not started within 15 seconds.
        if (initializeTimer >= 15000) {
            initializeTimer = 0
            state = State.FINISHED
        }
        // postValue is used because this runs on the monitor thread. LiveData may merge rapid
        // posts, so observers can miss intermediate percentages.
        mutableLiveData.postValue(gssResourceTransmissionState)
        Thread.sleep(PERIOD)
    }

    private fun runProcessing() {
        Timber.d("ANDRSDK-853 runProcessing %s on %s", transmissionProgress.uid, transmissionProgress)
        val requestProgress = transmissionProgress.requestProgressHolder.get()
        gssResourceTransmissionState.percentComplete = transmissionProgress.percentComplete
        if (requestProgress != null) {
            if (requestProgress.isRequestCompleted) {
                state = State.FINISHED
            }
        } else {
            // While processing, a request that has gone away is treated as finished.
            state = State.FINISHED
        }
        mutableLiveData.postValue(gssResourceTransmissionState)
        Thread.sleep(PERIOD)
    }

    private fun runFinished() {
        Timber.d("ANDRSDK-761 runFinished")
        gssResourceTransmissionState.isTransmitting = false
        // Forced to 100 on every exit, including a timeout or stopMonitoring.
        gssResourceTransmissionState.percentComplete = DOWNLOAD_PERCENTAGE_COMPLETE
        mutableLiveData.postValue(gssResourceTransmissionState)
        transmissionProgress.finish()
        synchronized(this) {
            val listener = onMonitorFinishedListener
            onMonitorFinishedListener = null
            finishHandled = true
            listener?.run()
        }
    }

    companion object {
        /**
         * Milliseconds, as passed to Thread.sleep.
         */
        const val PERIOD: Long = 50
        const val DOWNLOAD_PERCENTAGE_COMPLETE = 100
    }

}
