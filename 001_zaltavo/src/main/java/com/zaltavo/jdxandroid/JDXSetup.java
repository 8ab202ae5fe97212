package com.zaltavo.jdxandroid;

import android.content.res.Resources;

import com.zaltavo.jx.JXResource;
import com.zaltavo.jx.JXResourcePool;

import java.io.Serializable;

/**
 * This class supports checkout/checkin of JXResources using a pool of JXResources.<br/><br/>
 * 
 *   The JDXHelper constructor takes a JDXSetup instance and is very lightweight. Use as shown below: 
 *   <pre class="prettyprint">
 * JDXHelper helper = new JDXHelper(setup);
 * List objects = helper.getObjects(“foo”, “AttribName = /'AttribValue/'/”);
 *    
 * // Now use the retrieved objects in whatever way is desired.
 *      </pre>	
 */

public class JDXSetup implements Serializable {
    /**
     * Defaults for userName and password. These fields are not final, and changing them affects
     * only JDXSetup objects created afterwards.
     */
    public static String DUMMY_DB_USER_NAME = "sa";
    public static String DUMMY_DB_PASSWORD = "sa";

    /**
     * Null before init and after close. checkoutJXResource throws NullPointerException in either
     * state.
     */
    private JXResourcePool resourcePool = null;
    private Resources resources = null;
    private String dbUrl = null;
    private String dbType = "SQLITE";
    private String userName = DUMMY_DB_USER_NAME;
    private String password = DUMMY_DB_PASSWORD;
    private String jdbcDriver = "org.sqldroid.SQLDroidDriver";
    private String jdbcPrefix = "jdbc:sqldroid:";
    private String ormFile = null;
    private String logFile = null;
    private int debugLevel = 5;

    public JDXSetup() {
    }

    public JDXSetup(Resources appResources) {
        this.resources = appResources;
    }

    /**
     * @return the appResources
     */
    public Resources getAppResources() {
        return resources;
    }

    /**
     * @param appResources the appResources to set
     */
    public void setAppResources(Resources appResources) {
        this.resources = appResources;
    }

    /**
     * Parameterized setter for the dbURL property.
     */
    public void setDbURL(String value) {
        this.dbUrl = value;
    }

    /**
     * Getter for the dbType property.
     *
     * @see #setDbType
     */
    public String getDbType() {
        return dbType;
    }

    /**
     * Parameterized setter for the dbType property.
     *
     * @see #getDbType
     */
    public void setDbType(String value) {
        this.dbType = value;
    }

    /**
     * Getter for the userName property.
     *
     * @see #setUserName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Parameterized setter for the userName property.
     *
     * @see #getUserName
     */
    public void setUserName(String value) {
        this.userName = value;
    }

    /**
     * Getter for the password property.
     *
     * @see #setPassword
     */
    public String getPassword() {
        return password;
    }

    /**
     * Parameterized setter for the password property.
     *
     * @see #getPassword
     */
    public void setPassword(String value) {
        this.password = value;
    }

    /**
     * Getter for the jdbcDriver property.
     *
     * @see #setJDBCDriver
     */
    public String getJDBCDriver() {
        return jdbcDriver;
    }

    /**
     * Parameterized setter for the jdbcDriver property.
     *
     * @see #getJDBCDriver
     */
    public void setJDBCDriver(String value) {
        this.jdbcDriver = value;
    }

    /**
     * Getter for the jdbcPrefix property.
     *
     * @see #setJDBCPrefix
     */
    public String getJDBCPrefix() {
        return jdbcPrefix;
    }

    /**
     * Parameterized setter for the jdbcPrefix property.
     *
     * @see #getJDBCPrefix
     */
    public void setJDBCPrefix(String jdbcPrefix) {
        this.jdbcPrefix = jdbcPrefix;
    }


    /**
     * Getter for the ormFile property.
     *
     * @see #setORMFile
     */
    public String getORMFile() {
        return ormFile;
    }

    /**
     * Parameterized setter for the ormFile property.
     *
     * @see #getORMFile
     */
    public void setORMFile(String value) {
        this.ormFile = value;
    }

    /**
     * Getter for the logFile property.
     *
     * @see #setLogFile
     */
    protected String getLogFile() {
        return logFile;
    }

    /**
     * Parameterized setter for the logFile property.
     *
     * @see #getLogFile
     */
    protected void setLogFile(String value) {
        this.logFile = value;
    }

    /**
     * Getter for the debugLevel property. Default is 5.
     *
     * @see #setDebugLevel
     */
    public int getDebugLevel() {
        return debugLevel;
    }

    /**
     * Parameterized setter for the debugLevel property.
     *
     * @param debugLevel the JDX debug level
     * 
     * @see #getDebugLevel
     */
    public void setDebugLevel(int debugLevel) {
        this.debugLevel = debugLevel;
    }

    /**
     * Getter for the dbURL property.
     *
     * @see #setDbURL
     */
    public String getDbURL() {
        return dbUrl;
    }


    /**
     * Create a pool of JDX resources and initialize them.
     * 
     * @throws Exception
     */
    public void init() throws Exception {
        // Repeated calls do nothing while a pool exists. Property changes made after init take
        // effect only after close followed by init.
        if (resourcePool == null) {
            StringBuffer sb = new StringBuffer("JDX:");
            // First, get a JDBC connection URL for the DB.
            sb.append(getJDBCPrefix() + getDbURL() + ";");
            sb.append("JDX_DBTYPE=" + getDbType() + ";");
            sb.append("JDBC_DRIVER=" + getJDBCDriver() + ";");
            sb.append("user=" + getUserName() + ";");
            sb.append("password=" + getPassword() + ";");
            sb.append("JDX_ORMFile=" + getORMFile() + ";");
            // JDX_LOGFILE is added only when a log file has been set.
            if (logFile != null) {
                sb.append("JDX_LOGFILE=" + getLogFile() + ";");
            }
            sb.append("JDX_FINE_CONN_POOLING=YES;"); // Use fine-grained connection pooling.
            sb.append("DEBUG_LEVEL=" + getDebugLevel() + ";");
            String dbUrlToInit = sb.toString();
            this.resourcePool = new JXResourcePool(dbUrlToInit, 0, null, null, 1);
        }
    }

    public void close() {
        if (this.resourcePool != null) {
            this.resourcePool.closeAll(true);
            // Clearing the field lets a later init build a new pool.
            this.resourcePool = null;
        }
    }

    public JXResource checkoutJXResource() throws Exception {
        JXResource jxResource = this.resourcePool.getResource();
        // Callers of checkout never receive null; an empty result becomes an exception.
        if (jxResource == null) {
            throw new Exception("JXResources exhausted.  Check JDX subsystem.");
        }
        return jxResource;
    }

    public void checkinJXResource(JXResource jxResource) {
        // A null resource is ignored.
        if (jxResource != null) {
            this.resourcePool.releaseResource(jxResource);
        }
    }
}
