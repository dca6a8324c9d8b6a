/*
 * Carries a search failure as an error code plus an optional detail message and cause. The
 * cause-taking constructor derives the message from the cause. The persistence methods are empty,
 * so nothing of an error is cached.
 */
package com.evvitra.android.airshop.service;

public class SearchErrorEvent implements SearchTypes.PersistedValue {
    
    private String detailMessage;
    private Code code; 
    private Throwable thrown;
    
    public SearchErrorEvent(Code code) {
        this.code = code;
    }
    
    public SearchErrorEvent(Code code, String message) {
        this.code = code;
        this.detailMessage = message;
    }
    
    /**
     * The message becomes e.toString(), so e must not be null.
     */
    public SearchErrorEvent(Code code, Throwable e) {
        this.code = code;
        this.thrown = e;
        detailMessage = e.toString();
    }
    
    public String getMessage() {
        return detailMessage;
    }
    
    public Code getCode() {
        return code;
    }
    
    public Throwable getThrown() {
        return thrown;
    }
    
    public String toString() {
        // Example: SEARCH_TIMEOUT without a message gives SearchError[code=SEARCH_TIMEOUT]; with
        // message x it gives SearchError[code=SEARCH_TIMEOUT, detailMessage='x'].
        return "SearchError[code="+code+(detailMessage != null ? ", detailMessage='"+detailMessage+"']" : "]");
    }
    
    public static enum Code {
        APPLICATION_ERROR, BAD_JSON_CONTENT, INVALID_STATE, BAD_HTTP_RESPONSE, HTTP_PROBLEM,
        BAD_PARAMETERS, CONNECTION_REQUIRED, NETWORK_PROBLEM, NO_SOLUTIONS_FOUND, 
        OTHER_BOOMBOX_ERROR, SESSION_EXPIRED, SEARCH_TIMEOUT, SERVICE_BUSY, UNHANDLED_EXCEPTION;
    }

    @Override
    public void writeToCache() {
    }

    @Override
    public void deleteFromCache() {
    }

}
