/*
 * Keeps the app's saved settings and cached data behind one process-wide instance, and sends each
 * key either to the SecurePreferences store or to the SharedPreferencesManager store. Callers
 * reach it through getInstance. The first call builds the instance, and its constructor moves a
 * fixed set of keys, plus every scene-update key, from the SharedPreferencesManager store into the
 * SecurePreferences store, then sets a flag so later runs skip that step. After that, each getter
 * and setter reads or writes one key; camera sizes, handled push ids and scene updates are first
 * turned into JSON text. clear empties both stores and then drops their files.
 */
package com.talsatra.common.managers;

import android.hardware.Camera;
import android.text.TextUtils;

import com.talsatra.common.chat.CachedLastChatMessages;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeSharingConfiguration;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.communication.ticketServerInterface.requests.DeviceDetails;
import com.talsatra.common.communication.ticketServerInterface.responses.OfflineSettings;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.communication.userServerInterface.UserRequestManager;
import com.talsatra.common.communication.userServerInterface.responses.GetConfigurationResponse;
import com.talsatra.common.communication.userServerInterface.responses.GetUserDataResponse;
import com.talsatra.common.communication.userServerInterface.responses.OrganizationConfigurationResponse;
import com.talsatra.common.managers.scene.BaseSceneUpdates;
import com.talsatra.common.utils.BrandingManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ParseUtils;
import com.talsatra.common.utils.SecurePreferences;
import com.talsatra.common.utils.UnitConvertor;
import com.talsatra.common.utils.java.LimitedSizeList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Holds no cached values of its own: every accessor goes to a store on each call, so a value set
 * here is read back by the next getter with no refresh step.
 */
public class PersistenceManager {
	private static final String LOG_TAG = PersistenceManager.class.getSimpleName();
	/**
	 * Plain Gson used for the migration reads, the camera size list and the handled push ids; the
	 * organization configuration uses the request manager's Gson instead.
	 */
	private final Gson mGson = new Gson();

	/**
	 * Demo mode is on once the stored counter reaches this value, so a counter of 2 reads as off
	 * and 3 or more reads as on.
	 */
	private static final int IS_DEMO_MODE_THRESHOLD = 3;
	/**
	 * Set by the first getInstance call and never reset by clear, so the migration in the
	 * constructor runs at most once per process.
	 */
	private static PersistenceManager msInstance;
	private PersistenceManager() {
		// Runs before the instance is handed out, so every getter sees values that were already
		// moved into the SecurePreferences store.
		migrationToSecuredSharedPreferences();
	}

	private SecurePreferences getSecurePreferences() {
		return SecurePreferences.getInstance();
	}
	private SharedPreferencesManager getSharedPreferences() {
		return SharedPreferencesManager.getInstance();
	}

	/**
	 * The string values are the keys saved on the device, and several differ from their constant
	 * names (LAST_SUBMITTED_SSO_USERNAME is saved as "LAST_SUBMITTED_USERNAME"). Changing a value
	 * would make existing data unreachable.
	 */
	private class Keys {
		private static final String AUTH_LEVEL = "pref_auth_level";
		private static final String AUTH_TOKEN = "pref_auth_token";
		private static final String USER_PERMISSIONS = "pref_user_permissions";
		private static final String USER_NAME = "pref_username";
		private static final String USER_DATA = "USER_DATA";
		private static final String LAST_MESSAGE = "LAST_MESSAGE";
		@SuppressWarnings("unused")
		private static final String USER_NAMES = "USER_NAMES";

		private static final String QB_TIME_DIFF = "QB_TIME_DIFF";
		private static final String DEVICE_TYPE = "DEVICE_TYPE";
		private static final String IS_DEMO_MODE = "IS_DEMO_MODE";
		private static final String CONFIGURATION = "CONFIGURATION";
		private static final String ORGANIZATION_CONFIGURATION = "ORGANIZATION_CONFIGURATION";
		private static final String BRAND_LOGO_URL = "BRAND_LOGO_URL";
		private static final String BRANDING_ORGANIZATION = "BRANDING_ORGANIZATION";
		private static final String LAST_SUBMITTED_SSO_USERNAME = "LAST_SUBMITTED_USERNAME";
		private static final String SERVER_BASE_URL = "SERVER_URL";

