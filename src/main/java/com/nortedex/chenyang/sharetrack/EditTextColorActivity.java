/*
 * Lets the user choose a line color and returns it to the caller. onCreate reads the "line_color"
 * int extra into the shared field color. When a seek bar is released, one channel of color is
 * rewritten and refreshViews copies the result into the text fields, the seek bars and the
 * preview. onResume fills a grid of preset color buttons after a delay, and each button hands its
 * click to a ColorClickListener with its color stored in the tag. The right button turns the seek
 * bar positions into "#rrggbb" and finishes with RESULT_OK, that color under "line_color"; back
 * and the left button go through confirmExit, which either saves the same way or finishes with
 * RESULT_CANCELED.
 */
package com.nortedex.chenyang.sharetrack;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.track.AppGlobals;
import app.track.ColorClickListener;

public class EditTextColorActivity extends AppCompatActivity {

    public EditText greenInput;
    public EditText redInput;
    public EditText blueInput;

    public SeekBar redSeekBar;
    public SeekBar blueSeekBar;
    public SeekBar greenSeekBar;

    public TextView resultView;
    /**
     * Current color as float channels in 0..1. The seek bar listeners replace it one channel at a
     * time, and refreshViews reads it back scaled to 0..255.
     */
    public Color color;
    /**
     * Main-thread handler used only to post the delayed grid build from onResume; its
     * handleMessage adds nothing to the default behavior.
     */
    public Handler handler;
    /**
     * Set to true only when the user chooses to discard changes in confirmExit.
     */
    public boolean discarded;

    public void OnClickedLeftButton(View view) {
        confirmExit();
    }

    /**
     * Reads the three seek bars, not color or the text fields, so the result matches what the bars
     * show. The view argument is never read, which lets confirmExit call this with null.
     */
    public void OnClickedRightButton(View view) {
        String red;
        String green;
        String blue;
        // Each channel becomes two lowercase hex digits, with a leading zero where needed:
        // progress 10 gives "a" and then "0a", and 255 gives "ff".
        if (redSeekBar.getProgress() == 0)
            red = "00";
        else {
            red = Integer.toHexString(redSeekBar.getProgress());
            if (red.length() < 2) {
                red = "0" + red;
            }
        }

        if (greenSeekBar.getProgress() == 0)
            green = "00";
        else {
            green = Integer.toHexString(greenSeekBar.getProgress());
            if (green.length() < 2) {
                green = "0" + green;
            }
        }

        if (blueSeekBar.getProgress() == 0)
            blue = "00";
        else {
            blue = Integer.toHexString(blueSeekBar.getProgress());
            if (blue.length() < 2) {
                blue = "0" + blue;
            }
        }

        // For example, red 255, green 10 and blue 0 give "#ff0a00". parseColor treats six digits
        // as an opaque color, so no alpha from the incoming extra is passed back.
        String pickedColor = "#" + red + green + blue;

        Intent at = new Intent();
        at.putExtra("line_color", Color.parseColor(pickedColor));
        setResult(RESULT_OK, at);
        finish();
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    @SuppressLint("HandlerLeak")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text_color);

