package com.renvevex.lime.fragments.workbox.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.controllers.container.ContainerChildFragment
import com.renvevex.lime.fragments.workbox.details.customFields.CustomFieldsAdapter
import com.renvevex.lime.fragments.workbox.details.view.DetailsInfoAdapter
import com.renvevex.lime.fragments.workbox.details.view.DetailsInfoView
import com.renvevex.lime.misc.ext.getDetailsInfoFields
import com.renvevex.lime.misc.ext.getIdAsTitle
import com.renvevex.lime.misc.toast.Toaster
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Shows a workbox's details and its custom fields, lets the user edit them, and, opened to close
 * the workbox, asks for the mandatory fields before closing it.
 */
class WorkboxDetailsFragment : ContainerChildFragment() {

    companion object {
        private const val ARG_WORKBOX_ID = "workbox_id"
        private const val ARG_CLOSE_WORKBOX = "close_workbox"

        fun newInstance(workboxId: Int, closeWorkbox: Boolean) = WorkboxDetailsFragment().apply {
            arguments = bundleOf(ARG_WORKBOX_ID to workboxId, ARG_CLOSE_WORKBOX to closeWorkbox)
        }
    }

    @Inject
    lateinit var viewModelFactory: WorkboxDetailsViewModel.Factory

    private val viewModel by lazy {
        val factory = object : AbstractSavedStateViewModelFactory(this, arguments) {
            override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
                @Suppress("UNCHECKED_CAST")
                return viewModelFactory.create(handle) as T
            }
        }
        ViewModelProvider(this, factory)[WorkboxDetailsViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        LimeApp.appComponent.limeFragmentComponent().create().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.workbox_details_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val detailsInfo: DetailsInfoView = view.findViewById(R.id.details_info)
        val progress: View = view.findViewById(R.id.progress_bar)
        val editButton: View = view.findViewById(R.id.edit_button)
        val saveButton: View = view.findViewById(R.id.save_button)
        val cancelButton: View = view.findViewById(R.id.cancel_button)
        val closeButton: View = view.findViewById(R.id.close_workbox_button)
        val adapter = CustomFieldsAdapter(viewModel)
        view.findViewById<RecyclerView>(R.id.custom_fields_list).adapter = adapter

        detailsInfo.hideSubtitleAndListTwo()
        editButton.setOnClickListener { viewModel.onEditFields() }
        saveButton.setOnClickListener { viewModel.onSaveFields() }
        cancelButton.setOnClickListener { viewModel.onCancelEdit() }
        closeButton.setOnClickListener { viewModel.onCloseWorkbox() }

        viewModel.workboxLiveData.observe(viewLifecycleOwner) { workbox ->
            workbox ?: return@observe
            setupTitle(workbox.title ?: workbox.getIdAsTitle(requireContext()))
            detailsInfo.setAdapterForListOne(DetailsInfoAdapter(workbox.getDetailsInfoFields(requireContext())))
        }
        viewModel.customFieldsLiveData.observe(viewLifecycleOwner) { adapter.submitList(it) }
        viewModel.showToastLiveData.observe(viewLifecycleOwner) { toast ->
            toast ?: return@observe
            Toaster.handleToast(view, toast)
            viewModel.onToastMessageConsumed()
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.mode.collect { mode ->
                        val canEdit = viewModel.canEditFields.value == true
                        editButton.visibility = visibleIf(mode == WorkboxDetailsViewModel.Mode.VIEW && canEdit)
                        saveButton.visibility = visibleIf(mode == WorkboxDetailsViewModel.Mode.EDIT)
                        cancelButton.visibility = visibleIf(mode == WorkboxDetailsViewModel.Mode.EDIT)
                        closeButton.visibility = visibleIf(mode == WorkboxDetailsViewModel.Mode.CLOSE)
                    }
                }
                viewModel.uiState.collect { state ->
                    progress.visibility = visibleIf(state.showProgress)
                    if (state.showDiscardChangesDialog) {
                        viewModel.onDiscardChangesDialogEventConsumed()
                        MaterialAlertDialogBuilder(requireContext())
                            .setMessage(R.string.workbox_discard_changes)
                            .setPositiveButton(R.string.discard) { _, _ -> viewModel.onConfirmEditCancel() }
                            .setNegativeButton(android.R.string.cancel, null)
                            .show()
                    }
                    if (state.finishedUpdatingWorkboxEvent) {
                        viewModel.onFinishUpdatingWorkboxEventConsumed()
                        exitFragment()
                    }
                }
            }
        }
        viewModel.canEditFields.observe(viewLifecycleOwner) { canEdit ->
            editButton.visibility = visibleIf(canEdit && viewModel.mode.value == WorkboxDetailsViewModel.Mode.VIEW)
        }
    }

    private fun visibleIf(visible: Boolean) = if (visible) View.VISIBLE else View.GONE
}
