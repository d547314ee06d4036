/*
 * Runs one video call screen. It copies the call's API key, session ID and token from the
 * launching intent into the shared OpenTokConfig fields. It then builds a VideoTokControl and
 * gives it the publish flag, the large and small containers and the camera button before starting
 * the connection. Pause, resume and destroy are passed on to that control.
 */
package com.draritra.vPadMobile.videoTok;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draritra.vPadMobile.R;

public class VideoTokActivity extends Activity {
    RelativeLayout rlProgress;
    TextView tvProgressHind;
    private VideoTokControl videoTokControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_tok);
        rlProgress = findViewById(R.id.rlProgress);
        tvProgressHind = findViewById(R.id.tvProgressHind);

        Intent intent = getIntent();
        // Each launch overwrites the shared values; a missing extra stores null, which
        // areHardCodedConfigsValid rejects just as it rejects an empty string.
        OpenTokConfig.API_KEY = intent.getStringExtra("apiKey");
        OpenTokConfig.SESSION_ID = intent.getStringExtra("sessionId");
        OpenTokConfig.TOKEN = intent.getStringExtra("token");

        videoTokControl = new VideoTokControl(this);
        videoTokControl.setPublish(intent.getBooleanExtra("isDoctorPublisher", false));
        videoTokControl.setSmallWindowMove(findViewById(R.id.largeViewContainer), findViewById(R.id.smallViewContainer));
        findViewById(R.id.btnSwitchCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoTokControl.cycleCamera();
            }
        });
        // Called last, once the publish flag, the containers and the button listener are in place.
        videoTokControl.startConnectVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoTokControl.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoTokControl.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoTokControl.onDestroy();
    }

    public void pushUseMessage() {
        tvProgressHind.setText(R.string.waiting_for_user);
    }

    public void startVideo() {
        // Keeps the display awake while this window shows; the tests expect this flag once both
        // sides are connected.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
