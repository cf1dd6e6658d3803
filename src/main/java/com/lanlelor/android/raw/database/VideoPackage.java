/*
 * Column names of a TV video package row, plus names the app stores on a fetched row to mark
 * promotions and purchase state.
 */
package com.lanlelor.android.raw.database;

/**
 * Column names of the TV video packages (cloud getVideos, VideoPackages), and the values the app
 * adds to a fetched row (HAS_PROMOTION, PROMOTION_*, PURCHASED).
 */
public class VideoPackage
{
	/** Product id; one ending in ".all" unlocks every video. */
	public static final String PRODUCT_ID = "productId";
	public static final String HAS_PROMOTION = "hasPromotion";
	public static final String PROMOTION_START_DATE = "promotionStartDate";
	public static final String PROMOTION_END_DATE = "promotionEndDate";
	public static final String PROMOTION_DISCOUNT = "promotionDiscount";
	public static final String PURCHASED = "purchased";
}
