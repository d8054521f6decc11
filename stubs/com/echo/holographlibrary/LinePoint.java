// Stand-in for HoloGraphLibrary's LinePoint, which no registry serves: one data point of a Line
// drawn by LineGraph.
package com.echo.holographlibrary;

import android.graphics.Color;

public class LinePoint {

    private float mX;
    private float mY;
    private int mColor;
    private boolean mHasColor;

    public LinePoint() {
    }

    public LinePoint(float x, float y) {
        mX = x;
        mY = y;
    }

    public void setX(float x) {
        mX = x;
    }

    public void setY(float y) {
        mY = y;
    }

    /**
     * Colour of the dot drawn for this point, as "#RRGGBB" or "#AARRGGBB". Without one the dot
     * takes the colour of its line.
     *
     * @throws IllegalArgumentException if the string is not a colour Color.parseColor knows
     */
    public void setColor(String color) {
        mColor = Color.parseColor(color);
        mHasColor = true;
    }

    float getX() {
        return mX;
    }

    float getY() {
        return mY;
    }

    int getColor(int fallback) {
        return mHasColor ? mColor : fallback;
    }
}
