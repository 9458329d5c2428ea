package com.talsatra.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.managers.SharedPreferencesManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * A per-user SharedPreferences file in which both keys and values are AES-encrypted and
 * Base64-encoded. Nothing is cached in memory: every get decrypts from the stored file.
 */
public class SecurePreferences {

    private static final String LOG_TAG = SecurePreferences.class.getSimpleName();

    private static final String SHARED_PREFERENCES_PREFIX = "user_preferences_";

    private static final String CHARSET = "UTF-8";
    private static final String KEY_TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String SECRET_KEY_HASH_TRANSFORMATION = "SHA-256";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final boolean ENCRYPT_KEYS = true;

    private static final String SECURE_KEY = "SECURE_KEY_PLACEHOLDER";

    // Important: don't store instances of SecurePreferences, use this getter instead
    private static SecurePreferences msSecurePreferences = null;

    private final String preferencesName;

    private Cipher mWriter;
    private Cipher mReader;
    private Cipher mKeyWriter;
    private SharedPreferences mPreferences;


    /**
     * The file name is the prefix plus the current user id, so each user gets a separate file. If
     * cipher or preferences setup fails, the exception is only logged. The fields left null then
     * make later calls fail with a NullPointerException.
     */
    private SecurePreferences() throws SecurePreferencesException {
        preferencesName = SHARED_PREFERENCES_PREFIX +
                BaseTalsaTraApplication.getInstance().getHLApiProvider().getUserId();

        try {
            // This may throw security exceptions
            mWriter = Cipher.getInstance(TRANSFORMATION);
            mReader = Cipher.getInstance(TRANSFORMATION);
            mKeyWriter = Cipher.getInstance(KEY_TRANSFORMATION);
            initCiphers();

            // Building user shared preferences
            mPreferences = BaseTalsaTraApplication.getContext()
                    .getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

        } catch (Exception e) {
            Log.e(LOG_TAG, "failed to initialize secure mPreferences, " + e.getMessage());
        }
    }

    /** Get an instance of SecurePreferences, recreated when the current user has changed
     *
     * @return the secure preferences
     */
    public static synchronized SecurePreferences getInstance() {
        // Rebuilt whenever the user id no longer matches the file name. A caller holding an old
        // instance would keep reading the previous user's file.
        if(msSecurePreferences == null || !msSecurePreferences.isUserAligned()) {
            msSecurePreferences = new SecurePreferences();
        }

        return msSecurePreferences;
    }

    private boolean isUserAligned() {
        return preferencesName.equals(SHARED_PREFERENCES_PREFIX + BaseTalsaTraApplication.getInstance()
                .getHLApiProvider().getUserId());
    }

    /**
     * Deletes every file in shared_prefs whose name starts with the prefix, which covers all
     * users, not just the current one. The cached instance is dropped first so the next
     * getInstance() builds a fresh one. This runs under the same class lock that getInstance() holds.
     */
    public static synchronized void dropPreferencesFiles() {
        msSecurePreferences = null;

        // Getting the applications files directory
        Context context = BaseTalsaTraApplication.getContext();
        // The parent of getFilesDir() is the app data directory, where Android keeps shared_prefs.
        String filesDirectory = context.getFilesDir().getParent();
        File sharedPrefsDir = new File(filesDirectory, "shared_prefs");

        // Getting files list
        File[] fileList = sharedPrefsDir.listFiles();

        // listFiles() returns null when the directory doesn't exist or can't be read.
        if(fileList == null) {
            Timber.e("No secure preferences files found to drop");

        } else {
            for(File fileItem : fileList) {
                if(isPreferenceFile(fileItem.getName())) {
                    SharedPreferencesManager.dropPreferencesFile(context, fileItem);
                }
            }
        }

    }

    private static boolean isPreferenceFile(String fileName) {
        return fileName.startsWith(SHARED_PREFERENCES_PREFIX);
    }

    private void initCiphers() throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        // Key and IV are fixed, so every instance derives the same ones and can read values
        // written by earlier instances and runs.
        IvParameterSpec ivSpec = getIv();
        SecretKeySpec secretKey = getSecretKey();

        mWriter.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        mReader.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

