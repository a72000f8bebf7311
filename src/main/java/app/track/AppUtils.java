/*
 * Static helpers shared by the app's screens and media handling. The class holds no state of its
 * own, but several methods read AppGlobals (appContext, mediaDirectory, the location permission
 * fields and the coordinate flag), so those must be set before such calls. UI helpers show or hide
 * a loading overlay while switching a form's views off and on, and build the permission and
 * battery dialogs; requestStoragePermission and requestCameraPermission ask for exactly what
 * hasStoragePermission and hasCameraPermission test. Media helpers copy files into per-track
 * folders under mediaDirectory or the public Pictures folder, write thumbnails, zip and delete
 * those folders, and register files with MediaStore. They take integer categories in which 0 and 7
 * are handled as images, 1 as video and 2 as a voice recording.
 */
package app.track;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.maps2d.model.LatLng;
import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.R;
import com.nortedex.chenyang.sharetrack.good8chenyang;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppUtils {
    /**
     * Column order matters: getImageThumbnail reads the row id with getInt(0) and the file path
     * with getString(1), so reordering this array breaks those positional reads.
     */
    public static final String[] IMAGE_PROJECTION = new String[]{
            MediaStore.Images.Thumbnails._ID,
            MediaStore.Images.Thumbnails.DATA };
    /**
     * Same two-column order as IMAGE_PROJECTION, read by position in getVideoThumbnail.
     */
    public static final String[] VIDEO_PROJECTION = new String[]{
            MediaStore.Video.Thumbnails._ID,
            MediaStore.Video.Thumbnails.DATA };
    /**
     * Reverses showLoading: it stops the icon's animation, hides the icon's parent container and
     * re-enables the form and both navigation buttons. The form and buttons may each be null and
     * are then skipped, but a null icon or context makes the whole call do nothing.
     */
    public static void hideLoading(Context context, ImageView loadingIcon, ViewGroup configViewGroup, View nextBtn, View prevBtn)
    {
        if(null == loadingIcon){
            return;
        }
        if(null == context)return;
        //取消装载动画
        loadingIcon.clearAnimation();
        // The cast requires the icon to sit inside a View parent; the parent is hidden, so the
        // whole overlay container goes away, not just the icon.
        View parentOfIcon=(View)loadingIcon.getParent();
        parentOfIcon.setVisibility(View.GONE);

        if (configViewGroup != null)
        {
            enableViews(configViewGroup);
        }

        if (nextBtn != null)
        {
            nextBtn.setEnabled(true);
        }

        if (prevBtn != null)
        {
            prevBtn.setEnabled(true);
        }
    }
    /**
     * Walks the tree depth-first and switches input back on. Spinners and ListViews are ViewGroups
     * but are handled as single controls and not descended into. Other containers are only made
     * clickable and then recursed, so their own enabled flag is left as it was. Every leaf is
     * enabled, and EditText and Button leaves are also made clickable.
     */
    public static void enableViews(ViewGroup vg)
    {
        if (null == vg) return;
        for (int i = 0; i < vg.getChildCount(); i++)
        {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup)
            {
				
                // Spinner is itself a ViewGroup, so this test has to come before the generic
                // container branch for the spinner to be switched as one control.
                if (child instanceof android.widget.Spinner)
                {
                    android.widget.Spinner list = (android.widget.Spinner) child;
                    list.setClickable(true);
                    list.setEnabled(true);
                }
                else
                {
					
                    boolean isList = child instanceof android.widget.ListView;
                    child.setClickable(true);
					
                    // A ListView's rows come from its adapter and are rebuilt as it scrolls, so
                    // the list is switched as a whole instead of walking its current children.
                    if (! isList)
                    {
                        //递归
                        enableViews((ViewGroup) child);
                    }
                    else
                    {
                        child.setEnabled(true);
                    }
                    
                }
				
            }
            else
            {
                // For any other leaf only the enabled flag changes; its clickable flag is left
                // untouched.
                if (child instanceof android.widget.EditText || child instanceof android.widget.Button)
                {
                    child.setEnabled(true);
                    child.setClickable(true);
                }
                else
                {
                    child.setEnabled(true);
                }
            }
        }
    }
    /**
     * Shows the icon's parent overlay, starts the rotate_loading animation, and disables the form
     * and both buttons so no input arrives while work runs. Context must be non-null here because
     * the animation is loaded from it.
     */
    public static void showLoading(Context context, ImageView loadingIcon, ViewGroup configViewGroup, View nextBtn, View prevBtn)
    {
        if (null == loadingIcon)return;
        View parentOfIcon=(View)loadingIcon.getParent();
        parentOfIcon.setVisibility(View.VISIBLE);
        loadingIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_loading));
        if (configViewGroup != null)
        {
            disableViews(configViewGroup);
        }

        if (nextBtn != null)
        {
            nextBtn.setEnabled(false);
        }

        if (prevBtn != null)
        {
            prevBtn.setEnabled(false);
        }
    }
    /**
     * Exact inverse of enableViews, with the same rules. Spinner and ListView are disabled as
     * units, other containers are made unclickable and recursed, and leaves are disabled, with
     * EditText and Button also made unclickable. A later enableViews sets every flag touched here
     * back to on, whatever it was before.
     */
    public static void disableViews(ViewGroup vg)
    {
        if (null == vg) return;
        for (int i = 0; i < vg.getChildCount(); i++)
        {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup)
            {

                if (child instanceof android.widget.Spinner)
                {
                    android.widget.Spinner list = (android.widget.Spinner) child;
                    list.setClickable(false);
                    list.setEnabled(false);
                }
                else
                {

                    boolean isList = child instanceof android.widget.ListView;
                    child.setClickable(false);

                    if (! isList)
                    {
                        //递归
                        disableViews((ViewGroup) child);
                    }
                    else
                    {
                        child.setEnabled(false);
                    }

                }

            }
            else
            {
                if (child instanceof android.widget.EditText || child instanceof android.widget.Button)
                {
                    child.setEnabled(false);
                    child.setClickable(false);
                }
                else
                {
                    child.setEnabled(false);
                }
            }
        }
    }
    /**
     * Overlay-only form of showLoading: nothing is disabled, and a null icon or null context skips
     * the call.
     */
    public static void showLoadingIcon(Context context, ImageView loadingIcon)
    {
        if (null == loadingIcon)return;
        if(null == context)return;
        View parentOfIcon=(View)loadingIcon.getParent();
        parentOfIcon.setVisibility(View.VISIBLE);
        loadingIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_loading));
    }
    /**
     * Overlay-only counterpart of hideLoading; form views and buttons are left as they are.
     */
    public static void hideLoadingIcon(Context context, ImageView loadingIcon)
    {
        if(null == loadingIcon){
            return;
        }
        if(null == context)return;
        //取消装载动画
        loadingIcon.clearAnimation();
        View parentOfIcon=(View)loadingIcon.getParent();
        parentOfIcon.setVisibility(View.GONE);
    }
    /**
     * Makes a file visible to the media index. It returns -1 only for a null path and 1 otherwise,
     * whether or not the file existed or the insert worked. A category 1 video whose path contains
     * the fixed package-style folder name is inserted straight into MediaStore's video table when
     * the file exists. Every other case is handed to the system media scanner by broadcast.
     */
    public static int scanFile(String filePathName, Context context,int fileCategory){
        if (null == filePathName) {
            return -1;
        }else {
            if(1==fileCategory && filePathName.toLowerCase().contains("com.example.sharetrack")){
                if(fileExists(filePathName)) {
                    // The added, modified and taken dates all come from the same current time, so
                    // the row records when it was registered, not when the file was recorded.
                    long currentTime = System.currentTimeMillis();
                    ContentValues vValues = new ContentValues();
                    long takenTime=currentTime;
                    String mimeType="video/mp4";
                    File vFile = new File(filePathName);
                    if (takenTime <= 0) {
                        takenTime = System.currentTimeMillis();
                    }
                    vValues.put(MediaStore.Video.Media.TITLE, vFile.getName());
                    vValues.put(MediaStore.Video.Media.DISPLAY_NAME, vFile.getName());
                    vValues.put(MediaStore.Video.Media.DATE_MODIFIED, takenTime);
                    vValues.put(MediaStore.Video.Media.DATE_ADDED, takenTime);
                    vValues.put(MediaStore.Video.Media.DATA, vFile.getAbsolutePath());
                    vValues.put(MediaStore.Video.Media.SIZE, vFile.length());
                    vValues.put(MediaStore.Video.VideoColumns.DATE_TAKEN, currentTime);
                    final String lowPath = filePathName.toLowerCase();
                    // The type is picked from the path ending: mp4 or mpeg4 give video/mp4 and 3gp
                    // gives video/3gpp. Any other ending keeps the video/mp4 set above.
                    if (lowPath.endsWith("mp4") || lowPath.endsWith("mpeg4")) {
                        mimeType = "video/mp4";
                    } else if (lowPath.endsWith("3gp")) {
                        mimeType = "video/3gpp";
                    }
                    vValues.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
                    context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, vValues);
                }
            }else{
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File f = new File(filePathName);
                Uri uri = Uri.fromFile(f);
                mediaScanIntent.setData(uri);
                context.sendBroadcast(mediaScanIntent);
            }
            

            return 1;
        }
       
    }
    /**
     * Encodes the location grant in one int. On Android 10 (Q) and later it returns -101 when
     * neither fine nor coarse is granted and AppGlobals.locationPermissionRequested is false, and
     * -1 for the same case after a request. It returns -100 when foreground access is granted but
     * background access is not and no request was made, 0 for that case after a request, and 1
     * when background access is granted too. Before Q background access is not a separate
     * permission, so only -101, -1 or 1 come back.
     */
    public static int checkLocationPermission(Activity context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Either fine or coarse counts as a foreground grant; the negative code comes back
            // only when both are missing.
            if(ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
                if(!AppGlobals.locationPermissionRequested)return -101;
                else return -1;
            }else{
                if(ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION)!= PackageManager.PERMISSION_GRANTED){
                    return AppGlobals.locationPermissionRequested? 0:-100;
                }
                return 1;

            }
        } else {
            if(ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED&& ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
                if(!AppGlobals.locationPermissionRequested)return -101;
                else return -1;
            }
        }
        return 1;
    }
    /**
     * Writes a 160×160 JPEG thumbnail and returns its path, or null on any failure. Category 0 or
     * 7 is decoded as an image and 1 takes a video frame. Any other category, a null Uri or date,
     * or an unset AppGlobals.mediaDirectory gives null at once. Example: dateStr "d1" and fileId
     * 42 give <mediaDirectory>/d1/42_thumbnail.jpg.
     */
    public static String saveThumbnail (Uri fileUri, int fileCategory, String dateStr, long fileId) {
        if(null==fileUri)return null;
        if(null==dateStr)return null;
        if (0!= fileCategory && 1!= fileCategory && 7!= fileCategory) return null;
        if (null== AppGlobals.mediaDirectory) return null;
        try {
            Bitmap bitmapImage = null;
            
            String thumbPath= AppGlobals.mediaDirectory+File.separator+dateStr;
            File thumpdirFile=new File(thumbPath);
            // mkdir creates only the last level, so mediaDirectory itself must already exist. An
            // existing folder is reused for every thumbnail with the same dateStr.
            if(false==thumpdirFile.exists()){
                if(false==thumpdirFile.mkdir()){
                    return null;
                }
            }
            if(0== fileCategory || 7== fileCategory){
                UriDescriptor descriptor=UriDescriptor.open(fileUri);
                if(null==descriptor)return null;
                FileDescriptor vFileDescriptor=(FileDescriptor) descriptor.fileDescriptor;
                final Bitmap fullImage=
                        BitmapFactory.decodeFileDescriptor(vFileDescriptor);
                // extractThumbnail scales and centre-crops to exactly 160×160; with
                // OPTIONS_RECYCLE_INPUT it may recycle the source bitmap itself.
                final Bitmap scaleBitmap = ThumbnailUtils.extractThumbnail(fullImage , 160, 160,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                // An image that can't be decoded gives null; the descriptor is still closed below.
                if (null != fullImage)
                    fullImage.recycle();
                
                // The descriptor opened through UriDescriptor is owned by this method and is
                // closed once decoding is done.
                if (null!=descriptor.parcelFileDescriptor) {
                    try {
                        ((ParcelFileDescriptor) descriptor.parcelFileDescriptor).close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                bitmapImage=scaleBitmap;
            }else if(1== fileCategory){
                Bitmap videoFrameBitmap= null;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    UriDescriptor descriptor=UriDescriptor.open(fileUri);
                    if(null==descriptor)return null;
                    FileDescriptor vFileDescriptor=(FileDescriptor) descriptor.fileDescriptor;
                    //use one of overloaded setDataSource() functions to set your data source
                    retriever.setDataSource(vFileDescriptor);
                    // setDataSource has taken what it needs from the descriptor once it returns,
                    // so the descriptor is closed here, before the frame is fetched.
                    if (null!=descriptor.parcelFileDescriptor) {
                        try {
                            ((ParcelFileDescriptor) descriptor.parcelFileDescriptor).close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Time 0 with OPTION_CLOSEST_SYNC takes the sync frame nearest the start of
                    // the video; a null frame ends the method with null.
                    videoFrameBitmap =
                            retriever.getFrameAtTime(0,
                                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if(null==videoFrameBitmap)return null;
                    final Bitmap scaleBitmap = ThumbnailUtils.extractThumbnail(videoFrameBitmap , 160, 160,
                            ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    videoFrameBitmap.recycle();
                    bitmapImage=scaleBitmap;
                } catch (Exception e) {
                    if(null!=videoFrameBitmap){
                        videoFrameBitmap.recycle();
                        videoFrameBitmap=null;
                    }
                    return null;
                } finally {
                    // the retriever holds native resources until it is released
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Null here means decoding gave nothing, so there is nothing to write.
            if (null==bitmapImage) {
                return null;
            }
           
            FileOutputStream fos = null;
            try {
                // Quality 100 keeps the most JPEG detail. A false result from compress closes the
                // stream and returns null instead of the path.
                String thumbnailFileName=thumbPath+File.separator+fileId+"_thumbnail.jpg";
                fos = new FileOutputStream(thumbnailFileName);
                boolean compressResult=bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                if(!compressResult){
                    fos.close();
                    bitmapImage.recycle();
                    bitmapImage=null;
                    return null;
                }
                bitmapImage.recycle();
                fos.close();
                return thumbnailFileName;
            } catch (Exception e) {
                bitmapImage.recycle();
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (IOException closeExp) {
                        closeExp.printStackTrace();
                    }
                }
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Resolves a content Uri to a file path through MediaStore's DATA column, using the Uri's last
     * path segment as the row _id. Example: a Uri ending in 42 with type 0 queries the images
     * table for _id 42. Type 7 returns the Uri's own path. Other types, a non-content Uri and a
     * failed query all yield null.
     */
    public static String getPathFromUri(Context applicationContext, Uri uri,int type){
        String path=null;
        if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())){
            String filePath = uri.getLastPathSegment();
            Uri cUri=null;
            if(0==type){
                cUri=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }else if (7== type) {
                return uri.getPath();
            } else if(1!=type){
                return path;
            }
            else{
                cUri= MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            final String selection = "_id=?";
            final String[] selectionArgs = new String[] {
                    filePath
            };
            // The images DATA constant is also used for the video table; both name the same _data
            // column.
            final String[] projection = new String[] {
                    MediaStore.Images.Media.DATA
            };
            try{
                final Cursor cursor = applicationContext.getContentResolver().query(
                        cUri, projection, selection, selectionArgs, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // getColumnIndexOrThrow throws instead of returning -1 for a missing
                        // column. That throw lands in the empty catch below and path stays null.
                        final int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        if (columnIndex >= 0) {
                            path= cursor.getString(columnIndex);
                        }
                    }
                }
                if(cursor!=null){
                    cursor.close();
                }
            }catch(Exception e){

            }
        }
        return path;
    }
    /**
     * Looks up the MediaStore thumbnail row for a video id and returns its id, file path and
     * content Uri. With no app context the defaults (-1, "", "") come back unchanged. Example: a
     * thumbnail row with id 15 gives the video thumbnails Uri with "/15" appended.
     */
    public static ThumbnailInfo getVideoThumbnail(int videoId) {
        ThumbnailInfo thumbnailInfo=new ThumbnailInfo();
        Context context= AppGlobals.appContext;
        if(null==context){
            return thumbnailInfo;
        }
        Cursor thumbnailCursor = context.getContentResolver().query(
                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                VIDEO_PROJECTION,
                MediaStore.Video.Thumbnails.VIDEO_ID + " = ?",
                new String[] { String.valueOf(videoId) },
                null);
        if (thumbnailCursor != null) {
            if (thumbnailCursor.getCount() > 0) {
                thumbnailCursor.moveToFirst();
                thumbnailInfo.id = thumbnailCursor.getInt(0);
                thumbnailInfo.path = thumbnailCursor.getString(1);
                thumbnailInfo.uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI.buildUpon().
                        appendPath(Integer.toString(thumbnailInfo.id)).build().toString();
            }
            thumbnailCursor.close();
            // uri is only filled when a row was found, so a blank uri here means no match, and all
            // three fields are put back to the not-found values.
            if(AppUtils.isBlank((String) thumbnailInfo.uri)){
                thumbnailInfo.uri="";
                thumbnailInfo.path="";
                thumbnailInfo.id=-1;
            }
        }
        return thumbnailInfo;
    }
    /**
     * Opens the system prompt that asks the user to exempt this package from battery optimization.
     * Any failure to start it, such as no matching screen, is swallowed, so the call may do
     * nothing visible.
     */
    public static void openBatterySettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }
    /**
     * Opens this app's details page in system settings, where the user can change permissions by
     * hand; a failure only prints a stack trace.
     */
    public static void openAppSettings(Activity activity) {
        try {
            Intent intent = new Intent(Settings.
                    ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(),
                    null);
            intent.setData(uri);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The view must be attached to a window, because its window token tells the input method which
     * window's keyboard to hide; flag 0 puts no restriction on hiding.
     */
    public static void hideKeyboard(View edittext) {
        InputMethodManager imm =
                (InputMethodManager) edittext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
        }
    }
    /**
     * Returns true for null, for "" and for a string made only of space (32), tab (9), carriage
     * return (13) and line feed (10). Example: " \t\n" gives true, and " a " gives false when the
     * loop reaches 'a'. Any other character, including other Unicode spaces, counts as content.
     */
    public static boolean isBlank(String value) {
        if(null==value){
            return true;
        }else if("".equals(value)){
            return true;
        }else{
            int stringLength = value.length();
            int loop = 0;
            while (loop < stringLength) {
                char ch = value.charAt(loop);
                boolean match = (ch == 32) || (ch == 9) || (ch == 13) || (ch == 10);
                if (match == false) {
                    return false;
                }
                loop++;
            }
        }
        return true;
    }

    /**
     * Also returns false when the power service is unavailable, so callers see that case as not
     * exempted.
     */
    public static boolean isBatteryOptimizationIgnored(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (null != powerManager) {
            return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return false;
    }
    /**
     * Copies a media file and returns the new path, or null on failure. Category 2 goes to
     * mediaDirectory/trackName/<millis>_voice.<ext>. Other categories go to
     * Pictures/appName/<millis><name> when that public folder exists or can be created, and are
     * then passed to scanFile. Otherwise they go to mediaDirectory/trackName/<name>.
     */
    public static String copyMediaFile(Context ctx,String appName,String mediaFile,int fileCategory,String trackName){
        String copyFile=null;
        if(null==mediaFile){
            return copyFile;
        }
        boolean isPublic=false;
        File picdirFile=new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES),appName);
        if(false==picdirFile.exists()){
            if(picdirFile.mkdir()){
                isPublic=true;
            }
        }else{
            isPublic=true;
        }
        Uri uri=Uri.fromFile(new File(mediaFile));
        if(null==uri){
            return copyFile;
        }
        // Example: "/a/b/clip.mp4" splits into shortFileName "clip.mp4" and parentPath "/a/b/",
        // and the source Path is rebuilt from the two parts.
        String shortFileName=mediaFile.substring(mediaFile.lastIndexOf(File.separator)+1);
        String parentPath=mediaFile.substring(0,mediaFile.lastIndexOf(shortFileName));
        Path source= null;
        String targetFileName=null;
        String mediaExt="";
        if(2==fileCategory){
            source=FileSystems.getDefault().getPath(parentPath, shortFileName);
            int indexofDot=shortFileName.lastIndexOf(".");
            // A missing dot or a trailing dot ("rec.") gives no usable extension, so "mp3" is
            // used. The "_voice." infix is what getMediaType later checks to report category 2.
            if(indexofDot>=0&&indexofDot<shortFileName.length()-1){
                mediaExt=shortFileName.substring(indexofDot+1);
            }
            else{
                mediaExt="mp3";
            }
            targetFileName= AppGlobals.mediaDirectory+File.separator+trackName+File.separator+System.currentTimeMillis()+"_voice."+mediaExt;
            File trackDirectory=new File(AppGlobals.mediaDirectory+File.separator+trackName);
            if(false==trackDirectory.exists()){
                // Only the track folder is created here; mediaDirectory must already exist.
                if(false==trackDirectory.mkdir()){
                    return copyFile;
                }
            }
        }
        else if(isPublic){
            source=FileSystems.getDefault().getPath(parentPath, shortFileName);
            // The millisecond prefix keeps repeated copies of the same name apart in the shared
            // folder: clip.mp4 copied at time 1700 becomes "1700clip.mp4".
            targetFileName=picdirFile.getPath()+ File.separator+System.currentTimeMillis()+shortFileName;
        }else{

            source=FileSystems.getDefault().getPath(parentPath, shortFileName);
            targetFileName= AppGlobals.mediaDirectory+File.separator+trackName+File.separator+shortFileName;
            File trackDirectory=new File(AppGlobals.mediaDirectory+File.separator+trackName);
            if(false==trackDirectory.exists()){
                if(false==trackDirectory.mkdir()){
                    return copyFile;
                }
            }
        }
        Path dest = FileSystems.getDefault().getPath(targetFileName);
        try {
            // REPLACE_EXISTING overwrites a file already at the target. In the private branch that
            // happens when the same name is copied into one track twice, because no time prefix is
            // added there.
            Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            return copyFile;
        }
        // Only the public-folder copy goes through scanFile; voice copies and private-folder
        // copies are returned as they are.
        if(2==fileCategory||isPublic){
            if(2!=fileCategory){

                int scanResult=scanFile(targetFileName,ctx,fileCategory);
                if(scanResult<0){
                    return copyFile;
                }
            }

            copyFile=targetFileName;
        }else{
            copyFile=targetFileName;
        }
        return copyFile;
    }
    /**
     * Asks for the storage set that hasStoragePermission checks: read and write, plus
     * ACCESS_MEDIA_LOCATION on Android 10 and later, where reading location data stored in media
     * needs it. Request code 103 identifies this result in the activity's
     * onRequestPermissionsResult.
     */
    public static void requestStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_MEDIA_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,}, 103);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,}, 103);
        }


    }

    /**
     * Request code 104 identifies the camera result; hasCameraPermission checks the same grant.
     */
    public static void requestCameraPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.CAMERA}, 104);

    }

    /**
     * Explains battery-optimization exemption and, on Yes, calls openBatterySettings. The brand
     * check changes the route for one brand only: a vendor auto-start screen is tried first, and
     * the method returns if that screen opens. If starting it throws, and for every other brand,
     * the standard prompt follows. No just closes the dialog, and a touch outside does not dismiss
     * it.
     */
    public static void showBatteryOptimizationDialog(final Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.ingore_battery_optimizations_guide_text));

        builder.setPositiveButton(context.getString(R.string.yes_btn), new DialogInterface.OnClickListener() {

            @Override public void onClick(DialogInterface dialogInterface, int i) {
                String manufacturer = Build.BRAND;
                boolean needStartActivity=false;
                if(null!=manufacturer&&(manufacturer.equalsIgnoreCase("huawei")||manufacturer.equalsIgnoreCase("honor"))) {
                    needStartActivity=true;
                }else if(null!=manufacturer&&(manufacturer.equalsIgnoreCase("samsung"))){
                    needStartActivity=true;
                }else if(null!=manufacturer&&(manufacturer.equalsIgnoreCase("xiaomi"))){
                    try {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                        // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in need not
                        // be an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        return;
                    }catch (Exception e){
                        needStartActivity=true;
                    }
                }
                else if(null!=manufacturer&&manufacturer.equalsIgnoreCase("oppo")){
                    needStartActivity=true;
                }
                else if(null!=manufacturer&&manufacturer.equalsIgnoreCase("vivo")){
                    needStartActivity=true;
                }
                else if(null!=manufacturer&&manufacturer.equalsIgnoreCase("meizu")){
                    needStartActivity=true;
                }
                else{
                    needStartActivity=true;
                }
                if(needStartActivity){
                    openBatterySettings(context);
                }

            }
        });

        builder.setNegativeButton(context.getString(R.string.no_btn), new DialogInterface.OnClickListener() {

            @Override public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }
    /**
     * Chooses a dialog from AppGlobals.locationPermissionStatus, whose ranges match
     * checkLocationPermission's codes. A positive value means nothing is asked. A value of -100 or
     * below shows a notice with "got it" and a button to app settings. Other negative values show
     * a disclosure whose Agree requests fine and coarse location (code 101) and whose Disagree
     * shows that same notice. Zero asks for background access.
     */
    public static void showBackgroundLocationDialog(final Activity activity){
        int r=AppGlobals.locationPermissionStatus;
        AlertDialog.Builder builder;
        if(r>0){
            return;
        }else if(r<0){
            // Both -100 and -101 take this path, so the notice shows when foreground access was
            // never requested as well as when only background access is missing.
            if(r<=-100){
                AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);

                builder2.setMessage(activity.getString(R.string.disclosure_backround_location_future));
                builder2.setPositiveButton(activity.getString(R.string.got_it_btn), new DialogInterface.OnClickListener() {

                    @Override public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                builder2.setNegativeButton(activity.getString(R.string.go_to_setting_btn), new DialogInterface.OnClickListener() {

                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        openAppSettings(activity);
                    }
                });
                AlertDialog alert2 = builder2.create();
                alert2.setCanceledOnTouchOutside(false);
                alert2.show();
                // This branch shows its own dialog and returns, which is also what lets the shared
                // create() call below use builder, since builder is never assigned on this path.
                return;
            }else{
                builder = new AlertDialog.Builder(activity);

                builder.setMessage(activity.getString(R.string.disclosure_background_location));

                 builder.setPositiveButton(activity.getString(R.string.agree_btn), new DialogInterface.OnClickListener() {

                     @Override public void onClick(DialogInterface dialogInterface, int i) {
                         ActivityCompat.requestPermissions(activity, new String[]{
                                 Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
                     }
                 });

                builder.setNegativeButton(activity.getString(R.string.disagree_btn), new DialogInterface.OnClickListener() {

                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);

                        builder2.setMessage(activity.getString(R.string.disclosure_backround_location_future));
                        builder2.setPositiveButton(activity.getString(R.string.got_it_btn), new DialogInterface.OnClickListener() {

                            @Override public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        builder2.setNegativeButton(activity.getString(R.string.go_to_setting_btn), new DialogInterface.OnClickListener() {

                            @Override public void onClick(DialogInterface dialogInterface, int i) {
                                openAppSettings(activity);
                            }
                        });
                        AlertDialog alert2 = builder2.create();
                        alert2.setCanceledOnTouchOutside(false);
                        alert2.show();
                    }
                });
            }


        }
        else{
            builder = new AlertDialog.Builder(activity);

            builder.setMessage(activity.getString(R.string.get_background_location_grant));

            builder.setPositiveButton(activity.getString(R.string.yes_btn), new DialogInterface.OnClickListener() {

                @Override public void onClick(DialogInterface dialogInterface, int i) {
                    // shouldShowRequestPermissionRationale is true only after an earlier denial
                    // that still allows prompting. On Q and later that case re-requests background
                    // location with code 102. A first request, a blocked prompt and any version
                    // before Q send the user to app settings instead.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q&&activity.shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)){
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 102);
                    }else{
                        openAppSettings(activity);
                    }

                }
            });

            // A null listener means No simply closes the dialog.
            builder.setNegativeButton(activity.getString(R.string.no_btn), null);
        }
        // Only the two branches that assign builder reach this point.
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }
    /**
     * The key says whether the policy still has to be shown: accepted writes "no" and declined
     * writes "yes" under it in the private "First.ini" preferences, and good8chenyang shows the
     * policy for "yes" or a missing key. apply() saves in the background.
     */
    public static void setPrivacyPolicyAccepted(Context context){
        SharedPreferences firstsp = context.getSharedPreferences("First.ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = firstsp.edit();
        edt.putString("NeedShowPrivatePolicy", "no");
        edt.apply();
    }
    /**
     * Writes the bitmap as JPEG at quality 100 to path, creating or truncating the file. Returns
     * true when the stream opened, flushed and closed, and false at the first of those steps that
     * fails.
     */
    public static boolean saveBitmap(Bitmap mbitmap,String path) {
        File file = new File(path);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return  false;
        }
        if (null != fos) {
            mbitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            try {
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    fos.close();
                } catch (IOException closeExp) {
                    closeExp.printStackTrace();
                }
                return  false;
            }
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return  false;
            }
            return  true;

        }
        return  false;
    }
    /**
     * Shows a message with one "got it" button that only closes it; unlike the other dialogs here
     * it does not call setCanceledOnTouchOutside(false).
     */
    public static void showMessageDialog(Context context, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.got_it_btn), new DialogInterface.OnClickListener() {

            @Override public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }
    public static boolean hasCameraPermission(Context context){
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED) {
            return true;
        }else{
            return false;
        }
    }
    /**
     * Tests exactly the set that requestStoragePermission asks for on the same Android level;
     * every one must be granted for true.
     */
    public static boolean hasStoragePermission(Context context){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_MEDIA_LOCATION)==PackageManager.PERMISSION_GRANTED&&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
                return true;
            }else{
                return false;
            }
        }else{
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
                return true;
            }else{
                return false;
            }
        }
    }
    /**
     * Maps a local path to a Uri under the fixed file-provider authority by keeping everything
     * from the first "Documents" on. Example: ".../files/Documents/t1/a.jpg" keeps
     * "Documents/t1/a.jpg" after the authority. A path without "Documents" makes substring(-1)
     * throw, which is caught, so null is returned; a null path ends the same way.
     */
    public static Uri getFileUri(String fileLocalPath) {
        Uri fileUri=null;
        try {
            String tmpFilePathName = fileLocalPath;
            int position = tmpFilePathName.indexOf("Documents");
            String uriDetail = tmpFilePathName.substring(position);
            fileUri = Uri.parse("content://com.example.sharetrack.fileprovider/" + uriDetail);
        }catch (Exception e){
            e.printStackTrace();
        }
        return fileUri;
    }
    /**
     * False for a missing file, and also when building the File throws, as it does for a null
     * path.
     */
    public static boolean fileExists(String filePathName){
        boolean fileExists=false;
        File target=null;
        try {
            target = new File(filePathName);
            fileExists=target.exists();
        }catch (Exception e){
            e.printStackTrace();
        }
        return fileExists;
    }
    /**
     * Writes the opposite value to setPrivacyPolicyAccepted, under the same preferences file and
     * key.
     */
    public static void setPrivacyPolicyDeclined(Context context){
        SharedPreferences firstsp = context.getSharedPreferences("First.ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = firstsp.edit();
        edt.putString("NeedShowPrivatePolicy", "yes");
        edt.apply();
    }
    /**
     * Returns "" when the package can't be found; otherwise whatever versionName the manifest
     * sets, which may be null.
     */
    public static String getVersionName(Context context){
        String versionName="";
        try {
            PackageManager packageManager=context.getPackageManager();
            PackageInfo packageInfo=packageManager.getPackageInfo(
                    context.getPackageName(),0);
            versionName=packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return versionName;
    }
    /**
     * Zips srcFile, a single file or a whole folder, into dstFileName and returns that File. Null
     * comes back if the output can't be opened, adding fails or closing fails. Entry names start
     * with srcFile's own name: a folder "t1" holding a.jpg gives the entry "t1/a.jpg".
     */
    public static File zipFile(File srcFile,String dstFileName){
        File zipFile=new File(dstFileName);
        FileOutputStream fos=null;
        boolean compressResult=true;
        try {
            fos=new FileOutputStream(zipFile);
        }catch (Exception e){
            return null;
        }
        // Closing zos first flushes the 1024-byte buffer and writes the zip's central directory;
        // only after that is the archive complete on disk.
        ZipOutputStream zos=new ZipOutputStream(new BufferedOutputStream(fos,1024));
        try {
            addToZip(zos,srcFile,srcFile.getName());
        }catch (Exception e){
            compressResult=false;
        }
        try {
            zos.close();
            fos.close();
            if(!compressResult){
                return null;
            }
        }catch (Exception e){
            return null;
        }
        return zipFile;

    }
    /**
     * Classifies a name by its extension. It returns 0 for the image spellings listed below and
     * for names without a usable extension. Otherwise it returns 2 if the part before the last dot
     * ends with "voice", else 1. Examples: "a.JPG" gives 0, "9_voice.m4a" gives 2, "clip.mp4"
     * gives 1 and "readme" gives 0.
     */
    public static int getMediaType(String mediaFileName){
        if(null==mediaFileName){
            return 0;
        }
        int mediaType=0;
        String shortFileName= mediaFileName;
        int indexofDot=shortFileName.lastIndexOf(".");
        if(indexofDot>=0&&indexofDot<shortFileName.length()-1){
            String fileExt=shortFileName.substring(indexofDot+1);
            // compareTo is case-sensitive, so only these six spellings count as images; "Png"
            // falls through to the voice-or-video branch.
            if( 0==fileExt.compareTo("jpg") ||
                    0==fileExt.compareTo("jpeg") ||
                    0==fileExt.compareTo("JPEG") ||
                    0==fileExt.compareTo("JPG")||
                    0==fileExt.compareTo("PNG")||
                    0==fileExt.compareTo("png")){
                mediaType=0;
            }else{
                String shortdetailFileName=mediaFileName.substring(0,indexofDot);
                if(shortdetailFileName.endsWith("voice")){
                    mediaType=2;
                }else{
                    mediaType=1;
                }
            }
            
        }else{
            mediaType=0;
        }
        return mediaType;
    }
    /**
     * True when every entry equals PERMISSION_GRANTED; the loop stops at the first other value. An
     * empty array gives true, since i stays 0, which equals the length. Example: {0, -1} stops at
     * i=1, which is less than 2, so the result is false.
     */
    public static boolean allGranted(int[] grantResults){
        boolean found=false;
        int i;
        for (i=0;i<grantResults.length;i++){
            if(grantResults[i]!=PackageManager.PERMISSION_GRANTED){
                break;
            }
        }
        if(i<grantResults.length){
            found=false;
        }else{
            found=true;
        }
        return found;
    }
    /**
     * Recursive worker for zipFile. Folders get no entry of their own, and each file becomes one
     * entry named by basePath, which grows by a separator and the child's name at each level. An
     * empty folder therefore leaves no trace in the archive. File content is copied in 1024-byte
     * chunks.
     */
    public static void addToZip(ZipOutputStream zos,File file,String basePath) throws IOException {
        if(file.isDirectory()){
                File[] children = file.listFiles();
                if(children.length==0)return;
                for(File child : children) {
                    addToZip(zos, child, basePath+File.separator+child.getName());
                }
            }else{
                ZipEntry z = new ZipEntry(basePath);
                zos.putNextEntry(z);
                FileInputStream fis=new FileInputStream(file);
                BufferedInputStream bis=new BufferedInputStream(fis);
                byte[] buf=new byte[1024];
                int len=0;
                // a failed read or write still closes the file
                try {
                    while((len=bis.read(buf,0,1024))!=-1){
                        zos.write(buf,0,len);
                    }
                } finally {
                    bis.close();
                    fis.close();
                }
        }
    }
    public static boolean isUriReadable(Uri uri) {
        if (null == uri) {
            return false;
        }
        boolean exists = false;
        ParcelFileDescriptor cursorItem = null;
        try {
            cursorItem = AppGlobals.appContext.getContentResolver().openFileDescriptor(uri, "r");
            if (null != cursorItem) {
                FileDescriptor fileDescriptor = cursorItem.getFileDescriptor();
                if (null != fileDescriptor) {
                    exists = fileDescriptor.valid();
                } else {
                    exists = false;
                }
                cursorItem.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            exists = false;
        }
        return exists;
    }
    public static boolean isUriStringReadable(String uriStr) {
        if (null == uriStr || uriStr.isEmpty()) {
            return false;
        }
        boolean exists = false;
        Uri uri = Uri.parse(uriStr);
        if (null == uri) {
            return false;
        }
        ParcelFileDescriptor cursorItem = null;
        try {
            cursorItem = AppGlobals.appContext.getContentResolver().openFileDescriptor(uri, "r");
            if (null != cursorItem) {
                FileDescriptor fileDescriptor = cursorItem.getFileDescriptor();
                if (null != fileDescriptor) {
                    exists = fileDescriptor.valid();
                } else {
                    exists = false;
                }
                cursorItem.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            exists = false;
        }
        return exists;
    }
    /**
     * Subfolders are emptied first. Children that fail to delete are skipped. The return value reflects only whether the given
     * file itself was deleted.
     */
    public static boolean deleteRecursively(File file) {
        // File.delete fails on a non-empty folder, which is why the children are handled before
        // the last line; for a plain file listFiles gives null and only that delete runs.
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            for (File child : listFiles) {
                if (null == child || false == child.exists()) {
                    continue;
                }
                try {
                    deleteRecursively(child);
                } catch (Exception e) {

                }
            }
        }
        return file.delete();
    }
    /**
     * Deletes the direct children of the app's external Documents folder. File.delete removes only
     * files and empty folders, so a subfolder with content stays, yet true is still returned once
     * the folder could be listed. A null context, a missing or unlistable folder, or any exception
     * (such as getExternalFilesDir giving null) gives false.
     */
    public static boolean clearDocumentsDir() {
        if (null == AppGlobals.appContext) {
            return false;
        }
        try {
            final File documentsDir = AppGlobals.appContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            File trackFile = new File(documentsDir.getPath());
            if (!trackFile.exists()) {
                return false;
            }

            File[] listFiles = trackFile.listFiles();
            if (listFiles == null) {
                return false;
            }
            for (File child : listFiles) {
                if (null == child || false == child.exists()) {
                    continue;
                }
                try {
                    child.delete();
                } catch (Exception e) {

                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Removes mediaDirectory/folderName by deleting its direct children and then the folder. True
     * means the folder existed and could be listed, not that it is gone: a child folder with
     * content keeps both that child and the folder in place.
     */
    public static boolean deleteFolder(String folderName) {
        if (null == folderName) {
            return false;
        }
        try {
            File trackFile = new File(AppGlobals.mediaDirectory + File.separator + folderName);
            if (!trackFile.exists()) {
                return false;
            }
            File[] listFiles = trackFile.listFiles();
            if (listFiles == null) {
                return false;
            }
            for (File child : listFiles) {
                if (null == child || false == child.exists()) {
                    continue;
                }
                child.delete();
            }
            trackFile.delete();
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Converts dp to pixels using the screen density, rounded to the nearest pixel. Example: 16 dp
     * at density 2.75 is 44.0 + 0.5, which casts to 44, and 10 dp is 27.5 + 0.5, which casts to
     * 28. Without the +0.5 the cast would truncate 27.5 to 27.
     */
    public static int dpToPx(Context ctx, float i) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (i * scale + 0.5f);
    }
    /**
     * Image counterpart of getVideoThumbnail, with the same defaults and reset, matching on
     * IMAGE_ID in the images thumbnail table.
     */
    public static ThumbnailInfo getImageThumbnail(int imageId) {
        ThumbnailInfo thumbnailInfo=new ThumbnailInfo();
        Context context= AppGlobals.appContext;
        if(null==context){
            return thumbnailInfo;
        }
        Cursor thumbnailCursor = context.getContentResolver().query(
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                IMAGE_PROJECTION,
                MediaStore.Images.Thumbnails.IMAGE_ID + " = ?",
                new String[] { String.valueOf(imageId) },
                null);
        if (thumbnailCursor != null) {
            if (thumbnailCursor.getCount() > 0) {
                thumbnailCursor.moveToFirst();
                thumbnailInfo.id = thumbnailCursor.getInt(0);
                thumbnailInfo.path = thumbnailCursor.getString(1);
                thumbnailInfo.uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI.buildUpon().
                        appendPath(Integer.toString(thumbnailInfo.id)).build().toString();
            }
            thumbnailCursor.close();
            if(AppUtils.isBlank((String) thumbnailInfo.uri)){
                thumbnailInfo.uri="";
                thumbnailInfo.path="";
                thumbnailInfo.id=-1;
            }
        }
        return thumbnailInfo;
    }
    /**
     * Builds Pictures/appName/picName, creating the appName folder (one level only) if needed; the
     * file itself isn't created. Returns null only when the folder is missing and mkdir fails.
     */
    public static String getPictureFilePath(String appName,String picName){
        File picdirFile=new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES),appName);
        if(false==picdirFile.exists()){
            if(false==picdirFile.mkdir()){
                return null;
            }
        }
        return picdirFile.getPath()+File.separator+picName;
    }
    /**
     * Returns the point unchanged when AppGlobals.convertToMapCoordinates is false. Otherwise it
     * converts from GPS coordinates with the map library's CoordinateConverter. If that gives
     * null, it uses good8chenyang.getMapLat and getMapLong on the same inputs instead.
     */
    public static LatLng convertCoordinate(double latitude,double longitude){
        LatLng trackLatLng=null;

        if(AppGlobals.convertToMapCoordinates){
            CoordinateConverter converter  = new CoordinateConverter();
// CoordType.GPS 待转换坐标类型
            converter.from(CoordinateConverter.CoordType.GPS);
// sourceLatLng待转换坐标点 LatLng类型
            converter.coord(new LatLng(latitude,longitude));
// 执行转换操作
            LatLng desLatLng = converter.convert();
            if(null==desLatLng){
                // Both fallback calls take latitude first, and their results are placed into
                // LatLng as latitude, longitude.
                double mapLong = good8chenyang.getMapLong(latitude, longitude);
                double mapLat = good8chenyang.getMapLat(latitude, longitude);
                desLatLng=new LatLng(mapLat, mapLong);
            }
            trackLatLng=desLatLng;
        }


        else{
            trackLatLng=new LatLng(latitude, longitude);
        }
        return trackLatLng;
    }
    /**
     * Returns the distance in metres from Location.distanceTo, which works on latitude and
     * longitude over the WGS84 ellipsoid. The altitude, accuracy, bearing, speed and time set here
     * don't change the result. The float result widens to double.
     */
    public static double distanceBetween(double fromLatitude,double fromLongitude,double fromAltitude,double toLatitude,double toLongitude,double toAltitude){
        Location fromLocation=new Location(LocationManager.GPS_PROVIDER);
        fromLocation.setLatitude(fromLatitude);
        fromLocation.setLongitude(fromLongitude);
        fromLocation.setAltitude(fromAltitude);
        fromLocation.setAccuracy(2.0f);
        fromLocation.setVerticalAccuracyMeters(2.0f);
        fromLocation.setSpeedAccuracyMetersPerSecond(0.0f);

        fromLocation.setBearing(1.0f);
        fromLocation.setSpeed(0.0f);
        fromLocation.setTime(0);
        Location toLocation=new Location(LocationManager.GPS_PROVIDER);
        toLocation.setLatitude(toLatitude);
        toLocation.setLongitude(toLongitude);
        toLocation.setAltitude(toAltitude);
        toLocation.setAccuracy(2.0f);
        toLocation.setVerticalAccuracyMeters(2.0f);
        toLocation.setSpeedAccuracyMetersPerSecond(0.0f);
        toLocation.setBearing(1.0f);
        toLocation.setSpeed(0.0f);
        toLocation.setTime(0);
        float distanceBetween=fromLocation.distanceTo(toLocation);
        return distanceBetween;
    }
    /**
     * On Android 10 and later, inserts a MediaStore row with only DISPLAY_NAME set and returns the
     * new row's Uri. Earlier versions and category 7 give null. Needs AppGlobals.appContext.
     */
    public static Uri insertMediaStoreEntry(String displayName,int inboxID) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final ContentResolver resolver = AppGlobals.appContext.getContentResolver();
            Uri contentUri= null;
            final ContentValues values = new ContentValues();
            switch (inboxID) {
                case 0://"image":
                    contentUri= MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    break;
                case 1:// "video": 
                    contentUri= MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    break;
                case 7:// "doc": 
                    return null;
                case 4://"music": 
                    contentUri= MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    break;
                default:// "download": 
                    contentUri= MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    break;
            }

            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            try {
                // insert may itself give null. Only NoSuchMethodError and
                // UnsupportedOperationException are caught and turned into null; any other
                // exception reaches the caller.
                return  resolver.insert(contentUri, values);
            } catch(NoSuchMethodError|UnsupportedOperationException e){
                e.printStackTrace();
            }
        }
        return null;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
    /**
     * Number of enabled location providers; 0 when none is on, or there is no location service.
     */
    public static int countLocationProviders(MainActivity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (null == locationManager) {
            return 0;
        }
        return locationManager.getProviders(true).size();
    }
    /**
     * Opens the system's location settings, where the user switches location providers on.
     */
    public static void openLocationSettings(MainActivity activity) {
        try {
            // Failures such as no matching settings screen only print a stack trace.
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * True once the activity's start-up after the help page has run (or there is no activity).
     */
    public static boolean isInitialized(MainActivity activity) {
        return null == activity || activity.startupDone;
    }
    /**
     * Continues the activity's start-up that waited for the help page to close.
     */
    public static void initialize(MainActivity activity) {
        if (null != activity) {
            activity.continueStartup();
        }
    }
    /**
     * Called on the UI thread once a loaded track and its markers are drawn.
     */
    public static void afterTrackDrawn() {
        AppGlobals.isDataLoaded = true;
    }
    /**
     * Called when the export panel is closed: hides the progress overlay an export may still show.
     */
    public static void onExportClosed() {
        // Nothing happens when no main activity is held in AppGlobals.
        MainActivity activity = AppGlobals.mainActivity;
        if (null != activity) {
            activity.updateProgressOnUiThread();
        }
    }

    /**
     * A MediaStore thumbnail row: id -1 and empty path and uri mean "not found".
     */
    public static class ThumbnailInfo {
        public int id = -1;
        public String path = "";
        /**
         * Declared as Object, but every assignment in this class stores a String, which is why the
         * thumbnail lookups cast it back before calling isBlank.
         */
        public Object uri = "";
    }
    /**
     * An open read descriptor of a content Uri; the caller closes parcelFileDescriptor.
     */
    public static class UriDescriptor {
        /**
         * Holds a java.io.FileDescriptor; saveThumbnail casts it back before decoding.
         */
        public Object fileDescriptor;
        /**
         * The owning ParcelFileDescriptor. Closing it also invalidates fileDescriptor, so it has
         * to stay open while fileDescriptor is read.
         */
        public Object parcelFileDescriptor;

        /**
         * Null when the Uri can't be opened for reading.
         */
        public static UriDescriptor open(Uri uri) {
            try {
                // Needs AppGlobals.appContext. A missing or unreadable Uri throws, and that is
                // turned into null, the same as a null result.
                ParcelFileDescriptor pfd = AppGlobals.appContext.getContentResolver().openFileDescriptor(uri, "r");
                if (null == pfd) {
                    return null;
                }
                UriDescriptor descriptor = new UriDescriptor();
                descriptor.parcelFileDescriptor = pfd;
                descriptor.fileDescriptor = pfd.getFileDescriptor();
                return descriptor;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
