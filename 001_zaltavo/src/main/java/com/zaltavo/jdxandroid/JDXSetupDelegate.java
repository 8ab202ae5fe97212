package com.zaltavo.jdxandroid;

import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.zaltavo.jdx.JDXUtil;
import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.Properties;

/**
 * Delegate class to provide implementation of methods in {@link BaseAppSpecificJDXSetup}.
 *  
 *  DO NOT USE DIRECTLY.
 * 
 */
public class JDXSetupDelegate
{
   /**
    * -1 marks the resource id as unset, and getInstance refuses to run until setORMFileResourceId
    * changes it.
    */
   private int ormResourceId = -1;
   /**
    * Kept unless the ORM file sets DATABASE_VERSION.
    */
   private int databaseVersion = 1;
   private boolean forceCreateSchema = false;
   private int debugLevel = 5;
   /**
    * Whatever key is held when getInstance runs is passed to JDXUtil.setLicKey. Setting it later
    * has no effect on an existing setup.
    */
   private String licenseKey = "Bad_JDXForAndroidLicenseKey";
   private String databaseName = null;
   private String ormFileName = null;
   private DatabaseAndJDX_Initializer initializer = null;
   private JDXSetup jdxSetup = null;
   private Class<DatabaseAndJDX_Initializer> initializerClass = null;

