/*
 * Builds an explicit intent targeting PushHandlingActivity from the given context, with no extras.
 */
package com.talsatra.baseclient.utils.fcm;

import android.content.Context;
import android.content.Intent;

public class FcmUtility {

    public static Intent createHandleIntent(Context context) {
        return new Intent(context, PushHandlingActivity.class);
    }

}
