/*
 * Mutable holder for one drawable overlay. It keeps a group id, point segments, text labels, a
 * Path with an optional clip path, an optional bitmap and bounds, and stroke, text size, colour,
 * alpha and flag settings. The constructor starts with empty lists and a new Path, nulls
 * elsewhere, opaque red colour with alpha 0, stroke 10 and text size 25.
 */
package app.track;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;

import java.util.ArrayList;

public class Overlay {
    public int id;

    public ArrayList<Vec3> segments;

    public ArrayList<String> labels;

    public Path path;
    public Path clipPath;

    public Bitmap bitmap;

    public Rect bounds;
    public Rect clipBounds;

    public float strokeWidth;
    public float textSize;

    public int color;
    public int alpha;

    public int flags;

    public Overlay(int groupId) {
        id = groupId;

        segments = new ArrayList<Vec3>();

        labels = new ArrayList<String>();

        path = new Path();
        clipPath = null;

        bitmap = null;

        bounds = null;
        clipBounds = null;

        strokeWidth = 10.0f;
        textSize = 25.0f;

        color = Color.RED;
        alpha = 0;

        flags = 0;
    }
}
