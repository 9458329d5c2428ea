/*
 * Builds ProcedureData objects from a procedure id, a JSON body and an update time. It reuses a
 * previously parsed object when its recorded update time matches exactly, and otherwise parses the
 * body with Gson. One process-wide instance, created lazily on the first getInstance call, owns
 * the two id-keyed maps behind this cache.
 */
package com.talsatra.common.persistence.logic.factory;

import android.util.SparseArray;

import com.talsatra.common.entities.tools.logic.ProcedureData;
import com.talsatra.common.utils.Log;
import com.google.gson.Gson;

import java.util.WeakHashMap;

public class LogicProcedureFactory {
    private static final String LOG_TAG = LogicProcedureFactory.class.getSimpleName();

    private final Gson mGson = new Gson();
    /**
     * Weakly keyed on the boxed id, so the garbage collector can drop an entry once nothing else
     * holds that Integer. The next call for that id then simply parses the body again.
     */
    private final WeakHashMap<Integer, ProcedureData> mMessageIDToMessage = new WeakHashMap<Integer, ProcedureData>();
    private final SparseArray<Long> mMessageIDToLastUpdated = new SparseArray<Long>();

    private LogicProcedureFactory() {

    }

    public static LogicProcedureFactory getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Example: id 7 is cached with time 100. A call with 100 returns that same instance and
     * re-stores it, while a call with 200 parses the body and replaces both entries with time 200.
     * A null from Gson, as for a null body, is returned without caching. A null id fails with a
     * NullPointerException once a procedure is cached, because the id is unboxed for the
     * SparseArray.
     */
    public ProcedureData createLogicProcedure(Integer id, String body, long lastUpdated) {
        Log.d(LOG_TAG, "createLogicProcedure(), procedureId= "+id+", lastUpdated="+lastUpdated);
        ProcedureData procedureData = getFromCache(id, lastUpdated);
        if (procedureData == null) {
            procedureData = generateFromJson(body);
        }
        if(procedureData != null){
            cacheProcedure(id, procedureData, lastUpdated);
        }
        return procedureData;
    }

    private void cacheProcedure(Integer id, ProcedureData procedureData, long lastUpdated) {
        Log.d(LOG_TAG, "cacheProcedure(), procedureId= "+id+", lastUpdated="+lastUpdated);
        mMessageIDToMessage.put(id, procedureData);
        mMessageIDToLastUpdated.put(id, lastUpdated);
    }

    private ProcedureData generateFromJson(String body) {
        return mGson.fromJson(body, ProcedureData.class);
    }

    //Will only return the cached item if it is up to date.
    private ProcedureData getFromCache(Integer id, long lastUpdated) {
        Log.d(LOG_TAG, "getFromCache(), procedureId= "+id+", lastUpdated="+lastUpdated);
        ProcedureData procedureData = mMessageIDToMessage.get(id);
        if(procedureData != null) {
            //Check existing data is up to date.
            long cachedUpdatedTime = getUpdateTime(id);
            if (lastUpdated == cachedUpdatedTime) {
                Log.d(LOG_TAG, "getFromCache(), retrieved from cache successfully");
                return procedureData;
            } else {
                Log.d(LOG_TAG, "getFromCache(), procedure in cache with different update time");
            }
        } else {
            Log.d(LOG_TAG, "getFromCache(), procedure not in cache");
        }
        return null;
    }

    private long getUpdateTime(Integer id) {
        Long updateTime = mMessageIDToLastUpdated.get(id);
        return (updateTime != null) ? updateTime.longValue() : 0L;
    }

    private static class LazyHolder {
        private static final LogicProcedureFactory INSTANCE = new LogicProcedureFactory();
    }
}
