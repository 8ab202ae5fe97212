/*
 * Cache entry pairing its object with a replaceable Long timestamp; toString shows both.
 */
package com.zaltavo.jdx;

final class TimestampedCacheEntry implements JDXCacheEntry {
      Object object;
      Long timestamp;
	
      public TimestampedCacheEntry( Object obj, Long ts) {
          this.object = obj;
          this.timestamp = ts;
      }
      
      public final Object getObject() {
    	  return object;
      }
      
      public final Long getTimestamp() {
    	  return this.timestamp;
      }
      
      /**
       * Replaces only the timestamp and leaves the held object unchanged; null is accepted.
       */
      public final void setTimestamp( Long ts) {
    	  this.timestamp = ts;
      }
      
      public final String toString() {
        	return "obj=" + this.object + ", ts=" + this.timestamp;
       };

};
