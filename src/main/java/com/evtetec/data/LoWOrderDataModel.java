package com.evtetec.data;

public class LoWOrderDataModel 

{
	private String strScreenName;
	private int intOrder;
	
	/**
	 * The screen name and its place in the level order.
	 */
	LoWOrderDataModel(String strScreenName, int intOrder)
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
