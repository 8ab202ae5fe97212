package com.zaltavo.jdxandroid;

import android.content.Context;
import android.util.Log;

import com.zaltavo.jdx.JDXS;
import com.zaltavo.jx.JXResource;
import com.zaltavo.jx.JXSession;

import java.util.List;

/**
 * SimpleStreamingObjectsListAdapter is a subclass of BaseObjectListAdapter 
 * providing a way to implement Adapter for displaying a large number of
 * objects in a ListView.
 * 
 * The list consists of objects of a particular class satisfying an optional 
 * OQL WHERE clause.
 * 
 * Only a limited number of objects (set by a parameter) are retrieved in the 
 * constructor.
 * 
 * Subsequently, additional objects are fetched from the JDX database
 *  in batches when getItem asks for an object not yet retrieved.
 *  Object count (used for getCount) is obtained from the database independently of
 *  query.
 */
public abstract class SimpleStreamingObjectsListAdapter extends BaseObjectListAdapter
{
	/** Default number of objects to be fetched in each batch. */
	private static int defaultFetchCount = 20; 
	
	// The class name is used in error messages
	private String className;
	/**
	 * Kept so the checked-out resource can be returned in closeObjectStream.
	 */
	private JDXSetup setup;
	
	// Total number of matching objects in the database
	private int objectCount = 0;

	/**
	 * These three stay set from construction until closeObjectStream, which sets them back to
	 * null.
	 */
	private JDXS jdxHandle;
	private JXSession session;
	private JXResource resource;
	
	private long queryOptions;
	private int fetchCount = defaultFetchCount;

	/**
	 * Creates an adapter for display in a list, and populates it 
	 * (performs a JDX query) with instances of a particular class
	 * limiting them by an optional OQL WHERE clause.
	 * 
	 * Not all objects are retrieved into this client at construction time.
	 * Objects are fetched from the database only when needed.  This is
	 * implemented using a streaming mechanism.
	 * 
	 * @param ctx Android Context associated with this adapter
	 * @param jdxSetup initialized JDXSetup instance
	 * @param className required class name for objects to be retrieved
	 * @param attrPathToSelect passed to the object count query
	 * @param whereClause optional OQL WHERE clause for limiting retrieved objects
	 * @param firstBatchSize number of objects retrieved by the initial query
	 * @param descendants selects the query options used for retrieving objects
	 * @throws Exception From JDX on errors 
	 */
	public SimpleStreamingObjectsListAdapter(final Context ctx, final JDXSetup jdxSetup,
					final String className, final String attrPathToSelect, final String whereClause,
					final int firstBatchSize, final boolean descendants) throws Exception
	{
		super(ctx);
		if (jdxSetup == null)
			throw new Exception("A non-null JDXSetup object must be supplied");
		setup = jdxSetup;
		if (className == null)
			throw new Exception("A non-null className must be supplied");
		this.className = className;		
		
		// get the total count of the objects
		objectCount = new JDXHelper(jdxSetup).getObjectCount(className, whereClause, attrPathToSelect);  
		System.out.println("Number of objects in the database = " + objectCount);

		// The resource is held because the query cursor read by later queryFetch calls stays open
		// on this handle.
		resource = jdxSetup.checkoutJXResource();
		session = resource.getJXSessionHandle();
		jdxHandle = resource.getJDXHandle();
		// Incorporate only a small subset of objects into the adapter
		// The rest will be fetched when the objects 
		// are requested through getItem
		retrievedObjects = queryFirstBatch(className, whereClause, firstBatchSize, descendants);
	}

	// get and incorporate the first batch of objects after a query call
	private List queryFirstBatch(final String className, final String whereClause, 
		final int firstBatchSize, final boolean descendants) throws Exception
	{
		List objects = null;
		// Stored so that later queryFetch calls use the same options as the first query.
		queryOptions = JDXS.QFLAG_STREAM;
		if (!descendants)
			queryOptions += JDXS.FLAG_SHALLOW;
		try
		{
			// This transaction stays open across fetches and is rolled back in closeObjectStream.
			session.tx_begin();
			objects = jdxHandle.query(className, whereClause, firstBatchSize, queryOptions, null);
			int retrievedObjectCount = objects.size();
			// Fewer objects than requested means
			// there are no more objects to be streamed;
			// close the cursor
			if (retrievedObjectCount < firstBatchSize)
			{
				closeObjectStream();
			}
		}
		catch (Exception e)
		{
			// The resource is released before the exception is rethrown.
			closeObjectStream();
			throw e;
		}
		return objects;
	}

	public int getCount()
	{
		return objectCount;
	}

	@Override
	public Object getItem(int position)
	{
		// objectCount comes from a separate count query, so positions at or past it return null
		// even if the cursor holds more rows.
		if ((retrievedObjects == null) || (position < 0) || (position >= objectCount))
		{
			return null;
		}
		if (position < retrievedObjects.size())
			return retrievedObjects.get(position);
		// Object may not be in the retrievedObjects, incorporate it now.
		int requestedObjectCount = (position + 1) - retrievedObjects.size();
		if (requestedObjectCount < fetchCount) 
			requestedObjectCount = fetchCount;
		try
		{
			System.out.println("JDX streaming query, fetching objects count " + requestedObjectCount);
			// After closeObjectStream, jdxHandle is null, so this call throws and the catch below
			// returns null.
			List objects = jdxHandle.queryFetch(requestedObjectCount, queryOptions, null);			
			int retrievedObjectCount = objects.size();	
			if (retrievedObjectCount < requestedObjectCount)
			{
				// close the cursor since there is 
				// no more objects to be fetched
				closeObjectStream();
			}
			// Appended in cursor order, so list indexes match positions.
			retrievedObjects.addAll(objects);
		}	
		catch (Exception e)
		{
		    return null;
		}
		if (position < retrievedObjects.size())
			return retrievedObjects.get(position);
		return null;
	}

	public long getItemId(int position)
	{
		return 0;
	}

	public int getFetchCount()
	{
		return fetchCount;
	}

	public void setFetchCount(int fetchCount)
	{
		// Sets the minimum batch size for later fetches only; the first batch size comes from
		// firstBatchSize.
		this.fetchCount = fetchCount;
	}

	public void closeObjectStream()
	{
		// Repeated calls are no-ops once the fields have been cleared.
		if(jdxHandle == null || session == null)
		{
			return;
		}
		try
		{
			jdxHandle.queryClose();
			session.tx_rollback();
		}
		catch (Exception e)
		{
			System.out.println("JDX streaming error for class " + className + ": " + e.getMessage());
			Log.e("JDX", "Error", e);
		}
		finally
		{
			// The resource is always checked in, even if closing the query or the rollback fails.
			setup.checkinJXResource(resource);
			jdxHandle = null;
			session = null;
			resource = null;
		}
	}
}
