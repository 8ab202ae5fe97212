/*
 * Declares XA-style resource manager operations: open, close, start, prepare, commit, end,
 * rollback and recover. Each takes a resource manager id and flags and returns an int code, and
 * the branch operations identify their transaction with an XID.
 */
package com.zaltavo.jx;

//-----------------------------------------------------------------------------

public interface JXServiceTX{

  // XA-style resource manager methods
  //
  public int xa_open (String xa_info, int rmid, long flags)
    throws Exception;
  public int xa_close (String xa_info, int rmid, long flags)
    throws Exception;
  public int xa_start (XID xid, int rmid, long flags)
    throws Exception;
  public int xa_prepare (XID xid, int rmid, long flags)
    throws Exception;
  public int xa_commit (XID xid, int rmid, long flags)
    throws Exception;
  public int xa_end (XID xid, int rmid, long flags)
    throws Exception;
  public int xa_rollback (XID xid, int rmid, long flags)
    throws Exception;
  /**
   * The caller supplies the array to fill and a count alongside the resource manager id.
   */
  public int xa_recover (XID[] xids, long iCount, int rmid, long flags)
    throws Exception;
}
