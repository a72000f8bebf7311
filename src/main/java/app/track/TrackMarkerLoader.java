/*
 * Collects the photos and videos taken during the current track, groups them by place into map
 * points, and puts one marker per group on the map. Media is filtered by time into the library's
 * filteredItems, sorted, then walked once. The first located item of a group sets the marker
 * position and icon, and later items within 200 m join that group. Groups go into
 * AppGlobals.session.imageNotes, and markers are added on the UI thread. If the library is missing
 * or already scanned, only a toast is shown.
 */
package app.track;

import android.graphics.Bitmap;
import android.os.Build;

import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.MediaLibrary;
import com.nortedex.chenyang.sharetrack.R;
import com.nortedex.chenyang.sharetrack.TimeComparator;
import com.nortedex.chenyang.sharetrack.TrackDetailFragment;
import com.nortedex.chenyang.sharetrack.good8chenyang;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TrackMarkerLoader implements Runnable {
  public final TrackDetailFragment fragment;
  public final MainActivity activity;

  public TrackMarkerLoader(TrackDetailFragment fragment, MainActivity activity) {
    this.fragment = fragment;
    this.activity = activity;
  }

  @Override
  public void run() {
    if (AppGlobals.mediaLibrary == null) {
      activity.updateProgressOnUiThread();
      // The toast goes through runOnUiThread, so it appears on the main thread whichever thread
      // runs this.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          AppUtils.showToast(activity, fragment.getString(R.string.no_photo_to_load_text));
        }
      });
    } else if (!AppGlobals.mediaLibrary.scanned) {
      AppGlobals.session.reset();
      MainActivity fragmentActivity = (MainActivity) fragment.getActivity();
      // Widen the track's time range by two hours on each side.
      Date from = new Date((long) (AppGlobals.session.startTime - 7.2E06));
      Date to = new Date((long) (AppGlobals.session.endTime + 7.2E06));
      MediaLibrary library = AppGlobals.mediaLibrary;
      // A start at 10:00 gives a window from 08:00. Both bounds are inclusive in the test below.
      long startTime = from.getTime();
      long endTime = to.getTime();
      // Cleared first so items from an earlier run are not kept.
      library.filteredItems.clear();
      for (Map.Entry<String, List<MediaLibrary.MediaItem>> entry : library.photosByBucket.entrySet()) {
        String key = entry.getKey();
        List<MediaLibrary.MediaItem> list = library.photosByBucket.get(key);
        // requireNonNull throws if a bucket maps to a null list.
        for (int i = 0; i < Objects.requireNonNull(list).size(); i++) {
          MediaLibrary.MediaItem item = list.get(i);
          if (item.getDateAddedMillis() <= endTime && item.getDateAddedMillis() >= startTime) {
            library.filteredItems.add(item);
          }
        }
      }
      // Videos are added to the same list as photos, so both are grouped together.
      for (Map.Entry<String, List<MediaLibrary.MediaItem>> entry : library.videosByBucket.entrySet()) {
        String key = entry.getKey();
        List<MediaLibrary.MediaItem> list = library.videosByBucket.get(key);
        for (int i = 0; i < Objects.requireNonNull(list).size(); i++) {
          MediaLibrary.MediaItem item = list.get(i);
          if (item.getDateAddedMillis() <= endTime && item.getDateAddedMillis() >= startTime) {
            library.filteredItems.add(item);
          }
        }
      }
      // Grouping only compares each item with its group's anchor, so which items share a marker
      // depends on this sort order.
      library.filteredItems.sort(new TimeComparator(library));
      List<MediaLibrary.MediaItem> items = library.filteredItems;
      if (items != null && items.size() >= 1) {
        // Items within 200 m of the current point share one marker.
        MapPointData point = new MapPointData();
        RecordNote note = null;
        for (int i = 0; i < items.size(); i++) {
          MediaLibrary.MediaItem item = items.get(i);
          // An item counts as unlocated, and is skipped, only when both coordinates are within
          // 0.001 of zero. An item with just one coordinate near zero is still used.
          if (!(Math.abs(item.latitude) < 0.001) || !(Math.abs(item.longitude) < 0.001)) {
            // An empty group takes this item as its anchor.
            if (point.media.size() < 1) {
              int type = item.typeCode;
              if (type == 0) {
                note = fragment.createPhotoItem(item);
              } else if (1 == type) {
                note = fragment.createVideoItem(item);
              }
              if (note != null) {
                point.gpsLatitude = item.latitude;
                point.gpsLongitude = item.longitude;
                // The GPS coordinates are kept, and the converted ones are used for the marker
                // position.
                LatLng latLng = AppUtils.convertCoordinate(point.gpsLatitude, point.gpsLongitude);
                point.mapLatitude = latLng.latitude;
                point.mapLongitude = latLng.longitude;
                point.markerOptions = new MarkerOptions();
                point.markerOptions.position(new LatLng(point.mapLatitude, point.mapLongitude));
                point.markerOptions.draggable(false);
                String imagePath;
                // From Android 10 on, a photo uses its original file and a video its thumbnail. On
                // older versions the thumbnail is used, and a photo falls back to its original
                // file when the thumbnail file is absent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                  if (note.mediaType == 0) {
                    imagePath = note.mediaPath;
                  } else {
                    imagePath = note.thumbPath;
                  }
                } else {
                  imagePath = note.thumbPath;
                  if (!AppUtils.fileExists(imagePath)) {
                    if (note.mediaType == 0) {
                      imagePath = note.mediaPath;
                    } else {
                      imagePath = note.thumbPath;
                    }
                  }
                }
                // Marker icons are decoded at 80 by 80.
                // The image loader reads file paths only as file:// URIs.
                Bitmap bitmap = ImageLoader.getInstance().loadImageSync(ImageDownloader.Scheme.FILE.wrap(imagePath), new ImageSize(80, 80), fragmentActivity.displayOptions);
                // If decoding fails, the note is not added, so the group stays empty and the next
                // located item tries again as anchor.
                if (bitmap != null) {
                  point.markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                  point.media.add(note);
                }
              }
            } else if (good8chenyang.calDistnace(point.gpsLatitude, point.gpsLongitude, item.latitude, item.longitude) * 1000.0 < 200.0) {
              int type = item.typeCode;
              if (type == 0) {
                note = fragment.createPhotoItem(item);
              } else if (1 == type) {
                note = fragment.createVideoItem(item);
              }
              if (note != null) {
                point.media.add(note);
              }
            } else {
              // Closes the full group and starts a new one. The i-- makes the loop handle this
              // same item again, this time as the new group's anchor.
              AppGlobals.session.imageNotes.add(point);
              point = new MapPointData();
              i--;
            }
          }
        }
        // The last group is never closed inside the loop, so it is added here.
        if (point.media.size() > 0) {
          AppGlobals.session.imageNotes.add(point);
        }
      }
      activity.updateProgressOnUiThread();
      // Destruction is checked here and again inside the UI runnable, because the session can be
      // destroyed before that runnable runs.
      if (AppGlobals.session.destroyed > 0) {
        return;
      }
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (AppGlobals.session.destroyed > 0) {
            return;
          }
          if (AppGlobals.session.imageNotes.size() <= 0) {
            AppUtils.showToast(activity, fragment.getString(R.string.no_photo_to_load_text));
          } else {
            for (int i = 0; i < AppGlobals.session.imageNotes.size(); ++i) {
              MapPointData data = AppGlobals.session.imageNotes.get(i);
              // Any earlier marker is removed first so a point never shows two markers.
              if (data.marker != null) {
                data.marker.remove();
              }
              data.marker = AppGlobals.session.mapView.getMap().addMarker(data.markerOptions);
            }
            // Marks the notes as shown and switches the load button to its remove look.
            AppGlobals.session.imageNotesShown = true;
            fragment.loadButton.setBackgroundResource(R.drawable.b400_remove_import_btn_background);
          }
        }
      });
    } else {
      // Reached when the library has already been scanned; only the toast is shown.
      activity.updateProgressOnUiThread();
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          AppUtils.showToast(activity, fragment.getString(R.string.no_photo_to_load_text));
        }
      });
    }
  }
}
