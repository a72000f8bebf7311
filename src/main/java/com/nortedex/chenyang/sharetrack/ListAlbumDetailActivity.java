/*
 * Shows one album of AppGlobals.mediaLibrary as a grid. It keeps the library's shared
 * selectedItems list in step with each item's selected flag, so ticks made here survive across
 * albums and reach MainActivity.addSelectedMedia. onCreate loads the album and restores its ticks
 * from the selection, toggle changes one item, and OK and back end the screen with a result for
 * the album list.
 */
package com.nortedex.chenyang.sharetrack;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import app.track.AppGlobals;
import app.track.PreviewVideoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The items of one album (extra "PhotoFolder"; photos when "MediaType" is 1, else videos), newest
 * first. Tapping an item ticks or unticks it (MediaItem.selected) in MediaLibrary.selectedItems;
 * long-pressing a video plays it (PreviewVideoActivity). OK returns RESULT_OK when something is
 * ticked, which closes the album list too and lets the note take the selection; back unticks this
 * album's items and returns RESULT_CANCELED.
 */
public class ListAlbumDetailActivity extends AppCompatActivity {
    public String folderName;
    public int mediaType;
    /**
     * Starts empty, so the grid and its adapter still work when the library or the folder name is
     * missing.
     */
    public List<MediaLibrary.MediaItem> items = new ArrayList<>();
    public GridView grid;
    public ItemAdapter adapter;
    public DisplayImageOptions displayOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_album_detail);

        Intent intent = getIntent();
        folderName = intent.getStringExtra("PhotoFolder");
        // A missing MediaType gives 0, which lists videos, because only 1 selects photos.
        mediaType = intent.getIntExtra("MediaType", 0);

        PlayerActivity.titleBar(this, null == folderName ? getString(R.string.album_detail_nav) : folderName, true);

        MediaLibrary library = AppGlobals.mediaLibrary;
        if (null != library && null != folderName) {
            List<MediaLibrary.MediaItem> album = 1 == mediaType ? library.getPhotosInBucket(folderName)
                    : library.getVideosInBucket(folderName);
            if (null != album) {
                // A null album keeps the empty list.
                items = album;
            }
            for (MediaLibrary.MediaItem item : items) {
                // Each item already in the shared selection shows as ticked; the grid draws from
                // this flag, not from the selection list.
                item.selected = library.selectedItems.contains(item);
            }
        }

        displayOptions = PreviewPhotoSimpleActivity.photoOptions();

        grid = findViewById(R.id.album_detail_grid);
        adapter = new ItemAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(position);
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MediaLibrary.MediaItem item = items.get(position);
                // Only typeCode 1 items are played; for any other item the long-press is not
                // consumed.
                if (1 != item.typeCode) {
                    return false;
                }
                Intent play = new Intent(ListAlbumDetailActivity.this, PreviewVideoActivity.class);
                // item.id is the media's URI string, the same value addSelectedMedia stores as
                // mediaUri.
                play.putExtra("VideoUri", item.id);
                startActivity(play);
                return true;
            }
        });
        showCount();
    }

    /**
     * Ticks or unticks an item in the library's selection.
     */
    public void toggle(int position) {
        MediaLibrary library = AppGlobals.mediaLibrary;
        MediaLibrary.MediaItem item = items.get(position);
        // position indexes items directly, because getItemId returns the position. The flag flips
        // first and the shared list follows it: the item is added once when ticked and removed
        // when unticked, so this method never puts an item in twice.
        item.selected = !item.selected;
        if (item.selected) {
            if (!library.selectedItems.contains(item)) {
                library.selectedItems.add(item);
            }
        } else {
            library.selectedItems.remove(item);
        }
        // Redraws the check boxes; the count below follows the new state.
        adapter.notifyDataSetChanged();
        showCount();
    }

    public void showCount() {
        // Counts the whole selection, including ticks from other albums: 2 here plus 3 elsewhere
        // shows 5.
        int count = null == AppGlobals.mediaLibrary ? 0 : AppGlobals.mediaLibrary.selectedItems.size();
        ((TextView) findViewById(R.id.album_detail_count)).setText(getString(R.string.album_detail_selected, count));
    }

    public void OnClickedRightButton(View view) {
        // With nothing ticked in any album, OK acts like back and returns RESULT_CANCELED.
        if (null == AppGlobals.mediaLibrary || AppGlobals.mediaLibrary.selectedItems.isEmpty()) {
            OnClickedLeftButton(view);
            return;
        }
        setResult(RESULT_OK, new Intent());
        finish();
    }

    public void OnClickedLeftButton(View view) {
        if (null != AppGlobals.mediaLibrary) {
            // Only this album's items are unticked; ticks made in other albums stay in the
            // selection.
            for (MediaLibrary.MediaItem item : items) {
                item.selected = false;
                AppGlobals.mediaLibrary.selectedItems.remove(item);
            }
        }
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path, so leaving by back always drops this album's ticks.
        OnClickedLeftButton(null);
    }

    public class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, and the listeners index items with the position directly.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field below is set again on each bind.
            if (null == convertView) {
                convertView = LayoutInflater.from(ListAlbumDetailActivity.this)
                        .inflate(R.layout.list_album_detail_item, parent, false);
            }
            MediaLibrary.MediaItem item = items.get(position);
            ImageView image = convertView.findViewById(R.id.album_detail_image);
            CheckBox check = convertView.findViewById(R.id.album_detail_check);
            // Set on every bind because a recycled row keeps the previous item's tick.
            check.setChecked(item.selected);
            // orientation is applied to the thumbnail view as a rotation in degrees.
            image.setRotation(item.orientation);
            // the thumbnail's file when it is readable (its URI in bucketName), else the media itself
            boolean thumbReadable = null != item.thumbPath && new File(item.thumbPath).canRead();
            // The thumbnail URI is used only when thumbPath can be read and thumbUri exists;
            // otherwise the media's own URI in id is loaded.
            String uri = thumbReadable && null != item.thumbUri ? item.thumbUri : item.id;
            // Decodes for a 160 by 160 target with the shared photo options, with no loading or
            // progress listeners.
            ImageLoader.getInstance().displayImage(uri, new ImageViewAware(image), displayOptions,
                    new ImageSize(160, 160), null, null);
            return convertView;
        }
    }
}
