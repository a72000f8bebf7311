/*
 * Public flags that other classes read; NativeAdLoadedListener, for one, places the status tab's
 * ad only while destroyed is 0 or below.
 */
package app.state;

/**
 * State of a tab without a map: the status tab (destroyed) and the track list (dirty: reload it).
 */
public class ViewState {
    public int destroyed = 0;
    public boolean dirty = false;
}
