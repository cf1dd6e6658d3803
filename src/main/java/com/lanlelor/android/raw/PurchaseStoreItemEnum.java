/*
 * Names the only kind of store item, Subscription; it carries no value.
 */
package com.lanlelor.android.raw;

/**
 * Kinds of store item.
 */
public enum PurchaseStoreItemEnum {
    Subscription
}
