// Stand-in for DiscreetAppRate's AppRateTheme, which no registry serves: the colours of the
// rating bar shown by AppRate.
package fr.nicolaspomepuy.discreetapprate;

public enum AppRateTheme {
    /** Dark, slightly translucent background with light text. */
    DARK(0xE6222222, 0xFFEEEEEE);

    private final int mBackgroundColor;
    private final int mTextColor;

    AppRateTheme(int backgroundColor, int textColor) {
        mBackgroundColor = backgroundColor;
        mTextColor = textColor;
    }

    int getBackgroundColor() {
        return mBackgroundColor;
    }

    int getTextColor() {
        return mTextColor;
    }
}
