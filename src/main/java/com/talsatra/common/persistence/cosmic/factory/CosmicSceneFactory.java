/*
 * Turns a stored scene's body into a CosmicScene, reusing an earlier parsed object when the
 * caller's update time equals the one recorded for that id. All calls share one instance.
 * createCosmicScene first asks getFromCache. That lookup needs both a cached object and a matching
 * time from getUpdateTime. On a miss the body is parsed with Gson, and the result is then recorded
 * in both maps through cacheScene.
 */
package com.talsatra.common.persistence.cosmic.factory;

import android.util.SparseArray;

import com.talsatra.common.entities.tools.cosmic.CosmicScene;
import com.talsatra.common.utils.Log;
import com.google.gson.Gson;

import java.util.WeakHashMap;

public class CosmicSceneFactory {

    private final static String LOG_TAG = "CosmicSceneFactory";

    private final Gson mGson = new Gson();
    /**
     * Weak keys: an entry can vanish once nothing else holds that Integer key object, after which
     * the lookup misses and the body is parsed again. Only cacheScene writes here, and it always
     * writes the time map alongside.
     */
    private final WeakHashMap<Integer, CosmicScene> mMessageIDToMessage = new WeakHashMap<Integer, CosmicScene>();
    private final SparseArray<Long> mMessageIDToLastUpdated = new SparseArray<Long>();

    public static CosmicSceneFactory getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built the first time getInstance touches this class, and JVM class
     * initialization makes that happen once.
     */
    private static class LazyHolder {
        private static final CosmicSceneFactory INSTANCE = new CosmicSceneFactory();
    }

    private CosmicSceneFactory() {
    }

    /**
     * messageID must not be null once a scene exists, because cacheScene unboxes it to an int
     * SparseArray key. Example: after a call with lastUpdated 100, a call with 100 returns the
     * same object without parsing; a call with 200 parses body and overwrites both entries. A null
     * or empty body on a miss gives null from Gson, which is returned uncached.
     */
    public CosmicScene createCosmicScene(final Integer messageID, final String body, long lastUpdated) {
        Log.d(LOG_TAG, "createCosmicScene(), sceneId= "+messageID +", lastUpdated="+lastUpdated);

        CosmicScene scene = getFromCache(messageID, lastUpdated);
        if (scene == null) {
            scene = mGson.fromJson(body, CosmicScene.class);
        }
        // Also runs on a cache hit, rewriting the same values; a fresh parse replaces the stale
        // entry.
        if (scene != null) {
            cacheScene(messageID, scene, lastUpdated);
        }
        return scene;
    }

    private CosmicScene getFromCache(Integer sceneId, long newLastUpdated) {
        Log.d(LOG_TAG, "getFromCache(), sceneId= " + sceneId + ", lastUpdated=" + newLastUpdated);

        CosmicScene scene = mMessageIDToMessage.get(sceneId);
        if (scene != null) {
            if (newLastUpdated == getUpdateTime(sceneId)) {
                Log.d(LOG_TAG, "getFromCache(), retrieved from cache successfully");
                return scene;
            } else {
                Log.d(LOG_TAG, "getFromCache(), scene in cache with different update time");
            }
        } else {
            Log.d(LOG_TAG, "getFromCache(), scene not in cache");
        }
        return null;
    }

    private void cacheScene(Integer sceneId, CosmicScene scene, long lastUpdated) {
        Log.d(LOG_TAG, "cacheScene(), sceneId= " + sceneId + ", lastUpdated=" + lastUpdated);
        mMessageIDToMessage.put(sceneId, scene);
        mMessageIDToLastUpdated.put(sceneId, lastUpdated);
    }

    /**
     * Called only after an object was found, and both maps are filled together, so the 0 fallback
     * does not arise from getFromCache.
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
