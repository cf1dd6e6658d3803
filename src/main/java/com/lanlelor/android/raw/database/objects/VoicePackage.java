/*
 * One purchasable voice package, filled from a cloud result map and carrying the purchase token
 * once it is bought.
 */
package com.lanlelor.android.raw.database.objects;

/**
 * A voice package of the store (cloud getVoicePackages).
 */
public class VoicePackage
{
	public String productId;
	public String name;
	public String description;
	public double minutes;
	public double offerMinutes;
	public double price;
	public boolean hasOffer;
	/** Minutes the purchase gives: offerMinutes when on offer, else minutes. */
	public double selectedMinutes;
	public String purchaseToken = "";
}
