// Stand-in for DiscreetAppRate's RetryPolicy, which no registry serves: the policy value the
// app passes to AppRate.retryPolicy.
package fr.nicolaspomepuy.discreetapprate;

/**
 * How often the rating bar may come back after being dismissed. This stand-in only records the
 * choice; the app itself decides on which starts it calls AppRate.checkAndShow.
 */
public enum RetryPolicy {
    /** Ask again after increasingly long gaps. */
    INCREMENTAL
}
