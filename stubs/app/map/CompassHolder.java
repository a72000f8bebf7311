// Stand-in for the AMap 2D engine's compass holder inside the map view (obfuscated in
// map2d-6.0.0.jar).
package app.map;

import android.content.Context;
import android.view.View;

public class CompassHolder extends View {
    public int viewWidth;
    public int viewHeight;
    public int positionMode;
    public int marginLeft;
    public int marginBottom;

    public CompassHolder(Context context) {
        super(context);
    }

    public void updateLayout() {
        requestLayout();
    }
}
