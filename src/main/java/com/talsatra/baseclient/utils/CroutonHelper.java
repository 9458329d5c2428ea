/*
 * Builds and shows Crouton banners on an Activity. The overloads differ in text source (string
 * resource or String), style (ALERT unless one is given) and duration. The create methods keep
 * Crouton's default duration, while createInfinite and showInfinite set DURATION_INFINITE, so
 * those banners stay until the caller hides the returned Crouton. Overloads taking only a string
 * resource attach to R.id.fragments_container, and the others take a container id, except
 * create(Activity, String), which leaves placement to Crouton.
 */
package com.talsatra.baseclient.utils;

import android.app.Activity;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.talsatra.baseclient.R;
import com.talsatra.common.utils.ResourcesManager;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class CroutonHelper {


    /**
     * Shows an alert in fragments_container that never times out; keep the returned Crouton to
     * dismiss it later.
     */
    public static Crouton showInfinite(@NonNull Activity activity,
                                       @StringRes int stringRes) {
        final Crouton infiniteCrouton = createInfinite(activity, stringRes);
        infiniteCrouton.show();

        return infiniteCrouton;
    }

    /**
     * String variant, placed in the given view group with ALERT style and no timeout.
     */
    public static Crouton showInfinite(@NonNull Activity activity,
                                       @NonNull String text, @IdRes int viewGroupResId) {
        final Crouton infiniteCrouton = createInfiniteAlert(activity,text, viewGroupResId);
        infiniteCrouton.show();

        return infiniteCrouton;
    }

    public static Crouton createInfiniteAlert(@NonNull final Activity activity,
                                              @NonNull final String string, @IdRes int viewGroupResId) {
        return createInfinite(activity,string, Style.ALERT, viewGroupResId);
    }

    /**
     * Informative variant: only the background is set, to the request_green color, and other style
     * values keep the builder's defaults.
     */
    public static Crouton createInfiniteInformative(@NonNull final Activity activity,
                                              @NonNull final String string, @IdRes int viewGroupResId) {
        Style style = new Style.Builder().setBackgroundColorValue(ResourcesManager.getColor(R.color.request_green)).build();
        return createInfinite(activity,string, style, viewGroupResId);
    }

    /**
     * The new configuration carries only the infinite duration; its other settings are the
     * builder's defaults.
     */
    @NonNull

    public static Crouton createInfinite(@NonNull final Activity activity,
                                         @NonNull final String string, @NonNull final Style style,
                                         @IdRes int viewGroupResId) {
        final Crouton crouton = create(activity,string, style, viewGroupResId);
        crouton.setConfiguration(new Configuration.Builder()
                .setDuration(Configuration.DURATION_INFINITE)
                .build());

        return crouton;
    }

    /**
     * Shows at once with Crouton's default duration, ALERT style, in fragments_container.
     */
    public static void show(@NonNull final Activity activity,
                                  @StringRes int stringRes) {
        create(activity,stringRes).show();
    }

    @NonNull
    public static Crouton createInfinite(@NonNull final Activity activity,
                                         @StringRes int stringRes) {
        final Crouton crouton = create(activity,stringRes);
        crouton.setConfiguration(new Configuration.Builder()
                .setDuration(Configuration.DURATION_INFINITE)
                .build());

        return crouton;
    }

    /**
     * Container used by resource-text alerts from show and createInfinite(Activity, int).
     */
    @NonNull
    public static Crouton create(@NonNull final Activity activity,
                                 @StringRes int stringRes) {
        return Crouton.makeText(activity, stringRes, Style.ALERT, R.id.fragments_container);
    }

    public static Crouton createInfinite(@NonNull final Activity activity,
                                         @StringRes int stringRes, @IdRes int viewGroupResId) {
        final Crouton crouton = create(activity,stringRes, viewGroupResId);
        crouton.setConfiguration(new Configuration.Builder()
                .setDuration(Configuration.DURATION_INFINITE)
                .build());

        return crouton;
    }

    /**
     * The only overload without a container id; Crouton decides where to attach the banner on the
     * activity.
     */
    @NonNull
    public static Crouton create(@NonNull final Activity activity,
                                 @NonNull final String string) {
        return Crouton.makeText(activity, string, Style.ALERT);
    }

    @NonNull
    public static Crouton create(@NonNull final Activity activity,
                                 @NonNull final String string, @IdRes int viewGroupResId) {
        return create(activity, string, Style.ALERT, viewGroupResId);
    }

    @NonNull
    public static Crouton create(@NonNull final Activity activity,
                                 @NonNull final String string, @NonNull final Style style,
                                 @IdRes int viewGroupResId) {
        return Crouton.makeText(activity, string, style, viewGroupResId);
    }

    @NonNull
    public static Crouton create(@NonNull final Activity activity,
                                 @StringRes int stringRes, @IdRes int viewGroupResId) {
        return Crouton.makeText(activity, stringRes, Style.ALERT, viewGroupResId);
    }


}
