/*
 * newInstance packs the steps, the current index and the dismiss flag into the fragment's
 * arguments, and onCreateView reads them back to build a ListView in code, with no layout file.
 * The arguments Bundle is the only state, and onCreateView calls requireArguments, so a fragment
 * made without newInstance fails there. The click handler reuses the same Bundle to decide whether
 * to pop the parent's child back stack.
 */
package com.talsatra.baseclient.activities.main_activity.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.bus.events.user.IndexEvent;

/**
 * Lists the steps of an annotated image, one description each, with the current one marked.
 * Picking a step posts an {@link IndexEvent} with its 0-based index on {@link FBEventBus}.
 */
public class StepListFragment extends Fragment {
    private static final String ARG_STEPS = "ARG_STEPS";
    private static final String ARG_CURRENT_STEP = "ARG_CURRENT_STEP";
    private static final String ARG_DISMISS_ON_SELECTION = "ARG_DISMISS_ON_SELECTION";

    /**
     * @param dismissOnSelection true to close the list (pop the parent's back stack) once a step is picked
     */
    public static StepListFragment newInstance(String[] steps, int currentStep, boolean dismissOnSelection) {
        StepListFragment fragment = new StepListFragment();
        Bundle args = new Bundle();
        args.putStringArray(ARG_STEPS, steps);
        args.putInt(ARG_CURRENT_STEP, currentStep);
        args.putBoolean(ARG_DISMISS_ON_SELECTION, dismissOnSelection);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        String[] steps = args.getStringArray(ARG_STEPS);
        // A missing steps array gives an empty list rather than a crash.
        String[] rows = new String[steps == null ? 0 : steps.length];
        for (int i = 0; i < rows.length; i++) {
            // Rows are numbered from 1 while positions stay 0-based: steps {"Open", "Close"} show
            // as "1. Open" and "2. Close" at positions 0 and 1.
            rows[i] = (i + 1) + ". " + steps[i];
        }

        ListView listView = new ListView(requireContext());
        listView.setBackgroundColor(Color.WHITE);
        // Single choice with the activated row layout draws the checked step highlighted.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_activated_1, rows));
        int currentStep = args.getInt(ARG_CURRENT_STEP);
        // An index out of range, e.g. -1 or one past the last step, leaves no row checked.
        if (currentStep >= 0 && currentStep < rows.length) {
            listView.setItemChecked(currentStep, true);
            listView.setSelection(currentStep);
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            FBEventBus.getBus().post(new IndexEvent(position));
            if (args.getBoolean(ARG_DISMISS_ON_SELECTION) && getParentFragment() != null) {
                getParentFragment().getChildFragmentManager().popBackStack();
            }
        });
        return listView;
    }
}
