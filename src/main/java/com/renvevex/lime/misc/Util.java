/*
 * Stateless static helpers used by screens for drawable tinting, colour arithmetic, id and email
 * checks, connectivity checks and small UI actions such as dialogs, snackbars and Custom Tabs. No
 * method keeps state between calls, so they can be called in any order; each needs only the
 * Context, Activity or Fragment passed in. Colour helpers take and return packed ARGB ints, and
 * the Disclaimer helper turns the model into a Bundle keyed by fixed strings.
 */
package com.renvevex.lime.misc;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.renvevex.libballyhooj.client.models.Disclaimer;
import com.renvevex.lime.R;
import com.renvevex.lime.controllers.CustomTabActivityHelper;
import com.renvevex.lime.controllers.WebViewFallback;

public final class Util {

    /**
     * The private constructor keeps the class from being instantiated; every member is static.
     */
    private Util() {}

    /**
     * Loads the drawable and wraps it so DrawableCompat can tint it on any API level. It then
     * applies the colour resolved from tintColorId and returns the unwrapped drawable with the
     * tint applied.
     */
    public static Drawable tintDrawable(Context context, int resId, int tintColorId) {
        final Drawable wrappedDrawable = DrawableCompat.wrap(
                AppCompatResources.getDrawable(context, resId)
        );

        int color = ContextCompat.getColor(context, tintColorId);
        DrawableCompat.setTint(wrappedDrawable, color);

        return DrawableCompat.unwrap(wrappedDrawable);
    }

    /**
     * Ids may be Strings or other objects; when either side is a String, both are compared as
     * strings, so "42" matches a Long 42. Otherwise equals is used, so Integer 42 and Long 42 do
     * not match. Two nulls count as equal, and a single null never equals a non-null id.
     */
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    public static boolean userIdsAreEqual(Object id1, Object id2) {
        // a String id is compared with the string form of the other id
        return id1 instanceof String
                ? (id2 != null && id1.equals(id2.toString()))
                : (id2 instanceof String
                    ? (id1 != null && id2.equals(id1.toString()))
                    : (id1 == id2 || (id1 != null && id1.equals(id2)))
                );
    }

    public static boolean isValidEmailAddress(String emailAddress) {
        return emailAddress.matches("^.+@.+$");
    }

    /**
     * Returns true only when the system reports an active network that is also connected; no
     * active network counts as unavailable.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return !(activeNetworkInfo == null || !activeNetworkInfo.isConnected());
    }

    public static int getAttributeColor(Context context, int attribute) {
        TypedValue value = new TypedValue();
        // Requests a single attribute, so index 0 of the TypedArray refers to it, and 0
        // (transparent) is returned when it does not resolve to a colour.
        TypedArray array = context.obtainStyledAttributes(value.data, new int[]{ attribute });
        int color = array.getColor(0, 0);
        // recycle returns the TypedArray for reuse, so it must come after the read and before
        // returning.
        array.recycle();
        return color;
    }

    public static int darkenColor(int color, float amount) {
        // Masks off the alpha so only the RGB part is formatted as six hex digits; each two-digit
        // pair is then parsed back into red, green and blue.
        String originalRGB = String.format("#%06X", (0xFFFFFF & color));

        float[] hsv = new float[3];
        Color.RGBToHSV(
                Integer.valueOf(originalRGB.substring(1, 3), 16),
                Integer.valueOf(originalRGB.substring(3, 5), 16),
                Integer.valueOf(originalRGB.substring(5, 7), 16),
                hsv
        );

        // Scales the HSV value (brightness) by 1 - amount. For example, 0xFF336699 has value
        // 153/255 = 0.6, and amount 0.2 lowers it to 0.48. Hue and saturation are untouched, and
        // the result is fully opaque because the original alpha was dropped.
        hsv[2] *= (1f - amount);

        return Color.HSVToColor(hsv);
    }

    public static int manipulateColorTransparency(int color, int alpha) {
        // Keeps red, green and blue and replaces the alpha, expected in 0..255; for example,
        // 0xFF336699 with alpha 128 gives 0x80336699.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static void _showAlertDialog(String title, String text, Context context) {
        AlertDialog dialog = new MaterialAlertDialogBuilder(context).create();
        dialog.setTitle(title);
        dialog.setMessage(text);
        // The single positive button, labelled with the platform OK string, just dismisses the
        // dialog.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(android.R.string.ok), (dialogInterface, i) -> dialog.dismiss());
        dialog.show();
    }

    // convert Disclaimer model to bundle, this would be passed to whenever Disclaimer needs to be opened
    public static Bundle getBundleFromDisclaimer(Disclaimer disclaimer) {
        // Readers of this Bundle must use these exact keys and types: two strings, an int and a
        // boolean.
        Bundle disclaimerBundle = new Bundle();
        disclaimerBundle.putString("enterprise_name", disclaimer.ENTERPRISE_NAME);
        disclaimerBundle.putInt("enterprise_id", disclaimer.ENTERPRISE_ID);
        disclaimerBundle.putString("disclaimer_text", disclaimer.DISCLAIMER_TEXT);
        disclaimerBundle.putBoolean("needs_acceptance", disclaimer.NEEDS_ACCEPTANCE);
        return disclaimerBundle;
    }

    public static void openCustomTab(Activity activity, String url) {
        // build and show a chrome custom tabs window
        CustomTabsIntent.Builder customTabsIntent = new CustomTabsIntent.Builder();
        // Both the toolbar and the secondary toolbar take the accent colour resolved from the
        // activity.
        customTabsIntent.setDefaultColorSchemeParams(
                new CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(com.renvevex.lime.hlsdk.misc.Util.getAccentColor(activity))
                        .setSecondaryToolbarColor(com.renvevex.lime.hlsdk.misc.Util.getAccentColor(activity))
                        .build()
        );

        // WebViewFallback is handed to the helper as the fallback for when the Custom Tab cannot
        // be shown; the URL string is parsed as given.
        CustomTabActivityHelper.openCustomTab(
                activity, customTabsIntent.build(),
                Uri.parse(url), new WebViewFallback()
        );
    }

    public static void showNetworkUnavailableSnack(Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        // A fragment not attached to an activity returns null here, and then no snackbar is shown.
        if (activity == null) return;
        showNetworkUnavailableSnack(activity);
    }

    public static void showNetworkUnavailableSnack(FragmentActivity fragmentActivity) {
        View rootView = fragmentActivity.findViewById(R.id.app_main_screen_root);
        // An activity whose layout lacks app_main_screen_root gets no snackbar, because Snackbar
        // needs a view to attach to.
        if (rootView == null) return;
        Snackbar.make(rootView, R.string.network_unavailable_action, Snackbar.LENGTH_SHORT).show();
    }
}
