package com.nortedex.chenyang.sharetrack;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.track.AppUtils;

import java.io.File;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holds scanned media items, with photos and videos kept in separate maps keyed by bucket name.
 */
public class MediaLibrary{
    public MyApplication application = null;
	/**
	 * Stays -1 until getCount() first runs; after that it holds the last total that getCount()
	 * computed.
	 */
	public int count = -1;
	
	/**
	 * One photo or video of the device, as scan() fills it and its readers (ListAlbumActivity,
	 * TrackDetailFragment.createPhotoItem/createVideoItem, TrackMarkerLoader) read it: id is the
	 * media's content URI, path its file, thumbPath/thumbUri/thumbId those of its MediaStore
	 * thumbnail (null/-1 when it has none), mediaId the media's MediaStore _id, and typeCode 0 for a
	 * photo and 1 for a video.
	 */
	public static class MediaItem{
		public String thumbUri;
		public String id;
		public String path;
		public long size;
		public String thumbPath;
		public long dateAddedSeconds;
		public int orientation;     /* degree for rotate */
		public int mediaId;
		public double latitude;
		public double longitude;
		public int typeCode;
		public boolean selected;
		public int thumbId;
		// the bucket (album) name, the key of photosByBucket/videosByBucket
		public String album;
		
		public long getDateAddedMillis(){
			// Converts seconds to milliseconds, e.g. 90 s becomes 90000 ms.
			return dateAddedSeconds*1000l;
		}
	}
	public final List<MediaItem> allItems = new ArrayList<>();
	public final Map<String,List<MediaItem>> photosByBucket = new HashMap<>();
	public final Map<String,List<MediaItem>> videosByBucket = new HashMap<>();
	public final List<MediaItem> filteredItems = new ArrayList<>();
	// the items ticked in ListAlbumDetailActivity; the album list clears it before each pick
	public final List<MediaItem> selectedItems = new ArrayList<>();
	/**
	 * True while a scan runs: ListAlbumActivity waits and TrackMarkerLoader refuses until it is
	 * false again.
	 */
	public boolean scanned = false;
	public boolean ready = false;
	
	public static final String[] IMAGE_PROJECTION = {
			MediaStore.Images.ImageColumns._ID,
			MediaStore.Images.ImageColumns.ORIENTATION,
			MediaStore.Images.ImageColumns.DATE_ADDED,
			MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
				MediaStore.Images.ImageColumns.LATITUDE,
				MediaStore.Images.ImageColumns.LONGITUDE,
                MediaStore.Video.VideoColumns.DATA
	};
	public static final String[] VIDEO_PROJECTION = {
			MediaStore.Video.VideoColumns._ID,
			MediaStore.Video.VideoColumns.DURATION,
			MediaStore.Video.VideoColumns.DATE_ADDED,
			MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
				MediaStore.Video.VideoColumns.LATITUDE,
				MediaStore.Video.VideoColumns.LONGITUDE,
                MediaStore.Video.VideoColumns.DATA
	};
	static {
		Pattern.compile(".*[1-9].*");
	}
	public String logTag;

	public MediaLibrary(){
        // These three steps give the tag "cyVP MediaLibrary": the package prefix is cut off at the
        // last dot.
        logTag = MediaLibrary.class.getName();
        logTag = logTag.substring(logTag.lastIndexOf('.') + 1);
        logTag = "cyVP " + logTag;
	}

	/**
	 * Recounts from scratch on every call as photos plus videos over all buckets. allItems and
	 * filteredItems are not included, and a null bucket list adds nothing.
	 */
	public final int getCount() {
		count = 0;
		for (Map.Entry<String, List<MediaItem>> item : photosByBucket.entrySet()) {
			String key = item.getKey();
			List<MediaItem> itemlst = photosByBucket.get(key);
			if (itemlst != null)
			{
				count += itemlst.size();
			}
		}
		for (Map.Entry<String, List<MediaItem>> item : videosByBucket.entrySet()) {
			String key = item.getKey();
			List<MediaItem> itemlst = videosByBucket.get(key);
			if (itemlst != null)
			{
				count += itemlst.size();
			}
		}
		return count;
	}

	/**
	 * Returns null, not an empty list, for a bucket name that has no entry.
	 */
	public List<MediaItem> getPhotosInBucket(String name) {
		return this.photosByBucket.get(name);
	}
	public List<MediaItem> getVideosInBucket(String name) {
		return this.videosByBucket.get(name);
	}

	/**
	 * Starts scan() on a worker thread. scanned turns true at once, so readers started meanwhile
	 * wait for the result instead of reading half-filled maps.
	 */
	public void startScan(final Context context) {
		scanned = true;
		new Thread(new Runnable() {
			public void run() {
				scan(context);
			}
		}).start();
	}

	/**
	 * Refills allItems and the bucket maps from MediaStore's photos and videos, newest first in
	 * each bucket. Without storage permission (or on any query error) the maps stay empty. Items
	 * already ticked stay in selectedItems. Ends with scanned false and ready true.
	 */
	public synchronized void scan(Context context) {
		scanned = true;
		List<MediaItem> photos = query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, 0);
		List<MediaItem> videos = query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, 1);
		allItems.clear();
		photosByBucket.clear();
		videosByBucket.clear();
		filteredItems.clear();
		allItems.addAll(photos);
		allItems.addAll(videos);
		for (MediaItem item : allItems) {
			Map<String, List<MediaItem>> buckets = 0 == item.typeCode ? photosByBucket : videosByBucket;
			List<MediaItem> list = buckets.get(item.album);
			if (list == null) {
				list = new ArrayList<>();
				buckets.put(item.album, list);
			}
			list.add(item);
		}
		getCount();
		ready = true;
		scanned = false;
	}

	private List<MediaItem> query(Context context, Uri contentUri, String[] projection, int typeCode) {
		List<MediaItem> items = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(contentUri, projection, null, null,
					MediaStore.MediaColumns.DATE_ADDED + " DESC");
			if (cursor == null) {
				return items;
			}
			while (cursor.moveToNext()) {
				MediaItem item = new MediaItem();
				long mediaId = cursor.getLong(0);
				item.typeCode = typeCode;
				item.id = ContentUris.withAppendedId(contentUri, mediaId).toString();
				item.mediaId = (int) mediaId;
				if (0 == typeCode) {
					item.orientation = cursor.getInt(1);
				}
				item.dateAddedSeconds = cursor.getLong(2);
				item.album = cursor.getString(3);
				item.latitude = cursor.getDouble(4);
				item.longitude = cursor.getDouble(5);
				item.path = cursor.getString(6);
				if (item.path != null) {
					File file = new File(item.path);
					item.size = file.length();
					if (item.album == null && file.getParentFile() != null) {
						item.album = file.getParentFile().getName();
					}
				}
				if (item.album == null) {
					item.album = "";
				}
				AppUtils.ThumbnailInfo thumb = 0 == typeCode ? AppUtils.getImageThumbnail((int) mediaId)
						: AppUtils.getVideoThumbnail((int) mediaId);
				item.thumbPath = AppUtils.isBlank(thumb.path) ? null : thumb.path;
				item.thumbUri = AppUtils.isBlank((String) thumb.uri) ? null : (String) thumb.uri;
				item.thumbId = thumb.id;
				items.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return items;
	}
}
