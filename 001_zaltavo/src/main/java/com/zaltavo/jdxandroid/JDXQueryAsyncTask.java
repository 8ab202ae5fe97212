/*
 * Runs one JDXHelper object query on the AsyncTask worker thread and hands a JDXQueryResults to
 * the callback on the main thread. Construction, both cancel hooks and the end of doInBackground
 * each call closeExistingDBConnections on the setup, so connections reported by a pooled handle
 * are closed before and after the query. A failed query is caught and returned as a null list plus
 * the exception instead of being thrown. With a null callback, the results are dropped.
 */
package com.zaltavo.jdxandroid;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class JDXQueryAsyncTask extends AsyncTask<JDXQueryAsyncParameters, Integer, JDXQueryResults> {
    JDXSetup setup;
    JDXQueryAsyncTaskCallback callback;

    public JDXQueryAsyncTask() {
    }

    public JDXQueryAsyncTask(JDXSetup setup, JDXQueryAsyncTaskCallback callback) {
        this.setup = setup;
        this.callback = callback;
        JDXHelper.closeExistingDBConnections(setup);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        JDXHelper.closeExistingDBConnections(setup);
    }

    @Override
    protected void onCancelled(JDXQueryResults jdxQueryResults) {
        super.onCancelled(jdxQueryResults);
        JDXHelper.closeExistingDBConnections(setup);
    }

    @Override
    protected void onPostExecute(JDXQueryResults results) {
        super.onPostExecute(results);
        if (callback == null) {
            return;
        }
        if (isCancelled()) {
            // A cancelled task gives the callback an empty list and no exception, not partial
            // results.
            callback.handleJDXQueryResults(new JDXQueryResults(new ArrayList(), null));
        } else {
            callback.handleJDXQueryResults(results);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute(); // Nothing to do.
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);// Do nothing.
    }

    @Override
    protected JDXQueryResults doInBackground(JDXQueryAsyncParameters... params) {
        // Only the first parameter object is read; any others are ignored.
        JDXQueryAsyncParameters queryParams = params[0];
        List results = null;
        Exception error = null;

        try {
            JDXHelper helper = new JDXHelper(setup);
            results = helper.getObjects(queryParams.getClassName(), queryParams.getPredicate(),
                    queryParams.getMaxObjects(), queryParams.getQueryFlags(), queryParams.getDetails());
        } catch (Exception e) {
            error = e;
            e.printStackTrace();
        } finally {
            JDXHelper.closeExistingDBConnections(setup);
        }

        JDXQueryResults returnValue = new JDXQueryResults(results, error);
        return returnValue;
    }
}
