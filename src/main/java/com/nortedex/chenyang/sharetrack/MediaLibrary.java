package com.nortedex.chenyang.sharetrack;

import android.provider.MediaStore;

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
	
	public static class MediaItem{
		public String bucketName;
		public String id;
		public String path;
		public long size;
		public String mimeType;
		public long dateAddedSeconds;
		public int orientation;     /* degree for rotate */
		public int duration;
		public double latitude;
		public double longitude;
		public int typeCode;
		public boolean selected;
		public int mediaType;
		
		public long getDateAddedMillis(){
			// Converts seconds to milliseconds, e.g. 90 s becomes 90000 ms.
			return dateAddedSeconds*1000l;
		}
	}
	public final List<MediaItem> allItems = new ArrayList<>();
	public final Map<String,List<MediaItem>> photosByBucket = new HashMap<>();
	public final Map<String,List<MediaItem>> videosByBucket = new HashMap<>();
	public final List<MediaItem> recentItems = new ArrayList<>();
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
	 * recentItems are not included, and a null bucket list adds nothing.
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
}
