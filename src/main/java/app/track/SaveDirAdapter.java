/*
 * Lists track directories for a single-choice picker: each row shows a TrackDirItem's name and
 * file count and has a select button. The chosen row lives in the activity's currentPosition and
 * shareButton, not in the adapter, so the choice survives row recycling. Rows reuse
 * TrackDirAdapter's ViewHolder and the track_dir_row layout, with the next button hidden.
 */
package app.track;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.R;
import com.nortedex.chenyang.sharetrack.ShareTrackButton;

import java.util.List;
import java.util.Locale;

public class SaveDirAdapter extends BaseAdapter {
    public final LayoutInflater inflater;

    public List<TrackDirItem> tracks;
    public MainActivity activity;

    /**
     * The context must be a MainActivity; any other context fails this cast with
     * ClassCastException.
     */
    public SaveDirAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        activity = (MainActivity)context;
    }

    @Override
    public int getCount() {
        // tracks starts null and must be assigned before the list asks for a count.
        return tracks.size();
    }

    @Override
    public Object getItem(int position) {
        return tracks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes if the list is reordered.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TrackDirAdapter.ViewHolder viewHolder;
        TrackDirItem item = tracks.get(position);

        if (convertView == null) {
            viewHolder = new TrackDirAdapter.ViewHolder();
            // Inflating without a parent is why InflateParams is suppressed; the row's root layout
            // params are not applied.
            convertView = inflater.inflate(R.layout.track_dir_row, null);
            viewHolder.dirNameView = (TextView) convertView.findViewById(R.id.track_dir_name);
            viewHolder.fileTotalView = (TextView) convertView.findViewById(R.id.trcak_file_total);
            viewHolder.selectButton = (ShareTrackButton) convertView.findViewById(R.id.select_btn);
            viewHolder.nextButton = (ShareTrackButton) convertView.findViewById(R.id.next_btn);
            convertView.setTag(viewHolder);
            // One listener is made per inflated row and reads the position from the row's tag at
            // click time, so it stays right after the view is recycled for another item.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row's holder sits on the row view, two levels above the button.
                    View parent = (View)(view.getParent().getParent());
                    TrackDirAdapter.ViewHolder viewHolder1 = (TrackDirAdapter.ViewHolder) parent.getTag();
                    // The previously chosen button goes back to the normal background before the
                    // new one is highlighted, so only the latest pick shows as selected.
                    if(activity.shareButton != null) {
                        activity.shareButton.setBackgroundResource(R.drawable.p300_select_btn);
                    }
                    activity.currentPosition = viewHolder1.position;
                    activity.shareButton = (ShareTrackButton)view;
                    activity.shareButton.setBackgroundResource(R.drawable.p300_select_btn_d);
                }
            };
            viewHolder.selectButton.setOnClickListener(listener);
        } else {
            viewHolder = (TrackDirAdapter.ViewHolder) convertView.getTag();
        }

        // The position is refreshed on every bind, and the click listener relies on that.
        viewHolder.position = position;
        // Binding the chosen row highlights it again and points shareButton at the recycled button
        // that now shows it. Every other row is reset, because a recycled view may still carry the
        // selected background.
        if(position == activity.currentPosition) {
            viewHolder.selectButton.setBackgroundResource(R.drawable.p300_select_btn_d);
            activity.shareButton = viewHolder.selectButton;
        } else {
            viewHolder.selectButton.setBackgroundResource(R.drawable.p300_select_btn);
        }

        String name = item.name;

        viewHolder.dirNameView.setText(name);
        // For example, fileCount 12 shows as "(12)"; with the default locale, %d may use that
        // locale's digits.
        viewHolder.fileTotalView.setText(String.format(Locale.getDefault(), "(%d)", item.fileCount));
        // The row layout's next button is hidden, so the select button is the row's only action.
        viewHolder.nextButton.setVisibility(View.GONE);

        return convertView;
    }
}
