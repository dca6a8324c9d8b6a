/*
 * Unchecked error for JSON the parsing code cannot handle, optionally carrying the JsonLocation
 * where parsing stood, which is also added to the message.
 */
package com.google.android.apps.onthefly.boombox;

import org.codehaus.jackson.JsonLocation;

public class UnhandledJsonResponseException extends RuntimeException {

    /**
     * Stays null for the cause-only and message-only constructors, so getLocation can return null.
     */
    private JsonLocation location;

    public UnhandledJsonResponseException(Throwable cause) {
        super(cause);
    }

    public UnhandledJsonResponseException(JsonLocation location) {
        super(location.toString());
        this.location = location;
    }

    public UnhandledJsonResponseException(String message, JsonLocation location) {
        super(message + ", " + location);
        this.location = location;
    }

    public UnhandledJsonResponseException(String message) {
        super(message);
    }

    public JsonLocation getLocation() {
        return location;
    }
}