        // Key encryption uses ECB without an IV, so the same plain key always yields the same
        // stored key. toKey() relies on this so that contains, get and remove find what put wrote.
        if (ENCRYPT_KEYS)
            mKeyWriter.init(Cipher.ENCRYPT_MODE, secretKey);
    }

    private IvParameterSpec getIv() {
        // Takes the first block-size bytes of the fixed string (16 for AES). The string must be at
        // least that long, or arraycopy throws.
        byte[] iv = new byte[mWriter.getBlockSize()];
        System.arraycopy(
                "fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0,
                iv, 0, mWriter.getBlockSize());

        return new IvParameterSpec(iv);
    }

    private static SecretKeySpec getSecretKey() throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        /*
         * Using a created key to provide some degree of security (not true
		 * security).
		 */

        byte[] keyBytes = createKeyBytes();
        return new SecretKeySpec(keyBytes, TRANSFORMATION);
    }

    private static byte[] createKeyBytes() throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        // SHA-256 yields 32 bytes, which gives a 256-bit AES key.
        MessageDigest md = MessageDigest.getInstance(SECRET_KEY_HASH_TRANSFORMATION);
        md.reset();
        return  md.digest(SECURE_KEY.getBytes(CHARSET));
    }

    public boolean containsKey(String key) {
        return mPreferences.contains(toKey(key));
    }

    public void removeValue(final String key){
        mPreferences.edit().remove(toKey(key)).commit();
    }

    public void setString(final String key, final String value) {
        // A null value deletes the key instead of storing it.
        if(value == null)
            removeValue(key);
        else
            putValue(toKey(key), value);
    }

    /** Store a string list securely
     *
     * @param key The key to identify the list
     * @param value The list to store. If null any previously stored list will be removed
     */
    public void setStringList(String key, List<String> value) {
        String jsonValue = null;

        if(value != null) {
            String[] stringArray = value.toArray(new String[value.size()]);
            Gson gson = ParseUtils.getParser();
            jsonValue = gson.toJson(stringArray);
        }

        setString(key, jsonValue);
    }

    /** Get a string list stored securely
     *
     * @param key The key identifying the string list
     * @return The list stored at the given key
     */
    public List<String> getStringList(String key) {
        Gson gson = ParseUtils.getParser();
        // A missing key yields "", which Gson parses to null. That null is mapped to an empty list
        // below.
        String jsonValue = getString(key, "");
        String[] array = gson.fromJson(jsonValue, String[].class);

        if(array == null) {
            array = new String[0];
        }

        // Copied into an ArrayList because Arrays.asList is fixed-size, so the caller may modify
        // the result.
        return new ArrayList<>(Arrays.asList(array));
    }

    /** Save an int on secured preferences
     *
     * @param key The key by which the value will be referenced
     * @param value The value to be saved
     */
    public void setInt(final String key, final int value) {
        putValue(toKey(key), String.valueOf(value));
    }

    /** Retrieve a securely stored int from the preferences
     *
     * @param key The key that references the value
     * @return The value if the key exists. -1 otherwise
     * @throws SecurePreferencesException if there's a problem accessing the secure preferences
     */
    public int getInt(String key) throws SecurePreferencesException {
        // -1 is both the "missing" result and a storable value, so a stored -1 can't be told apart
        // from an absent key. A non-numeric stored value makes parseInt throw
        // NumberFormatException.
        int value = -1;

        if(mPreferences.contains(toKey(key))) {
            String strValue = decrypt(mPreferences
                    .getString(toKey(key), String.valueOf(-1)));
            // decrypt() returns null on any failure, and that case is reported as -1 too.
            if (strValue == null)
                value = -1;
            else
                value = Integer.parseInt(strValue);
        }

        return value;
    }

    /** Save a long into secured preferences
     *
     * @param key The key by which the value can be referenced
     * @param value The value to be saved
     */
    public void setLong(final String key, final long value) {
        putValue(toKey(key), String.valueOf(value));
    }

    /** Return a long from secured preferences
     *
     * @param key The key that references the value
     * @return The value for the given key. -1 if the key couldn't be found.
     * @throws SecurePreferencesException if there's a problem getting the secured value
     */
    public long getLong(String key) throws SecurePreferencesException {
        long value = -1;

        if(mPreferences.contains(toKey(key))) {
            String strValue = decrypt(mPreferences
                    .getString(toKey(key), String.valueOf(-1)));
            if (strValue == null)
                value = -1;
            else
                value = Long.parseLong(strValue);
        }

        return value;
    }

    public <T> void putSerializable(String key, T object) {
        Gson gson = ParseUtils.getParser();
        // A null object serializes to the text "null", which reads back as null.
        String objectSerialized = gson.toJson(object);

        putValue(toKey(key), objectSerialized);
    }

    public <T> T getSerializable(String key, TypeToken<T> typeToken) {
        // A missing key gives "", for which Gson returns null.
        String json = getString(key, "");
        Gson gson = ParseUtils.getParser();

        return gson.fromJson(json, typeToken.getType());
    }

    public <T> T getSerializable(String key, Class<T> type) {
        return getSerializable(key, type, new Gson());
    }

    synchronized public <T> T getSerializable(String key, Class<T> type, Gson gson) {
        String json = getString(key, "");
        return gson.fromJson(json, type);
    }

    /** Retrieve a string securely stored from the preferences
     *
     * @param key The key that references the value
     * @return The decrypted value, or null if the key doesn't exist or couldn't be decrypted
     * @throws SecurePreferencesException if there's a problem accessing the secure preferences
     */
    public String getString(final String key) throws SecurePreferencesException {
        if (mPreferences.contains(toKey(key))) {
            String securedEncodedValue = mPreferences.getString(toKey(key), "");
            return decrypt(securedEncodedValue);
        }

        return null;
    }

    public String getString(final String key, final String defaultValue) throws SecurePreferencesException {
        final String result = getString(key);

        // A stored empty string is also returned as defaultValue.
        return TextUtils.isEmpty(result) ? defaultValue : result;
    }

    public void setBoolean(final String key, final boolean value) {
        String boolString = String.valueOf(value);
        setString(key, boolString);
    }

    /** Get a boolean previously stored using {@link #setBoolean(String, boolean)}
     *
     * @param key The key used to store the boolean
     * @param defaultValue The value to get if the key wasn't found or if there was an error
     * @return The stored boolean, the defaultValue otherwise, in case of an error or if the key
     *         doesn't exist
     */
    public boolean getBoolean(final String key, final boolean defaultValue) {
        String boolString = getString(key);
        // parseBoolean accepts only "true" in any case. Any other non-empty text reads as false.
        return TextUtils.isEmpty(boolString) ? defaultValue : Boolean.parseBoolean(boolString);
    }

    private String toKey(String key) {

        if (ENCRYPT_KEYS)
            return encrypt(key, mKeyWriter);
        else
            return key;
    }

    /**
     * commit() writes synchronously and blocks the calling thread until the file is saved.
     */
    private void putValue(String key, String value) throws SecurePreferencesException {
        String securedEncodedValue = encrypt(value, mWriter);
        mPreferences.edit().putString(key, securedEncodedValue).commit();
    }

    private String encrypt(String value, Cipher writer) throws SecurePreferencesException {
        byte[] secureValue;

        try {
            secureValue = convert(writer, value.getBytes(CHARSET));

        } catch (UnsupportedEncodingException e) {
            throw new SecurePreferencesException(e);
        }

        // NO_WRAP keeps the Base64 text on one line, so it can also serve as a preference key.
        return Base64.encodeToString(secureValue, Base64.NO_WRAP);
    }

    /**
     * Returns null for empty input or for a payload that fails to decrypt, and logs the failure
     * instead of throwing. Text that isn't valid Base64 makes Base64.decode throw
     * IllegalArgumentException.
     */
    private String decrypt(String securedEncodedValue) {
        if(TextUtils.isEmpty(securedEncodedValue)) {
            return null;
        }

        byte[] securedValue = Base64.decode(securedEncodedValue, Base64.NO_WRAP);
        byte[] value = convert(mReader, securedValue);

        if(value == null) {
            String throwableText = "Couldn't decrypt securedEncodedValue!";
            RuntimeException throwable = new RuntimeException(throwableText);
            Log.e(LOG_TAG, "securedEncodedValue = " + securedEncodedValue, throwable);

            return null;
        }

        try {
            return new String(value, CHARSET);

        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to decrypt preference",
                    new SecurePreferencesException(e));
        }

        return null;
    }

    private static byte[] convert(Cipher cipher, byte[] bs)
            throws SecurePreferencesException {
        try {
            // doFinal resets the cipher to its initialized state, so each shared cipher can be
            // reused for the next value. Any failure is logged and gives null.
            synchronized (cipher) {
                return cipher.doFinal(bs);
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to decrypt preference",
                    new SecurePreferencesException(e));
        }
        return null;
    }

    /**
     * Unchecked, so the throws clauses above don't force callers to handle it.
     */
    public static class SecurePreferencesException extends RuntimeException {
        private static final long serialVersionUID = -2841329574410383766L;

        public SecurePreferencesException(Throwable e) {
            super(e);
        }
    }

    /**
     * Synchronous clear, use this just to clean SecurePreferences from a worker thread.
     * Doesn't clear instance.
     */
    public void clearSync() {
        // Removes every entry in the current user's file only.
        mPreferences.edit().clear().commit();
    }
}
