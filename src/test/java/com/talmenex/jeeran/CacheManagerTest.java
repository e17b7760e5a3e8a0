/*
 * Checks the disk-backed object cache that the app's screens use. A JSON tree stored under a key
 * reads back equal from the same manager and from a new manager on the same folder and version.
 * After unset it is gone. It is also absent when it was stored with zero seconds of life, or when
 * it is read through another folder or another version.
 */
package com.talmenex.jeeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bratedor.objectcache.CacheManager;
import com.bratedor.objectcache.DiskCache;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The object cache behind the place, profile and question screens' one-hour caching. */
public class CacheManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Gson needs the full generic type as well as the class to deserialize, and the anonymous
     * TypeToken subclass captures that type.
     */
    private final Type jsonType = new TypeToken<JsonElement>() {}.getType();
    /**
     * The stored tree has a null field, markup-like text and an empty array, so the round-trip
     * equality checks cover each of them.
     */
    private final JsonElement place = new JsonParser().parse(
            "{\"results\":{\"place_basic_info\":{\"place_id\":7,\"avg_price\":null,\"name_en\":\"Cafe <b>\"},\"hearted_by\":[]}}");

    private CacheManager cache(File dir, int version) throws Exception {
        return CacheManager.getInstance(new DiskCache(dir, version, 10 * 1024 * 1024));
    }

    @Test
    public void keptForItsTimeThenUnset() throws Exception {
        CacheManager cache = cache(tmp.getRoot(), 122);
        cache.put("7", place, CacheManager.ExpiryTimes.ONE_HOUR.asSeconds(), false);

        assertTrue(cache.exists("7"));
        assertEquals(place, cache.get("7", JsonElement.class, jsonType));
        // the same folder opened again (the next start) still holds it
        assertEquals(place, cache(tmp.getRoot(), 122).get("7", JsonElement.class, jsonType));

        cache.unset("7");
        assertFalse(cache.exists("7"));
        assertNull(cache.get("7", JsonElement.class, jsonType));
    }

    @Test
    public void expiredOrOtherVersionIsGone() throws Exception {
        CacheManager cache = cache(tmp.getRoot(), 122);
        // With zero seconds of life the entry counts as expired at once, so exists and get both
        // report nothing.
        cache.put("h_3", place, 0, false);
        assertFalse(cache.exists("h_3"));
        assertNull(cache.get("h_3", JsonElement.class, jsonType));

        cache.put("u_5", place, 3600, false);
        // An entry is bound to both folder and version: a fresh folder with the same version
        // misses it, and so does the same folder with version 123.
        assertFalse(cache(tmp.newFolder(), 122).exists("u_5"));
        assertFalse(cache(tmp.getRoot(), 123).exists("u_5"));
    }
}
