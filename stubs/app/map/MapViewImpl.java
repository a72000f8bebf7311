// Stand-in for the AMap 2D engine's map view (AMapDelegateImpGLSurfaceView, obfuscated in
// map2d-6.0.0.jar). It holds the views and values the app.map delegates reach, keeps the camera it
// is moved to and the last location, projects through its MapProjector and keeps overlay points as
// E6 degrees (x longitude, y latitude). It loads no tiles and draws nothing itself.
package app.map;

import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;

import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.model.CameraPosition;

public class MapViewImpl implements MapDelegateImpl {
    public boolean myLocationEnabled;
    public Location myLocation;
    public CameraPosition cameraPosition;
    public MapProjector projector;
    public int mapWidth;
    public int mapHeight;
    public LogoLayout logoLayout;
    public ScaleView scaleView;
    public LinearLayout overviewLayout;
    public View scaleControlsLayout;
    public CompassHolder compassView;

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraUpdateFactoryDelegate().cameraPosition;
    }

    public void updateMyLocation(Location location) {
        myLocation = location;
    }

    public void updateProjection() {
    }

    public void updateScaleView() {
    }

    public int getMapWidth() {
        return mapWidth;
    }

    public int getMapHeight() {
        return mapHeight;
    }

    @Override
    public void postInvalidate() {
    }

    @Override
    public MapViewCore.Projection getProjection() {
        return (geoPoint, reuse) -> {
            PointF p = projector.toScreenPoint(geoPoint, projector.mapCenter, projector.screenCenter, projector.scale);
            reuse.set((int) p.x, (int) p.y);
            return reuse;
        };
    }

    @Override
    public void latLngToPixel(double latitude, double longitude, PixelPoint out) {
        out.x = (int) E6Utils.toFixedPoint(longitude);
        out.y = (int) E6Utils.toFixedPoint(latitude);
    }

    @Override
    public boolean removeOverlay(String id) {
        return true;
    }
}
