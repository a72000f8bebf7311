/*
 * Polygon overlay that keeps its vertices as fixed-point map pixels and reprojects them to the
 * screen on every draw. setPoints fills pixelPoints and bounds, and draw, contains and
 * toLatLngList all read pixelPoints. Other delegates compare it by a lazily generated id. Changing
 * the z-index asks the host map to redraw.
 */
package app.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.RemoteException;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;

import mapapi.OverlayDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * 多边形覆盖物的实现类，负责实现添加到地图上多边形的各种操作
 */
public final class PolygonDelegate implements PolygonElement {

    public float zIndex = 0f;
    public boolean visible = true;

    public float strokeWidth;
    public int fillColor;
    public int strokeColor;
    public List<PixelPoint> pixelPoints = new ArrayList();
    /**
     * Stays null until setPoints runs, and hasBounds reports that.
     */
    public LatLngBounds bounds = null;
    public MapHost mapDelegate;
    public String id ;
    public List<LatLng> points;


    @Override
    public void draw(Canvas canvas) {

        // Nothing is drawn until setPoints has stored at least one point.
        if (pixelPoints == null || pixelPoints.size() == 0) {
            return;
        }

        Path draw_path = new Path();
        // Every draw projects each stored point to screen space. The point's y (latitude) is passed
        // first and its x (longitude) second into GeoPoint.
        GeoPoint geo = new GeoPoint(pixelPoints.get(0).y, pixelPoints.get(0).x);
        Point pt = ((MapDelegateImpl) this.mapDelegate).getProjection().toScreenLocation(geo, new Point());
        draw_path.moveTo(pt.x, pt.y);
        for (int i = 1; i < pixelPoints.size(); i++) {

            GeoPoint geo2 = new GeoPoint(pixelPoints.get(i).y, pixelPoints.get(i).x);
            Point pt2 = ((MapDelegateImpl) this.mapDelegate).getProjection().toScreenLocation(geo2, new Point());
            draw_path.lineTo(pt2.x, pt2.y);
        }

        // The same closed path and paint are reused: the fill is drawn first, then the outline on
        // top with the stroke colour and width.
        Paint draw_paint = new Paint();
        draw_paint.setColor(fillColor);
        draw_paint.setAntiAlias(true);
        draw_path.close();
        draw_paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(draw_path, draw_paint);

        draw_paint.setStyle(Paint.Style.STROKE);
        draw_paint.setColor(strokeColor);
        draw_paint.setStrokeWidth(strokeWidth);
        canvas.drawPath(draw_path, draw_paint);
    }

    /**
     * 判断一个点是否在多边形内
     *
     * @param point
     *            检测点
     * @return true 点在多边形内 false 点在多边形外
     */
    public boolean contains(LatLng point)
    {
        // Works on a fresh converted list, so appending the closing vertex below leaves
        // pixelPoints untouched.
        List<LatLng> polygon = toLatLngList();
        double x = point.longitude;
        double y = point.latitude;
        boolean result = false;
        // Fewer than three vertices cannot enclose an area, so the point counts as outside.
        if (polygon.size() < 3) {
            return result;
        }
        int n = 0;
        // The ring is closed so the loop also checks the edge from the last vertex back to the
        // first.
        if (!polygon.get(0).equals(polygon.get(polygon.size() - 1))) {
            polygon.add(polygon.get(0));
        }
        // Casts a horizontal ray from the point east to longitude 180 and counts the edges it
        // crosses. Example: for the square (0,0),(2,0),(2,2),(0,2) and point (1,1), only edge
        // (2,0)-(2,2) is hit, with r=0.5, so n=1 and the point is inside.
        for (int i = 0; i < polygon.size() - 1; i++) {
            final double x1 = polygon.get(i).longitude;
            final double y1 = polygon.get(i).latitude;
            final double x2 = polygon.get(i + 1).longitude;
            final double y2 = polygon.get(i + 1).latitude;
            // 点在多边形边上
            if (MapUtils.isPointOnSegment(x, y, x1, y1, x2, y2))
                return true;
            // Horizontal edges are skipped, since they run along the ray and cannot cross it.
            if (Math.abs(y2 - y1) < 1e-09)
                continue;
            // When a vertex lies on the ray, it counts only if it is the edge's upper end. This
            // keeps a vertex shared by two edges from being counted twice.
            if (MapUtils.isPointOnSegment(x1, y1, x, y, 180, y)) {
                if (y1 > y2)
                    n++;
            } else if (MapUtils.isPointOnSegment(x2, y2, x, y, 180, y)) {
                if (y2 > y1)
                    n++;
            } else {
                // 判断该边与从检测点出发的水平射线是否有交点
                double edgeDx = x2 - x1;
                double edgeDy = y2 - y1;
                double rayDx = 180 - x;
                double rayDy = y - y;
                // Because rayDy is zero, this reduces to -edgeDy * rayDx. r is the position along
                // the edge and s is the position along the ray, and both must fall in [0,1].
                double denominator = edgeDx * rayDy - edgeDy * rayDx;
                if (denominator != 0) {
                    double offsetY = y1 - y;
                    double offsetX = x1 - x;
                    double r = (rayDx * offsetY - rayDy * offsetX) / denominator;
                    double s = (offsetY * edgeDx - offsetX * edgeDy) / denominator;
                    if (r >= 0 && r <= 1 && s >= 0 && s <= 1)
                        n++;
                }
            }

        }

        result = n % 2 != 0;
        return result;
    }

