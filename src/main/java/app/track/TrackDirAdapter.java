/*
 * A list adapter for track folders with a select button on each row, showing the folder name and
 * its track count. Selection is tracked by MainActivity.lastSearchIndex and by
 * TrackFragment.shareButtonSecond: a click on a row's select button, only while the track fragment
 * is current, records the row and swaps the highlight from the previous button to the clicked one.
 * Binding recomputes the highlight from lastSearchIndex, so recycled rows show the right state.
 */
package app.track;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.R;
import com.nortedex.chenyang.sharetrack.ShareTrackButton;
import com.nortedex.chenyang.sharetrack.TrackFragment;

import java.util.List;
import java.util.Locale;

public class TrackDirAdapter extends BaseAdapter {

    public MainActivity activity;
    public final LayoutInflater inflater;
    public List<DirEntry> dirs;

    /**
     * The context is cast to MainActivity, so only that activity can host this adapter.
     */
    public TrackDirAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.activity = (MainActivity) context;
    }

    @Override
    public int getCount() {
        // dirs must be assigned before the list is shown; nothing here sets it.
        return dirs.size();
    }

    @Override
    public Object getItem(int position) {
        return dirs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final DirEntry dir = dirs.get(position);
        // A new row gets its views and a select-button listener once; recycled rows reuse both.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.track_dir_row, null);
            holder.dirNameView = convertView.findViewById(R.id.track_dir_name);
            holder.fileTotalView = convertView.findViewById(R.id.trcak_file_total);
            holder.selectButton = convertView.findViewById(R.id.select_btn);
            holder.nextButton = convertView.findViewById(R.id.next_btn);
            convertView.setTag(holder);

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Fragment currentFragment = activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
                    if (null != currentFragment && currentFragment instanceof TrackFragment) {
                        // The listener is on the select button, whose grandparent is the row
                        // carrying the holder, so this depends on that nesting in the row layout.
                        View list = (View) view.getParent().getParent();
                        ViewHolder tHolder = (ViewHolder) list.getTag();
                        TrackFragment fragment = (TrackFragment) currentFragment;
                        // The previous selection's button goes back to the normal look before the
                        // new one is highlighted.
                        if (fragment.shareButtonSecond != null) {
                            fragment.shareButtonSecond.setBackgroundResource(R.drawable.p300_select_btn);
                        }
                        // The row index is kept on the activity so later binds can restore the
                        // highlight.
                        activity.lastSearchIndex = tHolder.position;
                        fragment.shareButtonSecond = (ShareTrackButton) view;
                        fragment.shareButtonSecond.setBackgroundResource(R.drawable.p300_select_btn_d);
                    }
                }
            };
            holder.selectButton.setOnClickListener(clickListener);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.position = position;
        // Binding sets the look from the stored index, since a reused row may still carry another
        // row's highlight.
        if (position == activity.lastSearchIndex) {
            holder.selectButton.setBackgroundResource(R.drawable.p300_select_btn_d);
        } else {
            holder.selectButton.setBackgroundResource(R.drawable.p300_select_btn);
        }
        holder.dirNameView.setText(dir.name);
        // The count is shown in brackets, for example "(5)" for five tracks.
        holder.fileTotalView.setText(String.format(Locale.getDefault(), "(%d)", dir.tracks.size()));
        // The next button is always hidden in this list.
        holder.nextButton.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Views of one folder row plus the position bound to it, kept in the row's tag.
     */
    public static class ViewHolder {
        public TextView dirNameView;
        public ShareTrackButton nextButton;
        public ShareTrackButton selectButton;
        public TextView fileTotalView;
        public int position;
    }
}
