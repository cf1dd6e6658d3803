/*
 * Holds one payment's fields, which two screens set, and picks which of them to send.
 */
package com.lanlelor.android.raw.database;

import com.stripe.android.model.Source;

/**
 * What a card payment is for: the store fills the product, type and professional; the card
 * screen fills the recharge fields and the card source. getA/getB/getC give the values sent
 * under ThreeDSource.a/b/c.
 */
public class ThreeDSourceDO
{
	public String productId;
	/** "VideoCall" (video store). */
	public String purchaseType;
	/** "VoiceCall" (voice store). */
	public String callType;
	public String professionalId;
	public String rechargeProductId;
	public String rechargeProductType;
	public String redirectUrl;
	public String sourceId;
	public Source source;

	/**
	 * The store value wins: productId is used when set, otherwise rechargeProductId; the result is
	 * null if neither is set.
	 */
	public String getA() {
		return productId != null ? productId : rechargeProductId;
	}

	/**
	 * Checks purchaseType, then callType, then rechargeProductType. For example, with callType
	 * "VoiceCall" and rechargeProductType also set, it returns "VoiceCall".
	 */
	public String getB() {
		if (purchaseType != null)
			return purchaseType;
		return callType != null ? callType : rechargeProductType;
	}

	public String getC() {
		return professionalId;
	}
}
