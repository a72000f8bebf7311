/*
 * Lays out a string into wrapped lines and paints it, red by default, in one of several bundled
 * fonts. A caller sets text, textSize, textStyle and textEffect, then calls layoutText, which
 * fills lines and the measured size from the current view width. onDraw later paints those stored
 * lines after rebuilding the same typeface from the style fields. The two methods share paint,
 * lines and lineHeight, so the painted lines change only when layoutText runs again with non-empty
 * text.
 */
package com.nortedex.chenyang.sharetrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import app.track.AppGlobals;

import java.util.ArrayList;

public class DrawTextView extends View {
    public Paint paint=null;
    public int textStyle;
    public int textEffect;
    public float textSize;
    /**
     * Wrapped lines produced by layoutText, each without its ending newline; onDraw paints them in
     * order.
     */
    public ArrayList<String> lines;
    public String text;

    /**
     * Padding in pixels: layoutText uses four times horizontalPadding as the wrap margin and adds
     * eight times each padding to the measured size, while onDraw uses neither.
     */
    public float horizontalPadding=5;
    public float verticalPadding=5;
    /**
     * Height of one line, the absolute font top plus bottom plus leading, recomputed from the
     * current paint by both layoutText and onDraw.
     */
    public float lineHeight;

    /**
     * Set only by layoutText, with fractions truncated.
     */
    public int measuredWidth;
    public int measuredHeight;

