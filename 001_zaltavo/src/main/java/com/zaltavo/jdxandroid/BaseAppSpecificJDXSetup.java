package com.zaltavo.jdxandroid;

import android.content.ContextWrapper;

import java.util.Hashtable;

/**
 * To be used to obtain JDXSetup instance for specified ORM File.<br/><br/>
 * 
 *     This class is meant to be extended for an app specific ORM File.
 *     The work is done by a delegate (see {@link JDXSetupDelegate}) kept per ORM File resource id.
 */
public abstract class BaseAppSpecificJDXSetup
{
    /**
     * One delegate per ORM resource id. Entries are created on first use by getDelegate and are
     * removed only by cleanup.
     */
    private static Hashtable<Integer, JDXSetupDelegate> delegates = new Hashtable<Integer, JDXSetupDelegate>();

    /**
     * Returns the delegate for this id, creating and registering an empty one on first use. This
     * is why setters called before getInstance configure the same delegate that getInstance later
     * uses.
     */
    private static synchronized JDXSetupDelegate getDelegate(int ormResourceId)
    {
       JDXSetupDelegate delegate = delegates.get(ormResourceId);
       if (delegate == null)
       {
          delegate = new JDXSetupDelegate();
          delegates.put(ormResourceId, delegate);
       }
       return delegate;
    }

    /**
     * Obtain (and possibly create) the JDXSetup for the ORM File with the given resource Id.<br/><br/>
     * 
     * <b>NOTE:</b> 
     * This is a static method, and hence MUST NOT be called on an instance of the
     * class that has been extended from the {@link BaseAppSpecificJDXSetup}
     * base class to support the app specific ORM File for a given app.<br/><br/>
     *  
     * @param ormResourceId ID of the raw resource holding the ORM File for the purposes of this app;
     *                         e.g. pass R.raw.jdx_orm (typically) for the jdx_orm.xml file.
     * @param context In case of first call to getInstance for this ormResourceId, creation of the JDXSetup
     *                      object will be attempted with this context. Once the JDXSetup object exists,
     *                      this context is not used.
     * @return JDXSetup
     * @throws Exception if there is a problem creating the JDXSetup object.
     */
    public static JDXSetup getInstance(int ormResourceId, ContextWrapper context) throws Exception {
        // Later calls for the same id return the JDXSetup already built until cleanup is called,
        // and their context is not used.
        return getDelegate(ormResourceId).getInstance(context);
    }
    
    /**
     * Cleans up the JDX setup associated with ormResourceId and forgets its delegate.
     * 
     * @param ormResourceId ID of the raw resource holding the ORM File for the purposes of this app;
     *                         e.g. pass R.raw.jdx_orm (typically) for the jdx_orm.xml file.
     */
    public static synchronized void cleanup(int ormResourceId) {
        // An unknown id creates an empty delegate here, whose cleanup does nothing, and the next
        // line removes it again.
        getDelegate(ormResourceId).cleanup();
        // The delegate's settings are discarded with it. The setters must be called again before
        // the next getInstance for this id.
        delegates.remove(ormResourceId);
    }

    /**
     * Specifies the ID of the ORM File resource.
     * 
     * <b>NOTE:</b> 
     *   This must be done before getInstance() is called.
     *  
     * @param ormResourceId ID of the raw resource holding the ORM File for the purposes of this app;
     *                         e.g. pass R.raw.jdx_orm (typically) for the jdx_orm.xml file.
     */
    public static void setORMFileResourceId(int ormResourceId) {
        // The id is both the map key and the delegate's own resource id. Without this call the
        // delegate keeps -1 and getInstance throws.
        getDelegate(ormResourceId).setORMFileResourceId(ormResourceId);
    }

    /**
     * Sets the forceCreateSchema flag used when the JDX setup is created. The default is false.
     *  
     * <b>NOTE:</b> 
     *   This must be done before getInstance() is called.
     * 
     * @param ormResourceId ID of the raw resource holding the ORM File for the purposes of this app;
     *                         e.g. pass R.raw.jdx_orm (typically) for the jdx_orm.xml file.
     * @param forceCreateSchema 
     */
    public static void setForceCreateSchema(int ormResourceId, boolean forceCreateSchema) {
        getDelegate(ormResourceId).setForceCreateSchema(forceCreateSchema);
    }

    /**
     * Specifiy the debug level. Default is 5.
     * 
     * @param debugLevel
     */
    public static void setDebugLevel(int ormResourceId, int debugLevel) {
        // The level is read only while the JDXSetup is being created, so changing it afterwards
        // does not affect an existing one.
        getDelegate(ormResourceId).setDebugLevel(debugLevel);
    }

    /**
     * Specify subclass of DatabaseAndJDX_Initializer with an appropriate constructor.
     * If specified, an object of the subclass is used to do the desired DatabaseAndJDX_Initializer related task.
     * This must be done before getInstance() is called.
     * 
     * @param initializerClass Class object corresponding to subclass of DatabaseAndJDX_Initializer
     */
    public static void setDatabaseAndJDX_InitializerClass(int ormResourceId, Class initializerClass) {
        getDelegate(ormResourceId).setDatabaseAndJDX_InitializerClass(initializerClass);
    }

    /**
     * Set the license key for jdx4android
     * This must be done before getInstance() is called.
     * 
     * @param licenseKey license key for jdx4android
     */
    public static void setJdxForAndroidLicenseKey(int ormResourceId, String licenseKey) {
        getDelegate(ormResourceId).setJdxForAndroidLicenseKey(licenseKey);
    }
}
