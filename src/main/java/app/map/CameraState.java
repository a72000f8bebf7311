package app.map;

/**
 * Camera state recorded in MapState; it holds no fields yet.
 */
public final class CameraState {
}
