/*
 * Builds the settings list, in which each row view and its arrow button share one click listener.
 * Rows one to three open local HTML assets in PreviewWebInfo with showType 0, which shows only the
 * back button there. Row four opens a mail chooser, and row five opens the usage guide through
 * openGuide. When the chooser returns, the feedback launcher shows a thank-you dialog whatever the
 * result was.
 */
package com.nortedex.chenyang.sharetrack;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.track.AppUtils;

public class SettingActivity extends AppCompatActivity {
	/**
	 * Registered in a field initializer, so registration happens before the activity starts, as
	 * the Activity Result API requires; onDestroy unregisters it.
	 */
	public final ActivityResultLauncher<Intent> feedbackLauncher = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(),
		new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(ActivityResult result) {
				AppUtils.showMessageDialog(SettingActivity.this, getString(R.string.thank_you_for_feedback));
			}
		});


	@SuppressLint("SetTextI18n")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		getWindow().setStatusBarColor(getColor(R.color.map_view_color));
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

		ImageView back_btn = findViewById(R.id.left_button);
		back_btn.setOnClickListener(backClickListener);

		((TextView) findViewById(R.id.row_1_title)).setText(getString(R.string.private_policy_name));
		// Sharing one listener makes the row and its arrow button behave the same; clickListener
		// is then reassigned for each row.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, PreviewWebInfo.class);
				intent.putExtra("webAddr", "file:///android_asset/31.html");
				intent.putExtra("showType", 0);
				startActivity(intent);
			}
		};
		ViewGroup sub_menu_row_1 = (ViewGroup) findViewById(R.id.row_1_name);
		sub_menu_row_1.setOnClickListener(clickListener);
		Button button = (Button) findViewById(R.id.next_btn_row_1);
		button.setOnClickListener(clickListener);

		((TextView) findViewById(R.id.row_2_title)).setText(getString(R.string.user_service_name));
		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, PreviewWebInfo.class);
				intent.putExtra("webAddr", "file:///android_asset/22.html");
				intent.putExtra("showType", 0);
				startActivity(intent);
			}
		};
		ViewGroup sub_menu_row_2 = (ViewGroup) findViewById(R.id.row_2_name);
		sub_menu_row_2.setOnClickListener(clickListener);
		button = (Button) findViewById(R.id.next_btn_row_2);
		button.setOnClickListener(clickListener);

		((TextView) findViewById(R.id.row_3_title)).setText(getString(R.string.background_setting_problem_text));
		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, PreviewWebInfo.class);
				// The asset name comes from a string resource instead of a fixed path.
				intent.putExtra("webAddr", "file:///android_asset/" + getString(R.string.b_setting_file_name));
				intent.putExtra("showType", 0);
				startActivity(intent);
			}
		};
		ViewGroup sub_menu_row_3 = (ViewGroup) findViewById(R.id.row_3_name);
		sub_menu_row_3.setOnClickListener(clickListener);
		button = (Button) findViewById(R.id.next_btn_row_3);
		button.setOnClickListener(clickListener);

		((TextView) findViewById(R.id.row_4_title)).setText(getString( R.string.contact_us_text) + " (" +  "support@mail.example" + ")");
		clickListener = new View.OnClickListener() {
			@SuppressLint({"IntentReset"})
			@Override
			public void onClick(View v) {
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ShareTrack FeedBack");
				// A chooser always starts, even empty, so a missing mail app is checked first.
				if (null == emailIntent.resolveActivity(getPackageManager())) {
					AppUtils.showMessageDialog(SettingActivity.this, getString(R.string.no_mail_box));
					return;
				}
				try {
					// Starts the chooser with no launch options; the catch handles a chooser that
					// cannot start.
					feedbackLauncher.launch(Intent.createChooser(emailIntent, getString(R.string.contact_us_text)), null);
				} catch (android.content.ActivityNotFoundException ex) {
					AppUtils.showMessageDialog(SettingActivity.this, getString(R.string.no_mail_box));
				}
			}
		};
		ViewGroup sub_menu_row_4 = (ViewGroup) findViewById(R.id.row_4_name);
		sub_menu_row_4.setOnClickListener(clickListener);
		button = (Button) findViewById(R.id.next_btn_row_4);
		button.setOnClickListener(clickListener);

		// The usage guide, with its "watch video" button.
		((TextView) findViewById(R.id.row_5_title)).setText(getString(R.string.guide_title));
		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGuide(SettingActivity.this, 1);
			}
		};
		findViewById(R.id.row_5_name).setOnClickListener(clickListener);
		findViewById(R.id.next_btn_row_5).setOnClickListener(clickListener);
	}

	/**
	 * Opens the usage guide (winType 1: text with a "watch video" button, 2: the video only). The guide
	 * plays ue.mp4 from the cache folder, copied there from the app's assets when it is missing.
	 */
	public static void openGuide(android.app.Activity activity, int winType) {
		// The cached copy is kept between calls, so the asset is copied only while the file is
		// missing.
		java.io.File video = new java.io.File(activity.getCacheDir(), "ue.mp4");
		if (!video.exists()) {
			// When the copy fails, the partial file is deleted, so video.exists() is false the
			// next time and the copy is tried again.
			try (java.io.InputStream in = activity.getAssets().open("ue.mp4");
				 java.io.OutputStream out = new java.io.FileOutputStream(video)) {
				byte[] buf = new byte[8192];
				int n;
				// Copies in 8 KB chunks; read returns -1 at the end of the stream, which ends the
				// loop.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} catch (java.io.IOException e) {
				// without the video the guide still opens; its player says it can't play it
				video.delete();
			}
		}
		Intent intent = new Intent(activity, UserGuideActivity.class);
		// Passes the caller's winType under the key "WinType", with a capital W.
		intent.putExtra("WinType", winType);
		activity.startActivity(intent);
	}

	public View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SettingActivity.this.finish();
		}
	};

	@Override
	public void onDestroy() {
		if (null != feedbackLauncher) {
			feedbackLauncher.unregister();
		}
		super.onDestroy();
	}
}
