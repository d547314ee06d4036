/* Stand-in for the OpenTok Android SDK's BaseVideoRenderer: there is no renderer, so styles change nothing. */
package com.opentok.android;

public class BaseVideoRenderer {
    public void setStyle(String key, String value) {
    }
}
