/*
 * Feeds a grid of square thumbnails, one per RecordNote in notes, sized from the screen width.
 * getView recycles cells through ViewHolder and loads pictures with Universal Image Loader. Audio
 * items (mediaType 2) show a fixed voice icon, and only video items (mediaType 1) show a play
 * button. A click on a thumbnail or play button reads the cell's position from the view tag. It
 * looks up that index in the current note of the activity's current page, not in notes, and opens
 * a photo, video or audio activity by that item's media type. notes must be assigned before the
 * adapter is used.
 */
package app.track;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortedex.chenyang.sharetrack.CutAudioActivity;
import com.nortedex.chenyang.sharetrack.CutVideoActivity;
import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.PreviewPhotoActivity;
import com.nortedex.chenyang.sharetrack.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.List;

public class NoteAdapter extends BaseAdapter {
    /**
     * getCount, getItem and getView read this list directly, so it must be set before the adapter
     * is attached to a view.
     */
    public List<RecordNote> notes;
    public final LayoutInflater inflater;

    public final MainActivity activity;

    /**
     * Computed once in the constructor; later used both as the cell's layout size and as the
     * decode target size passed to the image loader.
     */
    public int itemWidth;
    public int itemHeight;

    public NoteAdapter(Context context, MainActivity act) {
        this.inflater = LayoutInflater.from(context);
        this.activity = act;

        DisplayMetrics outMetrics = new DisplayMetrics();
        // Fills outMetrics with the display size in pixels. Next, a 43 dp margin in pixels is
        // subtracted from the width and the rest is split into three equal cells. For example, if
        // the margin comes to 129 px, a 1080 px screen gives (1080 - 129) / 3 = 317 px per side,
        // and integer division drops the remainder.
        act.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // width = height
        itemHeight = itemWidth = (outMetrics.widthPixels - AppUtils.dpToPx(act, 43.0F)) / 3;
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public Object getItem(int position) {
        return notes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and change when items are
        // inserted or removed.
        return position;
    }

    // item
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        RecordNote note = notes.get(position);

        // Only a freshly inflated cell looks up its views and gets a listener; the holder is kept
        // in the view's tag so a recycled cell skips the lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(
                    R.layout.video_list_item_image_view, null);
            holder.thumbnail = (ImageView) convertView
                    .findViewById(R.id.list_note_item_thumnail);
            Button selectButton = (Button) convertView
                    .findViewById(R.id.list_note_item_select_button);
            holder.playButton = (Button) convertView
                    .findViewById(R.id.list_note_play_btn);
            TextView timeView = (TextView) convertView
                    .findViewById(R.id.list_note_item_time);

            convertView.setTag(holder);

