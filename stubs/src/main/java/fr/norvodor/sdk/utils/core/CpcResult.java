package fr.norvodor.sdk.utils.core;

/**
 * Stand-in for the maker's utilities library: the result codes that the SDK calls return.
 */
public class CpcResult {

    /**
     * Result of an SDK call
     */
    public enum RESULT {
        OK,
        ERROR,
        INVALID_PARAM,
        NOT_IMPLEMENTED,
        PARSE_ERROR,
        OPEN_FAIL,
        OPEN_SECURITY_EXCEPTION,
        ALREADY_OPENED,
        NOT_OPENED,
        TIMEOUT,
        IGNORE,
        ALREADY_SET,
        WRONG_STATE,
        INTERRUPTED,
        NO_DATA,
        IO
    }
}
