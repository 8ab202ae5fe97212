package com.zaltavo.jdx;

// An object paired with a boolean flag. 
final class ObjectWithFlag {
      /**
       * A plain pair with no behavior; the meaning of the flag is left to the caller.
       */
      Object value;
      boolean flag;
	
      public ObjectWithFlag( Object obj, boolean flag) {
          this.value = obj;
          this.flag = flag;
      }
};
