package com.lanlelor.android.raw.listeners;

/**
 * this Interface will be implemented where we wnat to use InApp billing so
 */
public interface MYInAppBillingListener
{
	/**
	 * this will be called if InApp billing SDK wasnt initialized properly
	 */
	public void IabHelperNotAvailable();
	
	/**
	 * called if we init InApp billing successfully
	 */
	public void InAppBillingConnected();
	
	
}
