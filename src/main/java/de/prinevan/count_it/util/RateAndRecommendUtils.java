/*
 * Sends the user to this app's Play Store page, shares a recommendation through ACTION_SEND, and
 * builds a preconfigured AppRate prompt. Each launch is checked with IntentUtils.isAvailable
 * first, because startActivity throws ActivityNotFoundException when nothing can handle the
 * intent. The store page is tried first as a market: URI, then as the https link from
 * getStoreLink. If neither can be opened, a toast is shown.
 */
package de.prinevan.count_it.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import fr.nicolaspomepuy.discreetapprate.AppRate;
import fr.nicolaspomepuy.discreetapprate.AppRateTheme;
import fr.nicolaspomepuy.discreetapprate.RetryPolicy;

public class RateAndRecommendUtils {

    public static void doSwitchToGooglePlay(Context context) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
        rateIntent.setData( Uri.parse("market://details?id=" + PackageUtils.getPackageNameWithoutDebugExtension(context)));

        if (IntentUtils.isAvailable(context, rateIntent)) {
            context.startActivity(rateIntent);
            return;
        }

        // The same intent object is reused; only its data changes to the web URL, which a browser
        // can handle when no store app is installed.
        rateIntent.setData( Uri.parse(getStoreLink(context)));
        if (IntentUtils.isAvailable(context, rateIntent)) {
            context.startActivity(rateIntent);
            return;
        }

        Toast.makeText(context, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
    }

    /**
     * appNameResId, subject and text are string resource ids. The subject and text formats receive the
     * app name and store link as their two arguments. Nothing happens if no activity handles the
     * send intent.
     */
    public static void doRecommendApp(Context context, int appNameResId, int subject, int text) {

        String storeLink = getStoreLink(context);
        String appName = context.getString(appNameResId);
        String emailSbj = context.getString(subject, appName, storeLink);
        String emailText = context.getString(text, appName, storeLink);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The text/plain type lets any app that accepts plain-text shares pick up the intent, not
        // only mail clients.
        emailIntent.setType("text/plain");

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSbj);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);

        if (IntentUtils.isAvailable(context, emailIntent)) {
            context.startActivity(emailIntent);
        }
    }

    public static AppRate getDefaultAppRateObject(Activity context, String mailto, boolean doDebug) {

		// The mailto value is passed to text(), and the prompt is retried under the INCREMENTAL
		// policy after a delay of 2000.
		AppRate appRateObject = AppRate.with(context)
        .text(mailto)
        .retryPolicy(RetryPolicy.INCREMENTAL)
        .delay(2000)
        .theme(AppRateTheme.DARK);

        appRateObject.debug(doDebug);
		return appRateObject;
	}

	/**
	 * A web URL rather than a market: URI. It serves as the browser fallback and is embedded in
	 * the recommendation text.
	 */
	public static String getStoreLink(Context context) {
		return "https://play.google.com/store/apps/details?id="+PackageUtils.getPackageNameWithoutDebugExtension(context);
	}

}
