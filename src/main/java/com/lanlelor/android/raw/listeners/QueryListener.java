/*
 * Callback for a background query: one success path and one failure path, with onError as an
 * alias.
 */
package com.lanlelor.android.raw.listeners;

/**
 * Result of a background query. onError is the same as onFailure.
 */
public interface QueryListener {

    void onSuccess(Object data);

    void onFailure(Object error);

    default void onError(Object error) {
        onFailure(error);
    }
}
