/*
 * Shows the photo entries of the session's current image note in a swipeable pager, opening on the
 * entry the caller chose. onCreate picks the photo entries out of the media list into photos. It
 * then gives that list to a PhotoPagerAdapter along with the shared loader options. The page
 * listener keeps currentPhoto in step with the page on screen. Each page is inflated when the
 * pager asks for it: a rotated photo is decoded at once and turned, and any other photo loads in
 * the background through the image loader. Both ways out finish with RESULT_OK and an empty
 * intent.
 */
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import app.track.AppGlobals;
import app.track.RecordNote;

import java.util.ArrayList;
import java.util.List;

public class PreviewPhotoSimpleActivity extends AppCompatActivity {
	public ViewPager viewPager;
	public List<RecordNote> photos;
	public RecordNote currentPhoto;
	public DisplayImageOptions displayOptions;

	/**
	 * Ends the same way as the back key, so the caller gets the same result from either exit.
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

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// show the custom view
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setElevation(0.0f);
			actionBar.setCustomView(R.layout.activity_preview_audio_action_bar_custom_view);

			View midTitleView = actionBar.getCustomView();
			TextView ttView = (TextView) midTitleView.findViewById(R.id.mid_title);
			ttView.setText(getString(R.string.preview_photo_nav));

			View nextNavButton = midTitleView.findViewById(R.id.preview_audio_action_bar_100003);
			nextNavButton.setVisibility(View.GONE);
		}

		displayOptions = photoOptions();

		Intent intent = this.getIntent();
		// photoPosition is an index into the full media list of currentImageNote, not into the
		// filtered photos list, and it defaults to 0.
		int photoPosition = intent.getIntExtra("photoPosition", 0);

		photos = new ArrayList<RecordNote>();
		currentPhoto = AppGlobals.session.currentImageNote.media.get(photoPosition);

		for (int i = 0; i < AppGlobals.session.currentImageNote.media.size(); i++) {
			RecordNote r = AppGlobals.session.currentImageNote.media.get(i);
			// Only entries whose mediaType is 0 or 7 become pages, so page numbers can differ from
			// media positions.
			if (0 == r.mediaType || 7 == r.mediaType) {
				photos.add(r);
			}
		}

		viewPager = (ViewPager) findViewById(R.id.photo_pager);
		viewPager.setAdapter(new PhotoPagerAdapter(photos, displayOptions));
		viewPager.addOnPageChangeListener(pageListener);
		// indexOf turns the chosen media entry into its page number. It gives -1 when that entry
		// is not a photo, and ViewPager then opens the first page. This has to come after
		// setAdapter so that there are pages to select.
		viewPager.setCurrentItem(photos.indexOf(currentPhoto));
	}

	public final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int page) {
			PhotoPagerAdapter adapter = (PhotoPagerAdapter) viewPager.getAdapter();
			if (adapter != null) {
				// The adapter's list is the same list object as photos, so the page index picks
				// the matching entry.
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

	/**
	 * The photo loader's options of the media screens (this preview, PreviewPhotoActivity, hand
	 * drawing and the albums).
	 */
	public static DisplayImageOptions photoOptions() {
		// Turns the memory cache on and the disk cache off, and uses one placeholder for an empty
		// uri, a failed load and a load in progress. RGB_565 takes 2 bytes per pixel instead of
		// the 4 of ARGB_8888, and the displayer fades the image in over 3 ms.
		DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
		optionsBuilder.cacheInMemory(true);
		optionsBuilder.cacheOnDisk(false);
		optionsBuilder.showImageForEmptyUri(R.drawable.dangkr_no_picture_small);
		optionsBuilder.showImageOnFail(R.drawable.dangkr_no_picture_small);
		optionsBuilder.showImageOnLoading(R.drawable.dangkr_no_picture_small);
		optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
		optionsBuilder.displayer(new FadeInBitmapDisplayer(3));
		return optionsBuilder.build();
	}

	/**
	 * Each page is a plain inflated view, and that view is also the key object that
	 * instantiateItem returns. This is why isViewFromObject compares identity and destroyItem just
	 * removes the view.
	 */
	public class PhotoPagerAdapter extends PagerAdapter {
		public final DisplayImageOptions options;
		public List<RecordNote> photos;

		public PhotoPagerAdapter(List<RecordNote> pics, DisplayImageOptions options) {
			this.options = options;
			this.photos = pics;

			DisplayMetrics m = new DisplayMetrics();
			PreviewPhotoSimpleActivity.this.getWindowManager().getDefaultDisplay().getMetrics(m);
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		// position none: pages are always recreated
		@Override
		public int getItemPosition(Object object) {
			return -2;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page is inflated with no parent and then added to the container by hand, and the
			// view itself is returned as the page key.
			View view = getLayoutInflater().inflate(R.layout.preview_photo_item_view_pager, null);
			container.addView(view);

			ImageView imageView = (ImageView) view.findViewById(R.id.album_item_image);
			RecordNote photo = photos.get(position);

			// A nonzero imageRotate, in degrees, needs a decoded bitmap to turn. So this path
			// loads the image synchronously on the calling thread instead of through displayImage.
			if (0 != photo.imageRotate) {
				Matrix matrix = new Matrix();
				matrix.setRotate(photo.imageRotate);
				Bitmap originBmp = ImageLoader.getInstance().loadImageSync(photo.mediaUri, options);
				// an unreadable photo leaves the page empty
				if (originBmp == null) {
					return view;
				}
				// Rotates the whole bitmap with filtering off; for example, 90 degrees turns a
				// 400x300 bitmap into 300x400. The source bitmap is recycled once the rotated copy
				// exists.
				Bitmap rotateBmp = Bitmap.createBitmap(originBmp, 0, 0, originBmp.getWidth(), originBmp.getHeight(), matrix, false);
				originBmp.recycle();
				imageView.setImageBitmap(rotateBmp);
			} else {
				// Loads in the background, showing the placeholder until the image arrives and
				// then fading it in as the options set.
				ImageLoader.getInstance().displayImage(photo.mediaUri, new ImageViewAware(imageView), options, null, null);
			}

			return view;
		}
	}

}
