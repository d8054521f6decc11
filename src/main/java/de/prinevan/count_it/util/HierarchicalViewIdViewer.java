/*
 * Walks up from a view through each ViewGroup parent, logging every visited view's class name and
 * id with Log.v, and returns the topmost view reached.
 */
package de.prinevan.count_it.util;

import android.view.View;
import android.view.ViewGroup;

public class HierarchicalViewIdViewer {

	private static void debugChildViewIds(final View view, final String tag, final int depth) {
	}

	public static View debugViewIds(View view, String tag) {
		
		Log.v(tag, "traversing: ", view.getClass().getSimpleName(), "id: ", view.getId());

		// Recursion stops at the first parent that is not a ViewGroup, such as the view root,
		// which is a ViewParent but not a View.
		if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
			return debugViewIds((View) view.getParent(), tag);
		} else {
			debugChildViewIds(view, tag, 0);
			return view;
		}		
	}

}
