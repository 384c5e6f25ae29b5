/*
 * Checks that LimitedMapCache evicts entries by recent use rather than by insertion order.
 */
package com.selriro.thesharefaithapp.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LimitedMapCacheTest {

    @Test
    public void addingPastTheLimitDropsTheLeastRecentlyUsed() {
        LimitedMapCache<String, Integer> cache = new LimitedMapCache<>(2);
        cache.add("a", 1);
        cache.add("b", 2);
        // Reading a makes it more recent than b, so adding c to the full two-entry cache drops b
        // rather than a.
        cache.get("a");

        cache.add("c", 3);

        assertEquals(Integer.valueOf(1), cache.get("a"));
        assertNull(cache.get("b"));
        assertEquals(Integer.valueOf(3), cache.get("c"));
    }
}
