/*
 * Backend contract for analytics that receives an event name and a Bundle of parameters.
 */
package com.talsatra.common.analytics;

import android.os.Bundle;

public interface IAnalyticsTracker {

    String PARAM_KEY_CATEGORY = "Category";
    String PARAM_KEY_LABEL = "Label";

    void logEvent(String eventName, Bundle eventParams);

}
