/*
 * Runs the sign-in screen in two steps. First, the typed email or username is hashed and sent to a
 * lookup service that names a datacenter, and the HL client is restarted against that datacenter's
 * hosts. Next, a federation request says whether the account uses a password or an OAuth2 browser
 * flow. For a password account the hidden password field is shown and the next button press
 * validates the form and hands the credentials to the app; for OAuth2 a browser tab opens with a
 * random "k" saved in prefs and embedded in the state, which decodeOauthReturn checks on return.
 * Shared preferences carry the chosen datacenter, the OAuth "k" and cached tokens that onResume
 * uses to switch back to an original datacenter.
 */
package com.renvevex.lime.controllers.welcome;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.util.Hex;
import com.google.android.material.textfield.TextInputLayout;
import com.renvevex.libballyhooj.client.models.PasswordPolicy;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.LimeApp;
import com.renvevex.lime.R;
import com.renvevex.lime.controllers.AppMainScreen;
import com.renvevex.lime.controllers.ClientActivity;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.HLSDKConfig;
import com.renvevex.lime.hlsdk.misc.Environment;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;
import com.renvevex.lime.misc.ModulesAuthFlowManager;
import com.renvevex.lime.misc.Util;
import com.renvevex.lime.models.HLAuthenticationHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class HLWelcomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle key under which onSaveInstanceState stores signingIn; onCreateView reads it back when
     * the fragment is recreated.
     */
    private static final String SAVEDSTATE_SIGNING_IN = "savedstate_signing_in";
    /**
     * Per-attempt timeout in milliseconds, applied only to the datacenter lookup; the federation
     * request in checkLoginType keeps Volley's default retry policy.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Filled by the injection in onCreate; onCreateView reads it for the app name in the welcome
     * texts, so injection must come first.
     */
    @Inject
    AppNameRepository appNameRepository;

    // UI references.
    private EditText signInEmailOrUsernameTxt;
    private EditText signInPasswordTxt;
    private TextView progressLabelTxt;
    private View welcomeProgressLayout;
    private Button signInBtn;
    private View signInLayout;
    private Button forgotPassBtn;
    private EditText dockerHostTxt;
    private EditText dockerHostPortTxt;
    private InputMethodManager inputManager;
    private TextInputLayout signInEmailOrUsernameTxtInputLayout;
    private TextInputLayout signInPasswordTxtInputLayout;
    private TextView passwordPolicy;
    private TextView registerByPinLink;

    /**
     * Set by checkLoginType from the federation response. While false, the password field and
     * forgot-password button are not shown and the sign-in button starts a datacenter lookup
     * instead of a sign-in.
     */
    private boolean usePasswordLogin = false;
    /**
     * Holds the last value passed to showProgress and is saved across recreation.
     */
    private boolean signingIn = false;
    private LinearLayout curtain;
    /**
     * Created in onResume and removed in onPause, so at most one watcher from this fragment sits
     * on the username field at a time.
     */
    private TextWatcher textWatcher;
    private RequestQueue requestQueue;

    /**
     * Builds the Volley queue lazily on the application context, so the queue does not hold the
     * activity; after onDestroy stops and clears it, the next call creates a new one.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(requireContext().getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Stopping the queue halts its dispatch; nulling the field lets getRequestQueue build a fresh
     * queue if one is needed later.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LimeApp.appComponent.limeFragmentComponent().create().inject(this);

        // Kept for attemptSignIn, which hides the soft keyboard before authentication starts.
        inputManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Handles the redirect URI that the OAuth2 browser flow returns to. Progress is shown first;
     * an "error" query parameter leads to an alert whose text is looked up by the numeric "code"
     * parameter, otherwise the state is decoded and checked before the tokens are passed on.
     */
    void decodeOauthReturn(Uri data) {
        showProgress(true);

        String primary_token = data.getQueryParameter("primary_token");
        String primary_refresh  = data.getQueryParameter("primary_refresh");
        String state  = data.getQueryParameter("state");

        try {
            String error_code = data.getQueryParameter("error");
            if(error_code != null) {
                ((WelcomeActivity) requireActivity()).alertDialog(
                        R.string.ALERT_ERROR_HEADING,
                        BallyhooExceptionDB.lookup(Integer.parseInt(data.getQueryParameter("code"))),
                        "oauth error");
                showProgress(false);
            } else {
                // Reverses the encoding in checkLoginType: URL-safe, unwrapped Base64 of a JSON
                // object holding "redirect_uri" and "k". A state that is not valid JSON throws
                // JSONException, which the catch below turns into hiding the progress UI.
                JSONObject jObject=new JSONObject(new String(Base64.decode(state, Base64.URL_SAFE | Base64.NO_WRAP)));

                String state_k = jObject.getString("k");
                // The UUID that checkLoginType saved just before opening the browser, with an
                // empty default when no lookup has saved one.
                String requested_k = SharedPrefsUtil.Companion.readSharedSetting(requireContext(),"pref_oauth_k_value","");
                // The token pair is passed on only when the "k" inside the returned state equals
                // the UUID saved before the browser was opened. On a mismatch the progress UI is
                // hidden and the sign-in form is shown again.
                if(TextUtils.equals(state_k,requested_k)) {
                    ((LimeApp) LimeApp.getInstance()).
                            authenticateOauthToken((ClientActivity) requireActivity(), primary_token, primary_refresh);
                } else {
                    showProgress(false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showProgress(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.hl_welcome_fragment_layout, container, false);
        setupViews(rv);
        if (savedInstanceState != null) {
            signingIn = savedInstanceState.getBoolean(SAVEDSTATE_SIGNING_IN);
        }

        // The curtain starts hidden; onResume shows it while switching back to the original
        // datacenter.
        curtain = (LinearLayout) rv.findViewById(R.id.curtain);
        curtain.setVisibility(View.GONE);

        // Prefills the form with the stored username and password; the null guard keeps
        // setSelection working, and the cursor lands at the end of the text.
        String refresh_token = SharedPrefsUtil.Companion.readSharedSetting(requireContext(),"pref_username","");
        String password = SharedPrefsUtil.Companion.readSharedSetting(requireContext(),"pref_password","");

        if (refresh_token == null) {
            refresh_token = "";
        }

        signInEmailOrUsernameTxt.setText(refresh_token);
        signInEmailOrUsernameTxt.setSelection(refresh_token.length());
        signInPasswordTxt.setText(password);

        // Wipes any host and port override saved by setDockerSettings each time the view is built;
        // onCreateView passes null for the View.
        clearDockerSettings(null);


        ((TextView)rv.findViewById(R.id.thank_you_for_downloading_text)).setText(
                getString(R.string.thank_you_for_downloading, appNameRepository.getAppName()));
        ((TextView)rv.findViewById(R.id.registered_user_instructions_msg_text)).setText(
                getString(R.string.registered_user_instructions_msg, appNameRepository.getAppName()));


        return rv;
    }

    private void setupViews(View rv) {
        signInBtn = (Button) rv.findViewById(R.id.signin_button);


        // The PIN registration link is underlined through HTML and takes the initial focus.
        registerByPinLink = rv.findViewById(R.id.register_pin_link);
        registerByPinLink
                .setText(Html.fromHtml("<u>" + getString(R.string.activate_device_using_pin) + "</u>"));
        registerByPinLink.requestFocus();
        registerByPinLink.setOnClickListener(this);
        signInBtn.setOnClickListener(this);

        signInLayout = rv.findViewById(R.id.signin_layout);
        // Show the sign-in form once the view has been laid out
        signInLayout.post(() -> signInLayout.setVisibility(View.VISIBLE));

        forgotPassBtn = (Button) rv.findViewById(R.id.signin_forgot_pass_btn);

        signInPasswordTxt = (EditText) rv.findViewById(R.id.signin_password_txt);

        signInEmailOrUsernameTxtInputLayout = rv.findViewById(R.id.signin_email_or_username_layout);
        signInPasswordTxtInputLayout = rv.findViewById(R.id.signin_password_layout);
        signInEmailOrUsernameTxt = (EditText) rv.findViewById(R.id.signin_email_or_username_txt);


        // IME "next" on the username: when the password field is already shown the action is
        // consumed and nothing else runs. Otherwise it acts as a press of the sign-in button,
        // which with the password hidden starts the datacenter lookup, and returning false lets
        // default handling continue.
        signInEmailOrUsernameTxt.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (id==EditorInfo.IME_ACTION_NEXT) {
                if(signInPasswordTxtInputLayout.getVisibility() == View.VISIBLE){
                    return true;
                }
                HLWelcomeFragment.this.onClick(signInBtn);
            }
            return false;
        });

        passwordPolicy = (TextView) rv.findViewById(R.id.password_policy_description);

        progressLabelTxt = (TextView) rv.findViewById(R.id.signin_progress_text);
        welcomeProgressLayout = rv.findViewById(R.id.welcome_progress_layout);

        // usePasswordLogin is false by default, so focus moves from the username to the sign-in
        // button and the password layout stays INVISIBLE, keeping its space, until checkLoginType
        // reveals it.
        signInEmailOrUsernameTxt.setNextFocusDownId(
                usePasswordLogin ? signInPasswordTxtInputLayout.getId() : signInBtn.getId());

        signInPasswordTxtInputLayout.setVisibility(usePasswordLogin ? View.VISIBLE : View.INVISIBLE);
        forgotPassBtn.setVisibility(!usePasswordLogin ? View.INVISIBLE : View.VISIBLE);
        if (signingIn) {
            showProgress(true);
        }

        // Builds the reset link from the stored datacenter, falling back to the default
        // datacenter's label, and its "app_link_host" entry. If the https URL cannot be parsed, no
        // tab is opened.
        forgotPassBtn.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {

                Environment.DataCenter dc = Environment.DataCenter.getDataCenterFromLabel(
                        SharedPrefsUtil.Companion.readSharedSetting(requireContext(),
                                "hl_data_center",
                                Environment.DEFAULT_DATACENTER.getLabel()));

                String urlString = getString(R.string.FORGET_PASS_URL,
                        Environment.ENVIRONMENT_CONFIG.get(dc.getLabel()).get("app_link_host"));
                URL forgetPassUrl = null;
                try {
                    forgetPassUrl = new URL("https://" + urlString);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                if (forgetPassUrl != null) {
                    Util.openCustomTab(activity,forgetPassUrl.toString());
                }
            }
        });

        // IME "go" on the password field signs in directly with no lookup, since the field is only
        // made visible after a lookup found a password account.
        signInPasswordTxt.setOnEditorActionListener((textView, id, keyEvent) -> {
            if(id == EditorInfo.IME_ACTION_GO) {
                signIn(textView);
                return true;
            }
            return false;
        });
    }

    public void clearDockerSettings(View v) {
        SharedPrefsUtil.Companion.wipeSharedSetting(requireContext(), "hl.ballyhoo_host");
        SharedPrefsUtil.Companion.wipeSharedSetting(requireContext(), "hl.ballyhoo_host_port");
    }

    /**
     * Saves a host and port override only when both fields are non-empty; the port must parse as
     * an int, or Integer.parseInt throws. The client is then shut down and started again so the
     * new settings apply.
     */
    public void setDockerSettings(View v) {
        if(TextUtils.isEmpty(dockerHostTxt.getText().toString()) || TextUtils.isEmpty(dockerHostPortTxt.getText().toString())) {
            return;
        }
        SharedPrefsUtil.Companion.saveSharedSetting(requireContext(), "hl.ballyhoo_host",dockerHostTxt.getText().toString());
        SharedPrefsUtil.Companion.saveSharedSetting(requireContext(), "hl.ballyhoo_host_port", Integer.parseInt(dockerHostPortTxt.getText().toString()));
        HLClient.INSTANCE.shutdown();
        HLAuthenticationHelper.INSTANCE.startHLFullClient();
    }

    // Restores the cached original datacenter, logs out and re-authenticates
    // with the cached refresh token or instant user link.
    private Deferred returnToOriginalDataCenter() {

        // Starts as an already resolved Deferred holding false, which is returned unchanged when
        // no refresh token is cached.
        Deferred dUserLogout = new Deferred();
        dUserLogout.resolve(false);

        // Each cached value is read and then wiped, so a later onResume no longer finds the cached
        // refresh token and does not repeat the switch.
        if(!TextUtils.equals(SharedPrefsUtil.Companion.readSharedSetting(getContext(), "hl_cached_refresh_token", ""), "")) {
            String origDataCenterLabel = SharedPrefsUtil.Companion.readSharedSetting(getContext(), "hl_switch_datacenter", "");
            SharedPrefsUtil.Companion.wipeSharedSetting(getContext(), "hl_switch_datacenter");
            String origHLRefreshToken = SharedPrefsUtil.Companion.readSharedSetting(getContext(), "hl_cached_refresh_token", "");
            SharedPrefsUtil.Companion.wipeSharedSetting(getContext(), "hl_cached_refresh_token");
            SharedPrefsUtil.Companion.saveSharedSetting(getContext(), "hl_data_center", origDataCenterLabel);
            String origHLLimeInstantUserLink = SharedPrefsUtil.Companion.readSharedSetting(getContext(), "hl_cached_instant_user_link", "");
            SharedPrefsUtil.Companion.wipeSharedSetting(getContext(), "hl_cached_instant_user_link");

            // The logout must complete before the client is shut down and reconfigured, so the
            // rest of the switch runs in its callback.
            dUserLogout = ModulesAuthFlowManager.INSTANCE.userLogout();
            dUserLogout.addCallback((Object result) -> {

                HLClient.INSTANCE.shutdown();

                Environment.DataCenter dc =  Environment.DataCenter.getDataCenterFromLabel(origDataCenterLabel);
                {
                    // Rebuilds the client config for the original datacenter from its
                    // "fermata_host" and "ballyhoo_host" entries on port 443.
                    HLClient.INSTANCE.setConfig(new HLSDKConfig(null,
                            Environment.ENVIRONMENT_CONFIG.get(dc.getLabel()).get("fermata_host"),
                            "API_KEY_PLACEHOLDER",
                            Environment.ENVIRONMENT_CONFIG.get(dc.getLabel()).get("ballyhoo_host"),
                            443,
                            true));
                }
                SharedPrefsUtil.Companion.saveSharedSetting(getContext(), "pref_refreshToken", origHLRefreshToken);
                SharedPrefsUtil.Companion.saveSharedSetting(getContext(), "instant_user_link", origHLLimeInstantUserLink);

                HLAuthenticationHelper.INSTANCE.startHLFullClient();

                // A cached instant-user link takes precedence over the refresh token. The callback
                // returns the Deferred of whichever authentication it starts.
                if(TextUtils.isEmpty(origHLLimeInstantUserLink)) {
                    return HLClient.INSTANCE.getHlGaldrClient().getAuthenticationManager().authenticateWithRefreshToken(origHLRefreshToken);
                } else {
                    return HLClient.INSTANCE.getHlGaldrClient().getAuthenticationManager().authenticateInstantUser(origHLLimeInstantUserLink);
                }
            });
        }
        return dUserLogout;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the addTextChangedListener call at the end of onResume, so watchers do not
        // pile up across pause and resume cycles.
        signInEmailOrUsernameTxt.removeTextChangedListener(textWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A cached HL refresh token in prefs means the app is resuming with an
        // interstitial datacenter: log out and return to the original datacenter.
        if(!TextUtils.equals(SharedPrefsUtil.Companion.readSharedSetting(getContext(), "hl_cached_refresh_token", ""), "")) {
            // The curtain covers the form while logout, reconfiguration and re-authentication run.
            curtain.setVisibility(View.VISIBLE);

            // Reached only when a cached token exists, so this returns the logout chain rather
            // than the pre-resolved false.
            Deferred dget = returnToOriginalDataCenter();

            dget.addCallback((Object result) -> {
                // the refresh token just used is spent: the next sign-in (a restart, a link) takes the new one
                SharedPrefsUtil.Companion.saveSharedSetting(getContext(), "pref_refreshToken",
                        HLClient.INSTANCE.getHlGaldrClient().getLoginUser().getRefreshToken());
                // The main screen opens only after re-authentication and the token save have run.
                startActivity(new Intent(getContext(), AppMainScreen.class));
                return true;
            });
        } else {
            curtain.setVisibility(View.GONE);
        }

        // Any change to the username while the password field is visible returns the form to the
        // lookup step. The password and its error are cleared, both password widgets are hidden,
        // and focus is routed to the sign-in button, so the next press looks up the datacenter for
        // the new name. The prefill in onCreateView happens before this watcher is attached, so it
        // does not trigger it.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(signInPasswordTxtInputLayout.getVisibility() == View.VISIBLE) {
                    signInPasswordTxt.getText().clear();
                    signInPasswordTxtInputLayout.setError(null);
                    signInPasswordTxtInputLayout.setVisibility(View.INVISIBLE);
                    forgotPassBtn.setVisibility(View.INVISIBLE);
                    signInEmailOrUsernameTxt.setNextFocusDownId(signInBtn.getId());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        signInEmailOrUsernameTxt.addTextChangedListener(textWatcher);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView when the fragment is recreated.
        outState.putBoolean(SAVEDSTATE_SIGNING_IN, signingIn);
    }

    /**
     * The View argument is ignored. With no network an alert is shown and no validation runs.
     */
    private void signIn(View v) {
        if(Util.isNetworkAvailable(LimeApp.getContext())) {
            attemptSignIn();
        } else {
            ((WelcomeActivity)requireActivity())
                    .alertDialog(R.string.ALERT_ERROR_HEADING,R.string.NETWORK_UNAVAILABLE,"noNetwork");
        }
    }

    void onUserPasswordPolicyRetrieved(PasswordPolicy passwordPolicy) {
        Timber.d("onUserPasswordPolicyRetrieved");
        // Any NullPointerException, whether the description view is not yet set or the policy
        // itself is null, is logged and ignored.
        try {
            this.passwordPolicy.setText(passwordPolicy.getPasswordRequiredDescription());
        } catch (NullPointerException npe) {
            Timber.d("passwordPolicy View not available!");
        }
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptSignIn() {
        // Reset errors.
        signInEmailOrUsernameTxtInputLayout.setError(null);
        signInPasswordTxtInputLayout.setError(null);

        // Store values at the time of the login attempt.
        String email = signInEmailOrUsernameTxt.getText().toString().trim();
        String password = signInPasswordTxt.getText().toString();

        View focusView;
        boolean cancel = false;

        // Checks run in order and only the first failure is flagged: empty name, then a value
        // containing "@" that fails the email check, then empty password. A name without "@", such
        // as "jsmith", skips the email format check and is treated as a username.
        if (TextUtils.isEmpty(email)) {
            focusView = signInEmailOrUsernameTxt;
            signInEmailOrUsernameTxtInputLayout.setError(getString(R.string.field_is_required));
            cancel = true;
        } else if(isEmail(email) && !Util.isValidEmailAddress(email)) {
            focusView = signInEmailOrUsernameTxt;
            signInEmailOrUsernameTxtInputLayout.setError(getString(R.string.not_a_valid_email));
            cancel = true;
        } else if(TextUtils.isEmpty(password)) {
            focusView = signInPasswordTxt;
            signInPasswordTxtInputLayout.setError(getString(R.string.field_is_required));
            cancel = true;
        } else {
            focusView = null;
            cancel = false;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and start the user login attempt.
            showProgress(true);

            // Uses the password field's window token to hide the keyboard before authentication
            // starts.
            inputManager.hideSoftInputFromWindow(signInPasswordTxt.getWindowToken(), 0);

            ((LimeApp) LimeApp.getInstance())
                    .authenticateUsernamePassword(
                            (ClientActivity) requireContext(),
                            email,
                            password);
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    public void showProgress(final boolean show) {
        // Recorded first so onSaveInstanceState saves the new state even while the animations are
        // running.
        signingIn = show;
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The form fades to alpha 0 and becomes GONE only when its fade ends, while the progress
        // layout fades in and becomes VISIBLE; passing false reverses both. Both use the platform
        // short animation duration.
        signInLayout.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                signInLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progressLabelTxt.setText(R.string.signing_in);
        welcomeProgressLayout.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                welcomeProgressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Only looks for an "@", so "a@b" counts as an email and "user.name" does not.
     */
    private boolean isEmail(String email) {
        return email.contains("@");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // While the password field is hidden, the button starts the datacenter lookup; once
        // checkLoginType has shown the field, the button validates and signs in.
        if (id == R.id.signin_button) {
            if(signInPasswordTxtInputLayout.getVisibility() != View.VISIBLE) {
                checkingDataCenter();
            } else {
                signIn(v);
            }
        } else if (id == R.id.register_pin_link) {
            // Clears any saved PIN before switching to the PIN registration fragment.
            RegisterDeviceByPinFragment.Companion.resetSharedPrefsPin((WelcomeActivity) getActivity());
            ((WelcomeActivity)getActivity()).switchToRegisterDeviceByPinFragment();
        }
    }

    private String tokenGenerate(String emailString){
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
        byte[] hash = digest.digest(emailString.toLowerCase().getBytes(StandardCharsets.UTF_8));
        return Hex.bytesToStringLowercase(hash);
    }

    /**
     * First sign-in step. It locks the UI with a spinner and sends a GET keyed by the hash of the
     * username text. The response is a JSON array whose first object's "environment" names the
     * datacenter.
     */
    private void checkingDataCenter() {
        onDataCenterCheckStart();

        String url = "https://auth.service.example/auth?hash=" + tokenGenerate(signInEmailOrUsernameTxt.getText().toString());
        final JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.GET, url, null, jobject -> {

            try {

                int dbg_ballyhoo_host_port = SharedPrefsUtil.Companion.readSharedSetting(requireContext(), "hl.ballyhoo_host_port", -1);

                Timber.d("ANDR-2462: environment %1s", jobject.getJSONObject(0).getString("environment"));
                Timber.d("checkingDataCenter, environment: %s", jobject.getJSONObject(0).getString("environment"));

                // Saved to "hl_data_center", so checkLoginType and the forgot-password link use
                // the same datacenter.
                SharedPrefsUtil.Companion.saveSharedSetting(requireContext(), "hl_data_center",
                        jobject.getJSONObject(0).getString("environment"));
                // The running client is shut down before its config is replaced and it is started
                // again.
                HLClient.INSTANCE.shutdown();
                Environment.DataCenter dc =  Environment.DataCenter.getDataCenterFromLabel(jobject.getJSONObject(0).getString("environment"));
                {
                    // When the label has no entry in ENVIRONMENT_CONFIG, fixed fallback hosts are
                    // used instead.
                    Map<String, String> cfg = Environment.ENVIRONMENT_CONFIG.get(dc.getLabel());

                    HLClient.INSTANCE.setConfig(new HLSDKConfig(null,
                            cfg != null ? cfg.get("fermata_host") : "https://api.service.example",
                            "API_KEY_PLACEHOLDER",
                            cfg != null ? cfg.get("ballyhoo_host") : "ballyhoo.service.example",
                            443,
                            true));
                }
                HLAuthenticationHelper.INSTANCE.startHLFullClient();

                checkLoginType();
            } catch (JSONException|IllegalStateException e) {
                e.printStackTrace();
                onDataCenterCheckFinished();
            }
        }, error -> {
            Timber.e(error,"andr-2450 onErrorResponse form /auth?hash");
            onDataCenterCheckFinished();
        });

        // Each attempt waits up to TIMEOUT_MS, with Volley's default retry count and backoff
        // multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // One request queue is reused for every lookup.
        final RequestQueue queue = getRequestQueue();
        // Add the request to the RequestQueue.
        queue.add( jsonObjectRequest );

    }

    /**
     * Locks the button and the username field, and shows an indeterminate spinner in the accent
     * color as the field's end icon until onDataCenterCheckFinished clears it.
     */
    private void onDataCenterCheckStart() {
        signInBtn.setEnabled(false);
        signInEmailOrUsernameTxt.setEnabled(false);

        final CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(requireContext());
        circularProgressDrawable.setStyle(CircularProgressDrawable.DEFAULT);
        circularProgressDrawable.setColorSchemeColors(com.renvevex.lime.hlsdk.misc.Util.getAccentColor(getContext()));

        signInEmailOrUsernameTxtInputLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        signInEmailOrUsernameTxtInputLayout.setEndIconDrawable(circularProgressDrawable);
        circularProgressDrawable.start();
    }

    /**
     * Undoes onDataCenterCheckStart. It is reached on each lookup failure and after each
     * federation response or error.
     */
    private void onDataCenterCheckFinished() {
        signInBtn.setEnabled(true);
        signInEmailOrUsernameTxt.setEnabled(true);

        signInEmailOrUsernameTxtInputLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);
        signInEmailOrUsernameTxtInputLayout.setEndIconDrawable(null);
    }

    /**
     * Second sign-in step. It posts the username to the stored datacenter's "/auth/federate"
     * endpoint, using label "proda" when none is stored and the fallback host when the label has
     * no config. A JsonObjectRequest built with a body and no method is sent as a POST.
     */
    private void checkLoginType() {
        Environment.DataCenter dc = Environment.DataCenter.getDataCenterFromLabel(
                SharedPrefsUtil.Companion.readSharedSetting(getContext(), "hl_data_center", "proda"));
        Map<String, String> cfg = Environment.ENVIRONMENT_CONFIG.get(dc.getLabel());
        String url = (cfg != null ? cfg.get("fermata_host") : "https://api.service.example") + "/auth/federate";
        HashMap<String, String> pm = new HashMap<>();

        // The raw field text is sent, not the trimmed value.
        pm.put("email", signInEmailOrUsernameTxt.getText().toString());

        JsonObjectRequest post = new JsonObjectRequest(url, new JSONObject(pm),
                response -> {
                    try {
                        // A "type" of "password" reveals the password field and forgot-password
                        // button and moves focus there. "oauth2" starts the browser flow. Any
                        // other type only unlocks the UI in the finally block.
                        if(TextUtils.equals(response.getString("type"), "password")) {
                            usePasswordLogin= true;
                            signInEmailOrUsernameTxt.setNextFocusDownId(signInPasswordTxtInputLayout.getId());
                            signInPasswordTxtInputLayout.setVisibility(View.VISIBLE);
                            forgotPassBtn.setVisibility(View.VISIBLE);
                            signInPasswordTxtInputLayout.requestFocus();
                        } else if (TextUtils.equals(response.getString("type"),"oauth2")) {
                            usePasswordLogin = false;
                            JSONObject redirectInfo = response.getJSONObject("oauth2");
                            JSONObject parameters = redirectInfo.getJSONObject("parameters");
                            HashMap<String, String> state_bundle = new HashMap<>();
                            // A fresh UUID is saved for each attempt before the browser opens.
                            // decodeOauthReturn accepts tokens only when the returned "k" matches
                            // it, so a state from an earlier attempt no longer matches.
                            String uuid = UUID.randomUUID().toString();
                            SharedPrefsUtil.Companion.saveSharedSetting(requireContext(),"pref_oauth_k_value",uuid);

                            state_bundle.put("redirect_uri", "net.torvator.aristocrat://" + getString(R.string.oauth_sign_in));
                            state_bundle.put("k", uuid);

                            JSONObject jObject = new JSONObject(state_bundle);
                            // Encoded URL-safe and without line wraps so it fits in a query
                            // parameter and decodes the same way on return.
                            String state = new String(Base64.encode(jObject.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));

                            Uri.Builder builder = Uri.parse(redirectInfo.getString("url")).buildUpon();
                            builder.appendQueryParameter("state",state);

                            if (parameters.has("login_hint")) {
                                builder.appendQueryParameter(parameters.getString("login_hint"), redirectInfo.getString("email"));
                            }

                            Uri uri = builder.build();

                            // The tab opens only while the fragment is attached to an activity.
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                Util.openCustomTab(activity,uri.toString());
                            }
                        }
                    } catch (JSONException|IllegalStateException e) {
                        e.printStackTrace();
                    }
                    finally {
                        // Runs on every outcome of the response handler, including parse errors,
                        // so a response always unlocks the UI.
                        onDataCenterCheckFinished();
                    }
                },
                error -> {
                    Timber.e(error,"andr-1674 onErrorResponse");
                    onDataCenterCheckFinished();
                }
        );

        final RequestQueue queue = getRequestQueue();
        queue.add(post);
    }

}
