// Stand-in for ExoMedia's OnPreparedListener (com.devbrackets.android.exomedia.listener), written
// from the app's callers.
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