   /**
    * Obtain (and possibly create) the JDXSetup for the ORM File with the configured resource Id.<br/><br/>
    *  
    * @param context In case of first call to getInstance, creation of the JDXSetup
    * object will be attempted with this context. Once the JDXSetup object exists,
    * this context is not used.
    * @return JDXSetup
    * @throws Exception if there is a problem creating the JDXSetup object.
    */
   public synchronized JDXSetup getInstance(ContextWrapper context) throws Exception {
      // Setup runs once per delegate, and afterwards context is ignored. synchronized keeps
      // concurrent callers from building it twice.
      if (jdxSetup == null) {
         try {
            Resources appRes = context.getResources();
            if (-1 == ormResourceId) {
               throw new Exception (
                     "Before calling the AppSpecificJDXSetup.getInstance() method, " +
               "you must first specify a proper ORM File resource id through the " +
               "setORMFileResourceId() method.");
            }
            // The copy is named after the resource entry: entry jdx_orm gives
            // "<filesDir>/jdx_orm.jdx".
            String ormFileTail = appRes.getResourceEntryName(ormResourceId) + ".jdx";
            setORMFileName(extractOrmFile(context, ormResourceId, ormFileTail));
            try {
               // The raw resource is read a second time here to parse properties, separately from
               // the copy just written.
               InputStream inputStream = context.getResources().openRawResource(ormResourceId);
               // Now gather the DB name and potentially databaseVersion from the ormFile.
               BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream), 8192);
               Properties props;
               try {
                  props = JXUtilities.getJDXConfig(bufReader);
               }
               finally {
                  bufReader.close();
               }
               String dbURL = (String) props.get("DBURL");
               // Extract the expected database name and save it.
               int firstColonPos = dbURL.indexOf(":") + 1;
               int sndColonPos = dbURL.indexOf(":", firstColonPos) + 1;
               String dbNameOnwards = dbURL.substring(sndColonPos);
               int lastFrontSlashPos = dbNameOnwards.lastIndexOf("/") + 1;
               dbNameOnwards = dbNameOnwards.substring(lastFrontSlashPos);
               setDatabaseName(dbNameOnwards);
               String dbVersionStr;
               if ((dbVersionStr = props.getProperty("DATABASE_VERSION")) != null) {
                  // A non-numeric DATABASE_VERSION throws NumberFormatException, which the catch
                  // below rewraps.
                  setDatabaseVersion(new Integer(dbVersionStr).intValue());
               }

               PackageManager pmgr = context.getPackageManager();
               PackageInfo pinfo;
               try {
                  pinfo = pmgr.getPackageInfo(context.getPackageName(), 0);
               }
               catch (PackageManager.NameNotFoundException e) {
                  throw new Exception ("Exception while gathering JDX setup parameters: " + e.getMessage());
               }
               JDXUtil.setAppId(pinfo.packageName);
               JDXUtil.setLicKey(licenseKey);
            }
            catch (Exception e) {
               // Every failure in this block becomes a plain Exception carrying only the message
               // text.
               throw new Exception ("Exception while gathering JDX setup parameters from the mapping file: " + e.getMessage());
            }

            // If a subclass exists, instantiate and initialize it.
            if (initializerClass != null) {
               // The subclass needs a public constructor with exactly (ContextWrapper, String,
               // int, String, boolean). Otherwise getConstructor throws NoSuchMethodException.
               Class[] types = { ContextWrapper.class, String.class, Integer.TYPE, String.class, Boolean.TYPE};
               Constructor<DatabaseAndJDX_Initializer> cons = initializerClass.getConstructor(types);
               // databaseVersion and forceCreateSchema are boxed here and unboxed by reflection
               // for the int and boolean parameters.
               Object[] args = { context, databaseName, databaseVersion, ormFileName, forceCreateSchema};
               initializer = cons.newInstance(args);
            }
            else {
               initializer = new DatabaseAndJDX_Initializer(
                     context, databaseName, databaseVersion, ormFileName, forceCreateSchema);
            }
            // Set the JDX verbosity level before doing anything else.
            initializer.setJDXDebugLevel(debugLevel);
            initializer.execute();
            jdxSetup = initializer.getJdxSetup();
         }
         catch (Exception e) {
            Log.e("JDX", "Error during JDX setup", e);
            // jdxSetup stays null, so the next getInstance retries from scratch. The ORM copy is
            // deleted only if an initializer had been created.
            cleanup();
            throw e;
         }
      }
      return jdxSetup;
   }

   /* Copies the raw ORM resource into the app's files directory.
    * ormFileToCopy specifies the name to be used for the file created
    * 
    * Returns the path to the created file
    */
   private static String extractOrmFile(ContextWrapper context, int ormDefRawResourceId, String ormFileToCopy) throws Exception {
      // Any earlier copy is deleted before copying. If the file is missing, delete returns false
      // instead of throwing.
      String fullName = context.getFilesDir() + "/" + ormFileToCopy;
      // First delete any existing file.
      try {
         new File(fullName).delete();
      }
      catch (Exception e) {
         // Shouldn't happen. Ignore.
         Log.e("JDX", "Ignorable Error", e);
      }
      Utils.copyRawFile(context, ormDefRawResourceId, fullName);
      return  fullName;
   }


   /**
    * Forgets the JDXSetup, closes the initializer and deletes the copied ORM file.
    */
   public synchronized void cleanup() {
      // The ORM copy is deleted only when an initializer existed. ormFileName keeps its old value.
      jdxSetup = null;
      if (initializer != null) {
         initializer.close();
         initializer = null;
         try {
            if (ormFileName == null) return;
            new File(ormFileName).delete();
         }
         catch (Exception e) {
            // Shouldn't happen. Ignore.
            Log.e("JDX", "Ignorable Error", e);
         }
      }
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
   public void setORMFileResourceId(int ormResourceId) {
      this.ormResourceId = ormResourceId;
   }

   /**
    * Set the app's database version. If DATABASE_VERSION is not specified in the ORM File,
    * then the default database vesion is 1.
    * 
    * @param databaseVersion the database version
    */
   public void setDatabaseVersion(int databaseVersion) {
      // getInstance overwrites a value set here when the ORM file has DATABASE_VERSION.
      this.databaseVersion = databaseVersion;
   }

   /**
    * Sets the forceCreateSchema flag passed to the initializer. The default is false.
    *  
    * <b>NOTE:</b> 
    *   This must be done before getInstance() is called.
    * 
    * @param forceCreateSchema 
    */
   public void setForceCreateSchema(boolean forceCreateSchema) {
      this.forceCreateSchema = forceCreateSchema;
   }

   /**
    * getInstance overwrites this with the name taken from the ORM file's DBURL.
    */
   public void setDatabaseName(String databaseName) {
      this.databaseName = databaseName;
   }

   /**
    * getInstance overwrites this with the path of the copied ORM file.
    */
   public void setORMFileName(String ormFileName) {
      this.ormFileName = ormFileName;
   }

   /**
    * Specifiy the debug level. Default is 5.
    * 
    * @param debugLevel
    */
   public void setDebugLevel(int debugLevel) {
      this.debugLevel = debugLevel;
   }

   /**
    * Specify subclass of DatabaseAndJDX_Initializer with an appropriate constructor.
    * If specified, an object of the subclass is used to do the desired DatabaseAndJDX_Initializer related task.
    * This must be done before getInstance() is called.
    * 
    * @param initializerClass Class object corresponding to subclass of DatabaseAndJDX_Initializer
    */
   public void setDatabaseAndJDX_InitializerClass(Class initializerClass) {
      // Stored unchecked. A class that is not a DatabaseAndJDX_Initializer subclass only fails
      // when getInstance assigns the newly built object.
      this.initializerClass = initializerClass;
   }

   /**
    * Set the license key for jdx4android
    * This must be done before getInstance() is called.
    * 
    * @param licenseKey license key for jdx4android
    */
   public void setJdxForAndroidLicenseKey(String licenseKey) {
      this.licenseKey = licenseKey;
   }
}
