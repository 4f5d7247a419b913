/*
 * Holds one promotion's id, its start and end times, and the reply's current time as longs. The
 * fields are set only through the package-private constructors.
 */
package com.evtetec.data;

public class IAPPromoDataModel 

{
	private String strID;
	private long lStart;
	private long lEnd;
	private long lNow;
	
	IAPPromoDataModel()
	{
		//do nothing
	}
	
	IAPPromoDataModel(String strID, long lStart, long lEnd, long lNow)
	{
		this.strID = strID;
		this.lStart = lStart;
		this.lEnd = lEnd;
		this.lNow = lNow;
	}
	
	public String getID()
	{
		return strID;
	}
	
	public long getStart()
	{
		return lStart;
	}
	
	public long getEnd()
	{
		return lEnd;
	}
	
	public long getNow()
	{
		return lNow;
	}
}