		private static final String HISTORY_TICKETS_PAGE = "HISTORY_TICKETS_PAGE";
		private static final String IMAGE_MESSAGE_SENT = "IMAGE_MESSAGE_SENT";
		private static final String CAMERA_PREVIEW_RESOLUTIONS = "CAMERA_RESOLUTIONS";

		// Auto complete
		@SuppressWarnings("unused")
		private static final String TICKET_SITES = "TICKET_SITES";
		@SuppressWarnings("unused")
		private static final String TICKET_MODELS = "TICKET_MODELS";
		@SuppressWarnings("unused")
		private static final String TICKET_EQUIPMENTS = "TICKET_EQUIPMENTS";
		@SuppressWarnings("unused")
		private static final String TICKET_EMAILS = "TICKET_EMAILS";
		@SuppressWarnings("unused")
		private static final String TICKET_NAMES = "TICKET_NAMES";

		// Knowledge sharing
		private static final String KNOWLEDGE_OVERALL_DELTA_TIME = "KNOWLEDGE_OVERALL_DELTA_TIME";
		private static final String KNOWLEDGE_ROOT_FOLDER_DELTA_TIME = "KNOWLEDGE_ROOT_FOLDER_DELTA_TIME";
		private static final String KNOWLEDGE_ASSETS_DELTA_TIME = "KNOWLEDGE_ASSETS_DELTA_TIME";
		private static final String KNOWLEDGE_FAVOURITES_DELTA_TIME = "KNOWLEDGE_FAVOURITES_DELTA_TIME";
		private static final String KNOWLEDGE_OFFLINE_DATA_USE = "KNOWLEDGE_OFFLINE_DATA_USE";
		private static final String KNOWLEDGE_OFFLINE_MINIMUM_FREE_STORAGE = "KNOWLEDGE_OFFLINE_MINIMUM_FREE_STORAGE";
		private static final String KNOWLEDGE_OFFLINE_SYNC_OVER_WIFI = "KNOWLEDGE_OFFLINE_SYNC_OVER_WIFI";
		private static final String KNOWLEDGE_SHARING_CONFIGURATION = "KNOWLEDGE_SHARING_CONFIGURATION";

		// Saved signature
		private static final String SAVED_SIGNATURE_FILE = "SAVED_SIGNATURE_FILE";
		private static final String SAVED_SIGNATURE_WIDTH = "SAVED_SIGNATURE_WIDTH";
		private static final String SAVED_SIGNATURE_HEIGHT = "SAVED_SIGNATURE_HEIGHT";

		// Translation file
		private static final String TRANSLATION_FILE_TIMESTAMP = "TRANSLATION_FILE_TIMESTAMP";

		// Push messages
		private static final String HANDLED_PUSHES_IDS = "HANDLED_PUSHES_IDS";

		// Scene updates temp
		private static final String KEY_TEMP_SCENE_UPDATES = "scene_update_id_";

		// Migration
		@SuppressWarnings("unused")
		private static final String MIGRATION_TO_SECURED_SHARED_DONE = "migration_to_secured_shared_done";
	}

