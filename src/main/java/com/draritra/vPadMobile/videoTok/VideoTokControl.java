/*
 * Runs a two-party video call on the OpenTok Android library and shows it in two containers: a
 * large view and a small window the user can drag. setSmallWindowMove must run first, because it
 * stores both containers that the session callbacks later fill. startConnectVideo then builds and
 * connects the session, publishes the local camera once connected, and subscribes to the first
 * accepted remote stream. The publishSmall flag records which feed sits in the small window;
 * changePubSub, onStreamDropped and disconnectSession all read it to know which container holds
 * which view. onDestroy tears everything down by unsubscribing, then unpublishing, then
 * disconnecting.
 */
package com.draritra.vPadMobile.videoTok;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.draritra.vPadMobile.MainApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one session and at most one publisher and one subscriber at a time; teardown sets each to
 * null, so the later null-checked calls do nothing.
 */
public class VideoTokControl {
    private static final String LOG_TAG = VideoTokControl.class.getSimpleName();
    private VideoTokActivity videoTokActivity;

    private Publisher mPublisher;
    private Subscriber mSubscriber;
    private Session mSession;
    /**
     * True while the local publisher view is in the small container and the subscriber view in the
     * large one; it starts true because onConnected adds the publisher to the small container.
     */
    private Boolean publishSmall = true;
    /**
     * Read by onConnected and onStreamReceived to choose role-specific behaviour, so setPublish
     * has to be called before the session connects.
     */
    private Boolean isDoctorPublisher;

    public VideoTokControl(VideoTokActivity videoTokActivity) {
        this.videoTokActivity = videoTokActivity;
    }

    /**
     * Both containers are stored by setSmallWindowMove and used by every later view swap, so that
     * method must run before startConnectVideo.
     */
    private RelativeLayout largeViewContainer;
    private RelativeLayout smallViewContainer;

