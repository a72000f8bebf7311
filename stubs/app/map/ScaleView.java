// Stand-in for the AMap 2D engine's scale bar view (ScaleView, obfuscated in map2d-6.0.0.jar): it
// holds the text and width and draws nothing.
package app.map;

import android.content.Context;
import android.view.View;

public class ScaleView extends View {
    public String scaleText = "";
    public int scaleWidth;

    public ScaleView(Context context) {
        super(context);
    }
}
