/*
 * Plays, full screen, the video whose URI string arrives in the "VideoUri" intent extra, using a
 * VideoView with an attached MediaController. It first replaces the action bar with a custom view
 * that shows a title and hides the right button. The left title bar button and the back key both
 * just finish the activity. When the extras or the URI are absent, the layout is shown but nothing
 * plays and the action bar is left unchanged.
 */
package app.track;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.nortedex.chenyang.sharetrack.R;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class PreviewVideoActivity extends AppCompatActivity {
    /**
     * Set only from the intent extra in onCreate; null means there is nothing to play.
     */
    public String videoUri;

    //click left title bar
    public void OnClickedLeftButton(View v) {
        // Closes this screen and returns to whatever started it.
        finish();
    }

    //back button clicked
    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling the superclass, so back always closes this screen.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_video_full);
        videoUri = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            videoUri = extras.getString("VideoUri");
            // Returning here leaves the default action bar and starts no playback.
            if (videoUri == null) {
                return;
            }

            // modify title bar UI
            ActionBar actionBar = getSupportActionBar();
            if (null != actionBar) {
                // 16: show the custom view
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                actionBar
                        .setCustomView(R.layout.activity_action_bar_custom_view);
                TextView mid = (TextView) actionBar.getCustomView()
                        .findViewById(R.id.mid_title);
                mid.setText(getString(R.string.preview_video_full_nav));
                actionBar.getCustomView().findViewById(R.id.right_button)
                        .setVisibility(View.GONE);
            }

            // Any failure while setting up the player is printed and swallowed, leaving the screen
            // open without playback.
            try {
                final VideoView videoView = (VideoView) findViewById(R.id.video_area);
                Uri vuri = Uri.parse(videoUri);
                videoView.setVideoURI(vuri);
                // start is called before the controller is attached; VideoView records the request
                // and begins playing once the media is prepared.
                videoView.start();
                MediaController localMediaController = new MediaController(
                        this);
                localMediaController.setVisibility(View.VISIBLE);
                // The controller drives the VideoView as its player and is then attached to it, so
                // taps on the video show the play, pause and seek controls.
                localMediaController.setMediaPlayer(videoView);
                videoView.setMediaController(localMediaController);
                videoView
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                            }
                        });
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                    }
                });
                videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
