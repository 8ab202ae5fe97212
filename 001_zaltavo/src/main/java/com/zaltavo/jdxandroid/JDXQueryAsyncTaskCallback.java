package com.zaltavo.jdxandroid;

/**
 * Receives the results of a JDXQueryAsyncTask on the main thread once its query has run.
 */
public interface JDXQueryAsyncTaskCallback {
    void handleJDXQueryResults(JDXQueryResults queryResults);
}