	/**
	 * Each migrate helper catches and logs its own exceptions, so one bad entry does not stop the
	 * rest. Because of that, the done flag is still set even when an entry fails, and the failed
	 * entry is not tried again on a later launch.
	 */
	private void migrationToSecuredSharedPreferences() {
		if (!getSecurePreferences().getBoolean(Keys.MIGRATION_TO_SECURED_SHARED_DONE, false)) {
			// GetUserDataResponse USER_DATA
			migrateSerializable(Keys.USER_DATA, GetUserDataResponse.class);

			// GetConfigurationResponse CONFIGURATION
			migrateSerializable(Keys.CONFIGURATION, GetConfigurationResponse.class);

			// CachedLastChatMessages LAST_MESSAGE
			migrateSerializable(Keys.LAST_MESSAGE, CachedLastChatMessages.class);

			// KnowledgeSharingConfiguration KNOWLEDGE_SHARING_CONFIGURATION
			migrateSerializable(Keys.KNOWLEDGE_SHARING_CONFIGURATION, KnowledgeSharingConfiguration.class);

			// List<String> USER_NAMES
			migrateStringList(Keys.USER_NAMES);

			// List<String> KNOWLEDGE_OFFLINE_DATA_USE
			migrateStringList(Keys.KNOWLEDGE_OFFLINE_DATA_USE);

			// List<String> USER_PERMISSIONS
			migrateStringList(Keys.USER_PERMISSIONS);

			// List<String> TICKET_MODELS
			migrateStringList(Keys.TICKET_MODELS);

			// List<String> TICKET_SITES
			migrateStringList(Keys.TICKET_SITES);

			// List<String> TICKET_EQUIPMENTS
			migrateStringList(Keys.TICKET_EQUIPMENTS);

			// List<String> TICKET_EMAILS
			migrateStringList(Keys.TICKET_EMAILS);

			// List<String> TICKET_NAMES
			migrateStringList(Keys.TICKET_NAMES);

			// String BRANDING_ORGANIZATION
			migrateString(Keys.BRANDING_ORGANIZATION);

			// String LAST_SUBMITTED_SSO_USERNAME
			migrateString(Keys.LAST_SUBMITTED_SSO_USERNAME);

			// String BRAND_LOGO_URL
			migrateString(Keys.BRAND_LOGO_URL);

			// String SERVER_BASE_URL
			migrateString(Keys.SERVER_BASE_URL);

			// BaseSceneUpdates
			migrateSceneUpdates();

			// Written only after all moves have been attempted, so if the process stops partway,
			// the whole sequence runs again next time; entries already moved are simply not found
			// in the plain store on that run.
			getSecurePreferences().setBoolean(Keys.MIGRATION_TO_SECURED_SHARED_DONE, true);
		}
	}

	/**
	 * Uses contains rather than a prefix test, so any key with "scene_update_id_" anywhere in it
	 * is moved. These are moved as strings because setTempSceneUpdate saves them as JSON text.
	 */
	private void migrateSceneUpdates() {
		for (String item : getSharedPreferences().getAllKeys()) {
			if (item.contains(Keys.KEY_TEMP_SCENE_UPDATES)) {
				migrateString(item);
			}
		}
	}

	/**
	 * Reads with the class's plain Gson. The plain entry is removed only after the secure write
	 * returns, so a failed write leaves the original in place.
	 */
	private <T> void migrateSerializable(String key, Class<T> clazz) {
		try {
			T value = getSharedPreferences().getSerializable(key, clazz, mGson);
			if (value != null) {
				getSecurePreferences().putSerializable(key, value);
				getSharedPreferences().remove(key);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "migration failed", e);
		}
	}

	/**
	 * A list with no entries is left in the plain store and not copied, so the secure store keeps
	 * its own empty default for that key.
	 */
	private void migrateStringList(String key) {
		try {
			List<String> values = getSharedPreferences().getStringList(key);
			if (values.size() > 0) {
				getSecurePreferences().setStringList(key, values);
				getSharedPreferences().remove(key);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "migration failed", e);
		}
	}

	/**
	 * A null result means the key is absent, so nothing is written or removed for it.
	 */
	private void migrateString(String key) {
		try {
			String value = getSharedPreferences().getString(key, null);
			if (value != null) {
				getSecurePreferences().setString(key, value);
				getSharedPreferences().remove(key);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "migration failed", e);
		}
	}

	/**
	 * Synchronized so two threads calling this at the same time cannot each build an instance and
	 * run the migration twice.
	 */
	public synchronized static PersistenceManager getInstance() {
		if (null == msInstance) {
			msInstance = new PersistenceManager();
		}
		return msInstance;
	}

	/**
	 * Each store is cleared synchronously before its files are dropped, so no pending write can
	 * recreate data after the drop. The migration flag is cleared too, but the instance is kept,
	 * so the migration does not run again in this process.
	 */
	public void clear() {
		clearCurrentPreferencesSync();
		dropPreferencesFiles();
	}

	private void clearCurrentPreferencesSync() {
		SecurePreferences.getInstance().clearSync();
		SharedPreferencesManager.getInstance().clearSync();
	}

	private void dropPreferencesFiles() {
		SecurePreferences.dropPreferencesFiles();
		SharedPreferencesManager.dropPreferencesFiles();
	}

	/**
	 * Only checks that the key exists, so a stored empty or null token still counts as present.
	 */
	public boolean hasAuthToken() {
		return getSecurePreferences().containsKey(Keys.AUTH_TOKEN);
	}

