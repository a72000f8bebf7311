/*
 * Records freehand strokes over a background bitmap and repaints them as Overlay items in list
 * order. A touch-down starts a stroke whose id is drawMode and appends it to items, clearing
 * redoItems. Each move adds a point holding position and heading, extends the path and refreshes a
 * magnifier; lifting the finger trims the last point and builds a triangular arrow head at the
 * end. onDraw chooses how to paint each item from its id, and onLayout fits the bitmap set by
 * setOriginalBitmap into the view once per bitmap.
 */
package com.nortedex.chenyang.sharetrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.track.AppGlobals;
import app.track.AppUtils;
import app.track.Overlay;
import app.track.Vec3;

import java.util.ArrayList;
import java.util.Objects;

public class DrawView extends View {
    /**
     * A non-null callback must be a HandDrawListener, since onTouchEvent casts it to that type
     * when the finger moves or lifts.
     */
    public interface DrawCallback {

    }
    public Paint paint = null;
    public float touchX = 0.0f;
    public float touchY = 0.0f;
    public float strokeWidth = 10.0f;
    public int color = 0xffff0000;

    /**
     * Becomes the Overlay id of each new stroke: onDraw treats 0 as plain, 2 as arrowed, 3 as
     * dashed and arrowed (1 is the background bitmap, never a stroke).
     */
    public int drawMode = 2;

    /**
     * Paint order: index 0 holds the background bitmap once it is set, and strokes follow in the
     * order they were started.
     */
    public ArrayList<Overlay> items;
    /**
     * Cleared whenever a new stroke starts or a new background replaces an earlier one.
     */
    public ArrayList<Overlay> redoItems;
    public Overlay originalItem;
    /**
     * Previous touch point, with its position in y and z, used to compute the heading of each new
     * point.
     */
    public Vec3 lastPoint;

    public Overlay currentItem;
    /**
     * Set once onLayout has fitted originalItem; setOriginalBitmap clears it so the next layout
     * fits the new bitmap.
     */
    public boolean bitmapReady;
    public DrawCallback callback;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();

        // Points store the screen position in y and z, and from the second point on they store the
        // heading in radians in x.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Vec3 p = new Vec3();
            p.y = touchX;
            p.z = touchY;
            lastPoint.y = touchX;
            lastPoint.z = touchY;
            currentItem = new Overlay(drawMode);
            currentItem.color = color;
            currentItem.strokeWidth = strokeWidth;
            currentItem.segments.add(p);
            currentItem.path.moveTo(p.y, p.z);
            // The stroke sits in items from touch-down, so redraws during moves paint it while it
            // grows.
            items.add(currentItem);
            redoItems.clear();
            if (callback != null) {
                Objects.requireNonNull(callback);
            }
            return true;
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            Vec3 p = new Vec3();
            p.y = touchX;
            p.z = touchY;
            // Heading from the previous point, atan2 of dy and dx: 0 points right, and positive
            // angles turn down the screen because screen y grows downwards.
            p.x = (float) Math.atan2(p.z - lastPoint.z, p.y - lastPoint.y);
            currentItem.segments.add(p);
            currentItem.path.lineTo(p.y, p.z);
            lastPoint = p;

