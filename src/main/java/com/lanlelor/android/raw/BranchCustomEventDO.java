/*
 * Holds one purchase's title, id, transaction id, price and product type in final fields set once
 * by the constructor, with a getter for each.
 */
package com.lanlelor.android.raw;

/**
 * A purchase reported to Branch.
 */
public class BranchCustomEventDO {
    private final String title;
    private final String id;
    private final String transactionId;
    private final double price;
    private final String productType;

    public BranchCustomEventDO(String title, String id, String transactionId, double price, String productType) {
        this.title = title;
        this.id = id;
        this.transactionId = transactionId;
        this.price = price;
        this.productType = productType;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public double getPrice() {
        return price;
    }

    public String getProductType() {
        return productType;
    }

    /** The event name: the product type given. */
    public String getEventName() {
        // getEventName and getProductType return the same field, so two events with one product
        // type share an event name.
        return productType;
    }
}
