/*
 * Builds the screen shown after a call ends. The screen takes its theme from the last call's
 * branding when that branding is enabled, and otherwise uses the injected app name. It then asks
 * HLClient for the call's survey URL. If the URL arrives while the activity is alive, the fragment
 * fades in the survey section and wires the inherited button. After the survey opens in a custom
 * tab, the next resume finishes the activity, and that flag survives recreation.
 */
package com.renvevex.lime.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.renvevex.libballyhooj.client.models.BrandingV421;
import com.renvevex.lime.LimeApp;
import com.renvevex.lime.R;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.misc.AnimUtils;
import com.renvevex.lime.misc.PictureManager;

import javax.inject.Inject;

import timber.log.Timber;

public class StandardPostCallFragment extends PostCallFragment {
    View surveyLayout;
    @Inject AppNameRepository appNameRepository;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so appNameRepository is populated before
        // onCreateView reads it.
        LimeApp.appComponent.limeFragmentComponent().create().inject(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.standard_post_call_fragment, container, false);

        BrandingV421 branding = HLGssVideoManager.INSTANCE.getLastCallBranding();
        String appName;
        // Absent or disabled branding uses the repository name. Enabled branding uses its product
        // name when that name is non-empty and falls back to the repository otherwise; enabled
        // branding with an empty product name still shows the repository name.
        if (branding == null || !branding.isEnabled()) {
            appName = appNameRepository.getAppName();
        } else {
            if (branding.getAccentColor() != null) {
                view.findViewById(R.id.standard_postcall).setBackgroundColor(branding.getAccentColor());
            }
            if (!TextUtils.isEmpty(branding.getBigLogoUrl())) {
                AppCompatImageView imageView = view.findViewById(R.id.app_logo);
                PictureManager.getInstance().loadImageIntoView(branding.getBigLogoUrl(), imageView,
                        false, false);
            }
            if (!TextUtils.isEmpty(branding.getProductName())) {
                appName = branding.getProductName();
            } else {
                appName = appNameRepository.getAppName();
            }
        }

        TextView messageTextView = view.findViewById(R.id.message);
        messageTextView.setText(getString(R.string.CALL_ENDED, appName));

        surveyLayout = view.findViewById(R.id.survey_layout);
        surveyButton = view.findViewById(R.id.survey_button);
        view.findViewById(R.id.close_activity_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (getActivity() != null) getActivity().finish();
            }
        });
        try {
            // The launching intent's call_id is preferred; if it is missing or empty, the client's
            // current call id is used.
            callId = requireActivity().getIntent().getStringExtra("call_id");
        } catch (NullPointerException e) {
            Timber.e(e);
        }

        if (TextUtils.isEmpty(callId)) callId = HLClient.INSTANCE.getHLCallId();

        surveyButton = view.findViewById(R.id.survey_button);
        // The callback may arrive after the user has left. The activity checks keep addSurvey away
        // from a finishing or destroyed activity, and an empty URL leaves the survey section
        // untouched.
        HLClient.INSTANCE.getCallSurvey(callId).done(surveyURL -> {
            if (getActivity() != null
                    && !(getActivity().isDestroyed() || getActivity().isFinishing())
                    && !TextUtils.isEmpty(surveyURL)) {
                addSurvey(surveyURL);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Restoring the flag lets a recreated fragment still close the activity when the user
            // returns from the survey tab.
            hasStartedChromeCustomTab = savedInstanceState.getBoolean("has_started_cct", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("has_started_cct", hasStartedChromeCustomTab);
    }

    @Override
    public void onResume() {
        super.onResume();
        // True only after startSurvey opened the tab, so coming back from the survey ends the
        // activity instead of showing this screen again.
        if (hasStartedChromeCustomTab) {
            if (getActivity() != null) getActivity().finish();
        }
    }

    public void addSurvey(String surveyUrl) {
        // Relies on surveyLayout and surveyButton having been set in onCreateView; the click
        // listener captures this URL.
        AnimUtils.fadeIn(surveyLayout, 450, 100, null);
        setupSurveyButton(surveyUrl);
    }
}