            invalidate();
            if (callback != null) {
                HandDrawListener listener = (HandDrawListener) callback;
                // the magnifier is drawn from the layout that holds this view, its text and the
                // magnifier itself
                View drawLayout = (View) getParent();
                listener.activity.magnifierView.setVisibility(View.VISIBLE);
                Rect rect = new Rect();
                rect.left = listener.activity.magnifierView.getLeft();
                rect.right = listener.activity.magnifierView.getRight();
                rect.top = listener.activity.magnifierView.getTop();
                rect.bottom = listener.activity.magnifierView.getBottom();
                // move the magnifier to the other side when the finger is under it
                if (touchX < rect.right && touchX > rect.left && touchY < rect.bottom && touchY > rect.top) {
                    // Example: in a layout 1080 wide, a magnifier spanning 0 to 300 moves to 780
                    // to 1080, and one spanning 780 to 1080 moves to 0 to 300.
                    if (rect.left < 20) {
                        rect.left = drawLayout.getWidth() - rect.right;
                        rect.right = drawLayout.getWidth();
                    } else {
                        rect.right = rect.right - rect.left;
                        rect.left = 0;
                    }
                    listener.activity.magnifierView.layout(rect.left, rect.top, rect.right, rect.bottom);
                }
                AppUtils.dpToPx(listener.activity, 50.0f);
                // A full-size snapshot of the parent is made on every move and recycled once the
                // zoomed copy exists.
                Bitmap snapshot = Bitmap.createBitmap(drawLayout.getWidth(), drawLayout.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas snapshotCanvas = new Canvas(snapshot);
                drawLayout.draw(snapshotCanvas);

                // 100x100 area around the touch point
                Rect src = new Rect();
                // Only the left and top edges are clamped: a touch at (30, 200) gives a source
                // square from 0 to 100 across and 150 to 250 down.
                src.left = (int) touchX - 50;
                if (src.left < 0) src.left = 0;
                src.right = src.left + 100;
                src.top = (int) touchY - 50;
                if (src.top < 0) src.top = 0;
                src.bottom = src.top + 100;

                Rect dst = new Rect();
                dst.left = 0;
                dst.right = listener.activity.magnifierView.getWidth();
                dst.top = 0;
                dst.bottom = listener.activity.magnifierView.getHeight();

                // The square is scaled to the magnifier's full size, so the magnification is the
                // magnifier's width divided by 100.
                Bitmap zoomed = Bitmap.createBitmap(dst.right, dst.bottom, Bitmap.Config.ARGB_8888);
                new Canvas(zoomed).drawBitmap(snapshot, src, dst, new Paint(Paint.ANTI_ALIAS_FLAG));
                snapshot.recycle();
                listener.activity.magnifierView.setImageBitmap(zoomed);
            }
            return true;
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            // With two or more points, the final point is dropped and the path is rebuilt from the
            // rest, since Path offers no way to remove a segment; a single-point tap keeps its one
            // point.
            if(currentItem.segments.size()>=2) {
                int index = currentItem.segments.size() - 1;
                currentItem.segments.remove(index);
                currentItem.path.reset();

                Vec3 p = currentItem.segments.get(0);
                currentItem.path.moveTo(p.y, p.z);
                for (int i = 1; i < currentItem.segments.size(); ++i) {
                    p = currentItem.segments.get(i);
                    currentItem.path.lineTo(p.y, p.z);
                }
            }

            // The arrow head anchors at the last point that was kept.
            Vec3 last=currentItem.segments.get(currentItem.segments.size()-1);
            float lastX=last.y;
            float lastY=last.z;

            // average direction over the last third of the stroke
            float lastAngle=0.f;
            if(currentItem.segments.size()>0) {
                // Headings are averaged over a window running from about two thirds of the way
                // through the points to the next-to-last point, exclusive: 10 points give indexes
                // 4 to 7, and 2 points give an empty window.
                long from=(long)(currentItem.segments.size()*0.667-2.0);
                if(from<0)from=0;
                long to=currentItem.segments.size()-2;
                long count=0;
                for(;from<to;++from) {
                    lastAngle+=currentItem.segments.get((int)from).x;
                    ++count;
                }
                double sum=lastAngle;
                // The sum is divided by the count only when it lies at least 0.0001 from zero; a
                // near-zero sum is used directly as the angle.
                if(!(sum<0.0001)||!(sum>-0.0001)) {
                    if(count>0) {
                        lastAngle/=(float)count;
                    } else {
                        lastAngle=currentItem.segments.get(currentItem.segments.size()-1).x;
                    }
                }
            }

            // Arrow head: a triangle with side points 20 pixels to each side, at right angles to
            // the heading, and a tip 20 pixels ahead. Heading 0 at (100, 100) gives (100, 120),
            // (120, 100) and (100, 80).
            float arrowLen=20.f;
            currentItem.clipPath=new Path();
            currentItem.clipPath.moveTo(lastX,lastY);

            Vec3 pt=new Vec3();
            pt.y=lastX+(float)(arrowLen*Math.cos((float)(lastAngle+Math.PI/2.)));
            pt.z=lastY+(float)(arrowLen*Math.sin((float)(lastAngle+Math.PI/2.)));
            currentItem.clipPath.lineTo(pt.y,pt.z);

            pt=new Vec3();
            pt.y=lastX+(float)(arrowLen*Math.cos(lastAngle));
            pt.z=lastY+(float)(arrowLen*Math.sin(lastAngle));
            currentItem.clipPath.lineTo(pt.y,pt.z);

            pt=new Vec3();
            pt.y=lastX+(float)(arrowLen*Math.cos((float)(lastAngle-Math.PI/2.)));
            pt.z=lastY+(float)(arrowLen*Math.sin((float)(lastAngle-Math.PI/2.)));
            currentItem.clipPath.lineTo(pt.y,pt.z);

            // Built for every stroke whatever its id, but onDraw paints it only for ids 2 and 3.
            currentItem.clipPath.close();
            // ACTION_MOVE and ACTION_UP read currentItem, so both rely on an earlier ACTION_DOWN
            // having set it.
            currentItem=null;
            invalidate();

            if (callback != null) {
                ((HandDrawListener) callback).activity.magnifierView.setVisibility(View.INVISIBLE);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One paint serves every item; each branch of onDraw sets its own color and width before
        // drawing.
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);//抗锯齿
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);

        items = new ArrayList<>();
        redoItems = new ArrayList<>();
        originalItem = null;
        lastPoint = new Vec3();
        currentItem = null;
        bitmapReady = false;

