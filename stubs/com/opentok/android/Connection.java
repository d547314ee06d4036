/* Stand-in for the OpenTok Android SDK's Connection: the data that a client's token carries. */
package com.opentok.android;

public class Connection {
    private final String data;

    Connection(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
