/*
 * Map keys for reading the video call store result, where the first element holds the professional
 * and a list of package maps. Each package map becomes one VideoCallPackage, and IS_PROMOTION
 * decides which minutes value it grants.
 */
package com.lanlelor.android.raw.database;

/**
 * Keys of the result of cloud getVideoCallPackages: [0] holds PROFESSIONAL (ParseObject) and
 * PACKAGES (list of maps with PRODUCT_ID, NAME, DETAILS, MINUTES, PROMOTION_MINUTES, PRICE,
 * IS_PROMOTION).
 */
public class VideoPackageKeys
{
	public static final String PROFESSIONAL = "professional";
	public static final String PACKAGES = "packages";
	public static final String PRODUCT_ID = "productId";
	public static final String NAME = "name";
	public static final String DETAILS = "details";
	/** Number. */
	public static final String MINUTES = "minutes";
	/** Number. */
	public static final String PROMOTION_MINUTES = "promotionMinutes";
	/** Number. */
	public static final String PRICE = "price";
	/** Boolean, required. */
	public static final String IS_PROMOTION = "isPromotion";
}
