package com.evtetec.data;

import org.json.JSONObject;

/**
 * Null-safe reads of a JSON object: a missing object or key gives null, or 0 for an int.
 */
public class ParseUtil 

{
	/**
	 * The object under the key; null when the key is absent or its value is not an object.
	 */
	public static JSONObject getObjectFromJSON(JSONObject jObject, String key)
	{
		return jObject == null ? null : jObject.optJSONObject(key);
	}
	
	/**
	 * The int under the key, also from numeric text; 0 when the key is absent.
	 */
	public static int getIntFromJSON(JSONObject jObject, String key)
	{
		return jObject == null ? 0 : jObject.optInt(key, 0);
	}
	
	/**
	 * The value under the key as text; null when the key is absent.
	 */
	public static String getStringFromJSON(JSONObject jObject, String key)
	{
		if (jObject == null || jObject.isNull(key))
		{
			return null;
		}
		return jObject.optString(key);
	}
}
