// Stand-in for HoloGraphLibrary's Line, which no registry serves: an ordered list of points that
// LineGraph joins with straight segments.
package com.echo.holographlibrary;

import java.util.ArrayList;
import java.util.List;

public class Line {

    private final List<LinePoint> mPoints = new ArrayList<>();
    private int mColor = 0xFF33B5E5;
    private float mStrokeWidth = 2;
    private boolean mUsingDips;
    private boolean mShowingPoints = true;

    /** When true, the stroke width and the point radius are in dips rather than pixels. */
    public void setUsingDips(boolean usingDips) {
        mUsingDips = usingDips;
    }

    public void setStrokeWidth(float strokeWidth) {
        mStrokeWidth = strokeWidth;
    }

    public void setColor(int color) {
        mColor = color;
    }

    /** Points are joined in the order they are added. */
    public void addPoint(LinePoint point) {
        mPoints.add(point);
    }

    public int getSize() {
        return mPoints.size();
    }

    /** When true, which is the default, each point is drawn as a small dot. */
    public void setShowingPoints(boolean showingPoints) {
        mShowingPoints = showingPoints;
    }

    List<LinePoint> getPoints() {
        return mPoints;
    }

    int getColor() {
        return mColor;
    }

    float getStrokeWidth() {
        return mStrokeWidth;
    }

    boolean isUsingDips() {
        return mUsingDips;
    }

    boolean isShowingPoints() {
        return mShowingPoints;
    }
}
