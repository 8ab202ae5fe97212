package com.zaltavo.jdxandroid;

import android.content.Context;

/**
 * SimpleObjectListAdapterAsync is similar to its parent SimpleObjectListAdapter,
 *  except that instead of a blocking call to execute a JDX query, it performs
 *  asynchronous query using a JDXQueryAsyncTask.
 */
public abstract class SimpleObjectListAdapterAsync extends
		SimpleObjectListAdapter implements JDXQueryAsyncTaskCallback
{
	/** Notified with the query results once the query has been executed. */
	AsyncActivityDoneHandler activityDoneHandler;
	
	/**
	 * Creates an adapter for display in a list, and populates it 
	 * 	(performs a JDX query) with all instances of a particular class and its
	 * 	 descendants limiting them by an optional OQL WHERE clause.
	 * 
	 * @param ctx Android Context associated with this adapter
	 * @param jdxSetup initialized JDXSetup instance
	 * @param className required class name for objects to be retrieved
	 * @param whereClause optional OQL WHERE clause for limiting retrieved objects
	 * @throws Exception
	 */
	public SimpleObjectListAdapterAsync(final Context ctx,
			final JDXSetup jdxSetup, final String className,
			final String whereClause, final AsyncActivityDoneHandler activityDoneHandler) 
		throws Exception
	{
		// Uses the protected constructor, so no blocking query runs here and getCount is 0 until
		// results arrive.
		super(ctx);
		if (className == null)
			throw new Exception("A non-null className must be supplied");
		this.activityDoneHandler = activityDoneHandler;
		// Start the query in the background; results arrive in handleJDXQueryResults
		JDXQueryAsyncParameters jdxQueryAsyncParameters = new JDXQueryAsyncParameters(
				className, whereClause, -1L, 0L, null);
		JDXQueryAsyncTask jdxQueryAsyncTask = new JDXQueryAsyncTask(jdxSetup,
				this);
		// Returns at once; results are delivered to handleJDXQueryResults.
		jdxQueryAsyncTask.execute(jdxQueryAsyncParameters);
	}

	/* (non-Javadoc)
	 * @see com.zaltavo.jdxandroid.JDXQueryAsyncTaskCallback#handleJDXQueryResults(com.zaltavo.jdxandroid.JDXQueryResults)
	 */
	@Override
	public void handleJDXQueryResults(JDXQueryResults queryResults)
	{
		// retrievedObjects is replaced only on success, but the handler is called in either case
		// with the objects and the exception, so it must be non-null.
		if (queryResults.getException() == null)
		{
			retrievedObjects = queryResults.getObjects();
		}
		// Proceed with the current activity
		activityDoneHandler.proceedWithResults(queryResults.getObjects(), queryResults.getException());
	}
}
