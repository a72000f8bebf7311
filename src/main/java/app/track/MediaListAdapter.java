/*
 * Shows a list of RecordNote items as square thumbnail cells and opens a preview when a cell is
 * tapped. The constructor works out the cell side once from the screen width. getView then builds
 * or reuses a cell through MediaViewHolder, loads its image with ImageLoader and shows the play
 * button only for video items. The click listener does not read this adapter's items. It indexes
 * AppGlobals.session.currentImageNote.media by the position stored in the tapped view's tag.
 * Callers must set items before the list asks for rows, because getCount reads it directly.
 */
package app.track;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nortedex.chenyang.sharetrack.PreviewPhotoSimpleActivity;
import com.nortedex.chenyang.sharetrack.PreviewVideoSimpleActivity;
import com.nortedex.chenyang.sharetrack.R;

import java.util.List;

public class MediaListAdapter extends BaseAdapter {

    public final android.view.LayoutInflater inflater;

    public final MainActivity activity;

    /**
     * Assigned by the caller after construction. getCount and getView read it without a null
     * check.
     */
    public List<RecordNote> items;

    /**
     * Both sides come from the same value, so every thumbnail cell is square.
     */
    public int itemHeight;
    public int itemWidth;

    public MediaListAdapter(Context context, MainActivity activity) {
        inflater = LayoutInflater.from(context);
        this.activity = activity;

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The adapter removes 43dp from the screen width and splits the rest three ways with
        // integer division. For example, if the width is 1080px and dpToPx returns 129, the space
        // is 951 and each side is 317px.
        int width = dm.widthPixels - AppUtils.dpToPx(activity, 43.0F);
        itemHeight = width / 3;
        itemWidth = width / 3;
    }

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
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        MediaViewHolder holder;
        // The item is read before the cell is built or reused, because the bind code below needs
        // it in both cases.
        RecordNote item = items.get(position);

        if (view == null) {
            holder = new MediaViewHolder();

            // The layout is inflated with no parent, so the thumbnail's size is set explicitly
            // further down instead of coming from parent layout params.
            view = inflater.inflate(R.layout.video_list_item_image_view, null);

            holder.thumbnail = view.findViewById(R.id.list_note_item_thumnail);
            Button delBtn = view.findViewById(R.id.list_note_item_select_button);
            holder.playButton = view.findViewById(R.id.list_note_play_btn);
            TextView timeText = view.findViewById(R.id.list_note_item_time);

            // The holder is kept on the root view and read back when the cell is reused.
            view.setTag(holder);

            // One listener is made per inflated cell and shared by the thumbnail and the play
            // button. It reads the position from the tapped view's tag at click time, so a reused
            // cell acts on the row it was last bound to.
            View.OnClickListener li = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() != null) {
                        // This Integer tag is set on every bind, on the thumbnail and on the play
                        // button of video rows.
                        Integer position = (Integer) view.getTag();
                        if (AppGlobals.session.currentImageNote != null) {
                            // The position is checked against the photo marker shown, whose list
                            // the previews page through. Taps are ignored when there is none or the
                            // index is out of range.
                            if (position >= 0 && position < AppGlobals.session.currentImageNote.media.size()) {
                                // Types 0 and 7 open the photo preview and type 1 opens the video
                                // preview. Any other type, such as audio type 2, does nothing.
                                int type = AppGlobals.session.currentImageNote.media.get(position).mediaType;

                                Intent intent;
                                if (type == 0) {
                                    intent = new Intent(activity, PreviewPhotoSimpleActivity.class);
                                } else if (7 == type) {
                                    intent = new Intent(activity, PreviewPhotoSimpleActivity.class);
                                } else if (1 == type) {
                                    intent = new Intent(activity, PreviewVideoSimpleActivity.class);
                                    // The video branch returns early so it does not also receive
                                    // the photoPosition extra set below.
                                    intent.putExtra("videoPosition", position);
                                    activity.startActivity(intent);
                                    return;
                                } else {
                                    return;
                                }

                                // Both photo types reach this point and pass the same index under
                                // photoPosition.
                                intent.putExtra("photoPosition", position);
                                activity.startActivity(intent);
                            }
                        }
                    }
                }
            };
            holder.thumbnail.setOnClickListener(li);
            holder.playButton.setOnClickListener(li);

        } else {
            holder = (MediaViewHolder) view.getTag();
        }

        // Width and height are forced to the cell size on every bind, whether the cell is new or
        // reused.
        ViewGroup.LayoutParams para = holder.thumbnail.getLayoutParams();
        para.height = itemHeight;
        para.width = itemWidth;
        holder.thumbnail.setLayoutParams(para);
        // The click listener reads this position to find the media entry.
        holder.thumbnail.setTag(position);
        // 音频
        if (2 == item.mediaType) {
            // a recycled cell drops the picture (and a load still on its way) it showed before
            ImageLoader.getInstance().cancelDisplayTask(holder.thumbnail);
            holder.thumbnail.setImageDrawable(null);
            holder.thumbnail.setRotation(0);
            holder.thumbnail.setBackgroundResource(R.drawable.p400_voice_icon);
        } else {
            // This placeholder background sits behind the image while it loads, and also when it
            // fails.
            holder.thumbnail.setBackgroundResource(R.drawable.dangkr_no_picture_small);
            // On Q and above the rotation is always applied. Photo types load mediaUri and all
            // other types load thumbUri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                holder.thumbnail.setRotation(item.imageRotate);

                String mediaUri = item.thumbUri;
                if (item.mediaType == 0 || 7 == item.mediaType) {
                    mediaUri = item.mediaUri;
                }

                // ImageSize asks the loader to decode at the cell's size. Display options are
                // shared through activity.thumbnailOptions.
                ImageLoader.getInstance().displayImage(mediaUri, new ImageViewAware(holder.thumbnail), activity.thumbnailOptions, new ImageSize(itemWidth, itemHeight), null, null);
            } else {
                String thumb = item.thumbUri;
                // Below Q a valid thumbUri is used as is, unrotated. Otherwise the rotation is
                // applied and photo types fall back to mediaUri.
                holder.thumbnail.setRotation(0);
                if (!AppUtils.isUriStringReadable(thumb)) {
                    holder.thumbnail.setRotation(item.imageRotate);
                    if (item.mediaType == 0 || 7 == item.mediaType) {
                        thumb = item.mediaUri;
                    } else {
                        // This branch reassigns the same thumbUri, so only the photo types change
                        // source when the thumbnail is unreadable.
                        thumb = item.thumbUri;
                    }
                }
                ImageLoader.getInstance().displayImage(thumb, new ImageViewAware(holder.thumbnail), activity.thumbnailOptions, new ImageSize(itemWidth, itemHeight), null, null);
            }
        }

        // The play button is shown and tagged only for video rows. Other rows hide it with GONE,
        // so it takes no space.
        if (1 == item.mediaType) {
            holder.playButton.setVisibility(View.VISIBLE);
            holder.playButton.setTag(position);
        } else {
            holder.playButton.setVisibility(View.GONE);
        }

        return view;
    }

    public static class MediaViewHolder {
        public ImageView thumbnail;
        public Button playButton;
    }
}
