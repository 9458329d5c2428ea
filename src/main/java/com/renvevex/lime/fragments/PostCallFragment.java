/*
 * Base for post-call screens. Subclasses assign surveyButton and implement addSurvey. A tap on
 * that button opens the survey URL in a custom tab through Util, and hasStartedChromeCustomTab
 * records that the tab was opened.
 */
package com.renvevex.lime.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renvevex.lime.misc.Util;

public abstract class PostCallFragment extends Fragment {

    View surveyButton;

    String callId;
    boolean hasStartedChromeCustomTab;

    void setupSurveyButton(final String url) {
        surveyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSurvey(url);
            }
        });
    }

    private void startSurvey(String url) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Set only while an activity is attached, so a tap after detachment neither opens the
            // tab nor sets the flag.
            hasStartedChromeCustomTab = true;
            Util.openCustomTab(activity, url);
        }
    }

    public abstract void addSurvey(String url);
}
