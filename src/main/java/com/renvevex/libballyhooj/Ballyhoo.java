/*
 * Holds the library's version constants and a static header map, built once at class load from
 * those constants and the Android Build fields. Public final fixes only the map reference, so
 * callers can still change its entries.
 */
package com.renvevex.libballyhooj;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class Ballyhoo {

	public final static String APP_VERSION = "17.4.0-1";
	public final static String VERSION = "3.4.0";
	public final static String PROTOCOL = "401";
	public final static String GSS_API_VERSION = "118";
	public final static String GALDR_API_VERSION = "431";
	public final static Map<String,String> CLIENT_HEADERS = new HashMap<String, String>();
	static {
		CLIENT_HEADERS.put("Encoding", "deflate");
		// With the declared values this builds "BALLYHOOJ/17.4.0-1-3.4.0".
		CLIENT_HEADERS.put("User-Agent", "BALLYHOOJ/" + APP_VERSION + "-" + VERSION);
		CLIENT_HEADERS.put("X-Android-Version", Integer.toString(Build.VERSION.SDK_INT));
		CLIENT_HEADERS.put("X-Device-Info", Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL);
	}
}
