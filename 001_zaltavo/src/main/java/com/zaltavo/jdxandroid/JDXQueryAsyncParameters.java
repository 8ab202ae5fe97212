package com.zaltavo.jdxandroid;

import java.util.List;

/**
 * Arguments for one JDXQueryAsyncTask query. The fields go unchanged to JDXHelper.getObjects, with
 * details as its preferredOnRels list.
 */
public class JDXQueryAsyncParameters {
    String className;
    String predicate;
    long maxObjects;
    long queryFlags;
    List details;

    /**
     * Leaves className null. JDXHelper.getObjects then returns a null list without querying.
     */
    public JDXQueryAsyncParameters() {
    }

    public JDXQueryAsyncParameters(String className, String predicate, long maxObjects, long queryFlags, List details) {
        this.className = className;
        this.predicate = predicate;
        this.maxObjects = maxObjects;
        this.queryFlags = queryFlags;
        // The list is kept by reference, so later changes to it are seen when the task runs.
        this.details = details;
    }

    /**
     * @return the className
     */
    public String getClassName() {
        return className;
    }

    /**
     * @param className the className to set
     */
    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * @return the predicate
     */
    public String getPredicate() {
        return predicate;
    }

    /**
     * @param predicate the predicate to set
     */
    public void setPredicate(String predicate) {
        this.predicate = predicate;
    }

    /**
     * @return the maxObjects
     */
    public long getMaxObjects() {
        return maxObjects;
    }

    /**
     * @param maxObjects the maxObjects to set
     */
    public void setMaxObjects(long maxObjects) {
        this.maxObjects = maxObjects;
    }

    /**
     * @return the queryFlags
     */
    public long getQueryFlags() {
        return queryFlags;
    }

    /**
     * @param queryFlags the queryFlags to set
     */
    public void setQueryFlags(long queryFlags) {
        this.queryFlags = queryFlags;
    }

    /**
     * @return the details
     */
    public List getDetails() {
        return details;
    }

    /**
     * @param details the details to set
     */
    public void setDetails(List details) {
        this.details = details;
    }
}
