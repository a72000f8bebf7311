/*
 * Orders MediaLibrary.MediaItem objects by date added, oldest first; both arguments are cast to
 * MediaItem, so anything else throws ClassCastException.
 */
package com.nortedex.chenyang.sharetrack;

import java.util.Comparator;

public class TimeComparator implements Comparator {
    public TimeComparator(MediaLibrary library) {
        super();
    }

    @Override
    public int compare(Object o1, Object o2) {
        MediaLibrary.MediaItem id1 = (MediaLibrary.MediaItem)o1;
        MediaLibrary.MediaItem id2 = (MediaLibrary.MediaItem)o2;
        // Long.compare returns the sign directly, so there is no overflow risk from subtracting
        // two millisecond values.
        return Long.compare(id1.getDateAddedMillis(), id2.getDateAddedMillis());
    }
}
