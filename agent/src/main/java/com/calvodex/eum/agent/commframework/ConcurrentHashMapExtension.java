package com.calvodex.eum.agent.commframework;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A ConcurrentHashMap that treats a null key or value the way the monitor caches expect: a null
 * key is never present, and putting a null value removes the entry.
 */
public class ConcurrentHashMapExtension<K, V> extends ConcurrentHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	@Override
	public V get(Object key) {
		return key == null ? null : super.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return key != null && super.containsKey(key);
	}

	@Override
	public V put(K key, V value) {
		if (key == null) {
			return null;
		}
		if (value == null) {
			return super.remove(key);
		}
		return super.put(key, value);
	}

	@Override
	public V remove(Object key) {
		return key == null ? null : super.remove(key);
	}
}
