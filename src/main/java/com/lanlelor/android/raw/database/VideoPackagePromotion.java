/*
 * Column names of a video promotion row: the product it discounts, the discount and its date
 * window.
 */
package com.lanlelor.android.raw.database;

/**
 * Column names of the video promotions (cloud getVideos, VideoPromotions).
 */
public class VideoPackagePromotion
{
	public static final String PRODUCT_ID = "productId";
	public static final String DISCOUNT = "discount";
	public static final String START_DATE = "startDate";
	public static final String END_DATE = "endDate";
}
