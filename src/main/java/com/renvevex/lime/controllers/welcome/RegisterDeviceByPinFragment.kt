/*
 * Shows a device-registration pin with a countdown to its expiry, driven by the uiState flow of
 * RegisterDeviceByPinViewModel. onCreate asks the model for a pin unless one was already fetched
 * or is saved in shared prefs, then redraws the view from each uiState emission while the fragment
 * is started. The chronometer tick listener reports NORMAL, WARNING or EXPIRED back to the model,
 * and those statuses come back through uiState. An EXPIRED status or a data-center change triggers
 * a new fetch. onResume restores a pin saved as JSON under PIN_VALUE, where "{}" means none is
 * stored, and onPause turns polling off.
 */
package com.renvevex.lime.controllers.welcome

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Chronometer
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.renvevex.libballyhooj.client.models.PinResponse
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.misc.Environment
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.hlsdk.misc.Util
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class RegisterDeviceByPinFragment : Fragment() {
    private val model: RegisterDeviceByPinViewModel by viewModels()

    private lateinit var chronometer: Chronometer
    private lateinit var activationUrl: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fetch a pin from the server if none has been fetched yet and none is stored
        if (!model.hasFirstPin && SharedPrefsUtil.readSharedSetting(activity as WelcomeActivity,
                PIN_VALUE, "{}") == "{}") {
            val deviceId = Util.getDeviceId(context)
            model.fetchPinData(deviceId)
        }

        // repeatOnLifecycle stops collecting below STARTED and restarts it on return, so the view
        // is only touched while visible.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.uiState.collect {
                    setupViewFromUiState(it)
                }
            }
        }
    }

    private fun setupViewFromUiState(uiState: RegisterDeviceByPinViewModel.RegisterDeviceByPinUiState) {
        // Emissions that arrive before onCreateView or after the view is destroyed are ignored.
        val view = this.view ?: return

        changePinDataVisibility(view, if (!uiState.isLoading) View.VISIBLE else View.INVISIBLE)
        view.findViewById<ProgressBar>(R.id.loading_pin)?.visibility = if (!uiState.isLoading) View.GONE else View.VISIBLE

        val pinValue = uiState.pin
        if (pinValue != null) {
            val textView = view.findViewById<TextView>(R.id.pin_text)

            textView?.text = pinValue.pin
            // The base is set to the pin's expiry time on the elapsedRealtime clock, so the
            // chronometer counts toward it; for example, startTime 50,000 and lifeTime 300 give a
            // base of 350,000.
            chronometer.base = pinValue.startTime + pinValue.lifeTime * 1000L

            chronometer.start()
        }

        val chronometerStatus = uiState.chronometerStatus
        val warningText = view.findViewById<TextView>(R.id.warning_text)

        when(chronometerStatus) {
            RegisterDeviceByPinViewModel.ChronometerStatus.NORMAL -> {
                warningText?.visibility = View.INVISIBLE
            }

            RegisterDeviceByPinViewModel.ChronometerStatus.WARNING -> {
                warningText?.visibility = View.VISIBLE
                warningText?.text = getString(R.string.pin_activation_warning)
            }

            RegisterDeviceByPinViewModel.ChronometerStatus.EXPIRED -> {
                // An expired pin is replaced by requesting a fresh one for this device.
                model.fetchPinData(Util.getDeviceId(context))
            }

            else -> {}
        }

        activationUrl.text = resources.getString(R.string.pin_activation_content_url, uiState.host)

        // The change is marked handled right after fetching, so a later emission with the same
        // state does not fetch again.
        if (uiState.isDataCenterChanged) {
            model.fetchPinData(Util.getDeviceId(context))
            model.onDataCenterChangeHandled()
        }

        // A non-null authenticated user hands control to the app-level success handler.
        uiState.hlAuthenticatedUser?.let {
            val limeApp = LimeApp.getInstance() as LimeApp
            limeApp.onAuthenticationSuccess(activity, it)
        }
    }

    /**
     * Returns the milliseconds left before the pin expires. With no pin it returns one more than
     * ALERT_TIME, so the warning check against ALERT_TIME stays false.
     */
    private fun chronometerTime(pinResponse: PinResponse?): Long {
        return if (pinResponse != null) {
            pinResponse.startTime + pinResponse.lifeTime * 1000 - SystemClock.elapsedRealtime()
        } else {
            ALERT_TIME + 1
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_register_by_pin_layout, container, false)
        // This must run before the prefs read below, but it only changes the view; the model's
        // data center is set further down.
        setupDataCenterSpinner(view)

        changePinDataVisibility(view, View.INVISIBLE)
        view.findViewById<ProgressBar>(R.id.loading_pin)?.visibility = View.VISIBLE

        view.findViewById<TextView>(R.id.sign_in_with_email_button).text =
            Html.fromHtml("<u>" + getString(R.string.pin_activation_content_sign_with_email) + "</u>")
        view.findViewById<TextView>(R.id.sign_in_with_email_button).setOnClickListener {
            // The saved pin is cleared before switching, so returning here starts a new fetch
            // instead of restoring the old pin.
            resetSharedPrefsPin(it.context)
            (activity as WelcomeActivity).switchToHLWelcomeFragment()
        }

        chronometer = view.findViewById(R.id.countdown_chronometer)

        // Set the datacenter from shared settings
        val datacenter = SharedPrefsUtil.readSharedSetting(requireContext(), "hl_data_center", "proda")
        if (datacenter != null) {
            model.setDataCenter(datacenter)
        }

        activationUrl = view.findViewById(R.id.activate_url)

        chronometer.base = 1

        // Each tick either ends the countdown or refreshes the text and the warning status.
        chronometer.setOnChronometerTickListener {
            if (model.uiState.value.chronometerStatus != RegisterDeviceByPinViewModel.ChronometerStatus.EXPIRED) {
                // The comparison uses the text from the previous tick, so expiry is detected one
                // tick after "00:00" is shown.
                if (it.text == "00:00") {
                    model.setChronometerStatus(RegisterDeviceByPinViewModel.ChronometerStatus.EXPIRED)
                    it.stop()
                } else {
                    // The UTC zone makes Date(delta) format as a plain duration: a delta of 95,000
                    // ms shows "01:35".
                    val delta: Long = it.base - SystemClock.elapsedRealtime()
                    val time = SimpleDateFormat("mm:ss", Locale.US)
                        .apply { timeZone = TimeZone.getTimeZone("UTC") }
                        .format(Date(delta))
                    it.text = time
                    // This uses the pin held by the model, not the chronometer base; for example,
                    // 110,000 ms left is below 120,000 and gives WARNING.
                    val showWarning = chronometerTime(model.getPinValue()) < ALERT_TIME

                    if (showWarning) {
                        model.setChronometerStatus(RegisterDeviceByPinViewModel.ChronometerStatus.WARNING)
                    } else {
                        model.setChronometerStatus(RegisterDeviceByPinViewModel.ChronometerStatus.NORMAL)
                    }
                }
            } else {
                // After expiry the display stays "--:--" until a new pin resets the base.
                it.text = "--:--"
            }
        }

        return view
    }

    private fun setupDataCenterSpinner(view: View) {
        // When the picker is hidden, its divider is hidden with it.
        if (!model.shouldShowDataCenterPicker) {
            view.findViewById<View>(R.id.data_center_layout).visibility = View.GONE
            view.findViewById<View>(R.id.divider).visibility = View.GONE
            return
        }
        view.findViewById<View>(R.id.data_center_layout).visibility = View.VISIBLE
        view.findViewById<View>(R.id.divider).visibility = View.VISIBLE

        val editTextFilledExposedDropdown = view.findViewById<AutoCompleteTextView>(R.id.auto_complete_data_center)
        val adapter = ArrayAdapter.createFromResource(view.context, R.array.data_centers_array,
            android.R.layout.simple_dropdown_item_1line)

        editTextFilledExposedDropdown.setAdapter(adapter)

        // Default data center
        val dataCenter = SharedPrefsUtil.readSharedSetting(requireContext(),
            "hl_data_center", null) ?: Environment.DEFAULT_DATACENTER.label

        // Unknown or missing labels resolve to the default data center.
        val dataCenterValue = Environment.DataCenter.entries.firstOrNull { it.label == dataCenter }
            ?: Environment.DEFAULT_DATACENTER

        val count = editTextFilledExposedDropdown.adapter.count

        // Set default option from DataCenter value
        if (dataCenterValue == Environment.DEFAULT_DATACENTER) {
            if (count > 0) {
                editTextFilledExposedDropdown.setText(
                    editTextFilledExposedDropdown.adapter.getItem(0) as String,
                    false
                )
            }
        } else {
            if (count > 1) {
                editTextFilledExposedDropdown.setText(
                    editTextFilledExposedDropdown.adapter.getItem(1) as String,
                    false
                )
            }
        }

        // The model receives the label string of the chosen row.
        editTextFilledExposedDropdown.setOnItemClickListener { _, _, position, _ ->
            model.setDataCenter(editTextFilledExposedDropdown.adapter.getItem(position) as String)
        }
    }

    override fun onResume() {
        super.onResume()

        // The read uses the activity as context and "{}" as the empty default.
        val sp = SharedPrefsUtil.readSharedSetting(activity as WelcomeActivity,
            PIN_VALUE, "{}")
        if (sp != "{}" && sp != null) {
            val js = JSONObject(sp)
            // The JSON must hold pin, uuid, lifeTime and startTime; a missing key makes the
            // JSONObject getter throw.
            val pinValue = PinResponse(js.getString("pin"), js.getString("uuid"),
                js.getInt("lifeTime"), js.getLong("startTime"))
            model.setPin(pinValue)
        }

        this.view?.apply {
            // This reapplies the picker state from prefs each time the fragment resumes.
            setupDataCenterSpinner(this)
        }
    }

    override fun onPause() {
        super.onPause()
        // Polling is switched off whenever the fragment leaves the foreground.
        model.setShouldPoll(false)
    }

    private fun changePinDataVisibility(view: View, visibility: Int) {
        view.findViewById<View>(R.id.pin_text)?.visibility = visibility
        view.findViewById<View>(R.id.countdown_chronometer)?.visibility = visibility
    }

    companion object {
        /**
         * This shared-prefs key holds the pin as JSON, or "{}" when none is saved.
         */
        const val PIN_VALUE = "sp_pin_value"

        /**
         * At 2 × 60 × 1000 = 120,000 ms remaining, the warning text appears.
         */
        const val ALERT_TIME: Long = 2 * 60 * 1000 // 2 minutes

        fun resetSharedPrefsPin(context: Context) {
            // Writes the same "{}" marker that onCreate and onResume treat as no saved pin.
            SharedPrefsUtil.saveSharedSetting(context, PIN_VALUE, "{}")
        }
    }
}
