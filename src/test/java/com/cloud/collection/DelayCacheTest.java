/*
 * checks DelayCache's expiry order and its entry view. The first test re-puts "a" after 50 ms so
 * it moves behind "b": force then yields b, and the remaining head's expire() must still hold
 * nearly the full 10 s lifespan counted from the re-put. The second test removes "a" through the
 * entrySet iterator and checks that the cache itself lost it.
 */
package com.cloud.collection;

import org.junit.Test;

import java.util.Iterator;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DelayCacheTest {

    @Test
    public void headExpiresFirstAndPutGivesAFreshLifespan() throws Exception {
        DelayCache<String, Integer> cache = new DelayCache<String, Integer>(10000);
        cache.put("a", 1);
        cache.put("b", 2);
        Thread.sleep(50);
        long put = System.currentTimeMillis();
        cache.put("a", 3);

        assertEquals("b", cache.force().getKey());
        assertTrue(cache.expire() >= 10000 - (System.currentTimeMillis() - put));
        Map.Entry<String, Integer> head = cache.force();
        assertEquals("a", head.getKey());
        assertEquals(3, (int) head.getValue());
        assertEquals(0, cache.size());
    }

    @Test
    public void entrySetIteratorRemovesFromTheCache() {
        DelayCache<String, Integer> cache = new DelayCache<String, Integer>(10000);
        cache.put("a", 1);
        cache.put("b", 2);
        Iterator<Map.Entry<String, Integer>> itr = cache.entrySet().iterator();
        assertEquals("a", itr.next().getKey());
        itr.remove();

        assertNull(cache.get("a"));
        assertEquals(1, cache.size());
        assertEquals("b", cache.force().getKey());
    }
}
