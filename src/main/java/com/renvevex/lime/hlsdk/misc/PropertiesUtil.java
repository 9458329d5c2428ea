package com.renvevex.lime.hlsdk.misc;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import timber.log.Timber;

/**
 * Reads the SDK's settings from the config.properties asset. The file is read once.
 */
public class PropertiesUtil {
    private static final String PROPERTIES_FILE = "config.properties";
    private static Properties properties;

    /**
     * @return the value, or null when the key or the file is missing
     */
    public static synchronized String getProperty(String key, Context context) {
        if (properties == null) {
            properties = new Properties();
            try (InputStream inputStream = context.getAssets().open(PROPERTIES_FILE)) {
                properties.load(inputStream);
            } catch (IOException e) {
                Timber.e(e, "couldn't read %s", PROPERTIES_FILE);
            }
        }
        return properties.getProperty(key);
    }
}
