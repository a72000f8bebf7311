/*
 * Shows the device's photo or video albums as a list and opens the one the user picks. onCreate
 * reads MediaType (1 for photos, anything else for videos), shows a loading indicator and starts a
 * thread. That thread clears the shared selection and waits while AppGlobals.mediaLibrary.scanned
 * is true; then, on the UI thread, it hides the indicator and installs an AlbumAdapter over the
 * matching bucket map. The adapter's constructor fills the outer folderNames field in size order,
 * and the item click listener reads that same list to choose the folder passed to
 * ListAlbumDetailActivity. A RESULT_OK from the detail screen finishes this activity as well; back
 * and the left button finish with RESULT_CANCELED.
 */
package com.nortedex.chenyang.sharetrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import app.track.AppUtils;
import app.track.AppGlobals;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ListAlbumActivity extends AppCompatActivity {

    public ListView albumList;
    /**
     * Album names in display order. This stays null until an AlbumAdapter is built, and each new
     * adapter replaces it.
     */
    public List<String> folderNames;
    /**
     * 1 selects photos; every other value, including the default 0, selects videos.
     */
    public int mediaType;

    /**
     * Registered as field initializers, so registration happens before the activity starts, as the
     * Activity Result API requires. A detail screen that returns RESULT_OK closes this list too,
     * without this activity setting a result of its own.
     */
    public final ActivityResultLauncher<Intent> photoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        finish();
                    }
                }
            });
    /**
     * Same handling as photoLauncher, used when mediaType is not 1.
     */
    public final ActivityResultLauncher<Intent> videoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        finish();
                    }
                }
            });

    public void OnClickedLeftButton(View view) {
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED,returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED,returnIntent);
        finish();
    }

    /**
     * Does nothing; onCreate hides the right button.
     */
    public void OnClickedRightButton(View view) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_album);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.activity_action_bar_custom_view);
            View customView = actionBar.getCustomView();

            TextView title = customView.findViewById(R.id.mid_title);
            title.setText(getString(R.string.list_album_nav));

            actionBar.setElevation(0);

            View rightButton = customView.findViewById(R.id.right_button);
            rightButton.setVisibility(View.GONE);
        }

        Intent intent = getIntent();

        // getInt returns 0 for a missing key, so a missing bundle and a missing MediaType both
        // lead to videos.
        mediaType = intent.getExtras() == null ? 0 : intent.getExtras().getInt("MediaType");

        albumList = findViewById(R.id.local_album_list);
        ImageView progressImage = findViewById(R.id.progress_image);
        ViewGroup container = findViewById(R.id.list_album_100000);

        // Without an action bar, the method stops here: no loading indicator, no background
        // thread, no adapter and no click listener.
        actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        AppUtils.showLoading(
                this,
                progressImage,
                container,
                actionBar.getCustomView().findViewById(R.id.action_bar_custom10001),
                actionBar.getCustomView().findViewById(R.id.right_button)
        );

        // The same custom-bar view that was passed to showLoading is enabled again afterwards.
        View nav = actionBar.getCustomView().findViewById(R.id.action_bar_custom10001);
        nav.setEnabled(true);

        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Runs before the wait, so selections left over from an earlier screen are dropped
                // even while the library is still busy.
                AppGlobals.mediaLibrary.selectedItems.clear();

                // wait until the media library has finished loading
                while (AppGlobals.mediaLibrary.scanned == true) {
                    try {
                        // Polls every 500 ms. An interrupt is swallowed, and the loop simply
                        // checks again.
                        Thread.sleep(500);
                    } catch (Exception e) {}
                }


                // Views may only be touched on the main thread, so the finished result is handed
                // back there.
                runOnUiThread(new Runnable() {
                    public void run() {

                        ImageView pImg = findViewById(R.id.progress_image);
                        ViewGroup sContainer = findViewById(R.id.list_album_100000);

                        ActionBar aBar = getSupportActionBar();
                        if (aBar == null) {
                            return;
                        }
                        AppUtils.hideLoading(
                                ListAlbumActivity.this,
                                pImg,
                                sContainer,
                                aBar.getCustomView().findViewById(R.id.action_bar_custom10001),
                                aBar.getCustomView().findViewById(R.id.right_button)
                        );

                        // The adapter gets the same map that AlbumAdapter's comparator reads, so
                        // the sort order and the displayed counts agree.
                        if (1 == mediaType) {
                            albumList.setAdapter(new AlbumAdapter(ListAlbumActivity.this, AppGlobals.mediaLibrary.photosByBucket));
                        } else {
                            albumList.setAdapter(new AlbumAdapter(ListAlbumActivity.this, AppGlobals.mediaLibrary.videosByBucket));
                        }

                        // The list is made visible only once it has an adapter.
                        albumList.setVisibility(View.VISIBLE);

                    }
                });
            }
        });
        thread.start();

        albumList.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                Intent intent = new Intent(ListAlbumActivity.this, ListAlbumDetailActivity.class);
                // The position indexes folderNames, which the current adapter sorted into row
                // order, so it names the album that was tapped.
                intent.putExtra("PhotoFolder", folderNames.get(position));
                intent.putExtra("MediaType", mediaType);
                if (mediaType == 1) {
                    photoLauncher.launch(intent, null);
                } else {
                    videoLauncher.launch(intent, null);
                }
            }
        } );

    }

    @Override
    public void onDestroy() {
        // Releases both result callbacks as the activity is destroyed.
        videoLauncher.unregister();
        photoLauncher.unregister();
        super.onDestroy();
    }

    /**
     * An inner class rather than a static one, because it writes the activity's folderNames, reads
     * mediaType and calls getWindowManager.
     */
    public class AlbumAdapter extends BaseAdapter {

        public final Map<String, List<MediaLibrary.MediaItem>> albums;
        public final Context context;
        public final DisplayImageOptions imageOptions;
        public final DisplayMetrics metrics;

        public AlbumAdapter(Context c, Map<String, List<MediaLibrary.MediaItem>> albums) {
            this.albums = albums;
            this.context = c;
            folderNames = new ArrayList<>();

            // display options for the album thumbnails
            imageOptions = PreviewPhotoSimpleActivity.photoOptions();
            // Collects every key, so folderNames and albums have the same size, which getCount and
            // getView rely on.
            for (Map.Entry<String, List<MediaLibrary.MediaItem>> mediaItem : albums.entrySet()) {
                String bucketName = mediaItem.getKey();
                folderNames.add(bucketName);
            }
            // largest albums first
            folderNames.sort(new Comparator() {
                public int compare(Object o1, Object o2) {
                    String s1 = (String) o1;
                    String s2 = (String) o2;
                    Integer s1Size;
                    Integer s2Size;
                    if (mediaType == 1) {
                        s1Size = AppGlobals.mediaLibrary.photosByBucket.get(s1).size();
                        s2Size = AppGlobals.mediaLibrary.photosByBucket.get(s2).size();
                    } else {
                        s1Size = AppGlobals.mediaLibrary.videosByBucket.get(s1).size();
                        s2Size = AppGlobals.mediaLibrary.videosByBucket.get(s2).size();
                    }
                    return s2Size.compareTo(s1Size);
                }
            });
            // Screen metrics are read once here and later bound the thumbnail decode size.
            metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        @Override
        public int getCount() {
            // Counts map entries. Because folderNames holds one name per entry, every position
            // from 0 to getCount()-1 is a valid index into it.
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the media list of the album at this position, not its name.
            return albums.get(folderNames.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint({"SetTextI18n", "InflateParams"})
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A row view is reused when it carries a ViewHolder tag, so inflation and view lookups
            // happen only for new rows.
            if (convertView == null || convertView.getTag() == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.list_album_item, null);

                holder.thumbnail = convertView.findViewById(R.id.imageView);
                holder.title = convertView.findViewById(R.id.textview);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            String key = folderNames.get(position);
            List<MediaLibrary.MediaItem> mediaItems = albums.get(key);

            if (mediaItems != null) {
                String folderName = key;
                // The title shows the name and the count: an album "Camera" with 12 items becomes
                // "Camera(12)".
                holder.title.setText(folderName + "(" + mediaItems.size() + ")");

                // Empty albums get a title but no image load.
                if (mediaItems.size() > 0) {
                    boolean exists;
                    // mimeType is the thumbnail's file and bucketName its URI (see
                    // MediaLibrary.MediaItem): a readable thumbnail is shown, otherwise the media's
                    // own URI (id).
                    String thumbnailPath = mediaItems.get(0).thumbPath;
                    // A null path, an unreadable file or a SecurityException all fall back to the
                    // item's id as the image URI.
                    try {
                        if (thumbnailPath != null) exists = new File(thumbnailPath).canRead();
                        else exists = false;
                    } catch (SecurityException e) {
                        exists = false;
                    }
                    String imageUri = exists ? mediaItems.get(0).thumbUri : mediaItems.get(0).id;
                    // Only the first item supplies the thumbnail, rotated by that item's
                    // orientation.
                    holder.thumbnail.setRotation(mediaItems.get(0).orientation);

                    // The decode target is a quarter of the screen in each direction: a 1080 x
                    // 1920 screen gives 270 x 480.
                    ImageLoader.getInstance().displayImage(imageUri, new ImageViewAware(holder.thumbnail), imageOptions, new ImageSize(metrics.widthPixels / 4, metrics.heightPixels / 4), null, null);
                }
            }
            return convertView;
        }

        /**
         * Holds a row's two child views, so getView skips findViewById when a row is reused.
         */
        public class ViewHolder {

            public ImageView thumbnail;
            public TextView title;

            ViewHolder() {}

        }

    }

}
