package com.dordanor.classes;

/**
 * Listener of the MP configurations that DordaNorManager loads from the service. Both methods run
 * on the main thread.
 */
public interface LoadingConfigurations {

    /**
     * @param configurations the loaded configurations, or null when the service could not be
     *                       reached (callers treat it as "no internet")
     * @param minorVersionChanged true when the minor version differs from the one loaded before
     *                            (only checked when the manager's updateMinorVersion flag is set)
     * @param url the service URL that answered (or was last tried)
     */
    void ConfigurationsLoaded(MPConfigurations configurations, Boolean minorVersionChanged, String url);

    /**
     * The configurations could not be loaded; ConfigurationsLoaded(null, ...) follows.
     *
     * @param error what went wrong
     * @param url   the service URL last tried
     */
    void ConfigurationsError(String error, String url);
}
