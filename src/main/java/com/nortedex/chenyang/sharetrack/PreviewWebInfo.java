/*
 * Shows a web page in a WebView with JavaScript turned on, together with one of two sets of
 * buttons that the caller chooses. A showType of 0 shows only the back button. Any other value
 * hides the back button and shows the button area with the "not show" and "got it" buttons, and
 * both of these initialize the startup target if it needs it before closing. The webAddr extra
 * names the page to load; without it the page stays blank.
 */
package com.nortedex.chenyang.sharetrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.track.AppGlobals;
import app.track.AppUtils;

public class PreviewWebInfo extends AppCompatActivity {
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_web_info);

		getWindow().setStatusBarColor(getColor(R.color.map_view_color));
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

		VideoPadTextView backButton = (VideoPadTextView) findViewById(R.id.back_btn_in_webInfoView);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		VideoPadTextView btn = (VideoPadTextView) findViewById(R.id.not_show_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turns off the automatic guide for this run through the global flag, and for
				// later runs by storing "no" under needAutoShowUserGuide in First.ini.
				AppGlobals.autoShowUserGuide = false;

				SharedPreferences preferences = getSharedPreferences("First.ini", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("needAutoShowUserGuide", "no").apply();

				// Initializes the startup target only when it is not initialized yet.
				if (!AppUtils.isInitialized(AppGlobals.startupTarget)) {
					AppUtils.initialize(AppGlobals.startupTarget);
				}
				finish();
			}
		});

		btn = (VideoPadTextView) findViewById(R.id.got_it_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AppUtils.isInitialized(AppGlobals.startupTarget)) {
					AppUtils.initialize(AppGlobals.startupTarget);
				}
				finish();
			}
		});

		Intent intent = getIntent();
		// With no intent, the buttons keep the visibility set in the layout and no page loads.
		if (null == intent)
			return;

		int showType = intent.getIntExtra("showType", 0);
		ViewGroup vg = (ViewGroup) findViewById(R.id.button_area);
		if (0 == showType) {
			backButton.setVisibility(View.VISIBLE);
			// INVISIBLE hides the button area but keeps its space in the layout.
			vg.setVisibility(View.INVISIBLE);
		} else {
			backButton.setVisibility(View.INVISIBLE);
			vg.setVisibility(View.VISIBLE);
		}

		WebView web_view = (WebView) findViewById(R.id.webInfoView);
		web_view.getSettings().setJavaScriptEnabled(true);

		String webAddr = intent.getStringExtra("webAddr");
		if (null == webAddr)
			return;


		try {
			web_view.loadUrl(webAddr);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
