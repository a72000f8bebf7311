package com.nortedex.chenyang.sharetrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Button;

@SuppressLint("AppCompatCustomView")
public class VideoPadButton extends Button {

    /**
     * Forced to a single line. Auto-size is configured on the first layout.
     */
    public VideoPadButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        /**
         * 获得类的简单名称（结果未使用）
         */
        String vidName = getClass().getName();
        vidName = vidName.substring(vidName.lastIndexOf('.') + 1);

        sizeApplied = false;
        /**
         * 固定为单行显示
         */
        this.setLines(1);
    }

    /**
     * 作用：  布局完成后按控件大小设置自动字号（只设置一次）
     * 参数：  ＠changed: 视图大小，如果变化，它的值为true; 否则返回false
     * ＠left: 相对parent视图，该视图的left坐标
     * ＠top: 相对parent视图，该视图的top坐标
     * ＠right: 相对parent视图，该视图的right坐标
     * ＠bottom: 相对parent视图，该视图的bottom坐标
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs once per instance. The text size at the first layout becomes the upper limit for
        // auto-size.
        if (!sizeApplied) {
            /**
             * 动态调整文字尺寸，以便填满定高定宽的矩形，setTextSize是txt占格的高度
             */
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float txtSize = getTextSize() / metrics.scaledDensity;
            int maxTxtSize = (int)txtSize + 1;

            // Example: 28px at scaled density 2.0 gives 14, so auto-size ranges from 1 to 15 in
            // steps of 1.
            setAutoSizeTextTypeUniformWithConfiguration(1, maxTxtSize, 1, TypedValue.COMPLEX_UNIT_SP);

            sizeApplied = true;
        }
    }

    /**
     * 自动字号是否已设置
     */
    public boolean sizeApplied;
}
