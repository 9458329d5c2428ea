/*
 * Holds per-data-center settings as a read-only map keyed by each DataCenter's label, with inner
 * maps keyed by this class's string constants. It also resolves the data center from a stored
 * label or from the host of a link, falling back to US whenever neither matches EU.
 */
package com.renvevex.lime.hlsdk.misc;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Environment {
    public static final String OPEN_TOK_API_KEY = "opentok_api_key";
    public static final String APP_LINK_HOST = "app_link_host";
    public static final String BALLYHOO_HOST = "ballyhoo_host";
    public static final String BALLYHOO_DOCKER_HOST = "ballyhoo_docker_host";
    public static final String MATOMO_SITE_ID_KEY = "matomo_site_id_key";
    public static final String FERMATA_HOST = "fermata_host";

    /**
     * Both levels are wrapped with Collections.unmodifiableMap, so put or remove on either level
     * throws UnsupportedOperationException; look up with getLabel() values such as "proda", not
     * enum names.
     */
    public static final Map<String, Map<String, String>> ENVIRONMENT_CONFIG = Collections.unmodifiableMap(new HashMap() {{
        put(DataCenter.US.getLabel(), Collections.unmodifiableMap(new HashMap<String, String>(){{
            put(OPEN_TOK_API_KEY, "YOUR_OPENTOK_API_KEY");
            put(APP_LINK_HOST, "app-link.vendor.example");
            put(BALLYHOO_HOST, "ballyhoo.vendor.example");
            put(BALLYHOO_DOCKER_HOST, "containers-us.vendor.example");
            put(FERMATA_HOST, "https://api.vendor.example");
            put(MATOMO_SITE_ID_KEY, "5");
        }}));
        put(DataCenter.EU.getLabel(), Collections.unmodifiableMap(new HashMap<String, String>(){{
            put(OPEN_TOK_API_KEY, "YOUR_OPENTOK_API_KEY");
            put(APP_LINK_HOST, "");
            put(BALLYHOO_HOST, "ballyhoo.vendor.example");
            put(BALLYHOO_DOCKER_HOST, "containers-us.vendor.example");
            put(FERMATA_HOST, "https://api.vendor.example");
            put(MATOMO_SITE_ID_KEY, "6");
        }}));
    }});

    public static final DataCenter DEFAULT_DATACENTER = DataCenter.US;

    public enum DataCenter {
        US("proda"),
        EU("eu1");

        private final String label;

        DataCenter(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Case-insensitive match against "eu1" only: "EU1" gives EU, while null, "eu" or "proda"
         * give US.
         */
        public static DataCenter getDataCenterFromLabel(String dataCenterLabel) {
            return (dataCenterLabel != null && dataCenterLabel.equalsIgnoreCase(EU.label))
                ? EU
                : US;
        }

        public static DataCenter getDataCenterFromExternalLink(String extLink) {
            Uri uri = Uri.parse(extLink);
            // Substring test on the host, so any host containing "eu1" maps to EU; a link whose
            // getHost() is null maps to US.
            return (uri.getHost() != null && uri.getHost().contains(EU.label))
                    ? EU
                    : US;
        }
    }
}