    public int color;
    @SuppressLint("InflateParams")
    public DrawTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        color=0xFFFF0000;
        textStyle=0;
        textEffect=0;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);//抗锯齿
        paint.setColor(color);
        lines=new ArrayList<String>();
        this.text="";
    }
    /**
     * Returns false when text is null or empty, leaving lines and sizes from any earlier call in
     * place; otherwise it rebuilds both and returns true.
     */
    public boolean layoutText()
    {
        if(this.text==null)return false;
        if(this.text.isEmpty())return false;

        Typeface typeface=null;
        // Style values 0 and 1, 3 and 4, and 7 and 8 share a font file, and any value outside 0 to
        // 8 falls back to Typeface.DEFAULT; onDraw repeats this table, so the two must change
        // together.
        switch (textStyle)
        {
            case 0:
            case 1:typeface=Typeface.createFromAsset(AppGlobals.appContext.getAssets(),"font/2fzkt.ttf");break;
            case 2:typeface=Typeface.createFromAsset(AppGlobals.appContext.getAssets(),"font/3kt.ttf");break;
            case 3:typeface=Typeface.createFromAsset(AppGlobals.appContext.getAssets(),"font/5hwcy.ttf");break;
            case 4:typeface=Typeface.createFromAsset(AppGlobals.appContext.getAssets(),"font/5hwcy.ttf");break;
            case 5:typeface=Typeface.createFromAsset(AppGlobals.appContext.getAssets(),"font/6pglh.ttf");break;
            case 6:typeface=Typeface.createFromAsset(AppGlobals.appContext.getAssets(),"font/7sjt.ttf");break;
            case 7:typeface=Typeface.createFromAsset(AppGlobals.appContext.getAssets(),"font/9yw.ttf");break;
            case 8:typeface=Typeface.createFromAsset(AppGlobals.appContext.getAssets(),"font/9yw.ttf");break;
        }
        if(typeface==null)typeface= Typeface.DEFAULT;
        paint.setTypeface(typeface);
        // Values 0 to 3 pick normal, italic, bold or bold italic; any other value gives normal.
        switch (textEffect)
        {
            case 0:paint.setTypeface(Typeface.create(typeface,Typeface.NORMAL));break;
            case 1:paint.setTypeface(Typeface.create(typeface,Typeface.ITALIC));break;
            case 2:paint.setTypeface(Typeface.create(typeface,Typeface.BOLD));break;
            case 3:paint.setTypeface(Typeface.create(typeface, Typeface.BOLD_ITALIC));break;
            default:paint.setTypeface(Typeface.create(typeface,Typeface.NORMAL));break;
        }

        paint.setTextSize(textSize);

        Paint.FontMetrics fm=paint.getFontMetrics();
        lineHeight= (float) (Math.abs(fm.bottom)+Math.abs(fm.top)+Math.abs(fm.leading));
        paint.measureText(text);

        int n=text.length();

        // Wrap limit: with the default padding of 5, a view 220 pixels wide gives 200; because it
        // reads getWidth, the result follows the last layout of this view.
        float width=getWidth()-horizontalPadding*4.f;
        lines.clear();
        int start=0;

        float lineWidth=0.f;
        float maxLineWidth=0.f;
        float maxCharWidth=0.f;
        float realWidth=0.f;

        // Walks one char at a time, adding each measured width; maxLineWidth keeps the widest
        // running total seen, including the char that triggers a wrap.
        for(int i=0;i<n;)
        {
            String c=text.substring(i,i+1);
            float charWidth=paint.measureText(c);
            if(maxCharWidth<charWidth)
            {
                maxCharWidth=charWidth;
            }
            lineWidth+=charWidth;
            if(lineWidth>maxLineWidth)maxLineWidth=lineWidth;

            // The character that reaches the width limit is not kept on the full line; it starts
            // the next line, and its width counts there.
            if(lineWidth>=width) {
                lines.add(text.substring(start, i));
                lineWidth=charWidth;
                start=i;
            }
            else if(c.contentEquals("\n"))
            {
                lines.add(text.substring(start, i));
                lineWidth=0.f;
                start=i+1;
            }
            ++i;
        }
        // A trailing line is added only if it has width, so text ending in a newline gets no empty
        // last line.
        if(lineWidth>0)
        {
            lines.add(text.substring(start, n));
        }


        float realHeight=lines.size()*lineHeight;
        // Example: a widest line of 180 and three lines of height 30, with padding 5, give 220 by
        // 130.
        realWidth=maxLineWidth+horizontalPadding*8.f;
        realHeight+=verticalPadding*8.f;

        measuredWidth=(int)realWidth;
        measuredHeight=(int)realHeight;
        return true;
    }

    public int getTextStyle()
    {
        return textStyle;
    }
    public int getTextEffect()
    {
        return textEffect;
    }



    /**
     * Paints each stored line at x 0 with its baseline at (i+1)*lineHeight, so the first baseline
     * sits one line height down; color is read here, so a redraw alone applies a new color.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Typeface typeface=null;
        switch (textStyle)
        {
            case 0:
            case 1:typeface=Typeface.createFromAsset(AppGlobals.appContext.getAssets(),"font/2fzkt.ttf");break;
            case 2:typeface=Typeface.createFromAsset(AppGlobals.appContext.getAssets(),"font/3kt.ttf");break;
            case 3:typeface=Typeface.createFromAsset(AppGlobals.appContext.getAssets(),"font/5hwcy.ttf");break;
            case 4:typeface=Typeface.createFromAsset(AppGlobals.appContext.getAssets(),"font/5hwcy.ttf");break;
            case 5:typeface=Typeface.createFromAsset(AppGlobals.appContext.getAssets(),"font/6pglh.ttf");break;
            case 6:typeface=Typeface.createFromAsset(AppGlobals.appContext.getAssets(),"font/7sjt.ttf");break;
            case 7:typeface=Typeface.createFromAsset(AppGlobals.appContext.getAssets(),"font/9yw.ttf");break;
            case 8:typeface=Typeface.createFromAsset(AppGlobals.appContext.getAssets(),"font/9yw.ttf");break;
        }
        if(typeface==null)typeface= Typeface.DEFAULT;
        paint.setTypeface(typeface);
        switch (textEffect)
        {
            case 0:paint.setTypeface(Typeface.create(typeface,Typeface.NORMAL));break;
            case 1:paint.setTypeface(Typeface.create(typeface,Typeface.ITALIC));break;
            case 2:paint.setTypeface(Typeface.create(typeface,Typeface.BOLD));break;
            case 3:paint.setTypeface(Typeface.create(typeface, Typeface.BOLD_ITALIC));break;
            default:paint.setTypeface(Typeface.create(typeface,Typeface.NORMAL));break;
        }

        paint.setTextSize(textSize);

        paint.setColor(color);
        Paint.FontMetrics fm=paint.getFontMetrics();
        lineHeight= (float) (Math.abs(fm.bottom)+Math.abs(fm.top)+Math.abs(fm.leading));
        for(int i=0;i<lines.size();++i)
        {
            canvas.drawText(lines.get(i),0,(i+1)*lineHeight,paint);
        }
    }
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setTextEffect(int textEffect)
    {
        this.textEffect=textEffect;
    }
    public void setTextStyle(int textStyle)
    {
        this.textStyle=textStyle;
    }
}
