/*
 * One purchasable video call package, filled from a cloud result map and carrying the purchase
 * token once it is bought.
 */
package com.lanlelor.android.raw.database;

/**
 * A video call package of the store (cloud getVideoCallPackages).
 */
public class VideoCallPackage
{
	public String productId;
	public String name;
	public String details;
	public double minutes;
	public double promotionMinutes;
	public double price;
	public boolean isPromotion;
	/** Minutes the purchase gives: promotionMinutes when on promotion, else minutes. */
	public double selectedMinutes;
	public String purchaseToken = "";
}
