/*
 * Checks whether any activity can handle an intent, and writes an intent's action, data, type,
 * component and extras to the verbose log when logging is enabled.
 */
package de.prinevan.count_it.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.List;

public class IntentUtils {

    public static boolean isAvailable(Context ctx, String action) {
        Intent targetedShareIntent = new Intent(action);
        return isAvailable(ctx, targetedShareIntent);
    }

    public static boolean isAvailable(Context ctx, Intent intent) {
        PackageManager packageManager = ctx.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which is what
        // startActivity requires for implicit intents, so a true result means the launch can
        // resolve.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    public static void debugIntent(Intent intent, String logCat) {
    	// Returning early skips building every log string when logging is off.
    	if (! Log.isLogEnabled() ) {
    		return;
    	}
    	
		if (intent != null) {
			Log.v(logCat, "action: " + intent.getAction());
			Log.v(logCat, "data: " + intent.getDataString());
			Log.v(logCat, "type: " + intent.getType());
			Log.v(logCat, "component: " + intent.getComponent());
		
			Bundle extras = intent.getExtras();
			// Extras are handed to debugBundle, which repeats the enabled check and also reports a
			// null bundle.
			debugBundle(extras, logCat);

		} else {
			Log.v(logCat, "intent: null");
		}
	}

	public static void debugBundle(Bundle extras, String logCat) {
		if (! Log.isLogEnabled() ) {
    		return;
    	}
		
		if (extras != null) {
			for (String key: extras.keySet()) {
				Log.v(logCat, "key [" + key + "]: " + extras.get(key));
			}
		} else {
			Log.v(logCat, "bundle is null");
		}
	}
}
