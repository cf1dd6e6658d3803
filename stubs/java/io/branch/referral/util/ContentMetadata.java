// Stand-in for the Branch SDK's ContentMetadata (io.branch.referral.util), written from the app's
// callers.
package io.branch.referral.util;

import java.util.HashMap;

public class ContentMetadata {
    private Double price;
    private CurrencyType currencyType;
    private Double quantity;
    private String productName;
    private BranchContentSchema contentSchema;
    private final HashMap<String, String> customMetadata = new HashMap<>();

    public ContentMetadata setPrice(Double price, CurrencyType currency) {
        this.price = price;
        this.currencyType = currency;
        return this;
    }

    public ContentMetadata setQuantity(Double quantity) {
        this.quantity = quantity;
        return this;
    }

    public ContentMetadata setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public ContentMetadata addCustomMetadata(String key, String value) {
        customMetadata.put(key, value);
        return this;
    }

    public ContentMetadata setContentSchema(BranchContentSchema contentSchema) {
        this.contentSchema = contentSchema;
        return this;
    }
}
