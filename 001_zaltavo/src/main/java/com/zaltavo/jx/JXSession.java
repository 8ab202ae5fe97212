package com.zaltavo.jx;

import java.util.Vector;

//-----------------------------------------------------------------------------
/**
 *  This interface represents a session of a user/application with a JX
 *  server. The objects get opened in this session.
 *  Thus this session represents a virtual object space where multiple objects
 *  may be opened/created and closed by a user.
 *<P>
 */
public interface JXSession {
  //-----------------------------------------------------------------------------
  public static final int OBJECT_CLASS_LOADER = 1;
  /**
   * Codes for setValue and getValue. JXResource passes its property codes straight through.
   */
  public static final int OBJECT_JDX_ORM_INPUTSTREAM = 2;

  /**
   * Transaction states use distinct bits (1, 2, 4), so for example 1 | 4 = 5 keeps both flags
   * readable.
   */
  public static final int TX_ACTIVE      = 1;
  public static final int TX_INACTIVE    = 2;
  public static final int TX_OPTIMISTIC  = 4; // Optimistic transactions
  
  public void closeSession()               throws JXSessionException;

  /**
   * JXResource passes its own "all" flag here as purge.
   */
  public void closeSession(boolean purge)  throws JXSessionException;

  /**
   * JXResource takes element 0 of the returned Vector as its JDXS handle.
   */
  public Vector open(String serviceURL)    throws JXSessionException;

  public void   close(Vector jxHandles)    throws JXSessionException;
  //-----------------------------------------------------------------------------
  public int  tx_open()                    throws JXTransException;

  public int  tx_close()                   throws JXTransException;

  public int  tx_begin()                   throws JXTransException;

  public int  tx_begin(long xid)           throws JXTransException;

  public int  tx_commit()                  throws JXTransException;

  public int  tx_rollback()                throws JXTransException;

  public int  tx_state()                   throws JXTransException;
  
  public void setValue(int code, Object value) throws JXSessionException;
  
  public Object getValue(int code) throws JXSessionException;
}
