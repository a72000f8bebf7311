/*
 * Shows one of several screens, chosen by the "WinType" intent extra: 1 is the guide text with an
 * optional video, 2 is the video alone, 3 is the user agreement, and any other value is plain
 * text. onCreate sets the layers, buttons and text for the mode, and loads the cached video for
 * modes 1 and 2. The two button handlers act by mode: agreement mode saves acceptance or refusal
 * in AppGlobals and through AppUtils, then finishes with RESULT_OK. canLeave decides for both the
 * back key and the left button whether the screen closes.
 */
package com.nortedex.chenyang.sharetrack;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.track.AppGlobals;
import app.track.AppUtils;

import java.io.File;

public class UserGuideActivity extends AppCompatActivity {
    /**
     * Stays null unless the mode is 1 or 2, which is why every video use checks it first.
     */
    public VideoView videoView = null;
    public String videoUri;
    public TextView contentView;
    public ViewGroup wordLevel;
    public ViewGroup playLevel;
    public Button watchVideoBtn;
    public Button gotItBtn;
    public TextView titleView;

    public int winType = 0; /**显示类型，0-文字说明，1-使用说明，2-功能演示，3-用户协议*/
    /**
     * Shares the back key's rules, so in agreement mode this button never closes the screen.
     */
    public void OnClickedLeftButton(View view) {
        if (canLeave()) {
            finish();
        }
    }

    /**
     * 拦截返回键，视频播放时，返回暂停播放状态。显示使用说明状态时，返回结束使用说明
     */
    @Override
    public void onBackPressed() {
        if (canLeave()) {
            super.onBackPressed();
        }
    }

    /**
     * In agreement mode, OK records acceptance and returns RESULT_OK. Other modes
     * just finish.
     */
    public void onClickedOKBtn(View view){
        // In any other mode OK only finishes, sets no result and leaves policyAccepted untouched.
        if (UserGuideActivity.AGREEMENT_MODE == winType) {
            AppGlobals.policyAccepted = true;
            AppUtils.setPrivacyPolicyAccepted(UserGuideActivity.this);
            setResult(RESULT_OK, new Intent());
        }
        finish();
    }

    /**
     * The second button plays the video in guide mode and means disagree in agreement mode. Agree
     * and disagree both return -1, so only AppGlobals.policyAccepted tells them apart.
     */
    public void onClickedWatchVideoBtn(View view){
        // In modes 0 and 2 this method does nothing.
        if (USER_GUIDE_MODE == winType) {
            wordLevel.setVisibility(View.GONE);
            playLevel.setVisibility(View.VISIBLE);
            if (null != videoView)
                videoView.start();
        }
        else if (AGREEMENT_MODE == winType) {
            AppGlobals.policyAccepted = false;
            AppUtils.setPrivacyPolicyDeclined(UserGuideActivity.this);
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);

        //全屏窗显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ActionBar bar = getSupportActionBar();
        if (null != bar) {
            bar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO);
            bar.setElevation(0.0F);
            bar.hide();
        }
        contentView = findViewById(R.id.word_content);
        if (null != contentView)
            contentView.setMovementMethod(ScrollingMovementMethod.getInstance());      //设置滚动

        wordLevel = findViewById(R.id.word_level);
        playLevel = findViewById(R.id.play_level);
        watchVideoBtn = findViewById(R.id.user_guide_watch_video);
        gotItBtn = findViewById(R.id.user_guide_activity_Got_it_btn);
        titleView = findViewById(R.id.word_title);