    /**
     * Returns null when pixelPoints is null. Otherwise it converts each stored fixed-point x and y
     * back to longitude and latitude, skipping null entries.
     */
    public List<LatLng> toLatLngList() {
        List<LatLng> latLngList = null;
        if(pixelPoints != null) {
            latLngList = new ArrayList();
            for (PixelPoint pt : pixelPoints) {
                if (pt != null) {
                    int x = pt.x;
                    int y = pt.y;
                    double lon = E6Utils.fromFixedPoint(x);
                    double lat = E6Utils.fromFixedPoint(y);

                    latLngList.add(new LatLng(lat, lon));
                }

            }
        }

        return latLngList;
    }

    /**
     * 设置多边形多个点
     *
     * @param points
     *            多边形的点
     */
    public void setPoints(List<LatLng> points) {


        this.points = points;
        LatLngBounds.Builder builder = LatLngBounds.builder();

        // Old vertices are always cleared, so a null list leaves the polygon empty.
        pixelPoints.clear();
        if(points!= null) {
            LatLng temp = null;
            for (LatLng p : points) {
                // Null points and a point equal to the previous kept one are dropped. Example:
                // [A,A,B,A] keeps A,B,A, and the closing check below then removes the last A,
                // leaving A,B.
                if (p != null && !p.equals(temp)) {
                    PixelPoint pixel = new PixelPoint();
                    ((MapDelegateImpl) this.mapDelegate).latLngToPixel(p.latitude, p.longitude, pixel);
                    pixelPoints.add(pixel);
                    builder.include(p);
                    temp = p;
                }
            }

            if(pixelPoints.size() > 1) {
                PixelPoint first = pixelPoints.get(0);
                int size = pixelPoints.size()-1;
                PixelPoint last = pixelPoints.get(size);
                if(first.x == last.x && first.y == last.y) {
                    pixelPoints.remove(size);
                }
            }
        }
        // Bounds cover only the points that were kept.
        bounds = builder.build();
    }

    public PolygonDelegate(MapHost mapHost) {

        mapDelegate = mapHost;

        try {
            // 使 RemoteException 的处理分支可以通过编译
            if (false) {
                throw new RemoteException();
            }
            // The id is fixed at construction through getId.
            id = getId();

        } catch (RemoteException e) {
            MapUtils.reportException(e,
                    "PolygonDelegateImp", "PolygonDelegateImp");
        }

    }

    @Override
    public boolean hasBounds() {
        if (bounds != null) {
            return true;
        }
        return false;

    }

    @Override
    public float getZIndex() {
        return this.zIndex;

    }

    @Override
    public void destroy() {


    }

    public boolean isSameAs(OverlayDelegate other) {
        // Two polygon delegates with equal ids count as the same polygon; another overlay type never does.
        if (equals(other) || (other instanceof PolygonDelegate && ((PolygonDelegate) other).getId().equals(getId()))) {
            return true;
        }

        return false;
    }

    public void removeFromMap() {
        ((MapDelegateImpl) mapDelegate).removeOverlay(getId());


    }

    @Override
    public String getId() {
        if (id == null) {
            // Generated once with the "Polygon" prefix and then reused, which keeps isSameAs and
            // removeFromMap consistent.
            id = IdGenerator.next("Polygon");
        }
        return id;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        // The host redraws so the new z-index takes effect.
        mapDelegate.postInvalidate();

    }

    @Override
    public boolean isVisible() {
        return visible;

    }

}
