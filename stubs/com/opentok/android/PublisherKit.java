/* Stand-in for the OpenTok Android SDK's PublisherKit: its view is a plain GLSurfaceView, with no camera behind it. */
package com.opentok.android;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

public class PublisherKit {
    private final BaseVideoRenderer renderer = new BaseVideoRenderer();
    private final View view;
    PublisherListener publisherListener;

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisherKit, Stream stream);

        void onStreamDestroyed(PublisherKit publisherKit, Stream stream);

        void onError(PublisherKit publisherKit, OpentokError opentokError);
    }

    PublisherKit(Context context) {
        view = new GLSurfaceView(context);
    }

    public void setPublisherListener(PublisherListener listener) {
        this.publisherListener = listener;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public View getView() {
        return view;
    }

    /** Releases only media, which the stand-in does not have. */
    public void destroy() {
    }
}