	public String getAuthLevel() {
		return getSecurePreferences().getString(Keys.AUTH_LEVEL);
	}
	public void setAuthLevel(String authLevel) {
		getSecurePreferences().setString(Keys.AUTH_LEVEL, authLevel);
	}
	public List<String> getUserPermissions() {
		return getSecurePreferences().getStringList(Keys.USER_PERMISSIONS);
	}
	public void setUserPermissions(List<String> permissions) {
		getSecurePreferences().setStringList(Keys.USER_PERMISSIONS, permissions);
	}

	public String getUsername() {
		return getSecurePreferences().getString(Keys.USER_NAME);
	}
	public void setUsername(String username) {
		getSecurePreferences().setString(Keys.USER_NAME, username);
	}
	public void setUserData(GetUserDataResponse userData) {
		getSecurePreferences().putSerializable(Keys.USER_DATA, userData);
	}

	public GetUserDataResponse getUserData() {
		return getSecurePreferences().getSerializable(Keys.USER_DATA, GetUserDataResponse.class);
	}

	public CachedLastChatMessages getCachedLastMessages() {
		return getSecurePreferences().getSerializable(Keys.LAST_MESSAGE, CachedLastChatMessages.class);
	}

	public void setCachedLastMessages(CachedLastChatMessages cachedLastMessages) {
		getSecurePreferences().putSerializable(Keys.LAST_MESSAGE, cachedLastMessages);
	}

	/**
	 * Defaults to 0 when never set, which means no offset is applied.
	 */
	public int getQBToLocalClockTimeDifference() {
		return getSharedPreferences().getInt(Keys.QB_TIME_DIFF, 0);
	}

	public void setQBToLocalClockTimeDifference(int diff) {
		getSharedPreferences().putInt(Keys.QB_TIME_DIFF, diff);
	}

	public void setDeviceType(DeviceDetails.FbDeviceType deviceType) {
		getSharedPreferences().putSerializable(Keys.DEVICE_TYPE, deviceType);
	}

	public DeviceDetails.FbDeviceType getDeviceType() {
		return getSharedPreferences().getSerializable(Keys.DEVICE_TYPE, DeviceDetails.FbDeviceType.class);
	}

	/**
	 * Nothing shown here increments this counter; isDemoMode only compares it with
	 * IS_DEMO_MODE_THRESHOLD.
	 */
	private int getDemoModeCounter() {
		return getSharedPreferences().getInt(Keys.IS_DEMO_MODE, 0);
	}

	public boolean isDemoMode() {
		return getDemoModeCounter() >= IS_DEMO_MODE_THRESHOLD;
	}

	public void setConfiguration(GetConfigurationResponse configuration) {
		getSecurePreferences().putSerializable(Keys.CONFIGURATION, configuration);
	}
	public GetConfigurationResponse getConfiguration() {
		return getSecurePreferences().getSerializable(Keys.CONFIGURATION, GetConfigurationResponse.class);
	}

	/**
	 * Same as passing true: after the configuration is stored, the branding logo is refreshed
	 * through BrandingManager.
	 */
	public void setOrganizationConfiguration(OrganizationConfigurationResponse organizationConfiguration) {
		setOrganizationConfiguration(organizationConfiguration, true);
	}
	public void setOrganizationConfiguration(OrganizationConfigurationResponse organizationConfiguration, boolean needToSetBrandingLogo) {
		getSecurePreferences().putSerializable(Keys.ORGANIZATION_CONFIGURATION, organizationConfiguration);

		// The configuration is stored first, so BrandingManager can read the new values when it
		// sets the logo.
		if (needToSetBrandingLogo) {
			BrandingManager.getInstance().setBrandingLogo();
		}
	}

