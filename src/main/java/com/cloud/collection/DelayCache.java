package com.cloud.collection;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * not thread-safe, the caller locks.
 * a cache whose entries expire a fixed lifespan after they are put.
 * the head entry is the one that expires first.
 */
public class DelayCache<K, V> {
    /**
     * the lifespan in millis of an entry, counted from its put.
     */
    private final long lifespan;
    /**
     * entries in order of expiry, the head first.
     */
    private final LinkedHashMap<K, Node<K, V>> nodes = new LinkedHashMap<K, Node<K, V>>();

    /**
     * lifespan is fixed, so deadlines rise in put order and the insertion order of nodes is also
     * the expiry order.
     */
    public DelayCache(long lifespan) {
        this.lifespan = lifespan;
    }

    /**
     * returns the value of the key, or null; the expiry stays as it is.
     */
    public V get(K key) {
        Node<K, V> node = nodes.get(key);
        // a missing key and a key put with a null value both give null.
        return node == null ? null : node.getValue();
    }

    /**
     * puts the value with a fresh lifespan, behind all other entries.
     */
    public void put(K key, V value) {
        // removing first matters because LinkedHashMap.put on a present key keeps its old place;
        // the re-put entry would stay ahead of entries that expire before it.
        nodes.remove(key);
        nodes.put(key, new Node<K, V>(key, value, System.currentTimeMillis() + lifespan));
    }

    public int size() {
        return nodes.size();
    }

    /**
     * millis left until the head entry expires, 0 or less once it has.
     */
    public long expire() {
        // throws NoSuchElementException on an empty cache, like force(); check size() first.
        return head().deadline - System.currentTimeMillis();
    }

    /**
     * removes the head entry and returns it, expired or not.
     */
    public Map.Entry<K, V> force() {
        Node<K, V> node = head();
        nodes.remove(node.getKey());
        return node;
    }

    /**
     * a live view: its iterator's remove() removes the entry from the cache.
     */
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                // LinkedHashMap iterators fail fast, so a put() or force() during iteration makes
                // the next call throw ConcurrentModificationException.
                final Iterator<Node<K, V>> itr = nodes.values().iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    @Override
                    public boolean hasNext() {
                        return itr.hasNext();
                    }

                    @Override
                    public Map.Entry<K, V> next() {
                        // the node itself is handed out, so setValue on it changes the cached
                        // value but keeps its deadline.
                        return itr.next();
                    }

                    @Override
                    public void remove() {
                        itr.remove();
                    }
                };
            }

            @Override
            public int size() {
                return nodes.size();
            }
        };
    }

    private Node<K, V> head() {
        return nodes.values().iterator().next();
    }

    /**
     * an entry with the time in millis at which it expires.
     */
    private static class Node<K, V> extends AbstractMap.SimpleEntry<K, V> {
        private final long deadline;

        Node(K key, V value, long deadline) {
            super(key, value);
            this.deadline = deadline;
        }
    }
}