        callback=null;
    }
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Items are painted in list order, so later strokes cover earlier ones and the background
        // at index 0 lies underneath; strokes with one point or none are skipped.
        for (int i = 0; i < items.size(); ++i) {
            Overlay item = items.get(i);

            // plain stroke
            if (item.id == 0) {
                if(item.segments.size()<=1)continue;
                paint.setColor(item.color);
                paint.setStrokeWidth(item.strokeWidth);
                canvas.drawPath(item.path, paint);
            }

            else if (item.id == 1) {
                if (item.bitmap != null && item.bounds != null && item.clipBounds != null) {
                    // Scales the whole bitmap (bounds) into the fitted rectangle (clipBounds);
                    // until onLayout has set both, the bitmap is not drawn.
                    canvas.drawBitmap(item.bitmap, item.bounds, item.clipBounds, paint);
                }
            }

            // stroke with arrow head
            else if (item.id == 2) {
                if(item.segments.size()<=1)continue;
                paint.setColor(item.color);
                paint.setStrokeWidth(item.strokeWidth);
                canvas.drawPath(item.path, paint);
                if(item.clipPath!=null) {
                    canvas.drawPath(item.clipPath, paint);
                }
            }
            // dashed stroke with arrow head
            else if (item.id == 3) {
                if (item.segments.size() <= 1) continue;
                paint.setColor(item.color);
                paint.setStrokeWidth(item.strokeWidth);

                // The dash pattern (50 on, 20 off, 30 on, 20 off, phase 6) applies to the body
                // only; the earlier effect is restored before the arrow head, so the head is drawn
                // solid.
                PathEffect org=paint.getPathEffect();
                PathEffect bezierEffect=new DashPathEffect(new float[]{50,20,30,20},6);
                paint.setPathEffect(bezierEffect);

                canvas.drawPath(item.path, paint);

                paint.setPathEffect(org);

                if(item.clipPath!=null) {
                    canvas.drawPath(item.clipPath, paint);
                }
            }
            else if (item.id == 4) {
                paint.setColor(item.color);
                paint.setStrokeWidth(1.f);
                // Text is filled, so the style switches to fill here and back to stroke after the
                // labels, which keeps later items drawn as outlines.
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                Typeface typeface=null;
                // For text items, alpha selects the font and flags selects the style, using the
                // same tables as DrawTextView.
                switch (item.alpha)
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
                switch (item.flags)
                {
                    case 0:paint.setTypeface(Typeface.create(typeface,Typeface.NORMAL));break;
                    case 1:paint.setTypeface(Typeface.create(typeface,Typeface.ITALIC));break;
                    case 2:paint.setTypeface(Typeface.create(typeface,Typeface.BOLD));break;
                    case 3:paint.setTypeface(Typeface.create(typeface, Typeface.BOLD_ITALIC));break;
                    default:paint.setTypeface(Typeface.create(typeface,Typeface.NORMAL));break;
                }
                paint.setTextSize(item.textSize);

                for(int j=0;j<item.labels.size();++j)
                {
                    String text=item.labels.get(j);
                    // Line j has its baseline at clipBounds.top plus (j+1) times
                    // clipBounds.bottom, so bottom serves here as the line step rather than as an
                    // edge.
                    canvas.drawText(text,
                            item.clipBounds.left,
                            item.clipBounds.top+(j+1)*(item.clipBounds.bottom),
                            paint);
                }
                paint.setStyle(Paint.Style.STROKE);
            }
        }
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Fit and centring run once for each bitmap set; later layouts keep those bounds.
        if(bitmapReady)return;
        if (originalItem == null) return;
        if (originalItem.bitmap == null) return;
        bitmapReady=true;

        // Source rectangle: the whole bitmap.
        originalItem.bounds = new Rect();
        originalItem.bounds.left = 0;
        originalItem.bounds.right = originalItem.bitmap.getWidth();
        originalItem.bounds.top = 0;
        originalItem.bounds.bottom = originalItem.bitmap.getHeight();

        int spaceWidth = getWidth();
        int spaceHeight = getHeight();
        // r.right and r.bottom serve as the fitted width and height, as fractions of the view, and
        // the result is centred. Example: a 1000 by 800 view with r.right 1 and r.bottom 0.75
        // gives left 0, right 1000, top 100 and bottom 700.
        RectF r = good8chenyang.fitRect(originalItem.bitmap.getWidth(), originalItem.bitmap.getHeight(), spaceWidth, spaceHeight);

        originalItem.clipBounds = new Rect();

        originalItem.clipBounds.left = (int)(((float)spaceWidth-(float)spaceWidth*r.right)/2.f);
        originalItem.clipBounds.right=originalItem.clipBounds.left+(int)((float)spaceWidth*r.right);

        originalItem.clipBounds.top = (int)(((float)spaceHeight-(float)spaceHeight*r.bottom)/2.f);
        originalItem.clipBounds.bottom=originalItem.clipBounds.top+(int)((float)spaceHeight*r.bottom);
    }

    public void setOriginalBitmap(Bitmap bitmap)
    {
        // Replacing an existing background discards all strokes and the redo history; a first
        // bitmap keeps any strokes already drawn and goes under them at index 0.
        if(originalItem!=null)
        {
            items.clear();
            redoItems.clear();
        }

        originalItem = new Overlay(1);
        originalItem.bitmap = bitmap;
        items.add(0, originalItem);
        // the new bitmap is fitted at the next layout
        bitmapReady = false;
        // requestLayout leads to onLayout, which fits the bitmap now that bitmapReady is false.
        requestLayout();
        invalidate();

    }
}