	/**
	 * Reads with the Gson from the user request manager. If that manager or its Gson is null, it
	 * returns null without reading either store.
	 */
	public OrganizationConfigurationResponse getOrganizationConfiguration() {
		OrganizationConfigurationResponse organizationConfig = null;
		UserRequestManager userRequestManager = RequestManager.getInstance().getUserRequestManager();
		Gson gson = null;
		if (userRequestManager != null) {
			gson = userRequestManager.getGson();
		}

		if (gson != null) {
			organizationConfig = getSecurePreferences().getSerializable(
					Keys.ORGANIZATION_CONFIGURATION, OrganizationConfigurationResponse.class, gson);

			// migration from old prefs
			if (organizationConfig == null) {
				// Not in the secure store, so the value is looked up in the plain store. If found,
				// it is copied into the secure store and removed from the plain one, so later
				// calls take the first branch.
				organizationConfig = getSharedPreferences().getSerializable(
						Keys.ORGANIZATION_CONFIGURATION, OrganizationConfigurationResponse.class, gson);

				if (organizationConfig != null) {
					getSecurePreferences().putSerializable(Keys.ORGANIZATION_CONFIGURATION, organizationConfig);
					getSharedPreferences().remove(Keys.ORGANIZATION_CONFIGURATION);
				}
			}
		}

		return organizationConfig;
	}
	public int getTicketHistoryPage() {
		return getSharedPreferences().getInt(Keys.HISTORY_TICKETS_PAGE, 0);
	}
	public void setTicketHistoryPage(int nextPage) {
		getSharedPreferences().putInt(Keys.HISTORY_TICKETS_PAGE, nextPage);
	}
	public void setImageMessageWasSent(boolean wasSent) {
		getSharedPreferences().putBoolean(Keys.IMAGE_MESSAGE_SENT, wasSent);
	}

	public boolean isImageMessageSent() {
		return getSharedPreferences().getBoolean(Keys.IMAGE_MESSAGE_SENT, false);
	}

	/**
	 * Reads the list, appends the value only if absent, and always writes the list back. Adding
	 * "a" to ["a","b"] leaves ["a","b"]; adding "c" gives ["a","b","c"].
	 */
	private void addToSecuredStringList(String valueToAdd, String key) {
		List<String> list = getSecurePreferences().getStringList(key);
		if (!list.contains(valueToAdd)) {
			list.add(valueToAdd);
		}
		getSecurePreferences().setStringList(key, list);
	}

	/**
	 * Empty or null email and contact name are skipped, so blank entries never reach the
	 * auto-complete lists.
	 */
	public void addTicketInfoToAutoCompleteHistory(Ticket ticket, String email, String contactName) {
		if (!TextUtils.isEmpty(email)) {
			addToSecuredStringList(email, Keys.TICKET_EMAILS);
		}
		if (!TextUtils.isEmpty(contactName)) {
			addToSecuredStringList(contactName, Keys.TICKET_NAMES);
		}
	}

	public void addTicketInfoToAutoCompleteHistory() {
	}

	/**
	 * Returns null when nothing has been saved or when null was saved last, so callers must handle
	 * null as well as an empty list.
	 */
	public List<Camera.Size> getCameraPreviewResolutions() {
		List<Camera.Size> prefList = null;
		String prefListStr = getSharedPreferences().getString(Keys.CAMERA_PREVIEW_RESOLUTIONS, null);

		if (null != prefListStr) {
			prefList = mGson.fromJson(prefListStr, new TypeToken<ArrayList<Camera.Size>>(){}.getType());
		}

		return prefList;
	}

	public void setCameraPreviewResolutions(List<Camera.Size> list) {
		// A null list is saved as a null string, which makes getCameraPreviewResolutions return
		// null again.
		String listStr = (null != list) ? mGson.toJson(list) : null;
		getSharedPreferences().putString(Keys.CAMERA_PREVIEW_RESOLUTIONS, listStr);
	}


	public long getKnowledgeOverallDeltaTime() {
		return getSharedPreferences().getLong(Keys.KNOWLEDGE_OVERALL_DELTA_TIME, 0);
	}
	/**
	 * With onlySetIfBigger true, the stored value only ever grows: if 100 is stored, 100 is
	 * skipped and 150 is written. With false, any value is written, including a smaller one.
	 */
	public void setKnowledgeOverallDeltaTime(long time, boolean onlySetIfBigger) {
		if(onlySetIfBigger && time <= getKnowledgeOverallDeltaTime()) {
			return;
		}
		getSharedPreferences().putLong(Keys.KNOWLEDGE_OVERALL_DELTA_TIME, time, false);
	}

