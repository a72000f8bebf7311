package com.nortedex.chenyang.sharetrack;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.track.GlobalState;
import app.track.NoteMediaInfo;

import image.CyBitmapProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the photo entries of the current note's media list. It opens on the entry whose
 * index in the full list arrives as the "photoPosition" extra.
 */
public class PreviewPhotoSimpleActivity extends f.d_2 {
	public ViewPager viewPager;
	public List<NoteMediaInfo> photos;
	public NoteMediaInfo currentPhoto;
	public u7.c_2 displayOptions;

	/**
	 * This exit and the back key both return RESULT_OK with an empty intent, so the caller cannot
	 * tell them apart.
	 */
	public void OnClickedLeftButton(final View v) {
		Intent i = new Intent();
		this.setResult(Activity.RESULT_OK, i);
		finish();
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent();
		this.setResult(Activity.RESULT_OK, i);
		finish();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_photo_simple);

		f.a_2 actionBar = getSupportActionBar();
		if (actionBar != null) {
			// show the custom view
			actionBar.p(16);
			actionBar.q(0.0f);
			actionBar.n(R.layout.activity_preview_audio_action_bar_custom_view);

			View midTitleView = actionBar.d();
			TextView ttView = (TextView) midTitleView.findViewById(R.id.mid_title);
			ttView.setText(getString(R.string.preview_photo_nav));

			View nextNavButton = midTitleView.findViewById(R.id.preview_audio_action_bar_100003);
			nextNavButton.setVisibility(View.GONE);
		}

		u7.c_2.b_2 builder = new u7.c_2.b_2();
		builder.h = true;
		builder.i = false;
		builder.b = R.drawable.dangkr_no_picture_small;
		builder.c = R.drawable.dangkr_no_picture_small;
		builder.a = R.drawable.dangkr_no_picture_small;
		builder.a(Bitmap.Config.RGB_565);
		builder.d(new CyBitmapProcessor(3));
		displayOptions = builder.b();

		Intent intent = this.getIntent();
		int photoPosition = intent.getIntExtra("photoPosition", 0);

		photos = new ArrayList<NoteMediaInfo>();
		// photoPosition indexes the full media list, not the filtered photo list. An index outside
		// that list throws here.
		currentPhoto = GlobalState.current.note.mediaList.get(photoPosition);

		for (int i = 0; i < GlobalState.current.note.mediaList.size(); i++) {
			NoteMediaInfo r = GlobalState.current.note.mediaList.get(i);
			// Only media types 0 and 7 become pages.
			if (0 == r.mediaType || 7 == r.mediaType) {
				photos.add(r);
			}
		}

		viewPager = (ViewPager) findViewById(R.id.photo_pager);
		viewPager.setAdapter(new PhotoPagerAdapter(photos, displayOptions));
		viewPager.b(pageListener);
		// Maps the chosen entry back into the filtered list. For media [video, photo, photo] with
		// photoPosition 2, the pager opens on page 1.
		viewPager.setCurrentItem(photos.indexOf(currentPhoto));
	}

	public final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int page) {
			PhotoPagerAdapter adapter = (PhotoPagerAdapter) viewPager.getAdapter();
			if (adapter != null) {
				// Keeps currentPhoto in step with the page on screen.
				currentPhoto = adapter.photos.get(page);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

	};

	public class PhotoPagerAdapter extends s2.a_2 {
		public final u7.c_2 options;
		public List<NoteMediaInfo> photos;

		public PhotoPagerAdapter(List<NoteMediaInfo> pics, u7.c_2 options) {
			this.options = options;
			this.photos = pics;

			DisplayMetrics m = new DisplayMetrics();
			PreviewPhotoSimpleActivity.this.getWindowManager().getDefaultDisplay().getMetrics(m);
		}

		@Override
		public int b() {
			return photos.size();
		}

		@Override
		public boolean e(View view, Object object) {
			return view == object;
		}

		@Override
		public void a(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		// position none: pages are always recreated
		@Override
		public int c(Object object) {
			return -2;
		}

		@Override
		public Object d(ViewGroup container, int position) {
			// The page is inflated without a parent and added by hand, so removing it from the
			// container is the only cleanup.
			View view = getLayoutInflater().inflate(R.layout.preview_photo_item_view_pager, null);
			container.addView(view);

			ImageView imageView = (ImageView) view.findViewById(R.id.album_item_image);
			NoteMediaInfo photo = photos.get(position);

			// Rotated photos are fetched as a bitmap and turned here. Unrotated ones are handed to
			// the loader with the view as target.
			if (0 != photo.imageRotate) {
				Matrix matrix = new Matrix();
				matrix.setRotate(photo.imageRotate);
				Bitmap originBmp = u7.d_2.d().f(photo.mediaUri, options);
				Bitmap rotateBmp = Bitmap.createBitmap(originBmp, 0, 0, originBmp.getWidth(), originBmp.getHeight(), matrix, false);
				originBmp.recycle();
				imageView.setImageBitmap(rotateBmp);
			} else {
				u7.d_2.d().b(photo.mediaUri, new z7.b_2(imageView), options, null, null);
			}

			return view;
		}
	}

}