        // Both links open PreviewWebInfo on a bundled asset page with showType 0. These views must
        // exist in the layout, because they are used without a null check.
        TextView serviceTextView = (TextView) findViewById(R.id.service_textView);
        serviceTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent2 = new Intent(UserGuideActivity.this, PreviewWebInfo.class);
                intent2.putExtra("webAddr", "file:///android_asset/22.html" );
                intent2.putExtra("showType", 0);
                startActivity(intent2);
            }
        });
        TextView policyTextView = (TextView) findViewById(R.id.private_policy_textView);
        policyTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 从Activity跳转到Activity
                Intent intent2 = new Intent(UserGuideActivity.this, PreviewWebInfo.class);
                intent2.putExtra("webAddr", "file:///android_asset/31.html");
                intent2.putExtra("showType", 0);
                startActivity(intent2);
            }
        });

        // A missing extra gives 0, which falls through to the plain-text layout below.
        winType = getIntent().getIntExtra("WinType", 0);
        /**
         * 根据窗口类型，显示不同的说明
         */
        do {
            // The do/while(false) lets each mode break out once its layout is set. The code after
            // the last else-if runs only for modes other than 1, 2 and 3.
            if (USER_GUIDE_MODE == winType) {
                wordLevel.setVisibility(View.VISIBLE);
                playLevel.setVisibility(View.GONE);
                gotItBtn.setVisibility(View.VISIBLE);
                gotItBtn.setText(getString(R.string.got_it_btn));
                titleView.setText(getString(R.string.guide_title));
                contentView.setText(getString(R.string.user_guide_text));

                findViewById(R.id.user_guide_activity_space_view3).setVisibility(View.VISIBLE);
                findViewById(R.id.user_guide_activity_space_view1).setVisibility(View.VISIBLE);
                findViewById(R.id.user_guide_activity_space_view2).setVisibility(View.VISIBLE);
                break;
            }
            else if (PLAY_VIDEO_MODE == winType) {
                wordLevel.setVisibility(View.GONE);
                playLevel.setVisibility(View.VISIBLE);
                // INVISIBLE, unlike GONE, keeps the space of the hidden buttons in the layout.
                watchVideoBtn.setVisibility(View.INVISIBLE);
                gotItBtn.setVisibility(View.INVISIBLE);
                gotItBtn.setText(getString(R.string.got_it_btn));
                break;
            }
            else if (AGREEMENT_MODE == winType) {
                wordLevel.setVisibility(View.VISIBLE);
                playLevel.setVisibility(View.GONE);
                watchVideoBtn.setVisibility(View.VISIBLE);
                watchVideoBtn.setText(R.string.disagree_btn);
                gotItBtn.setVisibility(View.VISIBLE);
                gotItBtn.setText(getString(R.string.agree_btn));
                titleView.setText(getString(R.string.user_agreement_title));
                contentView.setText(getString(R.string.user_agreement));
                break;
            }
            // Plain-text mode hides the second button and the three spacer views that guide mode
            // shows.
            wordLevel.setVisibility(View.VISIBLE);
            playLevel.setVisibility(View.GONE);
            watchVideoBtn.setVisibility(View.GONE);
            gotItBtn.setVisibility(View.VISIBLE);
            gotItBtn.setText(R.string.got_it_btn);

            findViewById(R.id.user_guide_activity_space_view3).setVisibility(View.GONE);
            findViewById(R.id.user_guide_activity_space_view1).setVisibility(View.GONE);
            findViewById(R.id.user_guide_activity_space_view2).setVisibility(View.GONE);
            break;
        }while (false);

        /**
         * 如果是播放视频，则要加载视频
         */
        if (USER_GUIDE_MODE == winType || PLAY_VIDEO_MODE == winType) {
            // Any exception while setting up playback is printed and the screen stays open,
            // leaving the text layers as set above.
            try {
                // The video is expected as ue.mp4 directly under the app cache directory, for
                // example cacheDir + "/ue.mp4".
                String pathAndName = getCacheDir() + "/" + "ue.mp4";
                videoUri = Uri.fromFile(new File(pathAndName)).toString();
                videoView = findViewById(R.id.video_area);
                Uri uri = Uri.parse(videoUri);
                videoView.setVideoURI(uri);

                //使用MediaController控制播放和暂停
                MediaController controller = new MediaController(this);
                controller.setVisibility(View.VISIBLE);
                controller.setMediaPlayer(videoView);
                videoView.setMediaController(controller);

                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {

                    }
                });
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                    }
                });
                videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
                        return false;
                    }
                });

                // Only mode 2 starts at once. Mode 1 waits for onClickedWatchVideoBtn.
                if (PLAY_VIDEO_MODE == winType)
                    videoView.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns whether the screen may close. Mode 0 clears policyAccepted and allows it. Mode 2
     * stops any playback and allows it. Mode 1 pauses the video, then closes only from the text
     * layer; from the video layer it switches back to the text and stays. Mode 3 clears
     * policyAccepted and always refuses, so only the agree or disagree buttons end it. Any other
     * value closes.
     */
    public boolean canLeave() {
        if (0 == winType) {
            AppGlobals.policyAccepted = false;
            return true;
        }
        else if (PLAY_VIDEO_MODE == winType) {
            if (null != videoView && videoView.isPlaying())
            {
                videoView.stopPlayback();
            }
        }
        else if (USER_GUIDE_MODE == winType) {
            if (null != videoView && videoView.isPlaying())
            {
                videoView.pause();
            }
            if (View.VISIBLE == wordLevel.getVisibility())
                return true;

            //文字显示说明状态
            wordLevel.setVisibility(View.VISIBLE);
            playLevel.setVisibility(View.GONE);
            return false;
        }
        else if (AGREEMENT_MODE == winType) {
            AppGlobals.policyAccepted = false;
            return false;
        }
        return true;
    }

    /**
     * Mode 0 has no constant and means the plain-text screen.
     */
    public final static int USER_GUIDE_MODE = 1;   //查看使用说明，可以选择播放视频
    public final static int PLAY_VIDEO_MODE = 2;   //查看使用说明视频
    public final static int AGREEMENT_MODE = 3;   //查看用户协议
}
