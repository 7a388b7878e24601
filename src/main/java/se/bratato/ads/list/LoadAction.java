package se.bratato.ads.list;

/**
 * Defines the possible actions for the load request.
 */
public enum LoadAction {
    
    /** Load as a new request. Reset any previous data before loading. */
    NEW,
    /** Retry the last request. */
    RETRY,
    /** Request the next page. */
    PAGE,
    /** Load as refresh request. */
    REFRESH
}
