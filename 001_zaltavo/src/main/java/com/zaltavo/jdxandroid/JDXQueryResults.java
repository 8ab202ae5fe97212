/*
 * Pairs the list a query returned with the exception it raised, if any; JDXQueryAsyncTask builds
 * one and passes it to its callback.
 */
package com.zaltavo.jdxandroid;

import java.util.List;

public class JDXQueryResults {
    private List objects;
    private Exception exception;

    public JDXQueryResults(List objects, Exception exception) {
        this.objects = objects;
        this.exception = exception;
    }

    /**
     * @return the objects
     */
    public List getObjects() {
        return objects;
    }

    /**
     * @return the exception
     */
    public Exception getException() {
        return exception;
    }
}
