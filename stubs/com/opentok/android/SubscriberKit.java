/* Stand-in for the OpenTok Android SDK's SubscriberKit: its view is a plain GLSurfaceView, with no renderer behind it. */
package com.opentok.android;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

public class SubscriberKit {
    private final Stream stream;
    private final View view;
    VideoListener videoListener;

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriberKit);

        void onVideoDisabled(SubscriberKit subscriberKit, String s);

        void onVideoEnabled(SubscriberKit subscriberKit, String s);

        void onVideoDisableWarning(SubscriberKit subscriberKit);

        void onVideoDisableWarningLifted(SubscriberKit subscriberKit);
    }

    SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        view = new GLSurfaceView(context);
    }

    public void setVideoListener(VideoListener listener) {
        this.videoListener = listener;
    }

    public Stream getStream() {
        return stream;
    }

    /** Styles and destroy touch only media, which the stand-in does not have. */
    public void setStyle(String key, String value) {
    }

    public View getView() {
        return view;
    }

    public void destroy() {
    }
}
