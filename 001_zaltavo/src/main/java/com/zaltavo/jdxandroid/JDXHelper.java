/*
 * Wraps a JDXSetup so that each operation checks out a JXResource, takes its JDXS handle, makes
 * one call on it and checks the resource back in inside a finally block around that call, so the
 * resource returns to the pool even when the call throws. The instance methods rethrow any
 * exception from the handle unchanged. The static connection closer instead logs and swallows its
 * errors. Checkout goes straight to the pool that JDXSetup.init() creates, so init must have run
 * first. Several overloads turn a boolean refresh choice into query flags: true gives 0 and false
 * gives 1L.
 */
package com.zaltavo.jdxandroid;

import com.zaltavo.jdx.JDXS;
import com.zaltavo.jdx.ObjectId;
import com.zaltavo.jx.JXResource;

import java.io.FileOutputStream;
import java.util.List;

public class JDXHelper {
    /**
     * Used by every instance method; each call borrows a resource from this setup's pool for the
     * length of that call instead of holding one.
     */
    JDXSetup setup;

    public JDXHelper(JDXSetup setup) {
        this.setup = setup;
    }

    /**
     * Borrows one resource and, while its handle reports more than zero open database connections,
     * closes one and waits 10 ms before reading the count again, so the loop ends only when the
     * count reaches 0. Any exception, including a failed checkout, is printed and swallowed, so
     * callers never see a failure from this method.
     */
    public static void closeExistingDBConnections(JDXSetup setup) {
        try {
            JXResource jxResource = setup.checkoutJXResource();
            try {
                JDXS jdxx = jxResource.getJDXHandle();
                while (((Integer) jdxx.getValue(JDXS.OBJECT_NUM_DATABASE_CONNECTIONS)).intValue() > 0) {
                    jdxx.closeDBConnection();
                    Thread.sleep(10);
                }
            } finally {
                // Runs even when closing or sleeping throws, so the borrowed resource goes back to
                // the pool before the outer catch prints the error.
                setup.checkinJXResource(jxResource);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes predicate, maxObjectsToQuery, queryFlags and preferredOnRels straight to the handle's
     * query for className. A null className skips the query and returns null. A failed query is
     * rethrown after the resource is checked back in.
     */
    public List getObjects(String className, String predicate, long maxObjectsToQuery, long queryFlags, List preferredOnRels) throws Exception {
        JXResource jxResource = setup.checkoutJXResource();
        JDXS jdxx = jxResource.getJDXHandle();
        List retrievedObjects = null;
        try {
            if (className != null) {
                retrievedObjects = jdxx.query(className, predicate, maxObjectsToQuery, queryFlags, preferredOnRels);
            }
        } catch (Exception ex) {
            retrievedObjects = null;
            throw ex;
        } finally {
            setup.checkinJXResource(jxResource);
        }
        return retrievedObjects;
    }

    public List getObjects(String className, String predicate, long maxObjectsToQuery, boolean refreshFromStoreAlways, List preferredOnRels) throws Exception {
        // For example, refreshFromStoreAlways true becomes flags 0 and false becomes 1L. The
        // named-query and by-id lookups use the same mapping.
        return getObjects(className, predicate, maxObjectsToQuery, refreshFromStoreAlways ? 0 : 1L, preferredOnRels);
    }

    public List getObjects(String className, String predicate) throws Exception {
        // Uses -1 as the object limit, refresh true (flags 0) and no preferred relations.
        return getObjects(className, predicate, -1, true, null);
    }

    /**
     * Runs the named query with the given values; a null queryName skips the call and returns
     * null.
     */
    public List getObjectsByNamedQuery(String className, String queryName, List values, long maxObjectsToQuery, boolean refreshFromStoreAlways, List preferredOnRels) throws Exception {
        JXResource jxResource = setup.checkoutJXResource();
        JDXS jdxx = jxResource.getJDXHandle();
        long queryFlags = refreshFromStoreAlways ? 0 : 1L;
        List retrievedObjects = null;
        try {
            if (queryName != null) {
                retrievedObjects = jdxx.executeNamedQuery(queryName, className, values, maxObjectsToQuery, queryFlags, preferredOnRels);
            }
        } catch (Exception ex) {
            retrievedObjects = null;
            throw ex;
        } finally {
            setup.checkinJXResource(jxResource);
        }
        return retrievedObjects;
    }

    /**
     * Same as the longer overload, but fixes flags at 1L, the value the other overloads derive
     * from refresh false, and passes no preferred relations.
     */
    public List getObjectsByNamedQuery(String className, String queryName, List values, long maxObjectsToQuery) throws Exception {
        JXResource jxResource = setup.checkoutJXResource();
        JDXS jdxx = jxResource.getJDXHandle();
        List retrievedObjects = null;
        try {
            if (queryName != null) {
                retrievedObjects = jdxx.executeNamedQuery(queryName, className, values, maxObjectsToQuery, 1L, null);
            }
        } catch (Exception ex) {
            retrievedObjects = null;
            throw ex;
        } finally {
            setup.checkinJXResource(jxResource);
        }
        return retrievedObjects;
    }

    /*
     * Retrieve the identified object from the store along with its
     * related objects as specified by preferredOnRels. The selected object is returned.
     */
    public Object getObjectById(String className, String keyString, boolean refreshFromStoreAlways, List preferredOnRels) throws Exception {
        JXResource jxResource = setup.checkoutJXResource();
        JDXS jdxx = jxResource.getJDXHandle();
        Object objectRead = null;
        long queryFlags = refreshFromStoreAlways ? 0 : 1L;
        try {
            // The id string is the class name, a semicolon, then the key string; for example,
            // className "Emp" and keyString "k" give "Emp;k".
            ObjectId dbOid = ObjectId.createObjectId(className + ";" + keyString);
            objectRead = jdxx.getObjectById(dbOid, true, queryFlags, preferredOnRels);
        } catch (Exception ex) {
            throw ex;
        } finally {
            setup.checkinJXResource(jxResource);
        }
        return objectRead;
    }

    /**
     * Asks the handle for a count aggregate over attrPathToSelect for objects matching predicate.
     * The Object it returns is cast to Integer and unboxed to int.
     */
    public int getObjectCount(String className, String predicate, String attrPathToSelect) throws Exception {
        JXResource jxResource = setup.checkoutJXResource();
        JDXS jdxx = jxResource.getJDXHandle();
        Object count = null;
        try {
            if (className != null) {
                count = jdxx.getAggregate(className, attrPathToSelect, JDXS.AGGR_COUNT, predicate, 0, null);
            }
        } catch (Exception ex) {
            count = null;
            throw ex;
        } finally {
            setup.checkinJXResource(jxResource);
        }
        return (Integer) count;
    }

    /**
     * followOnObjs true gives flags 0 and false gives 1L; update and delete use the same mapping.
     */
    public void insert(Object object, boolean followOnObjs) throws Exception {
        JXResource jxResource = setup.checkoutJXResource();
        JDXS jdxx = jxResource.getJDXHandle();
        long opContextFlags = followOnObjs ? 0 : 1L; // The followOn objects are inserted.
        try {
            jdxx.insert(object, opContextFlags, null);
        } catch (Exception ex) {
            throw ex;
        } finally {
            setup.checkinJXResource(jxResource);
        }
    }

    public void update(Object object, boolean followOnObjs) throws Exception {
        JXResource jxResource = setup.checkoutJXResource();
        JDXS jdxx = jxResource.getJDXHandle();
        long opContextFlags = followOnObjs ? 0 : 1L; // The followOn objects are updated.
        try {
            jdxx.update(object, opContextFlags, null);
        } catch (Exception ex) {
            throw ex;
        } finally {
            setup.checkinJXResource(jxResource);
        }
    }

    public void delete(Object object, boolean followOnObjs) throws Exception {
        JXResource jxResource = setup.checkoutJXResource();
        JDXS jdxx = jxResource.getJDXHandle();
        long opContextFlags = followOnObjs ? 0 : 1L; // The followOn objects are deleted.
        try {
            jdxx.delete(object, opContextFlags, null);
        } catch (Exception ex) {
            throw ex;
        } finally {
            setup.checkinJXResource(jxResource);
        }
    }

    /**
     * Deletes by class name and predicate in one call with flags fixed at 0, instead of taking an
     * object.
     */
    public void delete2(String className, String predicate) throws Exception {
        JXResource jxResource = setup.checkoutJXResource();
        JDXS jdxx = jxResource.getJDXHandle();
        try {
            jdxx.delete2(className, predicate, 0);
        } catch (Exception ex) {
            throw ex;
        } finally {
            setup.checkinJXResource(jxResource);
        }
    }

    /**
     * synchronized locks only this JDXHelper instance, so two helpers built on the same setup can
     * still request blocks at the same time. JDXSeqUtil calls this once per block of blockSize
     * values.
     */
    public synchronized long getNextSeq(String sequenceName, long blockSize) throws Exception {
        JXResource jxResource = setup.checkoutJXResource();
        JDXS jdxx = jxResource.getJDXHandle();
        try {
            return jdxx.getNextSequence(sequenceName, blockSize);
        } catch (Exception ex) {
            throw ex;
        } finally {
            setup.checkinJXResource(jxResource);
        }
    }

    /**
     * Casts the handle's result to List; returning inside try still runs the finally check-in
     * before the caller gets the list.
     */
    public List SQLQuery(String querySpec, long maxRowsToFetch, long queryFlags) throws Exception {
        JXResource jxResource = setup.checkoutJXResource();
        JDXS jdxx = jxResource.getJDXHandle();
        Object result = null;
        try {
            result = jdxx.SQLQuery(querySpec, maxRowsToFetch, queryFlags);
            return (List) result;
        } catch (Exception ex) {
            result = null;
            throw ex;
        } finally {
            setup.checkinJXResource(jxResource);
        }
    }

    /**
     * Returns the affected-row count the handle reports for the statement; a failure rethrows
     * instead of returning 0.
     */
    public long SQLStatement(String statementSpec, long stmtFlags) throws Exception {
        JXResource jxResource = setup.checkoutJXResource();
        JDXS jdxx = jxResource.getJDXHandle();

        long rowsAffected = 0;
        try {
            rowsAffected = jdxx.SQLStatement(statementSpec, stmtFlags);
        } catch (Exception ex) {
            throw ex;
        } finally {
            setup.checkinJXResource(jxResource);
        }
        return rowsAffected;
    }

    /**
     * Opening and closing the stream empties any existing file before its path is handed to the
     * handle, so logging starts from an empty file. A bad path throws here, before setValue runs.
     */
    public void setJDXLogging(String pathToLogFile) throws Exception {
        JXResource jxResource = setup.checkoutJXResource();
        JDXS jdxx = jxResource.getJDXHandle();
        try {
            new FileOutputStream(pathToLogFile).close(); // For truncating an existing file.
            jdxx.setValue(JDXS.OBJECT_JDX_LOGFILE, pathToLogFile);
        } catch (Exception ex) {
            throw ex;
        } finally {
            setup.checkinJXResource(jxResource);
        }
    }

    /**
     * Sends the reset-log option with a null value to the borrowed handle.
     */
    public void resetJDXLogging() throws Exception {
        JXResource jxResource = setup.checkoutJXResource();
        JDXS jdxx = jxResource.getJDXHandle();
        try {
            jdxx.setValue(JDXS.OBJECT_RESET_JDX_LOGFILE, null);
        } catch (Exception ex) {
            throw ex;
        } finally {
            setup.checkinJXResource(jxResource);
        }
    }
}
