// Stand-in for the AMap 2D engine's logo container (obfuscated in map2d-6.0.0.jar): a LinearLayout
// holding the two logo views and the logo position.
package app.map;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class LogoLayout extends LinearLayout {
    public int position;
    public View primaryView;
    public View secondaryView;

    public LogoLayout(Context context) {
        super(context);
        primaryView = new View(context);
        secondaryView = new View(context);
        addView(primaryView);
        addView(secondaryView);
    }
}
