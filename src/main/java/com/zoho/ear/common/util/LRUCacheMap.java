/*
 * Wraps an access-ordered LinkedHashMap behind the instance lock, and every public method is
 * synchronized. containsKey goes through get, so it follows the same expiry rule. put clears a
 * batch of least recently used keys only when a new key arrives at capacity. get drops an entry
 * lazily once its age exceeds the validity.
 */
package com.zoho.ear.common.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

/**
 * A bounded cache shared by many threads. When it is full, the evictionBatchSize least recently
 * used entries make room; an entry older than the validity reads as absent.
 */
public class LRUCacheMap<K, V> {

	private final int maxEntries;

	private final int evictionBatchSize;

	private final long validityMillis;

	/**
	 * Access order (the true flag) moves each key that is read to the end, so iteration starts at
	 * the least recently used entry.
	 */
	private final LinkedHashMap<K, Entry<V>> map = new LinkedHashMap<>(16, 0.75f, true);

	public LRUCacheMap(int maxEntries, int evictionBatchSize, long validity, TimeUnit unit) {
		this.maxEntries = maxEntries;
		this.evictionBatchSize = Math.max(1, evictionBatchSize);
		this.validityMillis = unit.toMillis(validity);
	}

	public synchronized boolean containsKey(K key) {
		return get(key) != null;
	}

	public synchronized V get(K key) {
		Entry<V> entry = map.get(key);
		if (entry == null) {
			return null;
		}
		// Age counts from the put that made the entry, and reads never extend it; an expired entry
		// stays until it is read or evicted.
		if (System.currentTimeMillis() - entry.createdTime > validityMillis) {
			map.remove(key);
			return null;
		}
		return entry.value;
	}

	public synchronized V put(K key, V value) {
		// Replacing an existing key never evicts. Example: max 3, batch 2, a full map a,b,c; put d
		// removes a and b, leaving c,d.
		if (!map.containsKey(key) && map.size() >= maxEntries) {
			Iterator<K> eldest = map.keySet().iterator();
			for (int i = 0; i < evictionBatchSize && eldest.hasNext(); i++) {
				eldest.next();
				eldest.remove();
			}
		}
		Entry<V> old = map.put(key, new Entry<>(value));
		return old == null ? null : old.value;
	}

	public synchronized V remove(K key) {
		Entry<V> old = map.remove(key);
		return old == null ? null : old.value;
	}

	private static class Entry<V> {
		private final V value;
		private final long createdTime = System.currentTimeMillis();

		private Entry(V value) {
			this.value = value;
		}
	}
}
