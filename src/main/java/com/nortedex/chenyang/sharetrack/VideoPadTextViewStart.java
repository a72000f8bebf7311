/*
 * Single-line text view that, on its first layout only, enables uniform auto-size text from 1 sp
 * up to just above its current size, aligned to the start and centred vertically.
 */
package com.nortedex.chenyang.sharetrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class VideoPadTextViewStart extends TextView {

    public VideoPadTextViewStart(Context context, AttributeSet attrs) {
        super(context, attrs);

        sizeApplied = false;

        /**
         * 固定为单行显示
         */
        this.setLines(1);
    }

    /**
     * 作用：  布局完成后按控件大小设置自动字号并靠左垂直居中（只设置一次）
     * 参数：  ＠changed: 视图大小，如果变化，它的值为true; 否则返回false
     * ＠l: 相对parent视图，该视图的left坐标
     * ＠t: 相对parent视图，该视图的top坐标
     * ＠r: 相对parent视图，该视图的right坐标
     * ＠b: 相对parent视图，该视图的bottom坐标
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // sizeApplied is set after the first pass, so later layouts keep the configuration.
        if (!sizeApplied) {
            /**
             * 动态调整文字尺寸，以便填满定高定宽的矩形，setTextSize是txt占格的高度
             */
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The pixel size is divided by density, not scaledDensity. For example, 30 px at
            // density 2.0 gives 15.
            float txtSize = getTextSize() / metrics.density;
            int maxTxtSize = (int)txtSize + 1;
            // Continuing the example, maxTxtSize is 16, so auto-size ranges from 1 to 16 sp in
            // steps of 1.
            setAutoSizeTextTypeUniformWithConfiguration(1, maxTxtSize, 1, TypedValue.COMPLEX_UNIT_SP);

            setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            sizeApplied = true;
        }
    }

    /**
     * 自动字号是否已设置
     */
    public boolean sizeApplied;
}
