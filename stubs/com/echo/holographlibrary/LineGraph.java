// Stand-in for HoloGraphLibrary's LineGraph, which no registry serves: a plain view that draws
// Lines scaled into fixed X and Y ranges, with labelled ticks on both axes.
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Lines are joined point to point in the order their points were added. Ticks outside the ranges
 * are skipped and whatever a line draws outside them is clipped. A range that was never set is
 * taken from the points of all lines.
 */
public class LineGraph extends View {

    private static final int AXIS_COLOR = 0xFF888888;
    private static final float LABEL_TEXT_SIZE = 12;
    private static final float TICK_LENGTH = 4;
    private static final float LABEL_GAP = 4;
    private static final float POINT_RADIUS = 4;

    private final List<Line> mLines = new ArrayList<>();
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint.FontMetrics mFontMetrics = new Paint.FontMetrics();
    private final Path mPath = new Path();

    private boolean mUsingDips;
    private boolean mRangeXSet;
    private float mMinX;
    private float mMaxX;
    private boolean mRangeYSet;
    private float mMinY;
    private float mMaxY;
    private int[] mXTicks = new int[0];
    private String[] mXLabels = new String[0];
    private int[] mYTicks = new int[0];
    private String[] mYLabels = new String[0];

    public LineGraph(Context context) {
        this(context, null);
    }

