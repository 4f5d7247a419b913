package com.evtetec.data;

public class LoWHubOrderDataModel 

{
	private String strScreenName;
	private int intOrder;
	
	/**
	 * The screen name and its place in the hub order.
	 */
	LoWHubOrderDataModel(String strScreenName, int intOrder)
	{
		this.strScreenName = strScreenName;
		this.intOrder = intOrder;
	}
	
	public String getScreenName()
	{
		return strScreenName;
	}
	
	public int getOrder()
	{
		return intOrder;
	}
}
