/*
 * Maps keys to values while holding each key only weakly, so a key can be garbage collected while
 * it is still mapped. Keys are wrapped in IdentityWeakKey and hashed by System.identityHashCode.
 * put first drains the reference queue to drop entries whose keys were collected. get builds a
 * temporary wrapper, without a queue, just for the lookup.
 */
package com.zaltavo.jdx;

import java.util.HashMap;

final class WeakIdentityMap {
	private java.util.Map entries;
	private java.lang.ref.ReferenceQueue queue;

	private static final class IdentityWeakKey extends java.lang.ref.WeakReference
	{
		private int identityHash;

		private IdentityWeakKey(Object obj) {
			super(obj);
			this.identityHash = System.identityHashCode(obj);
		}

		private IdentityWeakKey(Object obj, java.lang.ref.ReferenceQueue q) {
			super(obj, q);
			this.identityHash = System.identityHashCode(obj);
		}

		public final boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof IdentityWeakKey)) {
				return false;
			}

			Object myKey = get();
			Object otherKey = ((IdentityWeakKey)obj).get();

			// A cleared key equals only itself, through the this == obj check. That lets the
			// queued reference still remove its own entry.
			if (myKey == null || otherKey == null) {
				return false;
			}
			if (myKey == otherKey) {
				return true;
			}
			return myKey.equals(otherKey);
		}

		/**
		 * The hash is taken at construction, so it stays stable after the referent is cleared.
		 * Distinct but equal objects usually get different hashes.
		 */
		public final int hashCode() {
			return identityHash;
		}
	}
	
	public WeakIdentityMap() {
		entries = java.util.Collections.synchronizedMap(new HashMap());
		queue = new java.lang.ref.ReferenceQueue();
	}
	
	public final Object put(Object key, Object value) {
	    IdentityWeakKey wKey;
	    while ((wKey = (IdentityWeakKey)queue.poll()) != null) {
	    	// drop entries whose keys have been collected
	    	entries.remove(wKey);
	    }
	    // A null key is stored under a null wrapper, which the synchronized HashMap accepts.
	    wKey = (key == null) ? null : new IdentityWeakKey(key, queue);
   	    
	    return entries.put(wKey, value);
	 }
	
	public final Object get(Object key) {
		IdentityWeakKey wKey = (key == null) ? null : new IdentityWeakKey(key);
        
        return entries.get(wKey);
     }
}
