/*
 * Each callback passes the Player concerned, so one manager can track and stop several players.
 */
package com.lanlelor.android.utils;

import com.lanlelor.android.widgets.Player;

/**
 * Told by a Player when it loads, resets or is started, so that only one player plays at a time.
 */
public interface PlayerManager {

    void onPlayerLoaded(Player player);

    void onPlayerReset(Player player);

    void onPlayClicked(Player player);
}
