/*
 * Maps each quick-feedback action to a drawable resource id so callers can show an icon for it.
 * The map is filled once, at class load, by an instance initializer in an anonymous HashMap
 * subclass, and is read only through getImage.
 */
package com.talsatra.common.managers;

import com.talsatra.common.enums.PredefinedMessagesActions;
import com.talsatra.fieldbitcommon.R;

import java.util.HashMap;

public class ClientPredefinedMessagesHelper {

    private static HashMap<PredefinedMessagesActions, Integer> mPredefinedMap = new HashMap<PredefinedMessagesActions, Integer>() {
        {
            put(PredefinedMessagesActions.ok, R.drawable.ic_quick_feedback_ok);
            put(PredefinedMessagesActions.doNotUnderstand, R.drawable.ic_quick_feedback_didntunderstand);
            put(PredefinedMessagesActions.explainAgain, R.drawable.ic_quick_feedback_explain);
            put(PredefinedMessagesActions.openVideo, R.drawable.ic_quick_feedback_openvideo);
            put(PredefinedMessagesActions.wait, R.drawable.ic_quick_feedback_wait);
            put(PredefinedMessagesActions.waiting, R.drawable.ic_quick_feedback_waiting);
            put(PredefinedMessagesActions.call, R.drawable.ic_quick_call);
        }
    };

    /**
     * Looks the action up in the static map and returns its drawable id as an int.
     */
    public static int getImage(PredefinedMessagesActions action) {
        return mPredefinedMap.get(action);
    }
}
