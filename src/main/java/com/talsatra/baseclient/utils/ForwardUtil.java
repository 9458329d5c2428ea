/*
 * Checks before forwarding that every selected procedure has at least one step, and reports the
 * first one that has none.
 */
package com.talsatra.baseclient.utils;

import com.talsatra.baseclient.R;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.SnackBarUtil;
import com.talsatra.common.utils.Toaster;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;

import java.util.List;

public final class ForwardUtil {

    private ForwardUtil() {
    }

    /**
     * Stops at the first procedure whose step list is null or empty and returns false; an empty
     * list returns true. Only one message is shown, however many procedures lack steps.
     */
    public static boolean doProceduresValidForForward(List<KnowledgeProcedureEntityDB> procedures) {
        for (KnowledgeProcedureEntityDB procedure : procedures) {
            if (!(procedure.getProcedureSteps() != null && !procedure.getProcedureSteps().isEmpty())) {
                // Online, the toast names the procedure; offline, a network-unavailable snackbar
                // is shown instead.
                if (NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable()) {
                    Toaster.show(ResourcesManager.getString(R.string.cannot_forward_procedure_without_steps, procedure.getName()));
                } else {
                    SnackBarUtil.INSTANCE.showNetworkUnavailableSnackBarWithCheck();
                }
                return false;
            }
        }
        return true;
    }

}