    /**
     * Wires dragging and tapping of the small window: a drag moves it inside the large container
     * and snaps it to the nearer side edge on release, while a tap without movement swaps the two
     * feeds.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setSmallWindowMove(final RelativeLayout largeViewContainer, final RelativeLayout smallViewContainer) {
        this.largeViewContainer = largeViewContainer;
        this.smallViewContainer = smallViewContainer;
        // Re-reads the parent size on every layout pass, so the drag bounds follow resizing; until
        // the first pass both values are zero and the touch listener ignores input.
        largeViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                maxWidth = largeViewContainer.getWidth();
                maxHeight = largeViewContainer.getHeight();
                centerX = maxWidth / 2;
            }
        });
        smallViewContainer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false before the parent has been measured lets the event pass on
                // rather than clamping against a zero-sized area.
                if (maxHeight == 0 || maxWidth == 0) return false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Touch coordinates are relative to the small view itself. Each move
                        // shifts the view by the delta, so the next event is measured from the new
                        // position, and subtracting the original down point keeps the window under
                        // the finger.
                        downX = event.getX();
                        downY = event.getY();
                        moveFlag = false;
                        Log.e(LOG_TAG, "ACTION_DOWN" + moveFlag);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.e(LOG_TAG, "ACTION_MOVE downX" + downX);
                        Log.e(LOG_TAG, "downY" + downY);
                        float moveX = event.getX() - downX;
                        float moveY = event.getY() - downY;
                        Log.e(LOG_TAG, "ACTION_MOVE Math.abs(moveX)" + Math.abs(moveX));
                        Log.e(LOG_TAG, "ACTION_MOVE Math.abs(moveY)" + Math.abs(moveY));
                        // Movement under 3 pixels on both axes is ignored, so a tap is not turned
                        // into a drag and still reaches the swap on release.
                        if (Math.abs(moveX) < 3 && Math.abs(moveY) < 3) {
                            //be treated as a slide, not a move
                            return false;
                        }
                        if (Math.abs(moveX) > 3 || Math.abs(moveY) > 3) {
                            moveFlag = true;
                            // Example: with a parent 1080 wide and a window 300 wide at left 800,
                            // a moveX of 100 gives left 900 and right 1200; right is past 1080, so
                            // right becomes 1080 and left becomes 780.
                            int left = (int) (smallViewContainer.getLeft() + moveX);
                            int right = left + smallViewContainer.getWidth();
                            int top = (int) (smallViewContainer.getTop() + moveY);
                            int bottom = top + smallViewContainer.getHeight();

                            //can not move out of parent view screen
                            if (left < 0) {
                                left = 0;
                                right = left + smallViewContainer.getWidth();
                            } else if (right > maxWidth) {
                                right = maxWidth;
                                left = right - smallViewContainer.getWidth();
                            }
                            if (top < 0) {
                                top = 0;
                                bottom = top + smallViewContainer.getHeight();
                            } else if (bottom > maxHeight) {
                                bottom = maxHeight;
                                top = bottom - smallViewContainer.getHeight();
                            }
                            // layout() places the view directly without touching its layout
                            // params.
                            smallViewContainer.layout(left, top, right, bottom);
                        }
                        Log.e(LOG_TAG, "ACTION_MOVE" + moveFlag);
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.e(LOG_TAG, "ACTION_UP" + moveFlag);
                        float upX = event.getX();
                        float upY = event.getY();
                        if (moveFlag) {
                            moveFlag = false;
                            // Example: with centerX 540, a window at left 700 and 300 wide has its
                            // center at 850, so it slides right from its right edge at 1000 to
                            // 1080; a center at or left of 540 slides left instead.
                            int currentCenterX = smallViewContainer.getLeft() + smallViewContainer.getWidth() / 2;

                            if (centerX < currentCenterX)/* in right */ {
                                goRight(smallViewContainer.getRight());
                            } else /* in left */ {
                                goLeft(smallViewContainer.getLeft());
                            }
                        } else {
                            //小的变大，大的变小
                            Log.e(LOG_TAG, "变化大小");
                            // A release with no drag counts as a tap and swaps which feed is large
                            // and which is small.
                            changePubSub();
                        }
                        break;
                }
                // Consuming the event keeps this listener receiving the rest of the gesture after
                // ACTION_DOWN.
                return true;
            }
        });
    }

    /**
     * Parent width and height from the last layout pass; zero until it has been measured.
     */
    private int maxWidth;
    private int maxHeight;
    /**
     * Half the parent width; the dividing line that picks the snap side on release.
     */
    private int centerX;
    /**
     * Cleared on ACTION_DOWN and set once a move passes the 3-pixel threshold; ACTION_UP reads it
     * to choose between snapping and swapping.
     */
    private Boolean moveFlag;
    private float downX;
    private float downY;

    /**
     * slide the small window to the right edge
     */
    private void goRight(int currentRight) {
        // Animates the right edge from its current position to the parent's right edge over 400 ms
        // with deceleration; top and bottom are kept, so only the horizontal position changes.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(currentRight, maxWidth);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                smallViewContainer.layout(value - smallViewContainer.getWidth(), smallViewContainer.getTop(), value, smallViewContainer.getBottom());
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(400);
        valueAnimator.start();
    }

    /**
     * slide the small window to the left edge
     */
    private void goLeft(int currentLeft) {
        // Mirror of goRight: animates the left edge to 0 while keeping the width and the vertical
        // position.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(currentLeft, 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                smallViewContainer.layout(value, smallViewContainer.getTop(), value + smallViewContainer.getWidth(), smallViewContainer.getBottom());
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(400);
        valueAnimator.start();
    }

    protected void startConnectVideo() {
        // When the config check fails nothing is created, mSession stays null, and the lifecycle
        // methods skip their session calls.
        if (OpenTokConfig.areHardCodedConfigsValid()) {
            mSession = new Session.Builder(videoTokActivity, OpenTokConfig.API_KEY, OpenTokConfig.SESSION_ID).build();
            mSession.setSessionListener(new Session.SessionListener() {


                //connect successsfully
                @Override
                public void onConnected(Session session) {
                    Log.e(LOG_TAG, "onConnected: Connected to session " + session.getSessionId());
                    // The publisher is built and published inside the connected callback, since a
                    // session has to be connected before it can publish.
                    pushUseMessage();
                    mPublisher = new Publisher.Builder(videoTokActivity).build();

                    mPublisher.setPublisherListener(new PublisherKit.PublisherListener() {
                        @Override
                        public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
                            Log.e(LOG_TAG, "PublisherKit onStreamCreated: Own stream " + stream.getStreamId() + " created");
                        }

                        @Override
                        public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
                            Log.e(LOG_TAG, "PublisherKit onStreamDestroyed: Own stream " + stream.getStreamId() + " destroyed");

                        }

                        @Override
                        public void onError(PublisherKit publisherKit, OpentokError opentokError) {
                            Log.e(LOG_TAG, "PublisherKit onError: publisherKit (" + opentokError.getMessage() + ") in isDoctorPublisher");
                        }
                    });

                    mPublisher.setCameraListener(new Publisher.CameraListener() {
                        @Override
                        public void onCameraChanged(Publisher publisher, int newCameraId) {
                            Log.e(LOG_TAG, "onCameraChanged=" + newCameraId);
                        }

                        @Override
                        public void onCameraError(Publisher publisher, OpentokError opentokError) {

                        }
                    });
                    // Fill scaling crops the video to cover its container instead of letterboxing
                    // it.
                    mPublisher.getRenderer().setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
                    smallViewContainer.addView(mPublisher.getView());


                    // The small window's surface is put on top so it draws above the large
                    // container's surface; views placed in the large container get false, and
                    // every swap resets both.
                    if (mPublisher.getView() instanceof GLSurfaceView) {
                        ((GLSurfaceView) mPublisher.getView()).setZOrderOnTop(true);
                    }

                    mSession.publish(mPublisher);

                }

                @Override
                public void onDisconnected(Session session) {
                    Log.e(LOG_TAG, "onDisconnected: disconnected from session " + session.getSessionId());
                    mSession = null;
                }

                @Override
                public void onStreamReceived(Session session, Stream stream) {
                    Log.e(LOG_TAG, "onStreamReceived: New stream " + stream.getStreamId() + " in session " + session.getSessionId() + "get data " + stream.getConnection().getData());

                    // Connection data is parsed as JSON. A missing srcFrom counts as "user", and a
                    // parse error skips the role check and subscribes anyway.
                    String data = stream.getConnection().getData();
                    try {
                        String srcFrom = new JSONObject(data).optString("srcFrom", "user");
                        // The non-clinician side rejects streams from another user, and the
                        // clinician side rejects streams from another consulter; either case shows
                        // a toast and leaves the stream unsubscribed.
                        if (!isDoctorPublisher && srcFrom.equals("user")) {
                            Toast.makeText(videoTokActivity, "Another user is tring to join, your session has been interrupted. Please try again.", Toast.LENGTH_SHORT).show();
                            return;
                        }else if(isDoctorPublisher && srcFrom.equals("consulter")){
                            Toast.makeText(videoTokActivity, "Another clinician is tring to join, your session has been interrupted. Please try again.", Toast.LENGTH_SHORT).show();

                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.e(LOG_TAG, data);
                    // Only one remote stream is shown; any stream that arrives while a subscriber
                    // exists is ignored.
                    if (mSubscriber != null) {
                        return;
                    }
                    subscribeToStream(stream);
                }

                @Override
                public void onStreamDropped(Session session, Stream stream) {
                    Log.e(LOG_TAG, "onStreamDropped: Stream " + stream.getStreamId() + " dropped from session " + session.getSessionId());
                    if (mSubscriber == null) {
                        return;
                    }
                    // Drops of other streams are ignored, because only the subscribed stream has a
                    // view to remove.
                    if (mSubscriber.getStream().equals(stream)) {
                        Log.e(LOG_TAG, "对方视频断开，输入界面回收");
                        // If the subscriber filled the large container, clearing that container is
                        // enough. Otherwise the subscriber was small and the publisher large, so
                        // both are cleared, the publisher moves back to the small window, and
                        // publishSmall returns to true.
                        if (publishSmall) {
                            largeViewContainer.removeAllViews();
                        } else {
                            smallViewContainer.removeAllViews();
                            largeViewContainer.removeAllViews();
                            publishSmall = true;
                            if (mPublisher != null) {
                                smallViewContainer.addView(mPublisher.getView());
                                if (mPublisher.getView() instanceof GLSurfaceView) {
                                    ((GLSurfaceView) mPublisher.getView()).setZOrderOnTop(true);
                                }
                            }
                        }
                        // The subscriber is destroyed and set to null so the next received stream
                        // can be subscribed.
                        mSubscriber.destroy();
                        mSubscriber = null;

                        // The overlay text depends on the local role: a clinician is told the user
                        // stopped, and anyone else is told the clinician stopped.
                        videoTokActivity.rlProgress.setVisibility(View.VISIBLE);
                        videoTokActivity.tvProgressHind.setText(isDoctorPublisher ? "The user has turned off video." : "The clinician has turned off video.");
                    }
                }

                @Override
                public void onError(Session session, OpentokError opentokError) {
                    Log.e(LOG_TAG, "onError: Error (" + opentokError.getMessage() + ") in session " + session.getSessionId());

                    Toast.makeText(MainApplication.getContext(), "Session error.", Toast.LENGTH_LONG).show();
                }
            });

            mSession.connect(OpenTokConfig.TOKEN);

        }
    }

    /**
     * Delegates to the activity only on the clinician side.
     */
    private void pushUseMessage() {
        if (isDoctorPublisher) {
            videoTokActivity.pushUseMessage();
        }
    }

    private void startVideo() {
        videoTokActivity.startVideo();
    }

    /**
     * when send Stream from user, subscribe to it
     *
     * @param stream
     */
    private void subscribeToStream(Stream stream) {
        // The view is not added here; it is placed when video data arrives, which also hides the
        // progress overlay.
        mSubscriber = new Subscriber.Builder(videoTokActivity, stream).build();
        mSubscriber.setVideoListener(new SubscriberKit.VideoListener() {
            @Override
            public void onVideoDataReceived(SubscriberKit subscriberKit) {
                Log.e(LOG_TAG, "onVideoDataReceived");
                startVideo();
                videoTokActivity.rlProgress.setVisibility(View.GONE);
                mSubscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);

                // The subscriber goes in whichever container the publisher is not in, and the
                // small one is drawn on top.
                if (publishSmall) {
                    largeViewContainer.addView(mSubscriber.getView());
                    if (mSubscriber.getView() instanceof GLSurfaceView) {
                        ((GLSurfaceView) mSubscriber.getView()).setZOrderOnTop(false);
                    }
                } else {
                    smallViewContainer.addView(mSubscriber.getView());
                    if (mSubscriber.getView() instanceof GLSurfaceView) {
                        ((GLSurfaceView) mSubscriber.getView()).setZOrderOnTop(true);
                    }
                }
            }

            @Override
            public void onVideoDisabled(SubscriberKit subscriberKit, String s) {
                Log.e(LOG_TAG, "onVideoDisabled");
            }

            @Override
            public void onVideoEnabled(SubscriberKit subscriberKit, String s) {
                Log.e(LOG_TAG, "subscriberKit");
            }

            @Override
            public void onVideoDisableWarning(SubscriberKit subscriberKit) {
                Log.e(LOG_TAG, "onVideoDisableWarning");
            }

            @Override
            public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
                Log.e(LOG_TAG, "onVideoDisableWarningLifted");
            }
        });
        mSession.subscribe(mSubscriber);
    }


    private void changePubSub() {
        // A swap needs both feeds; if either is missing, the tap does nothing and the layout stays
        // as it is.
        if (mSubscriber == null || mPublisher == null) return;
        // Both containers are cleared first because a view can have only one parent, and each feed
        // then moves to the other container.
        smallViewContainer.removeAllViews();
        largeViewContainer.removeAllViews();
        if (publishSmall) {

            //自己大屏
            publishSmall = false;
            if (mSubscriber != null) {
                smallViewContainer.addView(mSubscriber.getView());
                if (mSubscriber.getView() instanceof GLSurfaceView) {
                    ((GLSurfaceView) mSubscriber.getView()).setZOrderOnTop(true);
                }
            }

            if (mPublisher != null) {
                largeViewContainer.addView(mPublisher.getView());
                if (mPublisher.getView() instanceof GLSurfaceView) {
                    ((GLSurfaceView) mPublisher.getView()).setZOrderOnTop(false);
                }
            }
        } else {
            //自己小屏
            publishSmall = true;
            if (mPublisher != null) {
                smallViewContainer.addView(mPublisher.getView());
                if (mPublisher.getView() instanceof GLSurfaceView) {
                    ((GLSurfaceView) mPublisher.getView()).setZOrderOnTop(true);
                }
            }
            if (mSubscriber != null) {
                largeViewContainer.addView(mSubscriber.getView());
                if (mSubscriber.getView() instanceof GLSurfaceView) {
                    ((GLSurfaceView) mSubscriber.getView()).setZOrderOnTop(false);
                }
            }
        }
    }

    /**
     * Each view is removed from the container the flag says it is in. Unsubscribe and unpublish
     * happen before the objects are destroyed, and the session is disconnected last and set to
     * null, so repeated calls do nothing.
     */
    private void disconnectSession() {
        if (mSubscriber != null) {
            if (publishSmall) {
                largeViewContainer.removeAllViews();
            } else {
                smallViewContainer.removeAllViews();
            }
            if (mSession != null) {
                mSession.unsubscribe(mSubscriber);
            }
            mSubscriber.destroy();
            mSubscriber = null;
        }

        if (mPublisher != null) {
            if (publishSmall) {
                smallViewContainer.removeAllViews();
            } else {
                largeViewContainer.removeAllViews();
            }
            if (mSession != null) {
                mSession.unpublish(mPublisher);
            }
            mPublisher.destroy();
            mPublisher = null;
        }

        if (mSession != null) {
            mSession.disconnect();
            mSession = null;
        }
    }

    public void onDestroy() {
        disconnectSession();
    }

    /**
     * Forwards the activity's pause to the session, and only when a session exists.
     */
    public void onPause() {
        if (mSession != null) {
            mSession.onPause();
        }
    }

    public void onResume() {
        if (mSession != null) {
            mSession.onResume();
        }
    }

    /**
     * Switches to the next camera; does nothing before the publisher is created on connection or
     * after teardown.
     */
    public void cycleCamera() {
        if (mPublisher != null) {
            mPublisher.cycleCamera();
        }
    }

    /**
     * Sets the local role read by the connection callbacks; call it before startConnectVideo.
     */
    public void setPublish(Boolean isDoctorPublisher) {
        this.isDoctorPublisher = isDoctorPublisher;
    }
}
