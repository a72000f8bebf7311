/*
 * Overlay that can report whether its bounds are known and draw itself on a canvas.
 */
package app.map;

import android.graphics.Canvas;

import mapapi.OverlayDelegate;

/**
 * 可绘制到画布上的覆盖物。
 */
public interface PolygonOverlay extends OverlayDelegate {
    // 判断是否已计算出范围
    public boolean hasBounds();
    public void draw(Canvas canvas);
}
