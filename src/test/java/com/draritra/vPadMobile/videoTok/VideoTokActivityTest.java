package com.draritra.vPadMobile.videoTok;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.draritra.vPadMobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoTokActivityTest {
    private static final String CLINICIAN = "{\"srcFrom\":\"consulter\"}";
    private static final String USER = "{\"srcFrom\":\"user\"}";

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

    @Test
    public void clinicianAndUserSeeEachOtherInTheLargeWindow() {
        ActivityController<VideoTokActivity> clinician = start("12345", "call", CLINICIAN, true);
        ActivityController<VideoTokActivity> user = start("12345", "call", USER, false);

        for (ActivityController<VideoTokActivity> side : new ActivityController[]{clinician, user}) {
            assertEquals(View.GONE, side.get().findViewById(R.id.rlProgress).getVisibility());
            assertEquals(1, window(side, R.id.largeViewContainer).getChildCount());
            assertNotSame(window(side, R.id.smallViewContainer).getChildAt(0), window(side, R.id.largeViewContainer).getChildAt(0));
        }
    }
}
