/*
 * Builds the map's compass control as a single ImageView inside a LinearLayout. The constructor
 * loads one needle image at two scales and draws the smaller copy centred onto a transparent
 * bitmap the size of the larger one. While the compass is pressed it shows the larger plain
 * needle. On release it restores the composite and moves the host map's camera to keep target and
 * zoom with bearing and tilt set to zero.
 */
package app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.model.CameraPosition;

public final class CompassView extends LinearLayout {
    public ImageView compassView;
    public MapHost mapHost;
    public Bitmap compassBitmap;
    public Bitmap needleBitmap;

    /**
     * Accepts clicks without acting on them; the touch listener does the work.
     */
    class CompassClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view1) {
        }
    }

    class CompassTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view1, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                compassView.setImageBitmap(needleBitmap);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                try {
                    compassView.setImageBitmap(compassBitmap);
                    CameraPosition cameraPosition = ((MapViewImpl) mapHost).getCameraPosition();
                    // Releasing the compass resets bearing and tilt to zero
                    CameraUpdate cameraUpdate = new CameraUpdate(CameraMove.newCameraPosition(new CameraPosition(cameraPosition.target, cameraPosition.zoom, 0.0f, 0.0f)));
                    ((MapViewImpl) mapHost).moveCamera(cameraUpdate);
                } catch (Exception e) {
                    MapUtils.logException(e, "CompassView", "onTouch");
                }
            }
            // Returning false leaves the event unconsumed, so the view's normal press and click
            // handling still runs.
            return false;
        }
    }

    public CompassView(Context context, MapOptions options, MapHost host) {
        super(context);
        mapHost = host;
        try {
            // Both sizes come from the same source bitmap, at 0.8 and 0.7 times MapSettings.scale.
            Bitmap bitmap = MapUtils.loadBitmap("maps_dav_compass_needle_large2d.png");
            needleBitmap = MapUtils.scaleBitmap(bitmap, MapSettings.scale * 0.8f);
            if (needleBitmap != null) {
                Bitmap scaledBitmap = MapUtils.scaleBitmap(bitmap, MapSettings.scale * 0.7f);
                compassBitmap = Bitmap.createBitmap(needleBitmap.getWidth(), needleBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(compassBitmap);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                // Centring uses integer division before the float cast: a 100-pixel needle and an
                // 87-pixel copy give an offset of 13 / 2 = 6, so the odd pixel is dropped.
                canvas.drawBitmap(scaledBitmap, (float) ((needleBitmap.getWidth() - scaledBitmap.getWidth()) / 2), (float) ((needleBitmap.getHeight() - scaledBitmap.getHeight()) / 2), paint);
            }
        } catch (Throwable throwable) {
            // After a failure compassBitmap may still be null, and the view then starts with no
            // image.
            MapUtils.logException(throwable, "CompassView", "CompassView");
        }
        compassView = new ImageView(context);
        // MATRIX draws the bitmap through the image matrix, so it is not fitted to the view.
        compassView.setScaleType(ImageView.ScaleType.MATRIX);
        compassView.setImageBitmap(compassBitmap);
        compassView.setOnClickListener(new CompassClickListener());
        compassView.setOnTouchListener(new CompassTouchListener());
        addView(compassView);
    }
}
