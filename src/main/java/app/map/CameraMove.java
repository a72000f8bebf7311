/*
 * Builds camera-change messages that move the map to a new position. Both factories end in
 * newCameraPosition, which tags the message with the newCameraPosition type and stores the
 * position on it.
 */
package app.map;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;

import com.amap.api.interfaces.MapCameraMessage;

/**
 * 表示地图即将发生的状态变化。
 */
public final class CameraMove extends MapCameraMessage {
    /**
     * 设置摄像头的变化参数。
     *
     * @param cameraPosition
     *            移动到新的地图状态。
     * @return 改变地图状态的描述对象。
     */
    public static CameraMove newCameraPosition(CameraPosition cameraPosition) {
        CameraMove update = new CameraMove();
        update.nowType = MapCameraMessage.Type.newCameraPosition;
        update.cameraPosition = cameraPosition;
        return update;
    }

    /**
     * 设置屏幕中心点地理坐标。
     *
     * @param target
     *            屏幕中心点对应的地理坐标。
     * @param zoom
     *            地图缩放级别。
     * @return 改变地图状态的描述对象。
     */
    public static CameraMove newLatLngZoom(LatLng target, float zoom) {
        // Only target and zoom are set on the builder, so every other camera field keeps the
        // builder's default.
        return newCameraPosition(CameraPosition.builder().target(target).zoom(zoom).build());
    }

}
