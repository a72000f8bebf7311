/*
 * Holds the on/off flags and positions of the map's UI widgets and applies them to a MapViewImpl.
 * Visibility changes go through messageHandler, whose message code picks one widget and reads the
 * current flag when the message is handled, so a flag must be set before its message is sent.
 * layoutCompass and setLogoPosition change the layout directly on the calling thread.
 */
package app.map;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

public final class UiSettingsDelegate implements IUiSettings {
    public MapHost mapView;
    public boolean compassEnabled = true;
    public boolean scaleControlsEnabled = false;
    public boolean zoomControlsEnabled = true;
    public boolean logoEnabled = true;
    public boolean scrollEnabled;
    public boolean overviewEnabled = true;
    public boolean scaleVisible = false;
    public int compassPosition = 0;
    public int logoPosition = 0;
    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that creates this object.
     */
    public final Handler messageHandler = new Handler() { // from class: app.map.UiSettingsDelegate.1
        @Override // android.os.Handler
        public final void handleMessage(Message message) {
            MapViewImpl mapViewImpl;
            if (message == null || (mapViewImpl = (MapViewImpl) UiSettingsDelegate.this.mapView) == null) {
                return;
            }
            try {
                // Codes: 0 logo, 1 scale view, 2 overview layout, 3 scale controls; any other code
                // does nothing.
                switch (message.what) {
                    case 0:
                        mapViewImpl.logoLayout.setVisibility(UiSettingsDelegate.this.logoEnabled ? View.VISIBLE : View.GONE);
                        break;
                    case 1:
                        if (UiSettingsDelegate.this.scaleVisible) {
                            mapViewImpl.scaleView.setVisibility(View.VISIBLE);
                            mapViewImpl.updateScaleView();
                            break;
                        } else {
                            ScaleView scaleView = mapViewImpl.scaleView;
                            // Text and width are cleared before hiding; showing it again goes
                            // through updateScaleView.
                            scaleView.scaleText = "";
                            scaleView.scaleWidth = 0;
                            scaleView.setVisibility(View.GONE);
                            break;
                        }
                    case 2:
                        LinearLayout overviewLayout = mapViewImpl.overviewLayout;
                        overviewLayout.setVisibility(UiSettingsDelegate.this.overviewEnabled ? View.VISIBLE : View.GONE);
                        break;
                    case 3:
                        mapViewImpl.scaleControlsLayout.setVisibility(UiSettingsDelegate.this.scaleControlsEnabled ? View.VISIBLE : View.GONE);
                        break;
                }
            } catch (Throwable th) {
                MapUtils.logException(th, "UiSettingsDelegateImp", "handle_handleMessage");
            }
        }
    };

    /**
     * Takes the wanted compass centre in map pixels, clamps it so the whole compass stays inside
     * the map, then turns it into left and bottom margins.
     */
    public final void layoutCompass(int x, int y) {
        MapViewImpl mapViewImpl = (MapViewImpl) this.mapView;
        if (mapViewImpl == null || mapViewImpl.compassView == null) {
            return;
        }
        int mapWidth = mapViewImpl.getMapWidth();
        int mapHeight = mapViewImpl.getMapHeight();
        CompassHolder compassView = mapViewImpl.compassView;
        int halfWidth = compassView.viewWidth / 2;
        int halfHeight = compassView.viewHeight / 2;
        // Keep the compass fully inside the map view.
        if (x > mapWidth - halfWidth) {
            x = mapWidth - halfWidth;
        }
        // For x the lower bound is checked last and for y the upper bound, so a compass larger
        // than the map ends with x at halfWidth and y at mapHeight - halfHeight.
        if (x < halfWidth) {
            x = halfWidth;
        }
        if (y < halfHeight) {
            y = halfHeight;
        }
        if (y > mapHeight - halfHeight) {
            y = mapHeight - halfHeight;
        }
        // Example: map 1000x800, compass 60x40, request (990, 10): x clamps to 970 and y to 20, so
        // marginLeft is 940 and marginBottom is 800 - 20 - 20 = 760.
        compassView.positionMode = 1;
        compassView.marginLeft = x - halfWidth;
        compassView.updateLayout();
        compassView.positionMode = 1;
        compassView.marginBottom = (mapHeight - y) - halfHeight;
        compassView.updateLayout();
        mapViewImpl.compassView.postInvalidate();
        if (mapViewImpl.scaleView.getVisibility() == View.VISIBLE) {
            mapViewImpl.scaleView.postInvalidate();
        }
    }

    public final void setLogoPosition(int position) {
        // The position is stored even when no logo layout exists yet, but the host must be
        // non-null because it is cast and dereferenced next.
        this.logoPosition = position;
        MapViewImpl mapViewImpl = (MapViewImpl) this.mapView;
        LogoLayout logoLayout = mapViewImpl.logoLayout;
        if (logoLayout != null) {
            logoLayout.position = position;
            // Both children are removed and added back, primary first, after the layout's position
            // has been changed.
            logoLayout.removeView(logoLayout.primaryView);
            logoLayout.removeView(logoLayout.secondaryView);
            logoLayout.addView(logoLayout.primaryView);
            logoLayout.addView(logoLayout.secondaryView);
            mapViewImpl.logoLayout.postInvalidate();
        }
    }

    public UiSettingsDelegate(MapHost mapHost) {
        this.mapView = mapHost;
    }
}
