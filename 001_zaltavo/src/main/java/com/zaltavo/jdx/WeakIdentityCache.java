/*
 * Maps keys to values without keeping the keys reachable. Each stored key is wrapped in a WeakKey
 * registered with a reference queue, and put first drains that queue to drop entries whose keys
 * were collected. get2 wraps its key in an unregistered WeakKey, so the lookup probe is never
 * queued.
 */
package com.zaltavo.jdx;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// A synchronized map whose keys are held by weak references and hashed by identity:
final class WeakIdentityCache {

    private Map entries;
    private ReferenceQueue queue;

    private static final class WeakKey extends WeakReference {
	private int hash;
		
	private WeakKey( Object key) {
	    super(key);
	    // The hash is captured at construction so it stays the same after the referent is cleared,
	    // which lets a queued key still find and remove its own entry.
	    this.hash = System.identityHashCode( key);
	}

	private WeakKey( Object key, ReferenceQueue queue) {
	    super( key, queue);
	    this.hash = System.identityHashCode( key);
	}

	public final boolean equals(Object that) {
	    if (this == that)
		return true;
	    if (!(that instanceof WeakKey))
		return false;

	    Object referent = this.get();
	    Object thatReferent = ((WeakKey)that).get();
	    if (referent == null || thatReferent == null)
		return false;
	    if (referent == thatReferent)
		return true;

	    return referent.equals( thatReferent);
	}
      
	public final int hashCode() {
	    return this.hash;
	}
    }

    public WeakIdentityCache() {
	this.queue = new ReferenceQueue( );
	this.entries = Collections.synchronizedMap( new HashMap( ));
    }

    public final Object put( Object key, Object value) {
    	// Remove the entries whose keys have been cleared:
    	WeakKey wr = null;
	    while( ( wr = ( WeakKey) queue.poll( )) != null) {
	        entries.remove( wr);
	    }
	    
	    Object k = (key == null) ? null: new WeakKey( key, queue);
	    return entries.put( k, value);
    }
    
    public final Object get2( Object key) {
	    Object k = (key == null) ? null: new WeakKey( key);
	    return entries.get( k);
    }
}
