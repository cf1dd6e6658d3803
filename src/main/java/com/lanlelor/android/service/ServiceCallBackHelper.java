package com.lanlelor.android.service;

import android.content.Context;

/**
 * This class is called when a service is called from the phone,
 * it is responible to extract the response and generate a Messaging type
 * to be called on the screen waiting for this service.
 * 
 */
public class ServiceCallBackHelper
{
	public ServiceCallBackHelper()
	{
		
	}
	
	/**
	 * Maps a service response to a MethodReturn.
	 * @param dataResponse
	 */
	public static MethodReturn RunHandler(ResponseData dataResponse,Context context)
	{
		MethodReturn methodReturn=new MethodReturn();
		
		// all these data will be serialized atleast
		// everything that use the call back response must create
		// a a typed class and map its data here, and we check here if the key is found
		if (dataResponse.responseCode == 200)
		{
			// Only status 200 counts as success; on this path HasError is left null rather than
			// false.
			methodReturn.PayloadObject=dataResponse.output;
			
			if (Boolean.TRUE.equals(methodReturn.HasError))
				methodReturn.PayloadObject=dataResponse.errorMessage;
				
			return methodReturn;
		}
		
		// this error should be re-implemented to something more customized based on the http error response code
		methodReturn.HasError=true; 
		// Any other code sets HasError and joins code and body, e.g. 404 gives "404 || " followed
		// by the body.
		methodReturn.PayloadObject=dataResponse.responseCode+" || "+dataResponse.output;
		
		return methodReturn;
	}
}