        Intent intent = getIntent();
        // Without the extra, the color starts as opaque red. Color.valueOf splits the packed int
        // into float channels.
        color = Color.valueOf(intent.getIntExtra("line_color", 0xFFFF0000));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setElevation(0);
            actionBar.setCustomView(R.layout.activity_add_text_action_bar_custom_view);
            TextView title = actionBar.getCustomView().findViewById(R.id.mid_title);
            title.setText(getString(R.string.edit_text_color_nav));
        }

        redInput = findViewById(R.id.Rvalue);
        greenInput = findViewById(R.id.Gvalue);
        blueInput = findViewById(R.id.Bvalue);

        redSeekBar = findViewById(R.id.red_selector);
        // The listeners act only when the finger is lifted, so dragging moves a bar without
        // updating the text fields or the preview until release.
        redSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The new channel is progress/255, so 51 gives 0.2. The other two channels are
                // kept from the current color, and the three-float valueOf always yields an opaque
                // color.
                color = Color.valueOf((float)seekBar.getProgress()/255, color.green(), color.blue());
                refreshViews();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });

        greenSeekBar = findViewById(R.id.green_selector);
        greenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                color = Color.valueOf(color.red(), (float)seekBar.getProgress()/255, color.blue());
                refreshViews();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });

        blueSeekBar = findViewById(R.id.blue_selector);
        blueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                color = Color.valueOf(color.red(), color.green(), (float)seekBar.getProgress()/255);
                refreshViews();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });

        resultView = findViewById(R.id.color_result);

        // Must come after every lookup above, since refreshViews writes to all three inputs, all
        // three bars and resultView.
        refreshViews();

        discarded = false;

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

    }

    @Override
    public void onResume() {
        super.onResume();
        // The grid is sized from gridLayout.getWidth(), which is 0 until layout has run, so the
        // build is delayed. The first delay comes from AppGlobals and later ones use 250 ms.
        handler.postDelayed(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        getLayoutInflater();
                        GridLayout gridLayout =  findViewById(R.id.color_selector);
                        // Cleared first because onResume runs on every return to the activity;
                        // without this, each resume would add another full set of buttons.
                        gridLayout.removeAllViews();
                        try {
                            for(int i = 1;i <= gridLayout.getRowCount();i++) {
                                for (int j = 1; j <= gridLayout.getColumnCount(); j++) {
                                    Button v = new Button(EditTextColorActivity.this);
                                    // Buttons are square, each side a tenth of the grid width: a
                                    // grid 800 px wide gives 80 px buttons.
                                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(gridLayout.getWidth()/10, gridLayout.getWidth()/10);
                                    v.setLayoutParams(lp);
                                    v.setBackgroundColor(getColor(R.color.bg_lightblue));
                                    gridLayout.addView(v, lp);

                                    // Indices start at 1, so no channel is 0. For example, i=3 and
                                    // j=4 give red 102, green sqrt(25)*255/10 = 127 and blue 76;
                                    // green is capped at 255 where i*i+j*j passes 100.
                                    int color = Color.rgb((int)(j*255/10),Math.min(255,(int)(Math.sqrt(i*i+j*j)*255/10)), (int)(i*255/10));
                                    v.setBackgroundColor(color);
                                    // The tag carries the packed int color for the
                                    // ColorClickListener bound to this activity.
                                    v.setTag(color);
                                    v.setOnClickListener(new ColorClickListener(EditTextColorActivity.this));
                                }
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        // Set after each build, so every later resume waits 250 ms.
                        AppGlobals.layoutDelay = 250;
                    }
                });

            }
        }, AppGlobals.layoutDelay);

    }

    /**
     * Asks whether to keep the change. Yes saves exactly as the right button does. No marks the
     * change as discarded, closes the dialog and finishes with RESULT_CANCELED and an empty
     * intent.
     */
    public void confirmExit() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.need_to_save));
        dialog.setPositiveButton(getString(R.string.yes_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OnClickedRightButton(null);

            }
        });
        dialog.setNegativeButton(getString(R.string.no_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                discarded = true;
                dialog.dismiss();
                Intent dialogIntent = new Intent();
                setResult(RESULT_CANCELED, dialogIntent);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Truncates each channel to an int (0.5 gives 127) and writes it to the text field and the
     * seek bar. The preview is then built from the seek bar values, so it shows the same truncated
     * color that the right button would return.
     */
    public final void refreshViews(){

        redInput.setText(String.valueOf((int)(color.red()*255)));
        greenInput.setText(String.valueOf((int)(color.green()*255)));
        blueInput.setText(String.valueOf((int)(color.blue()*255)));

        redSeekBar.setProgress((int)(color.red()*255));
        blueSeekBar.setProgress((int)(color.blue()*255));
        greenSeekBar.setProgress((int)(color.green()*255));

        resultView.setBackgroundColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
    }
}
