/*
 * Shows an in-call options menu as an alert dialog with three panes (home menu, call-quality list,
 * audio-output list), one visible at a time according to an activity-scoped view model's state.
 * onCreateDialog inflates the binding, builds and stores the dialog, then wires click listeners
 * and LiveData/Flow observers that keep the views in step with the view model. Pane navigation and
 * audio selection go through the view model, while debug, flashlight, call-quality and minimize
 * choices go straight to the caller's listener. Closing the dialog resets the view model to the
 * home pane and notifies the listener.
 */
package com.renvevex.lime.hlsdk.controllers

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.databinding.OptionsMenuDialogLayoutBinding
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The listener receives the user's choices; showDebug only sets the debug switch's starting
 * position.
 */
class OptionsDialogFragment(
    private val listener: OptionsMenuListener,
    private val showDebug: Boolean,
) : DialogFragment() {
    /**
     * Assigned in onCreateDialog before any observer is registered, because observeState reads its
     * negative button.
     */
    private lateinit var dialog: AlertDialog
    private lateinit var viewModel: OptionsDialogViewModel
    private lateinit var binding: OptionsMenuDialogLayoutBinding

    /**
     * Stays null until setClickListener creates it; observePossibleAudioStates pushes new item
     * lists into it.
     */
    private var audioSettingsAdapter: AudioSettingsListAdapter? = null


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Scoped to the activity, so the pane state and selections outlive this dialog and are
        // shared with the activity.
        viewModel = ViewModelProvider(requireActivity())[OptionsDialogViewModel::class.java]
        MaterialAlertDialogBuilder(requireContext()).apply {
            setBackgroundInsetTop(0)
            setBackgroundInsetBottom(0)
            binding = OptionsMenuDialogLayoutBinding.inflate(LayoutInflater.from(context))
            setView(binding.root)
            setTitle(getString(R.string.options_menu_title))
            // With a null listener the button still closes the dialog, which then runs onDismiss.
            setPositiveButton(android.R.string.cancel, null)
            binding.minimizeCallView.visibility = if (viewModel.minimizeCallEnabled) VISIBLE else GONE
            binding.debugContainer.visibility = if (viewModel.shouldShowDebugOption(requireContext())) VISIBLE else GONE
            setNegativeButton(R.string.options_menu_back, null)
            // Must be assigned before setObserver, since observeState reads buttons from it.
            dialog = create()
            setClickListener(binding)
            setObserver(binding)
        }
        return dialog
    }


    private fun observeState(binding: OptionsMenuDialogLayoutBinding) {
        // Each state shows exactly one of the three panes; Back is INVISIBLE rather than GONE on
        // the home pane so the button row keeps its layout. A null state throws.
        viewModel.state.observe(this) { state ->
            when (state ?: throw IllegalStateException("OptionMenuState must not be null")) {
                OptionMenuState.HOME_SCREEN -> {
                    Timber.d("home_screen")
                    binding.menuContent.visibility = VISIBLE
                    binding.callQualityContent.visibility = GONE
                    binding.audioSettingsContent.visibility = GONE
                    (dialog.getButton(DialogInterface.BUTTON_NEGATIVE)).visibility = INVISIBLE
                }

                OptionMenuState.CALL_QUALITY_OPTIONS -> {
                    Timber.d("call_quality")
                    binding.menuContent.visibility = GONE
                    binding.callQualityContent.visibility = VISIBLE
                    binding.audioSettingsContent.visibility = GONE
                    (dialog.getButton(DialogInterface.BUTTON_NEGATIVE)).visibility = VISIBLE
                }

                OptionMenuState.AUDIO_SETTINGS -> {
                    Timber.d("audio_settings")
                    binding.menuContent.visibility = GONE
                    binding.callQualityContent.visibility = GONE
                    binding.audioSettingsContent.visibility = VISIBLE
                    (dialog.getButton(DialogInterface.BUTTON_NEGATIVE)).visibility = VISIBLE
                }
            }
            (dialog.getButton(DialogInterface.BUTTON_NEGATIVE)).visibility =
                if (state != OptionMenuState.HOME_SCREEN) VISIBLE else INVISIBLE
            // back button click listener
            (dialog.getButton(DialogInterface.BUTTON_NEGATIVE)).setOnClickListener {
                // Replacing the button's click listener stops AlertDialog's default
                // close-on-click, so Back returns to the home pane instead of dismissing.
                viewModel.showHomeScreen()
            }

        }
    }

    private fun observeCallQuality(binding: OptionsMenuDialogLayoutBinding) {
        viewModel.callQuality.observe(this) { callQuality ->
            context?.run {
                // A null quality falls back to the same audio-only label as UNKNOWN and
                // AUDIO_PLUS.
                binding.callQualityText.text = when (callQuality) {
                    null,
                    HLCallQuality.Status.UNKNOWN,
                    HLCallQuality.Status.AUDIO_PLUS -> getString(R.string.call_quality_menu_audio_plus)

                    HLCallQuality.Status.R480P -> getString(R.string.call_quality_menu_sd_video)
                    HLCallQuality.Status.R720P -> getString(R.string.call_quality_menu_hd_video)
                }
            }
        }
        // Collects only while the fragment is at least STARTED and restarts collection each time
        // it returns to STARTED.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.flashlightState.collect {
                    binding.flashlightView.visibility = if (it.flashlightAvailable) VISIBLE else GONE
                    // The switch's listener is already attached, so a change here also calls
                    // onFlashLightSelected.
                    binding.flashlightSwitch.isChecked = it.flashlightOn
                }
            }
        }
    }

    private fun observePossibleAudioStates(binding: OptionsMenuDialogLayoutBinding) {
        viewModel.possibleAudioStates.observe(this) { possibleAudioStates ->
            val audioSettingName = possibleAudioStates.find { it.selected }
            val name: String? = audioSettingName?.name
            if (!name.isNullOrEmpty()) {
                binding.audioSettingsSelection.text = name
            } else {
                val res = audioSettingName?.nameResourceId ?: R.string.audio_settings_menu_speakerphone
                binding.audioSettingsSelection.setText(res)
            }
            audioSettingsAdapter?.updateItems(possibleAudioStates)
        }
    }

    private fun observeAudioControlVisibility(binding: OptionsMenuDialogLayoutBinding) {
        viewModel.audioControlVisibility.observe(this) { shouldShowAudioControlOption ->
            Timber.d("audio setting visible: $shouldShowAudioControlOption")
            binding.audioSettings.visibility = if (shouldShowAudioControlOption) VISIBLE else GONE
        }
    }

    private fun setObserver(binding: OptionsMenuDialogLayoutBinding) {
        observeState(binding)
        observeCallQuality(binding)
        observePossibleAudioStates(binding)
        observeAudioControlVisibility(binding)
    }

    private fun setClickListener(binding: OptionsMenuDialogLayoutBinding) {
        // All listeners are attached before setObserver runs, so state-driven switch updates reach
        // the listener too.
        binding.debugSwitch.setOnCheckedChangeListener { view, isChecked ->
            listener.onDebugSelected(isChecked)
        }
        binding.flashlightSwitch.setOnCheckedChangeListener { view, isChecked ->
            listener.onFlashLightSelected(isChecked)
        }
        binding.callQualityOption.setOnClickListener {
            viewModel.showCallQualityOptions()
        }
        binding.audioSettings.setOnClickListener {
            viewModel.showAudioSettings()
        }
        // Because the listener is attached above, changing the switch here calls onDebugSelected
        // with showDebug.
        binding.debugSwitch.isChecked = showDebug

        val callQualityListAdapter =
            CallQualityListAdapter(binding.root.context, HLCallQuality.Status.selectableValues)
        binding.callQualityList.setAdapter(callQualityListAdapter)
        binding.callQualityList.setOnItemClickListener { parent, view, position, rowID ->
            val callQuality = callQualityListAdapter.getItem(position) ?: return@setOnItemClickListener
            viewModel.showHomeScreen()
            listener.onCallQualitySelected(callQuality)
        }

        binding.minimizeCallView.setOnClickListener {
            listener.onMinimizeCall()
            // Dismissing runs onDismiss, so the listener receives onMinimizeCall and then
            // onDismiss.
            dismiss()
        }

        audioSettingsAdapter = AudioSettingsListAdapter(binding.root.context, arrayListOf())
        binding.audioSettingsList.setAdapter(audioSettingsAdapter)
        binding.audioSettingsList.setOnItemClickListener { parent, view, position, rowID ->
            viewModel.showHomeScreen()
            // The position is passed as is, so the adapter's item order must match the view
            // model's possibleAudioStates list.
            viewModel.setAudioSetting(position)
        }
    }


    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The view model outlives the dialog, so resetting here makes the next opening start on
        // the home pane.
        viewModel.showHomeScreen()
        listener.onDismiss()
    }


    companion object {
        const val TAG = "option_menu"
    }
}
