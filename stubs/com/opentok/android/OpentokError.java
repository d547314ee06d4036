/* Stand-in for the OpenTok Android SDK's OpentokError: an error with its message. */
package com.opentok.android;

public class OpentokError {
    private final String message;

    OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
