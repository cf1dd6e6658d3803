/*
 * Map keys for reading the voice store result, where the first element holds the info object and a
 * list of package maps. Each package map becomes one VoicePackage, with HAS_OFFER choosing between
 * MINUTES and OFFER_MINUTES.
 */
package com.lanlelor.android.raw.database;

/**
 * Keys of the result of cloud getVoicePackages: [0] holds INFO (ParseObject) and PACKAGES (list
 * of maps with PRODUCT_ID, NAME, DESCRIPTION, MINUTES, OFFER_MINUTES, PRICE, HAS_OFFER).
 */
public class VoicePackageKeys
{
	public static final String INFO = "info";
	public static final String PACKAGES = "packages";
	public static final String PRODUCT_ID = "productId";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	/** Number. */
	public static final String MINUTES = "minutes";
	/** Number. */
	public static final String OFFER_MINUTES = "offerMinutes";
	/** Number. */
	public static final String PRICE = "price";
	/** Boolean, required. */
	public static final String HAS_OFFER = "hasOffer";
}
