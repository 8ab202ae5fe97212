/*
 * Holds a sequencer's name, its starting value and the largest increment allowed, which must lie
 * between 1 and 1000.
 */
package com.zaltavo.jdx;

public class SequenceInfo
{
	String name;
	int startingValue;
	int maxIncrement;
	
	public SequenceInfo(String sequencerName, int start, int maxIncr) throws JDXException
	{
		name = sequencerName;
		// The name is assigned first so that a rejected increment names the sequencer in its error
		// message.
		setMaxIncrement(maxIncr);
		startingValue = start;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getStartingValue()
	{
		return startingValue;
	}
	
	/**
	 * No range check is applied to the starting value.
	 */
	public void setStartingValue(int aStartingValue) 
	{
		startingValue = aStartingValue;
	}
	
	public int getMaxIncrement() 
	{
		return maxIncrement;
	}
	
	public void setMaxIncrement(int aMaxIncr) throws JDXException 
	{
		if (aMaxIncr <= 0 || aMaxIncr > 1000) {
			throw (new JDXException("The sequence increment for sequencer " + this.name + " must be between 1 AND 1000"));
		}
		maxIncrement = aMaxIncr;
	}
}
