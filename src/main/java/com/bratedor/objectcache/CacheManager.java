package com.bratedor.objectcache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Objects cached for a given number of seconds, stored as JSON in a DiskCache. Nulls are written
 * too, so a JsonElement comes back exactly as it was put.
 */
public class CacheManager {
    public enum ExpiryTimes {
        ONE_HOUR(3600);

        private final int seconds;

        ExpiryTimes(int seconds) {
            this.seconds = seconds;
        }

        public int asSeconds() {
            return seconds;
        }
    }

    private static CacheManager instance;

    private final DiskCache diskCache;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    /** Objects put with keepInMemory, handed back without reading the disk while they last. */
    private final Map<String, Object> memory = new HashMap<String, Object>();

    private CacheManager(DiskCache diskCache) {
        this.diskCache = diskCache;
    }

    /**
     * One manager per cache folder: the same folder gives the same manager.
     */
    public static synchronized CacheManager getInstance(DiskCache diskCache) {
        if (instance == null || !instance.diskCache.dir.equals(diskCache.dir)) {
            instance = new CacheManager(diskCache);
        }
        return instance;
    }

    public boolean exists(String key) {
        return diskCache.get(key) != null;
    }

    /**
     * The object stored under key, read back as type (or as cls when type is null); null when
     * missing or expired.
     */
    public Object get(String key, Class cls, Type type) {
        String json = diskCache.get(key);
        synchronized (memory) {
            if (json == null) {
                memory.remove(key);
                return null;
            }
            if (memory.containsKey(key)) {
                return memory.get(key);
            }
        }
        return gson.fromJson(json, type != null ? type : cls);
    }

    public void put(String key, Object object, int seconds, boolean keepInMemory) {
        try {
            diskCache.put(key, gson.toJson(object), System.currentTimeMillis() + seconds * 1000L);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        synchronized (memory) {
            if (keepInMemory) {
                memory.put(key, object);
            } else {
                memory.remove(key);
            }
        }
    }

    public void unset(String key) {
        diskCache.remove(key);
        synchronized (memory) {
            memory.remove(key);
        }
    }
}