	public long getKnowledgeAssetsDeltaTime() {
		return getSharedPreferences().getLong(Keys.KNOWLEDGE_ASSETS_DELTA_TIME, 0);
	}
	/**
	 * Same only-grow rule as setKnowledgeOverallDeltaTime, applied to the assets key.
	 */
	public void setKnowledgeAssetsDeltaTime(long time, boolean onlySetIfBigger) {
		if(onlySetIfBigger && time <= getKnowledgeAssetsDeltaTime()) {
			return;
		}
		getSharedPreferences().putLong(Keys.KNOWLEDGE_ASSETS_DELTA_TIME, time, false);
	}

	public long getKnowledgeRootFolderDeltaTime() {
		return getSharedPreferences().getLong(Keys.KNOWLEDGE_ROOT_FOLDER_DELTA_TIME, 0);
	}
	/**
	 * Same only-grow rule as setKnowledgeOverallDeltaTime, applied to the root folder key.
	 */
	public void setKnowledgeRootFolderDeltaTime(long time, boolean onlySetIfBigger) {
		if(onlySetIfBigger && time <= getKnowledgeRootFolderDeltaTime()) {
			return;
		}
		getSharedPreferences().putLong(Keys.KNOWLEDGE_ROOT_FOLDER_DELTA_TIME, time, false);
	}

	public long getKnowledgeFavouritesDeltaTime() {
		return getSharedPreferences().getLong(Keys.KNOWLEDGE_FAVOURITES_DELTA_TIME, 0);
	}
	/**
	 * Same only-grow rule as setKnowledgeOverallDeltaTime, applied to the favourites key.
	 */
	public void setKnowledgeFavouritesDeltaTime(long time, boolean onlySetIfBigger) {
		if(onlySetIfBigger && time <= getKnowledgeFavouritesDeltaTime()) {
			return;
		}
		getSharedPreferences().putLong(Keys.KNOWLEDGE_FAVOURITES_DELTA_TIME, time, false);
	}

	public List<String> getKnowledgeOfflineDataUse() {
		return getSecurePreferences().getStringList(Keys.KNOWLEDGE_OFFLINE_DATA_USE);
	}
	public void setKnowledgeOfflineDataUse(List<String> offlineDataUse) {
		getSecurePreferences().setStringList(Keys.KNOWLEDGE_OFFLINE_DATA_USE, offlineDataUse);
	}

	/**
	 * Stored in bytes. When nothing is saved, the default is half a gigabyte converted to bytes by
	 * UnitConvertor.
	 */
	public long getKnowledgeOfflineMinimumFreeStorage() {
		return getSharedPreferences().getLong(Keys.KNOWLEDGE_OFFLINE_MINIMUM_FREE_STORAGE,
				(long) UnitConvertor.convertGBIntoSize(0.5, "B"));
	}
	public void setKnowledgeOfflineMinimumFreeStorage(long minimumFreeStorageInBytes) {
		getSharedPreferences().putLong(Keys.KNOWLEDGE_OFFLINE_MINIMUM_FREE_STORAGE, minimumFreeStorageInBytes, false);
	}

	public boolean getKnowledgeOfflineSyncOverWifi() {
		return getSharedPreferences().getBoolean(Keys.KNOWLEDGE_OFFLINE_SYNC_OVER_WIFI, false);
	}
	public void setKnowledgeOfflineSyncOverWifi(boolean syncOverWifi) {
		getSharedPreferences().putBoolean(Keys.KNOWLEDGE_OFFLINE_SYNC_OVER_WIFI, syncOverWifi);
	}

	public void setBrandLogoUrl(String brandLogoUrl) {
		getSecurePreferences().setString(Keys.BRAND_LOGO_URL, brandLogoUrl);
	}

	public String getBrandLogoUrl() {
		return getSecurePreferences().getString(Keys.BRAND_LOGO_URL, null);
	}

	public void setBrandingOrganization(String organization) {
		getSecurePreferences().setString(Keys.BRANDING_ORGANIZATION, organization);
	}

	/**
	 * A null argument is ignored and the previous settings stay. The minimum free storage arrives
	 * in gigabytes and is stored in bytes, so a value of 2 is saved as 2 GB expressed in bytes.
	 */
	public void saveOfflineSettings(OfflineSettings offlineSettings) {
		if (offlineSettings != null) {
			PersistenceManager.getInstance().setKnowledgeOfflineSyncOverWifi(offlineSettings.isSyncFilesOverOnlyWifi());
			PersistenceManager.getInstance().setKnowledgeOfflineDataUse(offlineSettings.getCellularSyncItems());
			PersistenceManager.getInstance().setKnowledgeOfflineMinimumFreeStorage((long) UnitConvertor.convertGBIntoSize(offlineSettings.getMinFreeStorage(), "B"));
		}
	}

