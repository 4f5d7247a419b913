/*
 * Turns a server JSON reply into a NetworkResponse that carries three lists: per-screen ad
 * settings from "xSell", and screen-to-number pairs from "hub_order" and from "low_order". The
 * constructor does all the parsing, and getResult only hands back the filled response. Each
 * section is read on its own. A missing or broken section marks the whole result as failed, but
 * the remaining sections are still parsed.
 */
package com.evtetec.data;

import android.util.Log;

import com.evtetec.config.Config;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class IAPAdParse

{
	/**
	 * Ends as 1 only when no section failed, otherwise 0. The zeros assigned on the
	 * missing-section paths are overwritten by the final computation.
	 */
	private int resultStatus;
	private NetworkResponse resp;
	/**
	 * Shared failure flag. Any section that is missing or throws sets it, and nothing clears it
	 * after the constructor's first line.
	 */
	private boolean isError;
	
	//constructor.
	public IAPAdParse(JSONObject jObject, int command)
	{
		isError = false;
		resp = new NetworkResponse();
		// The caller's command code is copied into the response unchanged.
		resp.cmd = command;
		
		//xSell contents.
		JSONObject jResponse = ParseUtil.getObjectFromJSON(jObject, "xSell");
		
		String key;
		int bShow;
		String strType;
		int intStyle;
		int intDisplayFrequency;
		ArrayList<IAPAdDataModel> iapAdData = new ArrayList<IAPAdDataModel>();
		// A missing xSell object leaves iapAdData empty and records error code 4. The hub_order
		// and low_order sections are still read.
		if(jResponse == null)
		{
			Log.e("", "*failure**** "); 
			resultStatus = 0;
			resp.errorCode = 4;
			isError = true;
		}
		else
		{
			Log.i("", "*success****xSell ");
			try
			{
				// Each key names a screen, and its object yields one IAPAdDataModel. Keys arrive
				// in whatever order the JSONObject iterator gives.
				for (Iterator<String> iter = jResponse.keys();iter.hasNext();)
				{
				    key = iter.next();

				    // the check has no effect: every key is parsed, whatever its name
				    if (key.equalsIgnoreCase("main_menu") || key.equalsIgnoreCase("pause_menu") || !key.equalsIgnoreCase("result_screen"))
				    {
				    }

				    JSONObject jItem = ParseUtil.getObjectFromJSON(jResponse, key);
				    
				    bShow = ParseUtil.getIntFromJSON(jItem, "bShow");
				    strType = ParseUtil.getStringFromJSON(jItem, "strType");
				    intStyle = ParseUtil.getIntFromJSON(jItem, "intStyle");
				    intDisplayFrequency = ParseUtil.getIntFromJSON(jItem, "intDisplayFrequency");
				    
				    IAPAdDataModel data = new IAPAdDataModel(key, bShow, strType, intStyle, intDisplayFrequency);
				    iapAdData.add(data);

				    //logger
				    if (Config.LOGGING)
				    {
				    	Log.i("WMW", "###key: " + key);
				    	Log.i("WMW", "#####bShow: " + bShow);
				    	Log.i("WMW", "#####strType: " + strType);
				    	Log.i("WMW", "#####intStyle: " + intStyle);
				    	Log.i("WMW", "#####intDisplayFrequency: " + intDisplayFrequency);
				    }
				}
			}
			catch(Exception e)
			{
				// An exception ends this loop but keeps the entries already added. The partial
				// list still goes into the response.
				isError = true;
			}
		}
		
		// Each hub_order key maps straight to an int. For example, {"main_menu": 2} gives one
		// model ("main_menu", 2).
		ArrayList<LoWHubOrderDataModel> hubOrderData = new ArrayList<LoWHubOrderDataModel>();
		try
		{
			//hub_order contents
			jResponse = ParseUtil.getObjectFromJSON(jObject, "hub_order");
			if(jResponse == null)
			{
				Log.e("", "*failure**** Response dosen't include key of hub_order."); 
				resultStatus = 0;
				resp.errorCode = 4;
				isError = true;
			}
			else
			{
				Log.i("", "*success****hub_order ");
				try
				{
					for (Iterator<String> iter = jResponse.keys();iter.hasNext();)
					{
					    String keyScreenName = iter.next();
					      
					    int intHubOrder = ParseUtil.getIntFromJSON(jResponse, keyScreenName);
					    LoWHubOrderDataModel data = new LoWHubOrderDataModel(keyScreenName, intHubOrder);
					    hubOrderData.add(data);
					    
					    //logger
					    if (Config.LOGGING)
						{
							Log.i("WMW", "###keyScreenName: " + keyScreenName);
							Log.i("WMW", "#####intHubOrder: " + intHubOrder);
						}
					}
				}
				catch(Exception e)
				{
					isError = true;
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Same shape as hub_order. A missing low_order object sets error code 4 but leaves the
		// earlier lists intact.
		ArrayList<LoWOrderDataModel> lowOrderData = new ArrayList<LoWOrderDataModel>();
		try
		{
			//low_order contents
			jResponse = ParseUtil.getObjectFromJSON(jObject, "low_order");
			if(jResponse == null)
			{
				Log.e("", "*failure**** Response dosen't include key of low_order."); 
				resultStatus = 0;
				resp.errorCode = 4;
				isError = true;
			}
			else
			{
				Log.i("", "*success****low_order ");
				try
				{
					for (Iterator<String> iter = jResponse.keys();iter.hasNext();)
					{
					    String keyScreenName = iter.next();

					    int intLowOrder = ParseUtil.getIntFromJSON(jResponse, keyScreenName);
					    LoWOrderDataModel data = new LoWOrderDataModel(keyScreenName, intLowOrder);
					    lowOrderData.add(data);
					    
					    //logger
					    if (Config.LOGGING)
						{
							Log.i("WMW", "###keyScreenName: " + keyScreenName);
							Log.i("WMW", "#####intLowOrder: " + intLowOrder);
						}
					}
				}
				catch(Exception e)
				{
					isError = true;
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		/***** get updateInterval *****/
		try
		{
			resp.updateInterval = ParseUtil.getIntFromJSON(jResponse, "query_interval");	
			Log.d("", "updateInterval: " + resp.updateInterval); 
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		/***** resultStatus *****/
		resultStatus = isError? 0 : 1;
		Log.d("", "resultStatus: " + resultStatus); 
		
		// Status is 1 only if isError stayed false through all three sections. For example, a
		// missing low_order alone gives 0 while the other two lists stay filled.
		resp.responseStatus = resultStatus;
		// The lists go in fixed slots: response1 holds the ad settings, response2 the hub order
		// and response3 the low order. Any of them may be empty.
		resp.response1 = iapAdData;
		resp.response2 = hubOrderData;
		resp.response3 = lowOrderData;
	}
	
	/**
	 * Returns the response built in the constructor, the same object on every call.
	 */
	public NetworkResponse getResult()
	{
		return resp;
	}
}
