/*
 * The calls the map host makes on each overlay; destroy releases it.
 */
package mapapi;

/**
 * An overlay the map host keeps by id and draws in z-index order.
 */
public interface OverlayDelegate {
    String getId();

    float getZIndex();

    boolean isVisible();

    void destroy();
}
