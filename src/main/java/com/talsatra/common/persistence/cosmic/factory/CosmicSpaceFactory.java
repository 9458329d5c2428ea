/*
 * Builds CosmicSpace objects from a stored body and keeps the last one per space id along with the
 * update time it was built for. createCosmicSpace checks getFromCache first, which returns a
 * cached object only when its recorded time equals the requested one. Otherwise it parses through
 * generateFromJson, and then records whatever non-null result it has in both maps via cacheSpace.
 * The single instance comes from getInstance.
 */
package com.talsatra.common.persistence.cosmic.factory;

import android.util.SparseArray;

import com.talsatra.common.entities.tools.cosmic.CosmicSpace;
import com.talsatra.common.utils.Log;
import com.google.gson.Gson;

import java.util.WeakHashMap;

public class CosmicSpaceFactory {

    private final static String LOG_TAG = "CosmicSpaceFactory";

    private final Gson mGson = new Gson();
    /**
     * Keys are weakly held, so a cached space can be dropped once nothing else references its
     * Integer key object; the next call then parses again. Filled only by cacheSpace, together
     * with the time map.
     */
    private final WeakHashMap<Integer, CosmicSpace> mMessageIDToMessage = new WeakHashMap<Integer, CosmicSpace>();
    private final SparseArray<Long> mMessageIDToLastUpdated = new SparseArray<Long>();

    public static CosmicSpaceFactory getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * INSTANCE is created when getInstance first loads this holder class, once, by JVM class
     * initialization rules.
     */
    private static class LazyHolder {
        private static final CosmicSpaceFactory INSTANCE = new CosmicSpaceFactory();
    }

    private CosmicSpaceFactory() {
    }

    /**
     * Example: cached with lastUpdated 5, a request with 5 returns that same object and the body
     * is ignored; a request with 6 parses the body and the new object replaces the old in both
     * maps. A null id throws once a space is to be cached, as SparseArray keys are unboxed ints.
     */
    public CosmicSpace createCosmicSpace(final Integer messageID, final String body, long lastUpdated) {
        Log.d(LOG_TAG, "createCosmicSpace(), spaceId= "+messageID +", lastUpdated="+lastUpdated);

        CosmicSpace scene = getFromCache(messageID, lastUpdated);
        if (scene == null) {
            scene = generateFromJson(body);
        }
        // Reached on hits too, re-storing identical values; a null parse result leaves the cache
        // untouched.
        if (scene != null) {
            cacheSpace(messageID, scene, lastUpdated);
        }
        return scene;
    }
    
    private void cacheSpace(Integer spaceId, CosmicSpace space, long lastUpdated) {
        Log.d(LOG_TAG, "cacheSpace(), spaceId= " + spaceId + ", lastUpdated=" + lastUpdated);
        mMessageIDToMessage.put(spaceId, space);
        mMessageIDToLastUpdated.put(spaceId, lastUpdated);
    }
    /**
     * Gson yields null for a null or empty body and throws on malformed JSON.
     */
    private CosmicSpace generateFromJson(final String body) {
        return mGson.fromJson(body, CosmicSpace.class);
    }

    private CosmicSpace getFromCache(Integer spaceId, long newLastUpdated) {
        Log.d(LOG_TAG, "getFromCache(), spaceId= " + spaceId + ", lastUpdated=" + newLastUpdated);

        CosmicSpace space = mMessageIDToMessage.get(spaceId);
        if (space != null) {
            if (newLastUpdated == getUpdateTime(spaceId)) {
                Log.d(LOG_TAG, "getFromCache(), retrieved from cache successfully");
                return space;
            } else {
                Log.d(LOG_TAG, "getFromCache(), space in cache with different update time");
            }
        } else {
            Log.d(LOG_TAG, "getFromCache(), space not in cache");
        }
        return null;
    }

    /**
     * Unreachable with a missing time from getFromCache, since both maps are written together;
     * other ids read as 0.
     */
    private long getUpdateTime(Integer messageID) {
        Long updateTime = mMessageIDToLastUpdated.get(messageID);
        if (updateTime != null) {
            return updateTime;
        } else {
            return 0;
        }
    }
}
