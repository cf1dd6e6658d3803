/*
 * Holds the key naming the store product of each active subscription.
 */
package com.lanlelor.android.raw.database;

/**
 * Keys of the subscriptions returned by cloud getActiveSubscriptions.
 */
public class SubscriptionStoreProduct
{
	public static final String PRODUCT_ID = "productId";
}
