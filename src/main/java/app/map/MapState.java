/*
 * Plain holder of camera state and three timestamps, all zero or null until assigned.
 */
package app.map;

/**
 * 记录相机状态与时间戳的轻量对象。
 */
public final class MapState {

    public static MapState instance;

    public CameraState camera = null;
    public long lastTime = 0;
    public long startTime = 0;
    public long endTime = 0;
}
