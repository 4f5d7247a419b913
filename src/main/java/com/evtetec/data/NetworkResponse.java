package com.evtetec.data;

/**
 * The result of parsing one server response. responseStatus is 1 on success and 0 on failure;
 * response1 to response3 hold the parsed sections as lists of data models.
 */
public class NetworkResponse 

{
	public int cmd;
	public int errorCode;
	public int updateInterval;
	public int responseStatus;
	public Object response1;
	public Object response2;
	public Object response3;
}
