/*
 * Static helpers used across the SDK cover comparing user ids, checking network state, building
 * help links from a stored data-center setting, hashing, reading a user id from a token, and
 * resolving and applying colors. The methods share no state. Each one reads what it needs from the
 * Context or arguments it is given. Color handling is chained: tintDrawable resolves its color
 * through getColor, which goes to getAccentColor for the two accent identifiers.
 */
package com.renvevex.lime.hlsdk.misc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renvevex.lime.hlsdk.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    /**
     * Compare two user ids. A String is considered equal to any object whose string
     * representation matches it.
     * @param a first object
     * @param b second object
     * @return true if both are {@code null}, if they are equal, or if one of them is a string equal to the string representation of the other
     */
    public static boolean userIdsAreEqual(final Object a, final Object b) {
        // A String on either side switches to comparing text, so "42" and an Integer 42 count as
        // equal, and a null on the other side gives false instead of throwing.
        if (a instanceof String) {
            return b != null && a.equals(b.toString());
        } else if (b instanceof String) {
            return a != null && b.equals(a.toString());
        } else {
           // When neither side is a String, identity covers the case where both are null;
           // otherwise equals decides.
           return a == b || (a != null && a.equals(b));
        }
    }

    public static boolean isValidEmailAddress(String email) {
        // This only requires at least one character before and after an @ anywhere in the text, so
        // "a@b" passes. A null email throws NullPointerException.
        return email.matches("^.+@.+$");
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo nwInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // With no active network the info is null, which counts as unavailable.
        return nwInfo != null && nwInfo.isConnected();
    }

    public static String getNetworkType(ConnectivityManager cm) {

        // A missing manager, no active network or no capabilities all fall through to ERROR.
        if (cm != null) {
            Network network = cm.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                if (nc != null) {
                    // Wi-Fi is tested first, so a network reporting both Wi-Fi and cellular
                    // transports is reported as WIFI.
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return "WIFI";
                    }
                    else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return "CELLULAR";
                    }
                    else {
                        return "UNKNOWN";
                    }
                }
            }
        }

        return "ERROR";
    }

    public static Uri getHelpSpaceUrlFromPartial(Context context, String helpSpaceNumber) {
        // Null or empty input gives Uri.EMPTY, not a URL with an empty path.
        if (TextUtils.isEmpty(helpSpaceNumber)) {
            return Uri.EMPTY;
        }

        // Drop the first character of the partial value.
        final String strippedHelpspaceNumber = helpSpaceNumber.substring(1);

        final Uri.Builder builder = new Uri.Builder();
        final SharedPrefsUtil.Companion compaion = SharedPrefsUtil.Companion;
        // The stored data-center setting picks the host. When nothing is stored, the default data
        // center's label is used as the key.
        final String datacenter = compaion
                .readSharedSetting(context.getApplicationContext(), "hl_data_center", Environment.DEFAULT_DATACENTER.getLabel());
        final String host = Environment.ENVIRONMENT_CONFIG.get(datacenter).get("app_link_host");
        builder.scheme("https")
                .authority(host)
                .appendPath(strippedHelpspaceNumber);

        return builder.build();
    }

    public static String md5Convert(String input) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(input.getBytes());
            byte[] digest = md5.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b: digest) {
                // Each byte is masked to 0..255 and written as two lowercase hex digits, so 0x0A
                // becomes "0a" and the 16-byte digest gives 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // This is reached only when MD5 is unavailable, and callers then get an empty string.
        return "";
    }

    public static int getAccentColor(Context context) {
        TypedValue typedValue = new TypedValue();
        // This reads colorAccent from the theme, and 0 is returned when the attribute has no
        // value.
        TypedArray attributes = context.obtainStyledAttributes(typedValue.data, new int[] { android.R.attr.colorAccent });
        int color = attributes.getColor(0, 0);
        // The TypedArray must be recycled once read and is not used afterwards.
        attributes.recycle();
        return color;
    }

    public static Drawable tintDrawable(Context context, int iconResId, int colorResId) {
        Drawable drawable =  ContextCompat.getDrawable(context, iconResId);
        if (drawable != null) {
            // Mutating first keeps the tint off other drawables loaded from the same resource that
            // share its state.
            drawable = drawable.mutate();
            DrawableCompat.setTint(drawable, getColor(context, colorResId));
            drawable = DrawableCompat.unwrap(drawable);
        }

        // The result is null when the icon resource cannot be loaded.
        return drawable;
    }

    private static void changeColor(int origColor, int replaceColor, Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        // Only exact ARGB matches are replaced, so near colors such as anti-aliased edges stay as
        // they are.
        for (int x = 0; x < pixels.length; ++x) {
            if (pixels[x] == origColor) {
                pixels[x] = replaceColor;
            }
        }
        // The pixels are written back into the same bitmap, which must be mutable.
        src.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static int getColor(Context context, int colorValueOrResId) {
        // These two accent identifiers are resolved from the theme instead of from color
        // resources.
        if (colorValueOrResId == R.attr.colorAccent || colorValueOrResId == R.color.accentColor) {
            return getAccentColor(context);
        } else {
            try {
                // If the value is not a color resource, the lookup throws and the argument itself
                // is returned as a raw ARGB color.
                return ContextCompat.getColor(context, colorValueOrResId);
            } catch (Exception e) {
                // Have a value or something else
                return colorValueOrResId;
            }
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getDpUnits(float dpUnits, Context context) {
        // The result is rounded up, so 1.3dp at density 1.5 gives 1.95 and becomes 2 pixels.
        return (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpUnits, context.getResources().getDisplayMetrics()));
    }

    public static String decodeUserId(String accessToken) {

        if (TextUtils.isEmpty(accessToken)) {
            return "";
        }
        // The token is split on dots, and its second segment is decoded as URL-safe Base64 JSON.
        String[] split = accessToken.split("\\.");
        // Fewer than two segments leaves no payload to read.
        if (split.length < 2) {
            return "";
        }
        try {
            String body = new String(Base64.decode(split[1], Base64.URL_SAFE));
            JSONObject jsonObject = new JSONObject(body);
            // The user id is the payload's "sub" field, and a missing field throws JSONException.
            return jsonObject.getString("sub");
        }

        catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Bad Base64 or bad JSON ends here with an empty string.
        return "";
    }

    public static void showAlertDialog(String title, String message, Context context) {
        final AlertDialog alertDialog = new MaterialAlertDialogBuilder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // The positive button uses the platform OK label and only dismisses the dialog.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(android.R.string.ok),
                (dialog, which) -> alertDialog.dismiss());
        alertDialog.show();
    }

    /**
     * The constructor is private so the class is used only through its static methods.
     */
    private Util() {
    }
}
