package com.dordanor.classes;

/**
 * Listener of the analytics session that DordaNorManager opens with the service. Runs on the main
 * thread, always before the configurations are reported.
 */
public interface AnalyticsLoaded {

    /**
     * @param analytics    the session's analytics (token, location, device), never null
     * @param isFromServer true when the service answered now, false when it is the stored copy
     */
    void dataBaseLoaded(Analytics analytics, boolean isFromServer);

    /** The service gave this install a new analytics token. */
    void NewAnalyticsModuleLoaded();
}
