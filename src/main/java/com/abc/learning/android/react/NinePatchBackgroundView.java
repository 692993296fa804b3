/*
 * A container that draws a drawable resource as its background, nine-patch style: the image is
 * taken as baseWidth x baseHeight units (dp), the parts before and after each stretch range keep
 * their size, and the range fills the rest of the view, stretched (mode "stretch" or null) or
 * repeated (mode "repeat"). A range of length 0 makes its whole axis stretch. Children are drawn
 * over the background. With no image, or a zero base size, no background is drawn.
 */
package com.abc.learning.android.react;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.facebook.react.views.view.ReactViewGroup;

public class NinePatchBackgroundView extends ReactViewGroup {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;
    private float baseWidth;
    private float baseHeight;
    private String horizontalMode;
    private String verticalMode;
    private float horizontalStretchStart;
    private float horizontalStretchLength;
    private float verticalStretchStart;
    private float verticalStretchLength;

    public NinePatchBackgroundView(Context context) {
        super(context);
    }

    public void setSourceName(String sourceName) {
        int id = sourceName == null ? 0
                : getResources().getIdentifier(sourceName, "drawable", getContext().getPackageName());
        bitmap = id == 0 ? null : BitmapFactory.decodeResource(getResources(), id);
        invalidate();
    }

    public void setBaseWidth(float baseWidth) {
        this.baseWidth = baseWidth;
        invalidate();
    }

    public void setBaseHeight(float baseHeight) {
        this.baseHeight = baseHeight;
        invalidate();
    }

    public void setHorizontalMode(String horizontalMode) {
        this.horizontalMode = horizontalMode;
        invalidate();
    }

    public void setVerticalMode(String verticalMode) {
        this.verticalMode = verticalMode;
        invalidate();
    }

    public void setHorizontalStretchStart(float horizontalStretchStart) {
        this.horizontalStretchStart = horizontalStretchStart;
        invalidate();
    }

    public void setHorizontalStretchLength(float horizontalStretchLength) {
        this.horizontalStretchLength = horizontalStretchLength;
        invalidate();
    }

    public void setVerticalStretchStart(float verticalStretchStart) {
        this.verticalStretchStart = verticalStretchStart;
        invalidate();
    }

    public void setVerticalStretchLength(float verticalStretchLength) {
        this.verticalStretchLength = verticalStretchLength;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (bitmap != null && baseWidth > 0 && baseHeight > 0) {
            float density = getResources().getDisplayMetrics().density;
            float[][] columns = segments(bitmap.getWidth(), baseWidth, horizontalStretchStart,
                    horizontalStretchLength, getWidth(), density, "repeat".equals(horizontalMode));
            float[][] rows = segments(bitmap.getHeight(), baseHeight, verticalStretchStart,
                    verticalStretchLength, getHeight(), density, "repeat".equals(verticalMode));
            for (float[] row : rows) {
                for (float[] column : columns) {
                    canvas.drawBitmap(bitmap,
                            new Rect(Math.round(column[0]), Math.round(row[0]), Math.round(column[1]), Math.round(row[1])),
                            new RectF(column[2], row[2], column[3], row[3]), paint);
                }
            }
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Cuts one axis into pieces {source start, source end, view start, view end}, in bitmap pixels
     * and view pixels: the fixed part before the range, the range (one piece, or one per repeat),
     * and the fixed part after it. When the view is shorter than the fixed parts, they shrink.
     */
    static float[][] segments(int pixels, float base, float stretchStart, float stretchLength,
                              int viewSize, float density, boolean repeat) {
        if (stretchLength <= 0) {
            stretchStart = 0;
            stretchLength = base;
        }
        float unit = pixels / base;
        float start = Math.max(0, Math.min(stretchStart, base));
        float end = Math.max(start, Math.min(stretchStart + stretchLength, base));
        float fixed = (base - (end - start)) * density;
        float fixedScale = fixed > viewSize ? viewSize / fixed : 1;
        float before = start * density * fixedScale;
        float after = (base - end) * density * fixedScale;
        float middle = Math.max(0, viewSize - before - after);
        java.util.List<float[]> pieces = new java.util.ArrayList<>();
        pieces.add(new float[]{0, start * unit, 0, before});
        float tile = (end - start) * density;
        if (repeat && tile > 0) {
            for (float at = 0; at < middle; at += tile) {
                float length = Math.min(tile, middle - at);
                pieces.add(new float[]{start * unit, (start + (end - start) * length / tile) * unit,
                        before + at, before + at + length});
            }
        } else {
            pieces.add(new float[]{start * unit, end * unit, before, before + middle});
        }
        pieces.add(new float[]{end * unit, pixels, before + middle, before + middle + after});
        return pieces.toArray(new float[0][]);
    }
}