	/**
	 * Builds a new object on each call and converts the stored byte count back to gigabytes, the
	 * reverse of saveOfflineSettings.
	 */
	public OfflineSettings getOfflineSettings() {
		OfflineSettings offlineSettings = new OfflineSettings();
		offlineSettings.setMinFreeStorage(UnitConvertor.convertBytesIntoSize(getKnowledgeOfflineMinimumFreeStorage(), "GB"));
		offlineSettings.setSyncFilesOverOnlyWifi(getKnowledgeOfflineSyncOverWifi());
		offlineSettings.setCellularSyncItems(getKnowledgeOfflineDataUse());

		return offlineSettings;
	}

	@Nonnull
	public List<String> getHandledPushesIds() {
		// Gson returns null for a null string, so a missing key falls through to the empty list
		// below, which keeps the @Nonnull promise.
		String handledPushesIdsStr = getSharedPreferences().getString(Keys.HANDLED_PUSHES_IDS, null);

		List<String> handledPushesIds = mGson.fromJson(handledPushesIdsStr, new TypeToken<List<String>>(){}.getType());
		if (handledPushesIds == null) {
			handledPushesIds = new ArrayList<>();
		}

		return handledPushesIds;
	}

	public void setHandledPushesIds(LimitedSizeList<String> handledPushesIds) {
		// Written asynchronously, so an immediate getHandledPushesIds call may still return the
		// previous list.
		getSharedPreferences().putStringAsync(Keys.HANDLED_PUSHES_IDS, mGson.toJson(handledPushesIds));
	}

	public void setTempSceneUpdate(BaseSceneUpdates<?> baseSceneUpdates) {
		// Saved under the per-scene key, so updates for different scene ids sit side by side and a
		// newer update for the same id replaces the older one.
		getSecurePreferences().setString(
				getKeyForSceneUpdate(baseSceneUpdates.getSceneId()),
				ParseUtils.getParser().toJson(baseSceneUpdates));
	}

	protected String getKeyForSceneUpdate(String sceneId) {
		return Keys.KEY_TEMP_SCENE_UPDATES + sceneId;
	}

	public void setKnowledgeSharingConfiguration(KnowledgeSharingConfiguration knowledgeSharingConfiguration) {
		getSecurePreferences().putSerializable(Keys.KNOWLEDGE_SHARING_CONFIGURATION, knowledgeSharingConfiguration);
	}


	public void setSignatureFileName(String signatureFileName) {
		getSharedPreferences().putString(Keys.SAVED_SIGNATURE_FILE, signatureFileName);
	}

	public String getSignatureFileName() {
		return getSharedPreferences().getString(Keys.SAVED_SIGNATURE_FILE, null);
	}

	public void setSignatureFileWidth(int width) {
		getSharedPreferences().putInt(Keys.SAVED_SIGNATURE_WIDTH, width);
	}

	/**
	 * Returns -1 when no width has been saved, so callers can tell "never set" apart from 0.
	 */
	public int getSignatureFileWidth() {
		return getSharedPreferences().getInt(Keys.SAVED_SIGNATURE_WIDTH, -1);
	}

	public void setSignatureFileHeight(int height) {
		getSharedPreferences().putInt(Keys.SAVED_SIGNATURE_HEIGHT, height);
	}

	/**
	 * Returns -1 when no height has been saved, matching getSignatureFileWidth.
	 */
	public int getSignatureFileHeight() {
		return getSharedPreferences().getInt(Keys.SAVED_SIGNATURE_HEIGHT, -1);
	}


	// Translation file
	public void setTranslationFileTimestamp(long translationFileTimeStamp) {
		getSharedPreferences().putLong(Keys.TRANSLATION_FILE_TIMESTAMP, translationFileTimeStamp, false);
	}

	public long getTranslationFileTimestamp() {
		// Returns -1 when no timestamp has been saved.
		return getSharedPreferences().getLong(Keys.TRANSLATION_FILE_TIMESTAMP, -1);
	}
}
