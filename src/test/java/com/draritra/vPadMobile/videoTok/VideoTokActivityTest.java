/*
 * Drives VideoTokActivity under Robolectric against the Session class shown here, which puts
 * sessions with the same session ID in one in-memory room and posts every listener call to the
 * main looper. Each test launches activities through start and idles that looper before checking
 * the containers, overlay, hint, toasts and logs.
 */
package com.draritra.vPadMobile.videoTok;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.draritra.vPadMobile.R;
import com.opentok.android.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoTokActivityTest {
    /**
     * Passed as tokens; Session.connect keeps the token as the connection's data, so the other
     * side reads this JSON and its srcFrom role.
     */
    private static final String CLINICIAN = "{\"srcFrom\":\"consulter\"}";
    private static final String USER = "{\"srcFrom\":\"user\"}";

    /**
     * Runs setup (create, start, resume, visible) and then idles the main looper; without the
     * idle, the onConnected and stream callbacks posted by the session would not have run yet.
     */
    private static ActivityController<VideoTokActivity> start(String apiKey, String sessionId, String token, boolean isDoctorPublisher) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoTokActivity.class)
                .putExtra("apiKey", apiKey)
                .putExtra("sessionId", sessionId)
                .putExtra("token", token)
                .putExtra("isDoctorPublisher", isDoctorPublisher);
        ActivityController<VideoTokActivity> controller = Robolectric.buildActivity(VideoTokActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    private static ViewGroup window(ActivityController<VideoTokActivity> side, int id) {
        return side.get().findViewById(id);
    }

    private static String hint(ActivityController<VideoTokActivity> side) {
        return ((TextView) side.get().findViewById(R.id.tvProgressHind)).getText().toString();
    }

    private static int overlay(ActivityController<VideoTokActivity> side) {
        return side.get().findViewById(R.id.rlProgress).getVisibility();
    }

    /**
     * Builds the event with down time, event time and meta state all 0, then idles so anything the
     * touch posted runs.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * A down and an up at the same point, with no move in between.
     */
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
    }

    /**
     * Takes the activity through destroy, then idles so the callbacks this causes in other
     * sessions of the room are delivered.
     */
    private static void leave(ActivityController<VideoTokActivity> side) {
        side.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void clinicianAndUserSeeEachOtherInTheLargeWindow() {
        // The same session ID puts both activities in one room, so each can receive the other's
        // stream.
        ActivityController<VideoTokActivity> clinician = start("12345", "call", CLINICIAN, true);
        ActivityController<VideoTokActivity> user = start("12345", "call", USER, false);

        for (ActivityController<VideoTokActivity> side : new ActivityController[]{clinician, user}) {
            assertEquals(View.GONE, overlay(side));
            assertTrue((side.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            assertEquals(1, window(side, R.id.largeViewContainer).getChildCount());
            // The large window must hold a view other than the own view in the small window.
            assertNotSame(window(side, R.id.smallViewContainer).getChildAt(0), window(side, R.id.largeViewContainer).getChildAt(0));
        }
    }

    @Test
    public void connectedSidePublishesItsOwnViewInTheSmallWindowAndTheClinicianWaits() {
        // Different session IDs leave each side alone in its room, so neither receives a stream.
        ActivityController<VideoTokActivity> clinician = start("12345", "waiting clinician", CLINICIAN, true);
        ActivityController<VideoTokActivity> user = start("12345", "waiting user", USER, false);

        for (ActivityController<VideoTokActivity> side : new ActivityController[]{clinician, user}) {
            assertEquals(1, window(side, R.id.smallViewContainer).getChildCount());
            assertEquals(View.VISIBLE, overlay(side));
        }
        assertEquals("Waiting for the user to join.", hint(clinician));
        assertEquals("Connecting...", hint(user));
    }

    @Test
    public void emptyTokenConnectsNothingAndKeepsTheOverlay() {
        // An empty token makes areHardCodedConfigsValid false; no own view may appear.
        ActivityController<VideoTokActivity> user = start("12345", "no token", "", false);

        assertEquals(0, window(user, R.id.smallViewContainer).getChildCount());
        assertEquals(View.VISIBLE, overlay(user));
        assertEquals("Connecting...", hint(user));
    }

    @Test
    public void nonNumericApiKeyShowsSessionError() {
        // Session.connect accepts only keys made entirely of digits, so this key posts onError
        // instead of connecting.
        ActivityController<VideoTokActivity> user = start("not a key", "bad key", USER, false);

        assertEquals("Session error.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, window(user, R.id.smallViewContainer).getChildCount());
    }

    @Test
    public void otherSideLeavingShowsTheOverlayAndResetsTheViews() {
        ActivityController<VideoTokActivity> clinician = start("12345", "leave", CLINICIAN, true);
        ActivityController<VideoTokActivity> user = start("12345", "leave", USER, false);

        // The user's destruction must reach the clinician through the room: overlay shown, large
        // window emptied, own view kept small.
        leave(user);

        assertEquals(View.VISIBLE, overlay(clinician));
        assertEquals("The user has turned off video.", hint(clinician));
        assertEquals(0, window(clinician, R.id.largeViewContainer).getChildCount());
        assertEquals(1, window(clinician, R.id.smallViewContainer).getChildCount());
    }

    @Test
    public void leavingAfterTheSessionDroppedOnItsOwnStillTakesDownBothViews() throws Exception {
        ActivityController<VideoTokActivity> clinician = start("12345", "lost", CLINICIAN, true);
        start("12345", "lost", USER, false);
        // Reflection reaches the clinician's private Session so the test can disconnect it
        // directly, as if the connection were lost without the activity acting.
        Field control = VideoTokActivity.class.getDeclaredField("videoTokControl");
        Field session = VideoTokControl.class.getDeclaredField("mSession");
        control.setAccessible(true);
        session.setAccessible(true);
        ((Session) session.get(control.get(clinician.get()))).disconnect();
        // Delivers the unpublish callbacks and onDisconnected before the activity is destroyed.
        shadowOf(getMainLooper()).idle();

        leave(clinician);

        assertEquals(0, window(clinician, R.id.smallViewContainer).getChildCount());
        assertEquals(0, window(clinician, R.id.largeViewContainer).getChildCount());
    }

    @Test
    public void roleRuleRefusesASecondUserOrClinicianAndTheirLeavingLeavesTheCallUncovered() {
        ActivityController<VideoTokActivity> clinician = start("12345", "roles", CLINICIAN, true);
        ActivityController<VideoTokActivity> user = start("12345", "roles", USER, false);
        // These remote views are kept and compared by identity at the end to show that they were
        // never replaced.
        View userRemote = window(user, R.id.largeViewContainer).getChildAt(0);
        View clinicianRemote = window(clinician, R.id.largeViewContainer).getChildAt(0);

        // getTextOfLatestToast reads only the newest toast, so each refusal message is checked
        // right after its join.
        ActivityController<VideoTokActivity> secondUser = start("12345", "roles", USER, false);
        assertEquals("Another user is tring to join, your session has been interrupted. Please try again.", ShadowToast.getTextOfLatestToast());
        ActivityController<VideoTokActivity> secondClinician = start("12345", "roles", CLINICIAN, true);
        assertEquals("Another clinician is tring to join, your session has been interrupted. Please try again.", ShadowToast.getTextOfLatestToast());
        // Their leaving must not disturb the original pair: overlays stay gone and the remote
        // views stay the same.
        leave(secondUser);
        leave(secondClinician);

        for (ActivityController<VideoTokActivity> side : new ActivityController[]{clinician, user}) {
            assertEquals(View.GONE, overlay(side));
            assertEquals(1, window(side, R.id.largeViewContainer).getChildCount());
        }
        assertSame(userRemote, window(user, R.id.largeViewContainer).getChildAt(0));
        assertSame(clinicianRemote, window(clinician, R.id.largeViewContainer).getChildAt(0));
    }

    @Test
    public void connectionDataThatIsNotJsonIsStillSubscribed() {
        ActivityController<VideoTokActivity> clinician = start("12345", "not json", CLINICIAN, true);
        // This token is not JSON, yet the clinician is still expected to subscribe to its stream.
        start("12345", "not json", "plain token", false);

        assertEquals(View.GONE, overlay(clinician));
        assertEquals(1, window(clinician, R.id.largeViewContainer).getChildCount());
    }

    @Test
    public void draggedSmallWindowStaysInsideAndSlidesToTheNearerEdge() {
        ActivityController<VideoTokActivity> clinician = start("12345", "drag", CLINICIAN, true);
        ViewGroup large = window(clinician, R.id.largeViewContainer);
        ViewGroup small = window(clinician, R.id.smallViewContainer);
        int left = small.getLeft();

        touch(small, MotionEvent.ACTION_DOWN, 60, 80);
        // Worked example: a move 20 px left and a full container height down. Left becomes left -
        // 20, while the vertical move is clamped so the bottom stops at the container's bottom.
        touch(small, MotionEvent.ACTION_MOVE, 40, 80 + large.getHeight());
        assertEquals(left - 20, small.getLeft());
        assertEquals(large.getHeight(), small.getBottom());

        touch(small, MotionEvent.ACTION_UP, 40, 80 + large.getHeight());
        // On release the window slides to an edge; one second of looper time lets the slide finish
        // flush with the right edge.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(large.getWidth(), small.getRight());
        assertEquals(large.getHeight(), small.getBottom());

        // A move 40 px left from the snapped position puts the right edge at width - 40.
        touch(small, MotionEvent.ACTION_DOWN, 60, 80);
        touch(small, MotionEvent.ACTION_MOVE, 20, 80);
        assertEquals(large.getWidth() - 40, small.getRight());
    }

    @Test
    public void tapSwapsTheViewsOnceBothExistAndTheOwnViewReturnsWhenTheOtherLeaves() {
        ActivityController<VideoTokActivity> clinician = start("12345", "tap", CLINICIAN, true);
        ViewGroup large = window(clinician, R.id.largeViewContainer);
        ViewGroup small = window(clinician, R.id.smallViewContainer);
        View own = small.getChildAt(0);
        // With no remote view yet, a tap swaps nothing.
        tap(small);
        assertSame(own, small.getChildAt(0));
        assertEquals(0, large.getChildCount());

        ActivityController<VideoTokActivity> user = start("12345", "tap", USER, false);
        View remote = large.getChildAt(0);
        tap(small);
        assertSame(remote, small.getChildAt(0));
        assertSame(own, large.getChildAt(0));

        // When the user leaves, the own view returns to the small window even after being swapped.
        leave(user);
        assertSame(own, small.getChildAt(0));
        assertEquals(0, large.getChildCount());
    }

    @Test
    public void switchCameraButtonCyclesThePublishersCamera() {
        ActivityController<VideoTokActivity> clinician = start("12345", "camera", CLINICIAN, true);

        clinician.get().findViewById(R.id.btnSwitchCamera).performClick();
        shadowOf(getMainLooper()).idle();

        // The publisher starts on camera 1, so one cycle gives id 0, which the test expects logged
        // under this tag.
        assertTrue(ShadowLog.getLogsForTag("VideoTokControl").stream().anyMatch(log -> log.msg.equals("onCameraChanged=0")));
    }
}