            // listener
            View.OnClickListener selectButtonOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getView sets the tag to the bound position on each bind; a view that has
                    // never been bound has no tag and the click is dropped.
                    if (v.getTag() == null) {
                        return;
                    }
                    Integer val = (Integer) v.getTag();
                    // -1 matches none of the branches below, so an unresolved type ends in the
                    // final return.
                    int mediaType = -1;
                    // Page 2 resolves the index against the map tab's current note and page 3
                    // against the detail tab's; on any other page clicks are ignored. The index is checked
                    // against that marker's notes, not this adapter's list.
                    int pageNum = NoteAdapter.this.activity.currentPage;
                    if (2 == pageNum) {
                        if (AppGlobals.mapState.currentNote == null) {
                            return;
                        }
                        if (val < 0
                                || val >= AppGlobals.mapState.currentNote.mediaItems.size()) {
                            return;
                        }
                        mediaType = AppGlobals.mapState.currentNote.mediaItems
                                .get(val).mediaType;
                    } else if (3 == pageNum) {
                        if (AppGlobals.session.currentNote == null) {
                            return;
                        }
                        if (val < 0
                                || val >= AppGlobals.session.currentNote.mediaItems.size()) {
                            return;
                        }
                        mediaType = AppGlobals.session.currentNote.mediaItems
                                .get(val).mediaType;
                    } else {
                        return;
                    }
                    Intent intent = null;
                    // Video and audio start their activities at once with their own extra key and
                    // return; image (0) and type 7 fall through to share the photoPosition extra
                    // below.
                    if (mediaType == 0) {
                        // image
                        intent = new Intent(
                                NoteAdapter.this.activity,
                                PreviewPhotoActivity.class);
                    } else if (1 == mediaType) {
                        // video
                        intent = new Intent(
                                NoteAdapter.this.activity,
                                CutVideoActivity.class);
                        intent.putExtra("videoPosition",
                                val);
                        NoteAdapter.this.activity.startActivity(intent);
                        return;
                    } else if (2 == mediaType) {
                        // audio
                        intent = new Intent(
                                NoteAdapter.this.activity,
                                CutAudioActivity.class);
                        intent.putExtra("voicePosition",
                                val);
                        NoteAdapter.this.activity.startActivity(intent);
                        return;
                    } else if (7 == mediaType) {
                        intent = new Intent(
                                NoteAdapter.this.activity,
                                PreviewPhotoActivity.class);
                    } else {
                        return;
                    }
                    // Only types 0 and 7 reach this point, and both pass the tapped index under
                    // the same key.
                    intent.putExtra("photoPosition", val);
                    NoteAdapter.this.activity.startActivity(intent);
                }
            };
            // This one listener object serves both views and is created only when the cell is
            // first inflated, so it must take the index from the clicked view's tag; a captured
            // position would go stale once the cell is recycled.
            holder.thumbnail.setOnClickListener(selectButtonOnClick);
            holder.playButton.setOnClickListener(selectButtonOnClick);
        } else {
            // A recycled cell reuses its holder and the listener it already has; only the bound
            // values below change.
            holder = (ViewHolder) convertView.getTag();
        }
        // modify UI values
        ViewGroup.LayoutParams params  = holder.thumbnail.getLayoutParams();
        // The size is reapplied on every bind, which keeps each cell square at the size computed
        // in the constructor.
        params.height = itemHeight;
        params.width = itemWidth;
        holder.thumbnail.setLayoutParams(params);
        // The tag is refreshed on each bind so that a click on a recycled cell resolves to the
        // item it now shows.
        holder.thumbnail.setTag(position);
        // if audio, show different icon
        if (2 == note.mediaType) {
            // a recycled cell drops the picture (and a load still on its way) it showed before
            ImageLoader.getInstance().cancelDisplayTask(holder.thumbnail);
            holder.thumbnail.setImageDrawable(null);
            // A previous item may have left a rotation on this view; the voice icon is always
            // drawn upright.
            holder.thumbnail.setRotation(0);
            // The icon is set as the background because the foreground drawable was just cleared.
            holder.thumbnail
                    .setBackgroundResource(R.drawable.p400_voice_icon);
        } else {
            // This background stays in place behind whatever image the loader later sets as the
            // foreground.
            holder.thumbnail.setBackgroundResource(R.drawable.dangkr_no_picture_small);
            String uri = null;
            // Below API 29, rotation and the mediaUri swap apply only when thumbUri is non-empty;
            // otherwise thumbUri is passed on as is, unrotated. From API 29 on, photo types always load
            // mediaUri.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                uri = note.thumbUri;
                // Resets any angle left by a previous item, since a note with an empty thumbUri
                // skips the rotation below.
                holder.thumbnail.setRotation(0);
                if (!TextUtils.isEmpty(uri)) {
                    holder.thumbnail.setRotation(note.imageRotate);
                    if (note.mediaType == 0 || 7 == note.mediaType) {
                        uri = note.mediaUri;
                    } else {
                        uri = note.thumbUri;
                    }
                }
                // The ImageSize of one cell lets the loader decode a bitmap no larger than the
                // cell; the display options come from the activity, and no loading or progress
                // listener is given.
                ImageLoader.getInstance().displayImage(uri,
                        new ImageViewAware(holder.thumbnail), activity.thumbnailOptions,
                        new ImageSize(itemWidth, itemHeight), null,
                        null);
            }
            else {
                // No emptiness check here: the rotation is always applied, and an empty or
                // placeholder URI is handed to the loader as is.
                holder.thumbnail.setRotation(note.imageRotate);
                if (note.mediaType == 0 || 7 == note.mediaType) {
                    uri = note.mediaUri;
                } else {
                    uri = note.thumbUri;
                }
                ImageLoader.getInstance().displayImage(uri,
                        new ImageViewAware(holder.thumbnail), activity.thumbnailOptions,
                        new ImageSize(itemWidth, itemHeight), null,
                        null);
            }
        }

        // Only video cells show the play button, and its tag is set only then, so a hidden button
        // keeps whatever tag it had but cannot be clicked while GONE.
        if (1 == note.mediaType) {
            holder.playButton.setVisibility(View.VISIBLE);
            holder.playButton.setTag(position);
        } else {
            holder.playButton.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Holds the two views that getView changes on every bind, stored in the cell's tag.
     */
    public static class ViewHolder {
        public ImageView thumbnail;
        public Button playButton;
    }

}
