/*
 * Lets the user draw strokes and place styled text over one photo of a note, then either save the
 * result back into that note or export a copy to the public pictures area. onCreate takes the
 * media item at currentPhotoIndex from PreviewPhotoActivity.shownNote() and loads its image
 * (rotated first when imageRotate is set) into drawView. It also restores pen and text settings
 * from the trackDb config table and wires every tab and button to the listener fields below. Typed
 * text flows from inputTextView into displayTextView via textFinishedListener, and commitText then
 * turns it into an Overlay appended to drawView.items. Undo and redo move overlays between items
 * and redoItems. Saving renders drawView, crops it to the photo's clip rectangle, writes a JPEG
 * plus a 160x160 thumbnail into the album folder, updates record_note_tb and finishes with a
 * result code.
 */
package com.nortedex.chenyang.sharetrack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import app.track.AppGlobals;
import app.track.AppUtils;
import app.track.HandDrawAnimatorListener;
import app.track.HandDrawSeekListener;
import app.track.HandDrawTouchListener;
import app.track.Overlay;
import app.track.RecordNote;
import app.track.TrackMarkerData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 手绘界面
 */
public class HandDrawActivity extends AppCompatActivity {

    /**
     * Owns the overlay list items, the undo stack redoItems, originalItem whose clipBounds marks
     * where the photo sits, and the pen state (color, strokeWidth, drawMode) that the listeners
     * here read and write.
     */
    public DrawView drawView;  // 绘画视图（也是显示文字）
    public ImageView magnifierView;

    /**
     * Only right and bottom are written in this file, from left/top plus the measured text size.
     * For example, left 40 with measuredWidth 200 gives right 240.
     */
    public Rect textBounds;
    /**
     * Filled once, from displayTextView's layout position, on the first entry into text mode.
     * resetText moves displayTextView back here every time text is cleared.
     */
    public Rect savedBounds;
    /**
     * True from onCreate until textListener has captured savedBounds, so that capture happens only
     * on the first entry into text mode.
     */
    public boolean boundsChanged;

    public ViewGroup textSettingView;    // 文字设置试图
    public ScrollView styleSettingView;  // 颜色和样式等设置视图
    public SeekBar widthSeekBar;         // 线条宽度
    /**
     * Disabled and greyed while text mode is active. Only editOkListener enables it again.
     */
    public VideoPadTextView styleTab;   // 设置颜色和样式的 tab
    public VideoPadTextView widthTab;   // 设置宽度带的tab
    public ImageView lineStyle1View;
    public ImageView lineStyle2View;
    public ImageView lineStyle3View;
    public EditText inputTextView;        // 输入文字的控件
    public DrawTextView displayTextView;  // 显示文字的控件（大小不断变化）
    public TextView hintView;             // 提示文字
    public ViewGroup enterTextArea;       // 输入文字的控件
    /**
     * Shows displayTextView.textSize truncated to an int. It is rewritten after every size change
     * and in onCreate.
     */
    public EditText fontSizeView;         // 当前字体大小

    public static final int DEFAULT_VALUE = 0;
    public Button styleButton1;
    public Button styleButton2;
    public Button styleButton3;
    public Button styleButton4;
    public Button styleButton5;
    public Button styleButton6;
    public Button styleButton7;
    public Button styleButton8;
    public Button styleButton9;
    public Button effectButton1;
    public Button effectButton2;
    public Button effectButton3;
    public Button effectButton4;
    public float downX;
    public float downY;
    /**
     * The code here tests for 1 and writes only 0 (in textFinishedListener). Every path that
     * commits text first runs textFinishedListener when the value is 1, so open input is laid out
     * before it is committed.
     */
    public int editMode;  // 输入文字状态（是否正在显示输入文字的控件）
    public boolean moved;
    /**
     * Remembered so its highlight can be reset to the plain background before another button is
     * marked.
     */
    public Button currentStyleButton;  // 当前选中的字体类型的按钮
    public Button currentEffectButton; // 当前选中的字体特效的按钮
    /**
     * The media entry being edited. The save step rewrites its paths, type and rotation and then
     * uses its id, or its desc_id, note_id and old paths, to find the database row.
     */
    public RecordNote recordNote;
    public DisplayImageOptions imageOptions;

