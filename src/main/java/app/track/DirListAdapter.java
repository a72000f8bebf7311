/*
 * Backs a list of DirEntry rows for MainActivity. Each row view is inflated and wired once, then
 * position, highlight, name and count are rebound on every getView. A click on a row or its next
 * button records the row in openDirIndex and navigates to the track screen, but only while the
 * primary navigation fragment is a TrackDirFragment. The select button moves the highlight: it
 * resets the fragment's earlier button, records selectedDirIndex and keeps the new button on the
 * fragment.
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
import com.nortedex.chenyang.sharetrack.TrackDirFragment;
import com.nortedex.chenyang.sharetrack.TrackFragment;

import java.util.List;
import java.util.Locale;

/**
 * Rows show a DirEntry's name and track count. activity.selectedDirIndex holds the highlighted row, and
 * activity.openDirIndex holds the row being opened.
 */
public class DirListAdapter extends BaseAdapter {
    public MainActivity activity;
    /**
     * dirs must be set before the list is shown, because getCount reads it without a null check.
     */
    public List<DirEntry> dirs;
    public final LayoutInflater inflater;

    @Override
    public int getCount() {
        return dirs.size();
    }

    @Override
    public Object getItem(int i) {
        return dirs.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are row positions, so they change when the list order changes.
        return i;
    }

    public static class ViewHolder {
        public TextView nameView;
        public TextView countView;
        public ShareTrackButton selectButton;
        public ShareTrackButton nextButton;
        /**
         * Rebound on every getView, because the listeners are attached only once and must find the
         * row a recycled view shows now.
         */
        public int position;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        View convertView;
        DirEntry thisDir = dirs.get(i);
        if (view == null) {
            viewHolder = new ViewHolder();
            // Inflated with a null parent, so the list does not apply the root's layout params
            // from the XML.
            convertView = inflater.inflate(R.layout.track_dir_row, null);
            viewHolder.nameView = convertView.findViewById(R.id.track_dir_name);
            viewHolder.countView = convertView.findViewById(R.id.trcak_file_total);
            viewHolder.selectButton = convertView.findViewById(R.id.select_btn);
            viewHolder.nextButton = convertView.findViewById(R.id.next_btn);
            viewHolder.nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment is looked up at click time, so a click after leaving the
                    // directory screen does nothing.
                    Fragment curFrag = activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
                    if (curFrag != null) {
                        if (curFrag instanceof TrackDirFragment) {
                            // The next button's rowIndex is set on every bind.
                            ShareTrackButton selectBtn = (ShareTrackButton) v;
                            // Taken from the button rather than captured i, so a recycled row
                            // opens the directory it currently shows.
                            activity.openDirIndex = selectBtn.rowIndex;
                            activity.navController.navigate(R.id.action_track_dir_to_track, null, null);
                        } else if (curFrag instanceof TrackFragment) {

                        }
                    }
                }
            });
            // The tag links the row view to its holder; the row listener and the select listener
            // both read it.
            convertView.setTag(viewHolder);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment curFrag = activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
                    if (curFrag != null) {
                        if (curFrag instanceof TrackDirFragment) {
                            ViewHolder holder = (ViewHolder) v.getTag();
                            activity.openDirIndex = holder.position;
                            activity.navController.navigate(R.id.action_track_dir_to_track, null, null);
                        } else if (curFrag instanceof TrackFragment) {

                        }
                    }
                }
            });
            View.OnClickListener listSelect = new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    Fragment curFrag = activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
                    if (curFrag != null) {
                        if (curFrag instanceof TrackDirFragment) {
                            // Two getParent calls must reach the row view that carries the
                            // ViewHolder tag; changing the row layout's nesting breaks this cast.
                            View dirNameLayout = (View) view2.getParent().getParent();
                            ViewHolder viewHolder1 = (ViewHolder) dirNameLayout.getTag();
                            TrackDirFragment dirFrag = (TrackDirFragment) curFrag;
                            // shareButton is null before the first selection, so there is no
                            // earlier highlight to clear.
                            if (dirFrag.shareButton != null) {
                                dirFrag.shareButton.setBackgroundResource(R.drawable.p300_select_btn);
                            }
                            activity.selectedDirIndex = viewHolder1.position;
                            dirFrag.shareButton = (ShareTrackButton) view2;
                            dirFrag.shareButton.setBackgroundResource(R.drawable.p300_select_btn_d);
                        }
                    }
                }
            };
            viewHolder.selectButton.setOnClickListener(listSelect);
        } else {
            convertView = view;
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.position = i;
        // The next button keeps its own copy of the row index, read in its click handler.
        viewHolder.nextButton.rowIndex = i;
        // The highlight follows selectedDirIndex, so a recycled view does not keep another row's
        // highlight.
        if (i == activity.selectedDirIndex) {
            viewHolder.selectButton.setBackgroundResource(R.drawable.p300_select_btn_d);
        } else {
            viewHolder.selectButton.setBackgroundResource(R.drawable.p300_select_btn);
        }
        viewHolder.nameView.setText(thisDir.name);
        // A directory with three tracks shows "(3)", with digits formatted for the default locale.
        viewHolder.countView.setText(String.format(Locale.getDefault(), "(%d)", thisDir.tracks.size()));
        return convertView;
    }

    public DirListAdapter(Context context) {
        super();
        inflater = LayoutInflater.from(context);
        // The context must be a MainActivity, otherwise this cast throws ClassCastException.
        activity = (MainActivity) context;
    }
}
