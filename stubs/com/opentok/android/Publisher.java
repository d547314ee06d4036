/* Stand-in for the OpenTok Android SDK's Publisher: switches between camera 1 (front) and 0 (back). */
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {
    private CameraListener cameraListener;
    private int cameraId = 1;

    public interface CameraListener {
        void onCameraChanged(Publisher publisher, int newCameraId);

        void onCameraError(Publisher publisher, OpentokError opentokError);
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Publisher build() {
            return new Publisher(context);
        }
    }

    private Publisher(Context context) {
        super(context);
    }

    public void setCameraListener(CameraListener listener) {
        this.cameraListener = listener;
    }

    /**
     * This stub only flips a stored id between 1 and 0, while the SDK switches the device's actual
     * camera.
     */
    public void cycleCamera() {
        cameraId = cameraId == 1 ? 0 : 1;
        final int newCameraId = cameraId;
        Session.post(() -> cameraListener.onCameraChanged(this, newCameraId));
    }
}
