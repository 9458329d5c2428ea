/*
 * Builds a live-captions dialog that shows a captions on/off switch and a button for choosing the
 * call's spoken language. Both are driven by a view model scoped to the activity. Two
 * lifecycle-bound collectors push the view model's flows into the views, and user input goes back
 * through the view model's setters. The codes list and the display-name list share index order, so
 * an index found in one is used to read the other. The binding must be inflated before the
 * collectors start, because they write to its views.
 */
package com.renvevex.lime.hlsdk.controllers.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.CompoundButton
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.Dismissible
import com.renvevex.lime.hlsdk.databinding.LiveCaptionsMenuLayoutBinding
import com.renvevex.lime.hlsdk.misc.extensions.checkSilently
import com.renvevex.lime.hlsdk.misc.extensions.setDrawables
import kotlinx.coroutines.launch

class LiveCaptionsDialogFragment : DialogFragment() {

    companion object {

        const val TAG = "LiveCaptions"
    }

    lateinit var viewModel: LiveCaptionsDialogViewModel

    lateinit var binding: LiveCaptionsMenuLayoutBinding

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The view model is fetched from the activity, not this fragment, so the dialog reads and
        // changes state that the activity also holds.
        viewModel = ViewModelProvider(requireActivity()).get(LiveCaptionsDialogViewModel::class.java)

        // The pairs are turned into a list once, which fixes the order that both derived lists and
        // the picker's positions rely on.
        val languages = viewModel.getAvailableLanguages().toList()
        val languageCodes = languages.map { it.first }
        val languageDisplayNames = languages.map { getString(it.second) }

        val dialogBuilder = MaterialAlertDialogBuilder(requireContext())
        binding = LiveCaptionsMenuLayoutBinding.inflate(LayoutInflater.from(requireContext()))
        dialogBuilder.setView(binding.root)
        dialogBuilder.setNegativeButton(R.string.share_button_cancel, null)

        lifecycleScope.launch {
            // Collection runs only while the fragment is at least STARTED, and it restarts each
            // time the fragment becomes STARTED again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.getCallLanguageButtonState().collect { buttonState ->
                    val languageIndex = languageCodes.indexOf(buttonState.languageCode)
                    // An unknown code gives index -1 and falls back to the first name, which needs
                    // at least one language.
                    val languageDisplayName = if (languageIndex == -1) languageDisplayNames[0]
                    else languageDisplayNames[languageIndex]
                    // The name is cut at its first hyphen, so "A - B" shows as "A".
                    val languageDisplayNameWithoutScript = languageDisplayName.split("-")[0].trim()
                    binding.callLanguage.text = languageDisplayNameWithoutScript
                    binding.callLanguage.isEnabled = buttonState.enabled
                    // Loading is checked first, so the spinner wins over the arrow even when the
                    // button is enabled.
                    when {
                        buttonState.loading -> {
                            binding.callLanguage.setDrawables(
                                right = R.drawable.progress_circle_animated
                            )
                        }

                        buttonState.enabled -> {
                            binding.callLanguage.setDrawables(
                                right = R.drawable.ic_arrow_drop_down_white_24dp
                            )
                        }

                        else -> {
                            binding.callLanguage.setDrawables()
                        }
                    }
                }
            }
        }

        // The listener is kept in a val so the same instance is both registered and handed to
        // checkSilently.
        val liveCaptionsToggleListener: (CompoundButton, Boolean) -> Unit = { _, checked ->
            viewModel.setLiveCaptionsEnabled(checked)
        }

        binding.liveCaptionsToggle.setOnCheckedChangeListener(liveCaptionsToggleListener)
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.getLiveCaptionsEnabled().collect { enabled ->
                    binding.liveCaptionsToggle.checkSilently(
                        checked = enabled,
                        listener = liveCaptionsToggleListener
                    )
                }
            }
        }

        binding.callLanguage.setOnClickListener {
            val languageCode = viewModel.getCallLanguageButtonState().value.languageCode
            val languageIndex = languageCodes.indexOf(languageCode)
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.select_language)
                .setSingleChoiceItems(
                    languageDisplayNames.toTypedArray(),
                    languageIndex
                ) { dialog, selectedPosition ->
                    val selectedLanguageCode = languageCodes[selectedPosition]
                    // Tapping the language that is already selected only closes the picker,
                    // without calling the setter.
                    if (selectedLanguageCode != viewModel.getCallLanguageButtonState().value.languageCode) {
                        viewModel.setCallSpokenLanguage(selectedLanguageCode)
                    }
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.share_button_cancel, null)
                .show()
        }

        return dialogBuilder.create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? Dismissible)?.onDismiss()
    }
}
