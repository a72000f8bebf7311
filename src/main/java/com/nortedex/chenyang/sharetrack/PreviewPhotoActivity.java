/*
 * Pages through the photos of the note the main screen shows and lets the user draw on the one
 * being shown. The shown note's media list is read once in onCreate and kept by reference.
 * refreshPages filters that list into photos and rebuilds the pager, and it runs both at start and
 * after a drawing is saved. The pager's page listener and startDrawing share currentPhoto, which
 * is looked up by indexOf in both lists. The order matters: viewPager and mediaList must be set
 * before refreshPages runs.
 */
package com.nortedex.chenyang.sharetrack;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import app.track.AppGlobals;
import app.track.RecordNote;
import app.track.TrackMarkerData;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the photos (media types 0 and 7) of the note the main screen shows, starting at the
 * "photoPosition" extra, an index into the note's whole media list (NoteAdapter). The hand-draw button
 * opens HandDrawActivity on the photo shown; a saved drawing replaces that photo in the note (type 7),
 * so the pages and the note's grid are redrawn when it comes back.
 */
public class PreviewPhotoActivity extends AppCompatActivity {
    public ViewPager viewPager;
    // the note's whole media list, and the photos of it that are paged
    public ArrayList<RecordNote> mediaList;
    /**
     * Replaced, never cleared, on each refresh; the adapter reads this field, so it always sees
     * the latest list.
     */
    public List<RecordNote> photos = new ArrayList<>();
    /**
     * Starts as the entry at photoPosition in the whole media list, then follows the selected
     * page.
     */
    public RecordNote currentPhoto;
    /**
     * The same options serve both the synchronous rotated load and the asynchronous display.
     */
    public DisplayImageOptions displayOptions;
    // true once a drawing was saved into the note
    public boolean drawn = false;

    /**
     * Registered as a field initializer, so it is in place before the activity starts, as the
     * result API requires.
     */
    public final ActivityResultLauncher<Intent> drawLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
                // A cancelled or failed drawing leaves the pages and the note untouched.
                if (result.getResultCode() == RESULT_OK) {
                    drawn = true;
                    // Rereads mediaList, which is the note's own list, so a photo replaced there
                    // shows at once.
                    refreshPages();
                    if (null != AppGlobals.mainActivity) {
                        AppGlobals.mainActivity.refreshFragmentViews();
                    }
                }
            });

    /**
     * The note the main screen shows, picked as NoteAdapter picks it: page 2 the map tab's current
     * note, page 3 the track detail tab's. Null on any other page or without a note.
     */
    public static TrackMarkerData shownNote() {
        // Without a main activity the page counts as 0, so no note is chosen.
        int page = null == AppGlobals.mainActivity ? 0 : AppGlobals.mainActivity.currentPage;
        return 2 == page ? AppGlobals.mapState.currentNote : 3 == page ? AppGlobals.session.currentNote : null;
    }

    /**
     * The media list of shownNote(), or null.
     */
    public static ArrayList<RecordNote> noteMedia() {
        TrackMarkerData note = shownNote();
        return null == note ? null : note.mediaItems;
    }

    public void OnClickedLeftButton(View v) {
        // Always answers RESULT_OK with an empty intent, whether or not anything was drawn.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    public void OnClickedRightButton(View v) {
    }

    @Override
    public void onBackPressed() {
        // Back takes the same exit as the left button.
        OnClickedLeftButton(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_photo);

        PlayerActivity.titleBar(this, getString(R.string.preview_photo_nav), false);

        displayOptions = PreviewPhotoSimpleActivity.photoOptions();

        mediaList = noteMedia();
        // With no extra, paging starts at the first media entry.
        int photoPosition = getIntent().getIntExtra("photoPosition", 0);
        // Without the note, or with an index outside its media, there is nothing to show.
        if (null == mediaList || photoPosition < 0 || photoPosition >= mediaList.size()) {
            finish();
            return;
        }
        // If this entry is not a photo (for example an audio item), it is not among the pages;
        // indexOf gives -1 and refreshPages falls back to page 0.
        currentPhoto = mediaList.get(photoPosition);

        viewPager = findViewById(R.id.photo_pager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                // Guards against a page event arriving while the photo list is being swapped.
                if (page >= 0 && page < photos.size()) {
                    currentPhoto = photos.get(page);
                }
                showIndex();
            }
        });
        findViewById(R.id.hand_draw_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDrawing();
            }
        });
        // Must come after viewPager and mediaList are set, since it reads both.
        refreshPages();
    }

    /**
     * Rebuilds the pages from the note's media (a drawing may have changed a photo) and shows
     * currentPhoto.
     */
    public void refreshPages() {
        photos = new ArrayList<>();
        for (RecordNote r : mediaList) {
            if (0 == r.mediaType || 7 == r.mediaType) {
                photos.add(r);
            }
        }
        // A fresh adapter each time, so the pager asks again for every page.
        viewPager.setAdapter(new PhotoPagerAdapter());
        // Math.max turns a -1 from a currentPhoto that is not among the photos into the first
        // page.
        viewPager.setCurrentItem(Math.max(0, photos.indexOf(currentPhoto)));
        showIndex();
    }

    public void showIndex() {
        TextView index = findViewById(R.id.photo_index);
        // One-based position: the third of five photos shows 3 and 5.
        index.setText(getString(R.string.photo_index_text, photos.indexOf(currentPhoto) + 1, photos.size()));
    }

    /**
     * HandDrawActivity finds the photo by its index in the note's whole media list.
     */
    public void startDrawing() {
        if (null == currentPhoto) {
            return;
        }
        Intent intent = new Intent(this, HandDrawActivity.class);
        // The index is in the whole media list, not in photos: with media [audio, photo, photo],
        // the second photo is page 1 but index 2.
        intent.putExtra("currentPhotoIndex", mediaList.indexOf(currentPhoto));
        drawLauncher.launch(intent);
    }

    @Override
    public void onDestroy() {
        // Releases the launcher's callback before the activity goes away.
        drawLauncher.unregister();
        super.onDestroy();
    }

    public class PhotoPagerAdapter extends PagerAdapter {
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

        @Override
        public int getItemPosition(Object object) {
            // Tells the pager that no old page is still valid, so it rebuilds pages instead of
            // reusing a view that shows an older photo.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getLayoutInflater().inflate(R.layout.preview_photo_item_view_pager, container, false);
            // The view is attached here because inflate was told not to attach it; the same view
            // is the key that isViewFromObject compares.
            container.addView(view);
            ImageView imageView = view.findViewById(R.id.album_item_image);
            RecordNote photo = photos.get(position);
            // A rotated photo is turned here; a drawn one (type 7) is saved upright with rotation 0.
            if (0 != photo.imageRotate) {
                // Loaded synchronously so the bitmap can be turned before it is shown; if loading
                // fails, the page stays blank.
                Bitmap origin = ImageLoader.getInstance().loadImageSync(photo.mediaUri, displayOptions);
                if (origin != null) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(photo.imageRotate);
                    // Creates a new bitmap turned by imageRotate degrees, without filtering.
                    imageView.setImageBitmap(Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, false));
                }
            } else {
                // An unturned photo is loaded in the background straight into the ImageView.
                ImageLoader.getInstance().displayImage(photo.mediaUri, new ImageViewAware(imageView), displayOptions, null, null);
            }
            return view;
        }
    }
}
