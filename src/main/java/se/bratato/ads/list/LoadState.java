package se.bratato.ads.list;

/**
 * Defines the possible load states for a list adapter.
 */
public enum LoadState {

    /** Whether the load is in progress for the first page. */
    FIRST_LOADING,
    /** Whether a load request is in progress. */
    LOADING,
    /** Whether a refresh is in progress. */
    REFRESHING,
    /** Whether the last request has failed. */
    FAILED,
    /** Load done. */
    DONE;

    /**
     * Checks if a load request is in progress.
     *
     * @return In progress state.
     */
    public boolean isInProgress() {

        return this == FIRST_LOADING || this == LOADING || this == REFRESHING;
    }

    /**
     * Checks if the last load request has failed.
     *
     * @return Failed state.
     */
    public boolean isFailed() {

        return this == FAILED;
    }
}
