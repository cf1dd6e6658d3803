package com.lanlelor.android.service;

/**
 * this class is used when calling a method request to let us know what the return 
 * of that method call is.
 */
public class MethodReturn
{
	public Boolean HasError;
	public String PayloadObject;
	public String Message;
}
