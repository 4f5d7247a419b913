/*
 * Holds one xSell entry: its name, an int show value, a type, a style and a display frequency, set
 * once by the package-private constructor and only read afterwards through the getters.
 */
package com.evtetec.data;

public class IAPAdDataModel 

{
	private String key;
	private int bShow;
	private String strType;
	private int intStyle;
	private int intDisplayFrequency;
	
	/**
	 * key is the xSell entry's name, such as main_menu.
	 */
	IAPAdDataModel(String key, int bShow, String strType, int intStyle, int intDisplayFrequency)
	{
		this.key = key;
		this.bShow = bShow;
		this.strType = strType;
		this.intStyle = intStyle;
		this.intDisplayFrequency = intDisplayFrequency;
	}
	
	public String getKey()
	{
		return key;
	}
	
	public int getShow()
	{
		return bShow;
	}
	
	public String getType()
	{
		return strType;
	}
	
	public int getStyle()
	{
		return intStyle;
	}
	
	public int getDisplayFrequency()
	{
		return intDisplayFrequency;
	}
}
