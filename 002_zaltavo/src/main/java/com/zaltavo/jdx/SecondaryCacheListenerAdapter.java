/*
 * Adapts com.tangosol map events to SecondaryCacheListener. It passes on the key and, for inserts
 * and updates, the new value.
 */
package com.zaltavo.jdx;

import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

final class SecondaryCacheListenerAdapter implements MapListener 
{
	private SecondaryCacheListener listener;
	
	public SecondaryCacheListenerAdapter(SecondaryCacheListener l)
	{
		listener= l;
	}
   
	/**
	 * The old value of the event is not passed on; a deletion passes the key alone.
	 */
	public final void entryDeleted(MapEvent evt) 
	{
		listener.entryDeleted(evt.getKey());
	}
	
	public final void entryInserted(MapEvent evt) 
	{
		listener.entryInserted(evt.getKey(), evt.getNewValue());
	}
	
	public final void entryUpdated(MapEvent evt) 
	{
		listener.entryUpdated(evt.getKey(), evt.getNewValue());
	}
}
