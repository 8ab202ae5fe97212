/*
 * Pairs a referent, held as an ordinary strong reference, with a retain flag; the constructor sets
 * both.
 */
package com.zaltavo.jdx;

final class WeakValueHolder	{
	Object referent;
	boolean retain;

	/**
	 * A weak reference hashed by the referent's identity hash, taken at construction. Two live
	 * references are equal when their referents are the same or equal; a cleared one equals only
	 * itself.
	 */
	private static final class IdentityWeakRef extends java.lang.ref.WeakReference {
		private int identityHash;

		private IdentityWeakRef(Object obj) {
			super(obj);
			this.identityHash = System.identityHashCode(obj);
		}

		private IdentityWeakRef(Object obj, java.lang.ref.ReferenceQueue q) {
			super(obj, q);
			this.identityHash = System.identityHashCode(obj);
		}

		public final boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof IdentityWeakRef)) {
				return false;
			}

			Object myRef = get();
			Object otherRef = ((IdentityWeakRef)obj).get();

			if (myRef == null || otherRef == null) {
				return false;
			}
			if (myRef == otherRef) {
				return true;
			}
			return myRef.equals(otherRef);
		}

		public final int hashCode() {
			return identityHash;
		}
	}
	
	public WeakValueHolder(Object obj, boolean retain) {
		this.referent= obj;
		this.retain = retain;
	}
}
