/*
 * Cache entry holding its object by an ordinary reference, keeping it reachable while the entry
 * lives.
 */
package com.zaltavo.jdx;

final class StrongCacheEntry implements JDXCacheEntry {
	  Object object;
	
      public StrongCacheEntry( Object obj) {
          this.object = obj;
      }
      
      public final Object getObject() {
    	  return object;
      }
      
      public final String toString() {
        	return "obj=" + this.object;
      };

};
