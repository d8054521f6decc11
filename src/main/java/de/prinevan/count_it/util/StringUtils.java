package de.prinevan.count_it.util;

public class StringUtils {

    /**
     * Converts and integer to an hex string.
     * @param value the int value to be converted
     * @return the string representation of an 8-digit hex
     */
    public static CharSequence getHexString(final int value) {
        // Negative values already give eight digits in two's complement, e.g. -1 gives "ffffffff".
        // By contrast 255 gives "ff", which is padded to "000000ff".
        CharSequence hex = Integer.toHexString(value);

        if (hex.length() < 8) {
            return padString('0', hex, 8 - hex.length());
        }

        return hex;
    }

    public static CharSequence padString(final CharSequence str, final int padLen) {
        return padString(' ', str, padLen);
    }

    /**
     * Prepends padLen copies of padChar. padLen is the number added, not a target width, so ("ab",
     * 3) gives "   ab". padLen <= 0 returns str unchanged.
     */
    public static CharSequence padString(final char padChar, final CharSequence str, final int padLen) {
        if (padLen <= 0) {
            return str;
        }

        StringBuilder sBuilder = new StringBuilder(str.length() + padLen);

        for (int i = 0; i < padLen; i++) {
            sBuilder.append(padChar);
        }

        sBuilder.append(str);

        return sBuilder.toString();
    }
}
