// Stand-in for DiscreetAppRate's Utils, which no registry serves: only the power-of-two check
// the app uses to space out its rating prompts.
package fr.nicolaspomepuy.discreetapprate;

public final class Utils {

    private Utils() {
    }

    /**
     * True for 1, 2, 4, 8, ... and false for zero, negative numbers and everything else. A power
     * of two has exactly one bit set, so clearing its lowest set bit leaves zero.
     */
    public static boolean isPowerOfTwo(int value) {
        return value > 0 && (value & (value - 1)) == 0;
    }
}
