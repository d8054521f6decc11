/*
 * Declares dumpTopOfStack, which takes a log tag and has an empty body.
 */
package de.prinevan.count_it.util;

public class StacktraceHelper {
	
	public static void dumpTopOfStack(final String logCat) {
	}
	
}
