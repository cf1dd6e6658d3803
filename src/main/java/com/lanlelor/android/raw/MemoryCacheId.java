/*
 * Two cache identifiers with fixed ints: 1 for BassaratPage and 2 for RequestImage.
 */
package com.lanlelor.android.raw;

public enum MemoryCacheId {
    BassaratPage(1),
    RequestImage(2);

    private int value;

    MemoryCacheId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
