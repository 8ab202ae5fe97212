package com.zaltavo.jdxandroid;

import android.content.Context;

/**
 * SimpleObjectListAdapter is a subclass of BaseObjectListAdapter providing a 
 *  way to implement Adapter for displaying objects in a ListView.
 *
 */
public abstract class SimpleObjectListAdapter extends BaseObjectListAdapter
{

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
	public SimpleObjectListAdapter(final Context ctx, final JDXSetup jdxSetup,
			final String className, final String whereClause) throws Exception
	{
		super(ctx);
		// className is checked before any query is run.
		if (className == null)
			throw new Exception("A non-null className must be supplied");
		// Get contents from the database for the supplied search criteria.
		// There could be an exception during this call
		this.retrievedObjects = new JDXHelper(jdxSetup).getObjects(className,
				whereClause);
	}

	/**
	 * Leaves retrievedObjects unset so a subclass can fill it later.
	 */
	protected SimpleObjectListAdapter(Context ctx)
	{
		super(ctx);
	}

	// getView needs to be implemented by the subclass

	public int getCount()
	{
		// Reports an empty list until objects are set.
		if (retrievedObjects == null)
		{
			return 0;
		}
		return retrievedObjects.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Positions out of range return null instead of throwing.
		if ((retrievedObjects == null) || (position < 0)
				|| (position >= getCount()))
			return null;
		return retrievedObjects.get(position);
	}

	public long getItemId(int position)
	{
		// Every item reports id 0.
		return 0;
	}

}