    public LineGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
        mPointPaint.setStyle(Paint.Style.FILL);
        mAxisPaint.setStyle(Paint.Style.STROKE);
        mAxisPaint.setColor(AXIS_COLOR);
        mLabelPaint.setColor(AXIS_COLOR);
    }

    /** When true, the axes, ticks and labels are sized in dips rather than pixels. */
    public void setUsingDips(boolean usingDips) {
        mUsingDips = usingDips;
        invalidate();
    }

    public void removeAllLines() {
        mLines.clear();
        invalidate();
    }

    public void addLine(Line line) {
        mLines.add(line);
        invalidate();
    }

    public void setRangeX(float min, float max) {
        mMinX = min;
        mMaxX = max;
        mRangeXSet = true;
        invalidate();
    }

    public void setRangeY(float min, float max) {
        mMinY = min;
        mMaxY = max;
        mRangeYSet = true;
        invalidate();
    }

    /**
     * Tick positions in X units, each labelled with the string at the same index. A missing or
     * null label leaves the tick unlabelled.
     */
    public void setXAxisTicks(int[] ticks, String[] labels) {
        mXTicks = ticks != null ? ticks.clone() : new int[0];
        mXLabels = labels != null ? labels.clone() : new String[0];
        invalidate();
    }

    /** Like {@link #setXAxisTicks(int[], String[])}, in Y units. */
    public void setYAxisTicks(int[] ticks, String[] labels) {
        mYTicks = ticks != null ? ticks.clone() : new int[0];
        mYLabels = labels != null ? labels.clone() : new String[0];
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float scale = mUsingDips ? density : 1;
        float tickLength = TICK_LENGTH * scale;
        float gap = LABEL_GAP * scale;
        mAxisPaint.setStrokeWidth(scale);
        mLabelPaint.setTextSize(LABEL_TEXT_SIZE * scale);
        mLabelPaint.getFontMetrics(mFontMetrics);
        float textHeight = mFontMetrics.descent - mFontMetrics.ascent;

        // The plot area leaves room for the Y labels on the left, the X labels below, half a
        // label above the top Y tick and half of the widest X label right of the last X tick.
        float left = getPaddingLeft() + widestLabel(mYLabels) + gap + tickLength;
        float right = getWidth() - getPaddingRight() - widestLabel(mXLabels) / 2;
        float top = getPaddingTop() + textHeight / 2;
        float bottom = getHeight() - getPaddingBottom() - textHeight - gap - tickLength;
        if (right <= left || bottom <= top) {
            return;
        }

        float minX = mMinX;
        float maxX = mMaxX;
        float minY = mMinY;
        float maxY = mMaxY;
        if (!mRangeXSet || !mRangeYSet) {
            float dataMinX = Float.MAX_VALUE;
            float dataMaxX = -Float.MAX_VALUE;
            float dataMinY = Float.MAX_VALUE;
            float dataMaxY = -Float.MAX_VALUE;
            for (Line line : mLines) {
                for (LinePoint point : line.getPoints()) {
                    dataMinX = Math.min(dataMinX, point.getX());
                    dataMaxX = Math.max(dataMaxX, point.getX());
                    dataMinY = Math.min(dataMinY, point.getY());
                    dataMaxY = Math.max(dataMaxY, point.getY());
                }
            }
            if (dataMinX > dataMaxX) {
                // no points at all
                dataMinX = dataMaxX = dataMinY = dataMaxY = 0;
            }
            if (!mRangeXSet) {
                minX = dataMinX;
                maxX = dataMaxX;
            }
            if (!mRangeYSet) {
                minY = dataMinY;
                maxY = dataMaxY;
            }
        }
        // An empty range would divide by zero; it is drawn as a range of one unit instead.
        float unitX = (right - left) / (maxX > minX ? maxX - minX : 1);
        float unitY = (bottom - top) / (maxY > minY ? maxY - minY : 1);

        canvas.drawLine(left, top, left, bottom, mAxisPaint);
        canvas.drawLine(left, bottom, right, bottom, mAxisPaint);

        // Labels are centred vertically on their tick: the baseline sits half the glyph height
        // below it.
        float yLabelOffset = -(mFontMetrics.ascent + mFontMetrics.descent) / 2;
        mLabelPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < mYTicks.length; i++) {
            if (mYTicks[i] < minY || mYTicks[i] > maxY) {
                continue;
            }
            float y = bottom - (mYTicks[i] - minY) * unitY;
            canvas.drawLine(left - tickLength, y, left, y, mAxisPaint);
            String label = labelAt(mYLabels, i);
            if (label != null) {
                canvas.drawText(label, left - tickLength - gap, y + yLabelOffset, mLabelPaint);
            }
        }

        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        float xLabelBaseline = bottom + tickLength + gap - mFontMetrics.ascent;
        for (int i = 0; i < mXTicks.length; i++) {
            if (mXTicks[i] < minX || mXTicks[i] > maxX) {
                continue;
            }
            float x = left + (mXTicks[i] - minX) * unitX;
            canvas.drawLine(x, bottom, x, bottom + tickLength, mAxisPaint);
            String label = labelAt(mXLabels, i);
            if (label != null) {
                canvas.drawText(label, x, xLabelBaseline, mLabelPaint);
            }
        }

        for (Line line : mLines) {
            List<LinePoint> points = line.getPoints();
            if (points.isEmpty()) {
                continue;
            }
            float lineScale = line.isUsingDips() ? density : 1;
            float strokeWidth = line.getStrokeWidth() * lineScale;
            float radius = POINT_RADIUS * lineScale;
            // Points on the axes stay whole, anything further out is cut off.
            float slack = Math.max(radius, strokeWidth / 2);
            canvas.save();
            canvas.clipRect(left - slack, top - slack, right + slack, bottom + slack);

            mPath.reset();
            for (int i = 0; i < points.size(); i++) {
                LinePoint point = points.get(i);
                float x = left + (point.getX() - minX) * unitX;
                float y = bottom - (point.getY() - minY) * unitY;
                if (i == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
            }
            mLinePaint.setColor(line.getColor());
            mLinePaint.setStrokeWidth(strokeWidth);
            canvas.drawPath(mPath, mLinePaint);

            if (line.isShowingPoints()) {
                for (LinePoint point : points) {
                    float x = left + (point.getX() - minX) * unitX;
                    float y = bottom - (point.getY() - minY) * unitY;
                    mPointPaint.setColor(point.getColor(line.getColor()));
                    canvas.drawCircle(x, y, radius, mPointPaint);
                }
            }
            canvas.restore();
        }
    }

    private float widestLabel(String[] labels) {
        float widest = 0;
        for (String label : labels) {
            if (label != null) {
                widest = Math.max(widest, mLabelPaint.measureText(label));
            }
        }
        return widest;
    }

    private static String labelAt(String[] labels, int index) {
        return index < labels.length ? labels[index] : null;
    }
}
