/*
 * Reads the "promotion" section of a server reply for one fixed app key into a list of
 * IAPPromoDataModel entries. Each entry is paired with the reply's top-level "st" time, and the
 * list and a 1/0 status are stored in a NetworkResponse. All parsing happens in the constructor,
 * and getResult returns the result. A missing section, an unparsable, -1 or 0 time, or an empty
 * app array marks the result failed.
 */
package com.evtetec.data;

import android.util.Log;

import com.evtetec.config.Config;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class IAPPromoParse
        
{
	private int resultStatus;
	private NetworkResponse resp;
	private boolean isError;
	
	//constructor.
	public IAPPromoParse(JSONObject jObject, int command)
	{
		isError = false;
		resp = new NetworkResponse();
		resp.cmd = command;
		
		//promotion start/end.
		JSONObject jResponse = ParseUtil.getObjectFromJSON(jObject, "promotion");
		
		String key;
		String str_start;
		String str_end;
		String str_now;
		String str_id;
		long long_start;
		long long_end;
		long long_now;
		ArrayList<IAPPromoDataModel> iapPromo = new ArrayList<IAPPromoDataModel>();
		// Without a promotion object the list stays empty and error code 4 is set.
		if(jResponse == null)
		{
			Log.e("", "*failure**** "); 
			resultStatus = 0;
			resp.errorCode = 4;
			isError = true;
		}
		else
		{
			Log.i("", "*success****promotion ");
			try
			{
				// This loop only checks that the promotion object has at least one key. The body
				// looks up the fixed app key, and the break ends the loop after the first pass. An
				// empty promotion object skips the loop, giving status 1 with an empty list.
				for (Iterator<String> iter = jResponse.keys();iter.hasNext();)
				{
					key = iter.next();

					JSONObject jResponse_promotion = ParseUtil.getObjectFromJSON(jObject, "promotion");
					
					if(jResponse_promotion != null)
					{
						//use current app name for searching from server data.
						String appID = "com.evtetec.SwampyGame";
						
						// getJSONArray throws if the app key is missing or is not an array, and
						// the catch below then marks the result failed.
						JSONArray jResponse_promotion_array = jResponse_promotion.getJSONArray(appID);
						
						if (Config.LOGGING)
						{
							Log.i("WMW", ("###appID: " + appID));
						}
						
						int i;	
						
						for (i=0;i<jResponse_promotion_array.length();i++)
						{
							JSONObject jPromo = jResponse_promotion_array.getJSONObject(i);
							str_start = str_end = str_now = null;
							long_start = long_end = long_now = -1; 
							
							str_id = ParseUtil.getStringFromJSON(jPromo, "id");
							str_start = ParseUtil.getStringFromJSON(jPromo, "start");
							str_end = ParseUtil.getStringFromJSON(jPromo, "end"); 
							
							
							//change from string to long.
							long_start = Long.parseLong(str_start);
							long_end = Long.parseLong(str_end);
							
							//check validation
							if (long_start == (-1) || long_start == 0)
							{
								isError = true;
							}
							if (long_end == (-1) || long_end == 0)
							{
								isError = true;
							}
						
							// "st" is read from the top-level reply, so every entry gets the same
							// now value. If the lookup gives null, long_now stays -1 and no error
							// is set.
							str_now = ParseUtil.getStringFromJSON(jObject, "st");
							if (str_now != null)
							{
								//change from string to long.
								long_now = Long.parseLong(str_now);
								
								//check validation
								if (long_now == (-1) || long_now == 0)
								{
									isError = true;
								}
							}
							
							IAPPromoDataModel data = new IAPPromoDataModel(str_id, long_start, long_end, long_now);
							iapPromo.add(data);
							
							//logger
							if (Config.LOGGING)
							{
								Log.i("WMW", "###str_start: " + str_start);
								Log.i("WMW", "#####str_end: " + str_end);
								Log.i("WMW", "#####str_st: " + str_now);
							}
						}
						// An app array with no entries counts as a failure.
						if (iapPromo.isEmpty())
						{
							isError = true;
						}
						break;
					}
					else
					{
						isError = true;
					}
				}
			}
			catch(Exception e)
			{
				isError = true;
			}
		}
		
		/***** resultStatus *****/
		resultStatus = isError? 0 : 1;
		Log.d("", "resultStatus: " + resultStatus); 
		
		// The list is stored whatever the status, so entries parsed before a failure still reach
		// the caller.
		resp.responseStatus = resultStatus;
		resp.response1 = iapPromo;
	}
	
	public NetworkResponse getResult()
	{
		return resp;
	}
}
