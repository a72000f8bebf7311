package com.nortedex.chenyang.sharetrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class VideoPadTextView extends TextView {

    public VideoPadTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        sizeApplied = false;

        // Padding is in pixels: 2 on the left and right, 5 at the bottom.
        setPadding(2, 0, 2, 5);
        /**
         * 固定为单行显示
         */
        this.setLines(1);
    }

    /**
     * 作用：  布局完成后按控件大小设置自动字号并居中（只设置一次）
     * 参数：  ＠changed: 视图大小，如果变化，它的值为true; 否则返回false
     * ＠left: 相对parent视图，该视图的left坐标
     * ＠top: 相对parent视图，该视图的top坐标
     * ＠right: 相对parent视图，该视图的right坐标
     * ＠bottom: 相对parent视图，该视图的bottom坐标
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs once per instance. Centering is applied together with the auto-size limit taken
        // from the first layout.
        if (!sizeApplied) {
            /**
             * 动态调整文字尺寸，以便填满定高定宽的矩形，setTextSize是txt占格的高度
             */
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float txtSize = getTextSize() / metrics.scaledDensity;
            int maxTxtSize = (int)txtSize + 1;
            // Example: 20px at scaled density 1.5 gives 13.33, cast to 13, so the range is 1 to 14 sp.
            setAutoSizeTextTypeUniformWithConfiguration(1, maxTxtSize, 1, TypedValue.COMPLEX_UNIT_SP);

            setGravity(Gravity.CENTER);

            sizeApplied = true;
        }
    }

    /**
     * 自动字号是否已设置
     */
    public boolean sizeApplied;
}
