/* Stand-in for the Matomo Android SDK (org.matomo.sdk), which no registry here serves: only the
   members the app calls. Nothing is sent to the analytics server; each event is logged. */
package org.matomo.sdk;

import android.util.Log;

public class Tracker {
    private final Matomo matomo;
    private final String apiUrl;
    private final int siteId;

    Tracker(Matomo matomo, String apiUrl, int siteId) {
        this.matomo = matomo;
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    public void trackEvent(String category, String action, String name) {
        Log.d("Matomo", "site " + siteId + " event " + category + "/" + action + "/" + name);
    }
}
