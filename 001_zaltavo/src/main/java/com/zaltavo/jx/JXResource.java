package com.zaltavo.jx;

import android.util.Log;

import com.zaltavo.jdx.Databases;
import com.zaltavo.jdx.JDXS;

import java.util.Vector;

//-----------------------------------------------------------------------------
/**
 * This class implements one JX resource.
 * 
 */
public class JXResource {
  public static final int CONNECTION_PROTOCOL_LOCAL = 0;
  public static final int CONNECTION_PROTOCOL_RMI = 1;

  /**
   * Non-null only when this resource created its own Databases. A Databases passed in is shared
   * and is never closed by this resource.
   */
  private Databases databases = null; // Shared All-connections resource for JDX/JX
  private JXSession session = null;
  private int protocol = CONNECTION_PROTOCOL_LOCAL; // Currently, only
                                                    // local-connection
                                                    // protocol is supported
  private JDXS jdxHandle = null;
  private int resourceId = -1;
  private Object contextInfo = null;

  /**
   * Ids are handed out in creation order starting at 0. resourceId stays -1 until openSession
   * runs.
   */
  static int idCounter = 0;
  static String defaultUrl = null;

  //-----------------------------------------------------------------------------
  private void openSession(String url, int protocol, Vector properties,
      Databases databases) throws Exception {
    // The id is taken before the protocol check, so a rejected protocol still uses up a number.
    resourceId = idCounter++;
    if (protocol == CONNECTION_PROTOCOL_LOCAL) {
      this.session = new JXSessionImpl(databases, resourceId);
    } else {
      throw new JXSessionException(
          "Unsupported JXSession connection protocol " + protocol);
    }
    try {
      if (properties != null){
        int size = properties.size();
        for (int i = 0; i < size; i++){
          Vector property;
          // Each property is a two-element Vector, with an Integer code at index 0 and the value
          // at index 1, for example [1, loader]. All are set before open so the open sees them.
          int key = ((Integer) (property = (Vector)(properties.elementAt(i))).elementAt(0)).intValue();
          Object value = property.elementAt(1);
          session.setValue(key, value);
        }
      }
      // The first element returned by open is used as the JDXS handle.
      this.jdxHandle = (JDXS) session.open(url).elementAt(0);
    } catch (Exception e) {
      Log.e("JDX", "JXResource exception: " + e.getMessage());
      e.printStackTrace();
      throw e;
    }
  }
  //-----------------------------------------------------------------------------
  /**
   * Open this resource with the specified connection protocol using the
   * given Databases resource. Create a JXSession and a JDXS handle.
   * 
   * @throws Exception
   */
  public JXResource(String url, int protocol, String jxServerName,
      Vector properties, Databases databases) throws Exception {
    openSession(url, protocol, properties, databases);
  }

  /**
   * Open this resource over the specified connection protocol and create a
   * Databases resource of its own. Create a JXSession and a JDXS handle.
   * 
   * @throws Exception
   */
  public JXResource(String url, int protocol, String jxServerName,
      Vector properties) throws Exception {
    this.databases = new Databases();
    openSession(url, protocol, properties, this.databases);
  }

  /**
   * Open this resource with the specified connection protocol and create a
   * Databases resource of its own. Create a JXSession and a JDXS handle.
   * 
   * @throws Exception
   */
  public JXResource(String url, int protocol, String jxServerName)
      throws Exception {
    this.databases = new Databases();
    openSession(url, protocol, null, this.databases);
  }

  /**
   * Open this resource over the local-connection protocol and create a
   * Databases resource of its own. Create a JXSession and a JDXS handle.
   * 
   * @throws Exception
   */
  public JXResource(String url, Vector properties) throws Exception {
    this.databases = new Databases();
    openSession(url, CONNECTION_PROTOCOL_LOCAL, properties, this.databases);
  }

  /**
   * Open this resource over the local-connection protocol and create a
   * Databases resource of its own. Create a JXSession and a JDXS handle.
   * 
   * @throws Exception
   */
  public JXResource(String url) throws Exception {
    this.databases = new Databases();
    openSession(url, CONNECTION_PROTOCOL_LOCAL, null, this.databases);
  }
  //-----------------------------------------------------------------------------
  public JDXS getJDXHandle() {
    return this.jdxHandle;
  }
  //-----------------------------------------------------------------------------
  public JXSession getJXSessionHandle() {
    return this.session;
  }
  //-----------------------------------------------------------------------------
  public Object getContextInfo() {
    return this.contextInfo;
  }
  //-----------------------------------------------------------------------------
  public void setContextInfo(Object contextInfo) {
    this.contextInfo = contextInfo;
  }
  //-----------------------------------------------------------------------------
  public void close(boolean all) throws Exception {
    if (this.session != null) {
      this.session.closeSession(all);
      if (all) {
        if (databases != null) {
          databases.closeAll();
          databases = null;
        }
      }
      System.gc();
    }
    this.jdxHandle = null;
    this.session = null;
  }
  //-----------------------------------------------------------------------------
  public void close() throws Exception {
    close(false);
  }
  //-----------------------------------------------------------------------------
  @Override
  public String toString() {
    return "JXResource( " + this.resourceId + " ), protocol = " + protocol;
  }
}