    /**
     * Registered as a field initializer so the registration happens before the activity starts,
     * which registerForActivityResult requires. The result callback copies the picked colour into
     * the pen, the text view, the stored config and the selected overlay.
     */
    public final ActivityResultLauncher<Intent> colorPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A cancelled picker, or one returning no data, leaves every colour unchanged.
                    if (result.getResultCode() == RESULT_OK) {
                        Intent resultIntent = result.getData();
                        if (resultIntent != null) {
                            // When the result carries no "line_color" extra, -1 is used as the
                            // colour.
                            drawView.color = resultIntent.getIntExtra("line_color", -1);
                            displayTextView.color = drawView.color;

                            // 保存画笔颜色到数据库中
                            AppGlobals.trackDb.setConfigValue("line_color", displayTextView.color);

                            // 当前文字的颜色也同样变化
                            if (null != drawView.currentItem) {
                                // Recolours the overlay drawView currently has selected, so the
                                // change shows on existing text as well as on new strokes.
                                drawView.currentItem.color = drawView.color;
                            }
                        }
                    }
                }
            });

    // 去编辑颜色图标的点击响应处理
    public View.OnClickListener colorListener = new View.OnClickListener() {
        // Passes the current pen colour so the picker opens on it. The choice comes back through
        // colorPickerLauncher.
        public void onClick(View v) {
            Intent StartImagePickIntent = new Intent(HandDrawActivity.this, EditTextColorActivity.class);
            StartImagePickIntent.putExtra("line_color", drawView.color);
            colorPickerLauncher.launch(StartImagePickIntent, null);
        }
    };

    // 显示样式选择列表的点击响应处理
    public View.OnClickListener styleListener = new View.OnClickListener() {
        // Shows the line-style panel and hides the width bar, the text panel and the floating text
        // view.
        public void onClick(View v) {
            styleSettingView.setVisibility(View.VISIBLE);
            widthSeekBar.setVisibility(View.INVISIBLE);
            textSettingView.setVisibility(View.INVISIBLE);
            displayTextView.setVisibility(View.INVISIBLE);
        }
    };

    // 显示线条设置列表的点击响应处理
    public View.OnClickListener widthListener = new View.OnClickListener() {
        // Shows only the stroke-width SeekBar. HandDrawSeekListener, attached in onCreate, reacts
        // to it.
        public void onClick(View v) {
            styleSettingView.setVisibility(View.INVISIBLE);
            widthSeekBar.setVisibility(View.VISIBLE);
            textSettingView.setVisibility(View.INVISIBLE);
            displayTextView.setVisibility(View.INVISIBLE);
        }
    };

    // 显示文字设置列表的点击响应处理
    public View.OnClickListener textListener = new View.OnClickListener() {
        public void onClick(View v) {
            // A second tap while the text panel is already open returns here, so text that is
            // still being edited is not wiped by resetText below.
            if (textSettingView.getVisibility() == View.VISIBLE)
                return;

            styleSettingView.setVisibility(View.INVISIBLE);
            widthSeekBar.setVisibility(View.INVISIBLE);
            textSettingView.setVisibility(View.VISIBLE);
            displayTextView.setVisibility(View.VISIBLE);

            // Both tabs stay disabled until editOkListener runs, so the user can leave text mode
            // only through that button.
            styleTab.setEnabled(false);
            widthTab.setEnabled(false);
            widthTab.setTextColor(getColor(R.color.bg_lightgray));
            styleTab.setTextColor(getColor(R.color.bg_lightgray));

            // 首次进入文字模式时，记下文字控件的原始位置
            if (boundsChanged) {
                // Taken from the view's current layout before any text has moved it. Later text
                // moves then have a fixed home position to return to.
                savedBounds.left = displayTextView.getLeft();
                savedBounds.top = displayTextView.getTop();
                savedBounds.right = displayTextView.getRight();
                savedBounds.bottom = displayTextView.getBottom();
                boundsChanged = false;
            }

            // Starts text mode with an empty text view at its saved position and the hint visible.
            resetText(HandDrawActivity.this);
        }
    };

    /**
     * Clears the text and its laid-out lines, puts displayTextView back at savedBounds, hides the
     * input area and shows the hint. editMode is not changed here, so callers that close the input
     * must set it themselves.
     */
    public static void resetText(HandDrawActivity activity) {
        activity.displayTextView.text = "";
        activity.displayTextView.lines.clear();
        activity.displayTextView.layout(activity.savedBounds.left, activity.savedBounds.top, activity.savedBounds.right, activity.savedBounds.bottom);
        activity.displayTextView.setVisibility(View.VISIBLE);
        activity.enterTextArea.setVisibility(View.INVISIBLE);
        activity.hintView.setVisibility(View.VISIBLE);
    }

    /**
     * Finishes open text input, bakes pending text into a layer, renders the picture and crops it
     * to the photo. It then writes the image and its thumbnail into the note's album folder,
     * points the note's record_note_tb row at the new files and finishes the activity with the
     * outcome as its result.
     */
    public View.OnClickListener saveListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Without storage permission the save stops after asking for it.
            // onRequestPermissionsResult handles a refusal, and the user has to tap save again.
            if (!AppUtils.hasStoragePermission(HandDrawActivity.this)) {
                // 引导用户授予权限
                AppUtils.requestStoragePermission(HandDrawActivity.this);
                return;
            }

            // 先把未输出的内容写入
            // Text still in the open input is laid out first, as the add-text button does.
            if (1 == editMode)
                textFinishedListener.onClick(v);
            // Runs after textFinishedListener so that text typed just now is already in
            // displayTextView.lines and becomes a layer in the render below.
            commitText(HandDrawActivity.this);

            // 把当前界面变成图片
            Bitmap drawBitmap = Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(drawBitmap);
            drawView.draw(canvas);

            // 从图片中截取原图对应的内容区域
            Rect imageBounds = new Rect();
            // Builds a destination rectangle of the same size as the photo area, anchored at 0,0.
            // For example, clipBounds (40,100)-(1040,850) gives (0,0)-(1000,750).
            imageBounds.left = 0;
            imageBounds.right = drawView.originalItem.clipBounds.right - drawView.originalItem.clipBounds.left;
            imageBounds.top = 0;
            imageBounds.bottom = drawView.originalItem.clipBounds.bottom - drawView.originalItem.clipBounds.top;
            Bitmap resultBitmap = Bitmap.createBitmap(imageBounds.right - imageBounds.left, imageBounds.bottom - imageBounds.top, Bitmap.Config.ARGB_8888);
            Canvas newCanvas = new Canvas(resultBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Rect srcRect;
            srcRect = drawView.originalItem.clipBounds;
            // Source and destination are the same size, so this copies the photo region pixel for
            // pixel and leaves the margins out.
            newCanvas.drawBitmap(drawBitmap, srcRect, imageBounds, paint);
            // From here on drawBitmap refers to the cropped picture, and every later recycle
            // applies to that copy.
            drawBitmap.recycle();
            drawBitmap = resultBitmap;

            // The record's rd_name names the album folder under mediaDirectory. The row is looked
            // up by recordNote.descId.
            SQLiteOpenHelper helper = AppGlobals.trackDb;
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = db.query("record_tb", new String[]{"_id", "rd_name"}, "_id=?",
                    new String[]{String.format(Locale.US, "%d", recordNote.descId)}, null, null, null);
            cursor.getCount();

            String albumName = null;
            // Stops at the first non-empty name. If the rd_name column is absent, the loop breaks
            // with albumName still null.
            while (cursor.moveToNext()) {
                int idx = cursor.getColumnIndex("rd_name");
                if (idx < 0)
                    break;

                albumName = cursor.getString(idx);
                if (null != albumName && albumName.length() > 0)
                    break;
            }
            cursor.close();

            // 没有找到记录名称，不作处理
            if (null == albumName) {
                // Leaves the activity open without a result: this is the one early exit after
                // cropping that does not finish.
                drawBitmap.recycle();
                return;
            }

            // One index names both files. For example, 57 gives 57.jpg and 57_thumbnail.jpg in the
            // album folder.
            long fileIndex = MyApplication.newFileIndex();
            String newImagePath = null;
            FileOutputStream fileOut = null;
            Bitmap thumbImage = null;
            // 把画好的图片保存到本地（失败时 fileIndex 为 -1）
            if (null != albumName && null != AppGlobals.mediaDirectory) {
                try {
                    // 首先把所属的相册的创建好
                    String album = AppGlobals.mediaDirectory;
                    String albumDirectoryName = album + File.separator + albumName;
                    File albumDirectory = new File(albumDirectoryName);
                    // mkdir creates only the last directory level, so mediaDirectory must already
                    // exist. If it fails, albumDirectoryName is set to null and the save is
                    // abandoned with fileIndex -1.
                    if (!albumDirectory.exists()) {
                        // 还没有创建，则创建此目录
                        if (!albumDirectory.mkdir()) {
                            // 创建失败
                            albumDirectoryName = null;
                        }
                    }

                    // Null here means the album folder could neither be found nor created, and the
                    // outer else marks the save as failed.
                    if (null != albumDirectoryName) {
                        // 生成图片的名字
                        albumDirectoryName += File.separator;
                        String thumbImageFileName;
                        String imageFileName;
                        // The path built here is rebuilt the same way after a successful write and
                        // stored on recordNote.
                        imageFileName = fileIndex + ".jpg";
                        thumbImageFileName = fileIndex + "_thumbnail.jpg";
                        newImagePath = albumDirectoryName + imageFileName;
                        thumbImageFileName = albumDirectoryName + thumbImageFileName;

                        // 保存大图
                        fileOut = new FileOutputStream(newImagePath);
                        // JPEG at quality 100. compress returns false when the bitmap cannot be
                        // encoded to the stream.
                        boolean bImageSaved = drawBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
                        // 图片保存不成功的话，就结束
                        if (!bImageSaved) {
                            drawBitmap.recycle();
                            fileOut.close();
                            fileOut = null;

                            // -1 is the failure marker that every later step tests with 0 <=
                            // fileIndex.
                            fileIndex = -1;
                        }
                        else {
                            fileOut.close();
                            fileOut = null;

                            // 生成缩略图
                            thumbImage = ThumbnailUtils.extractThumbnail(drawBitmap, 160, 160,
                                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                            drawBitmap.recycle();
                            drawBitmap = null;

                            // Without a thumbnail the row is not updated, even though the
                            // full-size JPEG has already been written.
                            if (null == thumbImage) {
                                fileIndex = -1;
                            }
                            else {
                                // 保存缩略图
                                fileOut = new FileOutputStream(thumbImageFileName);
                                bImageSaved = thumbImage.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
                                // 缩略图保存不成功的话，就结束
                                if (!bImageSaved) {
                                    thumbImage.recycle();
                                    fileOut.close();
                                    fileOut = null;

                                    fileIndex = -1;
                                }
                                else {
                                    thumbImage.recycle();
                                    thumbImage = null;
                                    fileOut.close();
                                    fileOut = null;
                                }
                            }
                        }
                    }
                    else {
                        fileIndex = -1;
                    }
                } catch (Exception e) {
                    fileIndex = -1;
                    if (null != thumbImage)
                        thumbImage.recycle();
                    if (null != fileOut) {
                        try {
                            fileOut.close();
                        } catch (Exception closeExp) {
                            closeExp.printStackTrace();
                        }
                    }
                } finally {
                    // The success branch sets drawBitmap to null after the thumbnail is made, so
                    // this releases it only on the failure paths.
                    if (null != drawBitmap)
                        drawBitmap.recycle();

                }
            }
            else {
                fileIndex = -1;
            }

            // 更新相对应的图片信息
            if (0 <= fileIndex) {
                // 正在编辑的旧图像路径
                String oldImagePath = recordNote.mediaPath;
                // 正在编辑的旧图像 uri
                String oldImageUri = recordNote.mediaUri;
                // 生成图片的路径
                String directoryName = AppGlobals.mediaDirectory;
                String fileName = directoryName + File.separator + albumName;
                fileName = fileName + File.separator;
                fileName = fileName + (fileIndex + ".jpg");

                recordNote.mediaPath = fileName;
                recordNote.mediaUri = Uri.fromFile(new File(fileName)).toString();

                // 生成的缩略图路径
                fileName = directoryName + File.separator + albumName;
                fileName = fileName + File.separator;
                fileName = fileName + (fileIndex + "_thumbnail.jpg");

                recordNote.thumbPath = fileName;
                recordNote.thumbUri = Uri.fromFile(new File(fileName)).toString();

                // imageRotate is reset because onCreate already turned the pixels before drawing,
                // so the saved JPEG is upright. 7 is stored as mediaType as it stands.
                recordNote.mediaType = 7;
                recordNote.imageRotate = 0;

                SQLiteDatabase writableDatabase = AppGlobals.trackDb.getWritableDatabase();

                String updateSql = null;
                Object[] bindArgs = null;
                // A negative id means the entry has no known _id. The row is then matched on
                // desc_id and note_id together with its previous media uri and path. Otherwise the
                // row is matched on _id alone.
                if (recordNote.id < 0) {
                    updateSql = "UPDATE record_note_tb SET media_uri=?,media_path=?," +
                                    "thumb_uri=?,thumb_path=?,image_rotate=?,media_type=? WHERE desc_id=? AND note_id=? AND media_uri=? AND media_path=? ";
                    bindArgs = new Object[]{recordNote.mediaUri, recordNote.mediaPath, recordNote.thumbUri, recordNote.thumbPath,
                            recordNote.imageRotate, recordNote.mediaType, recordNote.descId, recordNote.noteId, oldImageUri, oldImagePath};
                }
                else {
                    updateSql = "UPDATE record_note_tb SET media_uri=?,media_path=?," +
                                    "thumb_uri=?,thumb_path=?,image_rotate=?,media_type=? WHERE _id=?";
                    bindArgs = new Object[]{recordNote.mediaUri, recordNote.mediaPath, recordNote.thumbUri, recordNote.thumbPath,
                            recordNote.imageRotate, recordNote.mediaType, recordNote.id};
                }

                // A failed update is caught and reported as a failed save (fileIndex -1). recordNote
                // keeps the new paths in memory either way, and the activity still finishes.
                try {
                    // 数据表 record_note_tb 中，保存新生成图片的路径
                    writableDatabase.execSQL(updateSql, bindArgs);
                } catch (Exception exp) {
                    String errMsg = exp.toString();
                    fileIndex = -1;
                }
            }

            // Releases any cropped bitmap still held here, such as the one kept when no media
            // directory is set.
            if (null != drawBitmap) {
                drawBitmap.recycle();
                drawBitmap = null;
            }

            // Every path that reaches this point finishes: with RESULT_OK when the save went
            // through (fileIndex 0 or more), else with RESULT_CANCELED and a message. Only the
            // missing-album return above leaves the activity open.
            Intent intent = new Intent();
            if (0 > fileIndex)
                AppUtils.showToast(HandDrawActivity.this, getString(R.string.exporting_photo_failed_text));
            // The intent carries no extras: callers learn only whether the save succeeded.
            setResult(0 <= fileIndex ? RESULT_OK : RESULT_CANCELED, intent);

            finish();
        }
    };



    /**
     * Redo: moves the most recently undone overlay from redoItems back onto the end of items.
     * Nothing happens when redoItems is empty.
     */
    public View.OnClickListener forwardListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // 把最后一个撤销的图层恢复
            if (drawView.redoItems.size() > 0) {
                Overlay item = drawView.redoItems.get(drawView.redoItems.size() - 1);
                drawView.items.add(item);
                drawView.redoItems.remove(item);
                drawView.invalidate();
            }
        }
    };



    /**
     * Undo: moves the last overlay onto redoItems. The size check keeps the first entry of items
     * in place, so it cannot be undone.
     */
    public View.OnClickListener backwardListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // 撤销最后一个图层（第一个图层保留）
            if (drawView.items.size() > 1) {
                Overlay item = drawView.items.get(drawView.items.size() - 1);
                drawView.redoItems.add(item);
                drawView.items.remove(item);
                drawView.invalidate();
            }
        }
    };


    /**
     * 线条样式按钮的点击响应处理
     */
    public View.OnClickListener lineStyleListener = new View.OnClickListener() {
        // Maps the three line-style views to drawMode 0, 2 and 3. Any other view id falls back to
        // 2, which is also the default in onCreate.
        @SuppressLint("NonConstantResourceId")
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.line_style_1:
                    drawView.drawMode = 0;
                    break;

                case R.id.line_style_2:
                    drawView.drawMode = 2;
                    break;

                case R.id.line_style_3:
                    drawView.drawMode = 3;
                    break;

                default:
                    drawView.drawMode = 2;
                    break;
            }

            // Updates the borders before saving, so the highlight matches the mode that was just
            // chosen.
            refreshLineStyle();

            // 保存到数据库中
            AppGlobals.trackDb.setConfigValue("line_style", drawView.drawMode);
        }
    };

    /**
     * A yellow border marks the selected style and blue marks the others. A drawMode other than 0,
     * 2 or 3 leaves all three backgrounds as they were.
     */
    public final void refreshLineStyle() {
        switch (drawView.drawMode) {
            case 0:
                lineStyle1View.setBackground(AppCompatResources.getDrawable(this, R.drawable.conner_rectangle_border_yellow));
                lineStyle2View.setBackground(AppCompatResources.getDrawable(this, R.drawable.conner_rectangle_border_blue));
                lineStyle3View.setBackground(AppCompatResources.getDrawable(this, R.drawable.conner_rectangle_border_blue));
                break;
            case 2:
                lineStyle1View.setBackground(AppCompatResources.getDrawable(this, R.drawable.conner_rectangle_border_blue));
                lineStyle2View.setBackground(AppCompatResources.getDrawable(this, R.drawable.conner_rectangle_border_yellow));
                lineStyle3View.setBackground(AppCompatResources.getDrawable(this, R.drawable.conner_rectangle_border_blue));
                break;
            case 3:
                lineStyle1View.setBackground(AppCompatResources.getDrawable(this, R.drawable.conner_rectangle_border_blue));
                lineStyle2View.setBackground(AppCompatResources.getDrawable(this, R.drawable.conner_rectangle_border_blue));
                lineStyle3View.setBackground(AppCompatResources.getDrawable(this, R.drawable.conner_rectangle_border_yellow));
                break;
        }
    }


    // 把未输出的文字作为一个图层加入到画面中
    public static void commitText(HandDrawActivity activity) {
        // Does nothing when no lines have been laid out, so calling it after an empty or cancelled
        // input adds no empty layer.
        Overlay textOverlay;
        if (activity.displayTextView.lines.size() < 1)
            return;

        textOverlay = new Overlay(4);

        // The lines are copied into the layer and then cleared from the view, so the same text
        // cannot be committed twice.
        textOverlay.labels.clear();
        textOverlay.labels.addAll(activity.displayTextView.lines);
        activity.displayTextView.lines.clear();
        activity.displayTextView.text = "";

        textOverlay.clipBounds = new Rect();
        // Top and left come from the text view's current position. bottom receives the view's
        // lineHeight as it stands.
        textOverlay.clipBounds.top = activity.displayTextView.getTop();
        textOverlay.clipBounds.left = activity.displayTextView.getLeft();
        textOverlay.clipBounds.bottom = (int) activity.displayTextView.lineHeight;

        textOverlay.color = activity.displayTextView.color;
        textOverlay.textSize = activity.displayTextView.textSize;
        // The layer's alpha field carries the text style number and flags carries the effect
        // number, both copied unchanged from the text view.
        textOverlay.alpha = activity.displayTextView.textStyle;
        textOverlay.flags = activity.displayTextView.textEffect;

        // Appending to items makes the text part of the drawing, so undo removes it like any
        // stroke.
        activity.drawView.items.add(textOverlay);
        activity.drawView.invalidate();
    }

    /**
     * 【添加文字】按钮的点击响应处理
     */
    public View.OnClickListener addTextListener = new View.OnClickListener() {
        // Commits the current text and clears the view for the next piece, while staying in text
        // mode.
        public void onClick(View v) {
            if (1 == editMode)
                textFinishedListener.onClick(v);

            commitText(HandDrawActivity.this);
            resetText(HandDrawActivity.this);
        }
    };

    /**
     * 说明当前文字已经输出完毕
     */
    public View.OnClickListener editOkListener = new View.OnClickListener() {
        // Commits pending text like addTextListener and then leaves text mode. It restores the
        // style panel, hides the text view and hint, and re-enables both tabs.
        public void onClick(View v) {
            if (1 == editMode)
                textFinishedListener.onClick(v);

            commitText(HandDrawActivity.this);
            resetText(HandDrawActivity.this);

            styleSettingView.setVisibility(View.VISIBLE);
            widthSeekBar.setVisibility(View.INVISIBLE);
            textSettingView.setVisibility(View.INVISIBLE);
            displayTextView.setVisibility(View.INVISIBLE);
            hintView.setVisibility(View.INVISIBLE);

            styleTab.setEnabled(true);
            widthTab.setEnabled(true);
            widthTab.setTextColor(getColor(R.color.list_project_list_note_title_color));
            styleTab.setTextColor(getColor(R.color.list_project_list_note_title_color));
        }
    };

    /**
     * 说明当前文字输入完毕
     */
    public View.OnClickListener textFinishedListener = new View.OnClickListener() {
        // Closes the input area and keyboard and copies the typed string into displayTextView.
        // Non-empty text is laid out and sized at textBounds, and empty input resets the text view
        // to its saved place.
        public void onClick(View v) {
            enterTextArea.setVisibility(View.INVISIBLE);
            inputTextView.clearFocus();
            AppUtils.hideKeyboard(inputTextView);
            displayTextView.setVisibility(View.VISIBLE);
            // The input field keeps its content here, so the same string is found again the next
            // time input opens.
            String inputStrings = inputTextView.getText().toString();
            // 把要显示的新文字取出来
            if ( null != inputStrings && ! inputStrings.isEmpty() ) {
                displayTextView.text = inputStrings;
                displayTextView.layoutText();
                // 布局空间可以用 DrawTextView 里面计算得到的
                textBounds.right = textBounds.left + displayTextView.measuredWidth;
                textBounds.bottom = textBounds.top + displayTextView.measuredHeight;
                displayTextView.layout(textBounds.left, textBounds.top, textBounds.right, textBounds.bottom);
                displayTextView.invalidate();
            }
            else {
                resetText(HandDrawActivity.this);
            }


            // 文字输入完毕
            editMode = 0;
        }
    };

    /**
     * 加大字体
     */
    public View.OnClickListener addTextSizeListener = new View.OnClickListener() {
        // Adds 2 to the text size, relays out any text shown so its box grows, and stores the new
        // size as an int. For example, 24.0 becomes 26.0 and the field shows 26.
        public void onClick(View v) {
            // 获取当前文字大小的设置值
            displayTextView.textSize += 2.0f;
            fontSizeView.setText(String.valueOf((int) displayTextView.textSize));
            String inputStrings = displayTextView.text;
            // 把要显示的新文字取出来
            if ( null != inputStrings && ! inputStrings.isEmpty() ) {
                displayTextView.layoutText();
                // 布局空间可以用 DrawTextView 里面计算得到的
                textBounds.right = textBounds.left + displayTextView.measuredWidth;
                textBounds.bottom = textBounds.top + displayTextView.measuredHeight;
                displayTextView.layout(textBounds.left, textBounds.top, textBounds.right, textBounds.bottom);
                displayTextView.invalidate();
            }
            AppGlobals.trackDb.setConfigValue("text_size", (int)displayTextView.textSize);
        }
    };

    /**
     * 减少字体（字体最小为1）
     */
    public View.OnClickListener decTextSizeListener = new View.OnClickListener() {
        // Subtracts 2 and clamps at 1. For example, 3.0 becomes 1.0 rather than going to 1.0 by
        // way of a negative size. Shown text is relaid out and the result stored as an int.
        public void onClick(View v) {
            // 获取当前文字大小的设置值
            displayTextView.textSize -= 2.0f;
            if (displayTextView.textSize < 1.0f)
                displayTextView.textSize = 1.0f;

            fontSizeView.setText(String.valueOf((int) displayTextView.textSize));

            String inputStrings = displayTextView.text;
            // 把要显示的新文字取出来
            if ( null != inputStrings && ! inputStrings.isEmpty() ) {
                displayTextView.layoutText();
                // 布局空间可以用 DrawTextView 里面计算得到的
                textBounds.right = textBounds.left + displayTextView.measuredWidth;
                textBounds.bottom = textBounds.top + displayTextView.measuredHeight;
                displayTextView.layout(textBounds.left, textBounds.top, textBounds.right, textBounds.bottom);
                displayTextView.invalidate();
            }

            AppGlobals.trackDb.setConfigValue("text_size", (int)displayTextView.textSize);
        }
    };

    /**
     * 【文字】点击后，选择字体（显示隐藏弹出菜单）
     */
    public View.OnClickListener textStyleListener = new View.OnClickListener() {
        // Toggles the font popup. When it opens, the popup slides and fades in from the left, and
        // the buttons for the current style and effect are highlighted.
        public void onClick(View v) {

            ScrollView popView = findViewById(R.id.PopMeunAreaForFont);
            if (null == popView)
                return;

            if (popView.getVisibility() == View.VISIBLE) {
                hidePopMenu();
            }
            else {
                popView = findViewById(R.id.PopMeunAreaForFont);
                if (null == popView)
                    return;

                // Starts the popup one full width to the left of its place, so it slides in from
                // off screen.
                popView.setTranslationX(-popView.getWidth());
                popView.setVisibility(View.VISIBLE);

                // 弹出的动画
                ObjectAnimator translation = ObjectAnimator
                        .ofFloat(popView, "translationX", new float[]{popView.getTranslationX(), 0.0f, 0.0f});
                translation.setDuration(1000);
                translation.setInterpolator(new AccelerateDecelerateInterpolator());

                ObjectAnimator alpha = ObjectAnimator.ofFloat(popView, "alpha", new float[]{0.0f, 1.0f, 1.0f});
                alpha.setDuration(1000);
                alpha.setInterpolator(new AccelerateDecelerateInterpolator());

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.addListener(new HandDrawAnimatorListener(HandDrawActivity.this));
                animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
                animatorSet.play(translation).with(alpha);
                animatorSet.start();

                // Resets the previously marked button before marking the one for the current
                // value.
                if (null != currentStyleButton)
                    currentStyleButton.setBackground(ContextCompat.getDrawable(HandDrawActivity.this, R.drawable.b3_9));

                // Styles 0 to 8 map to buttons 1 to 9. A value outside that range leaves every
                // style button unhighlighted.
                switch (displayTextView.getTextStyle()) {
                    case 0:
                        styleButton1.setBackground(ContextCompat.getDrawable(HandDrawActivity.this, R.drawable.b3_9_d));
                        currentStyleButton = styleButton1;
                        break;

                    case 1:
                        styleButton2.setBackground(ContextCompat.getDrawable(HandDrawActivity.this, R.drawable.b3_9_d));
                        currentStyleButton = styleButton2;
                        break;

                    case 2:
                        styleButton3.setBackground(ContextCompat.getDrawable(HandDrawActivity.this, R.drawable.b3_9_d));
                        currentStyleButton = styleButton3;
                        break;

                    case 3:
                        styleButton4.setBackground(ContextCompat.getDrawable(HandDrawActivity.this, R.drawable.b3_9_d));
                        currentStyleButton = styleButton4;
                        break;

                    case 4:
                        styleButton5.setBackground(ContextCompat.getDrawable(HandDrawActivity.this, R.drawable.b3_9_d));
                        currentStyleButton = styleButton5;
                        break;

                    case 5:
                        styleButton6.setBackground(ContextCompat.getDrawable(HandDrawActivity.this, R.drawable.b3_9_d));
                        currentStyleButton = styleButton6;
                        break;

                    case 6:
                        styleButton7.setBackground(ContextCompat.getDrawable(HandDrawActivity.this, R.drawable.b3_9_d));
                        currentStyleButton = styleButton7;
                        break;

                    case 7:
                        styleButton8.setBackground(ContextCompat.getDrawable(HandDrawActivity.this, R.drawable.b3_9_d));
                        currentStyleButton = styleButton8;
                        break;

                    case 8:
                        styleButton9.setBackground(ContextCompat.getDrawable(HandDrawActivity.this, R.drawable.b3_9_d));
                        currentStyleButton = styleButton9;
                        break;
                }

                if (null != currentEffectButton)
                    currentEffectButton.setBackground(ContextCompat.getDrawable(HandDrawActivity.this, R.drawable.b3_9));

                // Effects 0 to 3 map to the four effect buttons, in the same way as the style
                // buttons above.
                switch (displayTextView.getTextEffect()) {
                    case 0:
                        effectButton1.setBackground(ContextCompat.getDrawable(HandDrawActivity.this, R.drawable.b3_9_d));
                        currentEffectButton = effectButton1;
                        break;

                    case 1:
                        effectButton2.setBackground(ContextCompat.getDrawable(HandDrawActivity.this, R.drawable.b3_9_d));
                        currentEffectButton = effectButton2;
                        break;

                    case 2:
                        effectButton3.setBackground(ContextCompat.getDrawable(HandDrawActivity.this, R.drawable.b3_9_d));
                        currentEffectButton = effectButton3;
                        break;

                    case 3:
                        effectButton4.setBackground(ContextCompat.getDrawable(HandDrawActivity.this, R.drawable.b3_9_d));
                        currentEffectButton = effectButton4;
                        break;
                }

            }
        }
    };

    /**
     * 根据选择，设置文字显示效果
     */
    @SuppressLint("NonConstantResourceId")
    public void onClickedSelectEffectButton(View view) {
        // Unknown view ids keep the current effect, but the value is still redrawn, stored and the
        // popup closed.
        switch (view.getId()) {
            case R.id.text_effect_1:
                displayTextView.setTextEffect(0);
                break;

            case R.id.text_effect_2:
                displayTextView.setTextEffect(1);
                break;

            case R.id.text_effect_3:
                displayTextView.setTextEffect(2);
                break;

            case R.id.text_effect_4:
                displayTextView.setTextEffect(3);
                break;
        }

        displayTextView.invalidate();
        AppGlobals.trackDb.setConfigValue("text_effect", displayTextView.getTextEffect());

        hidePopMenu();
    }

    /**
     * Slides the popup one width to the left while fading it out. It expects the popup view to be
     * present in the layout.
     */
    public final void hidePopMenu() {
        ScrollView popView;
        // 隐藏的动画
        popView = findViewById(R.id.PopMeunAreaForFont);
        ObjectAnimator translation = ObjectAnimator
                .ofFloat(popView, "translationX", new float[]{popView.getTranslationX(), -popView.getWidth(), -popView.getWidth()});
        translation.setDuration(1000);
        translation.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator alpha = ObjectAnimator.ofFloat(popView, "alpha", new float[]{1.0f, 0.0f, 0.0f});
        alpha.setDuration(1000);
        alpha.setInterpolator(new AccelerateDecelerateInterpolator());

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Hidden only when the animation ends, so the popup stays visible while it slides
                // out.
                popView.setVisibility(View.INVISIBLE);
            }
        });
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.play(translation).with(alpha);
        animatorSet.start();
    }

    /**
     * 根据选择，设置文字显示的样式
     */
    @SuppressLint("NonConstantResourceId")
    public void onClickedSelectStyleButton(View view) {
        // Buttons text_style_1 to text_style_9 select styles 0 to 8. The choice is saved as
        // "text_style" and restored by onCreate.
        switch (view.getId()) {
            case R.id.text_style_1:
                displayTextView.setTextStyle(0);
                break;

            case R.id.text_style_2:
                displayTextView.setTextStyle(1);
                break;

            case R.id.text_style_3:
                displayTextView.setTextStyle(2);
                break;

            case R.id.text_style_4:
                displayTextView.setTextStyle(3);
                break;

            case R.id.text_style_5:
                displayTextView.setTextStyle(4);
                break;

            case R.id.text_style_6:
                displayTextView.setTextStyle(5);
                break;

            case R.id.text_style_7:
                displayTextView.setTextStyle(6);
                break;

            case R.id.text_style_8:
                displayTextView.setTextStyle(7);
                break;

            case R.id.text_style_9:
                displayTextView.setTextStyle(8);
                break;
        }

        displayTextView.invalidate();
        AppGlobals.trackDb.setConfigValue("text_style", displayTextView.getTextStyle());

        hidePopMenu();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hand_draw);
        // Replaced below by the "currentPhotoIndex" extra, which defaults to 0 when absent.
        int currentPhotoIndex = 0;

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            // Replaces the standard title with a custom view, then sets that view's middle title
            // text.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setElevation(0);
            actionBar.setCustomView(R.layout.activity_draw_photo_action_bar_custom_view);

            TextView middleTitle = actionBar.getCustomView().findViewById(R.id.mid_title);
            middleTitle.setText(getString(R.string.Hand_painted_btn));
        }

        imageOptions = PreviewPhotoSimpleActivity.photoOptions();

        // Makes the first tap on the text tab record displayTextView's home position in
        // savedBounds.
        boundsChanged = true;
        widthSeekBar = findViewById(R.id.width_setting_view);
        styleSettingView = findViewById(R.id.style_setting_view);
        textSettingView = findViewById(R.id.text_setting_view);
        // The screen opens on the line-style panel, with the width bar and text panel hidden.
        widthSeekBar.setVisibility(View.INVISIBLE);
        styleSettingView.setVisibility(View.VISIBLE);
        textSettingView.setVisibility(View.INVISIBLE);

        drawView = findViewById(R.id.draw_view);
        lineStyle1View = findViewById(R.id.line_style_1);
        lineStyle2View = findViewById(R.id.line_style_2);
        lineStyle3View = findViewById(R.id.line_style_3);
        inputTextView = findViewById(R.id.input_text_view);
        displayTextView = findViewById(R.id.dispaly_text_view);
        hintView = findViewById(R.id.hint_view);
        textBounds = new Rect();
        savedBounds = new Rect();

        inputTextView.getTextSize();
        enterTextArea = findViewById(R.id.enter_text_area);
        TextView textFinishedButton = findViewById(R.id.enter_text_finished_button);
        fontSizeView = findViewById(R.id.text_font_size_view);
        styleTab = findViewById(R.id.style_button);
        widthTab = findViewById(R.id.width_button);
        magnifierView = findViewById(R.id.eye_view);

        currentStyleButton = null;
        currentEffectButton = null;

        // Without the font popup, onCreate returns here: the photo is not loaded and no listener
        // is attached.
        ScrollView popView = findViewById(R.id.PopMeunAreaForFont);
        if (null == popView)
            return;

        styleButton1 = popView.findViewById(R.id.text_style_1);
        styleButton2 = popView.findViewById(R.id.text_style_2);
        styleButton3 = popView.findViewById(R.id.text_style_3);
        styleButton4 = popView.findViewById(R.id.text_style_4);
        styleButton5 = popView.findViewById(R.id.text_style_5);
        styleButton6 = popView.findViewById(R.id.text_style_6);
        styleButton7 = popView.findViewById(R.id.text_style_7);
        styleButton8 = popView.findViewById(R.id.text_style_8);
        styleButton9 = popView.findViewById(R.id.text_style_9);

        effectButton1 = popView.findViewById(R.id.text_effect_1);
        effectButton2 = popView.findViewById(R.id.text_effect_2);
        effectButton3 = popView.findViewById(R.id.text_effect_3);
        effectButton4 = popView.findViewById(R.id.text_effect_4);

        editMode = 0;
        Intent intent = getIntent();
        currentPhotoIndex = intent.getIntExtra("currentPhotoIndex", 0);

        recordNote = null;

        // The note whose photo is drawn on is the one the main screen shows. Any other page, or no
        // current note there, leaves recordNote null and closes the activity.
        TrackMarkerData recordInfo = PreviewPhotoActivity.shownNote();
        if (null != recordInfo) {
            // The index from the intent picks the photo within the shown note's media list.
            recordNote = recordInfo.mediaItems.get(currentPhotoIndex);
        }

        if (null == recordNote) {
            finish();
            return;
        }
        // A note made on the map tab holds media that know no row yet: they belong to the note's
        // record_note_tb rows (desc_id = record, note_id = note), which the save below looks up.
        if (recordNote.descId < 0) {
            recordNote.descId = recordInfo.descId;
            recordNote.noteId = recordInfo.noteId;
        }

        // 带角度的图像显示
        if (0 != recordNote.imageRotate) {
            Matrix mat = new Matrix();
            mat.setRotate(recordNote.imageRotate);
            Bitmap origImage;
            origImage = ImageLoader.getInstance().loadImageSync(recordNote.mediaUri, imageOptions);
            // a photo that can't be read leaves nothing to draw on
            if (null == origImage) {
                finish();
                return;
            }
            // The last argument, false, turns off bilinear filtering for the rotated copy.
            Bitmap tmpImage = Bitmap.createBitmap(origImage, 0, 0, origImage.getWidth(), origImage.getHeight(), mat, false);
            // a bitmap the loader keeps in its memory cache is the loader's, not ours to free
            if (!imageOptions.isCacheInMemory())
                origImage.recycle();
            drawView.setOriginalBitmap(tmpImage);
        }
        else {
            Bitmap origImage;
            origImage = ImageLoader.getInstance().loadImageSync(recordNote.mediaUri, imageOptions);
            if (null == origImage) {
                finish();
                return;
            }
            drawView.setOriginalBitmap(origImage);
        }

        // 设置线条的默认颜色和宽度
        drawView.color = AppGlobals.trackDb.getConfigValue("line_color");
        displayTextView.color = drawView.color;

        // A negative stored width is treated as unset and replaced with 10 pixels, which is also
        // written back so later sessions read it.
        drawView.strokeWidth = AppGlobals.trackDb.getConfigValue("line_width");
        if (drawView.strokeWidth < 0.0f) {
            // 默认线条大小为10个像素点
            drawView.strokeWidth = 10.0f;
            AppGlobals.trackDb.setConfigValue("line_width", (int) 10.0f);
        }

        // The same rule applies here: a negative stored style becomes 2 and is saved.
        // lineStyleListener also falls back to 2.
        drawView.drawMode = AppGlobals.trackDb.getConfigValue("line_style");
        if (drawView.drawMode < 0) {
            drawView.drawMode = 2;
            AppGlobals.trackDb.setConfigValue("line_style", 2);
        }

        // Without a stored size, the input field's own text size in pixels is used and saved as an
        // int.
        displayTextView.textSize = AppGlobals.trackDb.getConfigValue("text_size");
        if (displayTextView.textSize < 0.0f) {
            displayTextView.textSize = inputTextView.getTextSize();
            AppGlobals.trackDb.setConfigValue("text_size", (int) displayTextView.textSize);
        }

        displayTextView.textEffect = AppGlobals.trackDb.getConfigValue("text_effect");
        if (displayTextView.textEffect < 0) {
            displayTextView.textEffect = 0;
            AppGlobals.trackDb.setConfigValue("text_effect", 0);
        }

        displayTextView.textStyle = AppGlobals.trackDb.getConfigValue("text_style");
        if (displayTextView.textStyle < 0) {
            // Unset text styles default to 5, which textStyleListener maps to the sixth style
            // button.
            displayTextView.textStyle = 5;
            AppGlobals.trackDb.setConfigValue("text_style", 5);
        }

        // The loaded settings are pushed into the size field, the width bar and the line-style
        // borders so the controls match the pen.
        fontSizeView.setText(String.valueOf((int) displayTextView.textSize));
        widthSeekBar.setProgress((int) drawView.strokeWidth);
        refreshLineStyle();

        // This local shadows the styleTab field. It first names the text-style button, labels it
        // "style(text)" and is then reassigned to other views below.
        VideoPadTextView styleTab = findViewById(R.id.text_style_button);
        styleTab.setText(getString(R.string.style_btn) + "(" + getString(R.string.text_btn) + ")");

        TextView colorTab = findViewById(R.id.color_button);
        colorTab.setOnClickListener(colorListener);
        // Here the local refers to the same view as the styleTab field and gets the style-panel
        // listener.
        styleTab = findViewById(R.id.style_button);
        styleTab.setOnClickListener(styleListener);
        VideoPadTextView widthTab = findViewById(R.id.width_button);
        widthTab.setOnClickListener(widthListener);
        TextView textTab = findViewById(R.id.text_button);
        textTab.setOnClickListener(textListener);
        textFinishedButton = findViewById(R.id.enter_text_finished_button);
        textFinishedButton.setOnClickListener(textFinishedListener);
        styleTab = findViewById(R.id.text_style_button);
        styleTab.setOnClickListener(textStyleListener);
        // The draw_ok_btn button runs the save-and-finish path.
        Button colorDialogButton = findViewById(R.id.draw_ok_btn);
        colorDialogButton.setOnClickListener(saveListener);
        Button forwardButton = findViewById(R.id.forward_btn);
        forwardButton.setOnClickListener(forwardListener);
        Button backwardButton = findViewById(R.id.backward_btn);
        backwardButton.setOnClickListener(backwardListener);
        Button addTextButton = findViewById(R.id.add_text_btn);
        addTextButton.setOnClickListener(addTextListener);
        Button textOkButton = findViewById(R.id.edit_text_ok_btn);
        textOkButton.setOnClickListener(editOkListener);
        // 加大字体按钮
        Button addTextSizeButton = findViewById(R.id.add_text_size_btn);
        addTextSizeButton.setOnClickListener(addTextSizeListener);
        // 减小字体按钮
        Button decTextSizeButton = findViewById(R.id.dec_text_size_btn);
        decTextSizeButton.setOnClickListener(decTextSizeListener);
        // HandDrawSeekListener gets the activity so it can change the stroke width.
        widthSeekBar.setOnSeekBarChangeListener(new HandDrawSeekListener(this));

        lineStyle1View.setOnClickListener(lineStyleListener);
        lineStyle2View.setOnClickListener(lineStyleListener);
        lineStyle3View.setOnClickListener(lineStyleListener);

        // Touches on the text view go to HandDrawTouchListener, which receives the activity.
        displayTextView.setOnTouchListener(new HandDrawTouchListener(this));

        // drawView reports back through this callback object, which also holds a reference to the
        // activity.
        drawView.callback = new HandDrawListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only results for request code 103 are handled. When any permission was refused, a dialog
        // is shown that cannot be dismissed by tapping outside it.
        if (103 == requestCode) {
            if (!AppUtils.allGranted(grantResults)) {
                // 弹窗提示用户授权
                String permission = permissions[0];
                // 如果用户没有授权，那么应该说明意图，引导用户去设置里面授权。
                AlertDialog.Builder builder;
                // 判断是否是禁止授权访问
                if (!ActivityCompat.shouldShowRequestPermissionRationale(HandDrawActivity.this, permission)) {
                    builder = new AlertDialog.Builder(HandDrawActivity.this);
                    builder.setMessage(getString(R.string.requset_record_import_permission_failed_text));
                    builder.setPositiveButton(getString(R.string.go_to_setting_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //引导用户到设置中去进行设置
                            AppUtils.openAppSettings(HandDrawActivity.this);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.got_it_btn), null);
                }
                else {
                    builder = new AlertDialog.Builder(HandDrawActivity.this);
                    builder.setMessage(getString(R.string.requset_record_import_permission_failed_text));
                    builder.setPositiveButton(getString(R.string.go_to_setting_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 再次申请权限
                            AppUtils.requestStoragePermission(HandDrawActivity.this);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.got_it_btn), null);
                }

                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    }

    // 顶部的返回按钮
    public void OnClickedLeftButton(View view) {
        if (drawView.items.size() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.need_to_save));
            builder.setPositiveButton(getString(R.string.yes_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveListener.onClick(view);
                }
            });
            builder.setNegativeButton(getString(R.string.no_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(RESULT_CANCELED, new Intent());
                    finish();
                }
            });
            builder.show();
        }
        else {
            // Nothing was drawn beyond the first layer, so the activity closes as cancelled
            // without asking.
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    // 顶部的导出按钮
    public void OnClickedRightButton(View view) {
        if (!AppUtils.hasStoragePermission(this)) {
            // 引导用户授予权限
            AppUtils.requestStoragePermission(this);
            return;
        }

        // 把当前界面变成图片
        Bitmap drawBitmap = Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawBitmap);
        drawView.draw(canvas);

        // 从图片中截取原图对应的内容区域
        Rect imageBounds = new Rect();
        imageBounds.left = 0;
        // Same crop as in saveListener: the rendered view is cut down to originalItem.clipBounds.
        imageBounds.right = drawView.originalItem.clipBounds.right - drawView.originalItem.clipBounds.left;
        imageBounds.top = 0;
        imageBounds.bottom = drawView.originalItem.clipBounds.bottom - drawView.originalItem.clipBounds.top;
        Bitmap resultBitmap = Bitmap.createBitmap(imageBounds.right - imageBounds.left, imageBounds.bottom - imageBounds.top, Bitmap.Config.ARGB_8888);
        Canvas newCanvas = new Canvas(resultBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect srcRect;
        srcRect = drawView.originalItem.clipBounds;
        newCanvas.drawBitmap(drawBitmap, srcRect, imageBounds, paint);
        drawBitmap.recycle();

        // The file is named from the current time in the pattern yyyyMMdd_HHmmss, prefixed with
        // JPEG_ and suffixed with .jpg.
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault(Locale.Category.FORMAT)).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + ".jpg";
        String exportImagePath = AppUtils.getPictureFilePath("ShareTrack", imageFileName);
        // When no public file path is available, the image is written through a content URI from
        // AppUtils.insertMediaStoreEntry. Otherwise it is saved to the path and the file is scanned.
        if (null == exportImagePath) {
            Uri exportImageUri = AppUtils.insertMediaStoreEntry(imageFileName, 0);

            boolean exported = false;
            boolean opened = false;
            OutputStream mediaOut = null;
            try {
                // A FileNotFoundException or runtime failure while opening leaves opened false, so
                // nothing is written and the failure toast is shown.
                mediaOut = AppGlobals.appContext.getContentResolver().openOutputStream(exportImageUri);
                opened = true;
            } catch (FileNotFoundException | RuntimeException e) {
                e.printStackTrace();
            }

            if (opened) {
                // A failed compress (storage full, for example) is reported as a failed export.
                boolean compressed = resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, mediaOut);

                try {
                    mediaOut.flush();
                    mediaOut.close();
                    // exported becomes true only when both compression and closing succeeded.
                    exported = compressed;
                } catch (IOException e) {
                    e.printStackTrace();
                    // a failed flush skips the close above
                    try {
                        mediaOut.close();
                    } catch (IOException closeExp) {
                        closeExp.printStackTrace();
                    }
                }
            }

            if (exported) {
                AppUtils.showToast(this, getString(R.string.exporting_photo_complete_text));

                // Tell the media scanner about the new file so that it is
                // immediately available to the user.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                // The scan broadcast carries the content URI returned by insertMediaStoreEntry.
                mediaScanIntent.setData(exportImageUri);
                this.sendBroadcast(mediaScanIntent);
            }
            else {
                AppUtils.showToast(this, getString(R.string.exporting_photo_failed_text));
            }
        }
        else {
            // 保存到手机后，给内容提供者发出消息，以便更新
            boolean saved = AppUtils.saveBitmap(resultBitmap, exportImagePath);
            if (saved) {
                AppUtils.showToast(this, getString(R.string.exporting_photo_complete_text));
                AppUtils.scanFile(exportImagePath, this, 0);
            }
            else {
                AppUtils.showToast(this, getString(R.string.exporting_photo_failed_text));
            }
        }

        // Every export path reaches this point, so the cropped bitmap is released whether or not
        // the write worked.
        resultBitmap.recycle();
    }

    @Override
    public void onBackPressed() {
        // The back key takes the same route as the top-left button, including the save prompt when
        // something was drawn.
        OnClickedLeftButton(null);
    }

    @Override
    public void onDestroy() {
        // Unregisters the launcher so no result callback can arrive for this finished activity.
        colorPickerLauncher.unregister();
        super.onDestroy();
    }
}
