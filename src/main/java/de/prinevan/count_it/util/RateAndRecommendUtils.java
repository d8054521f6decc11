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

    /**
     * Tries the market: scheme first, which needs an installed store app. Then it tries the https
     * store page for a browser, and shows a toast if neither resolves. A non-Activity context
     * cannot start these without FLAG_ACTIVITY_NEW_TASK, which is not set here.
     */
    public static void doSwitchToGooglePlay(Context mContext) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
        rateIntent.setData( Uri.parse("market://details?id=" + PackageUtils.getPackageNameWithoutDebugExtension(mContext)));

        if (IntentUtils.isAvailable(mContext, rateIntent)) {
            mContext.startActivity(rateIntent);
            return;
        }

        rateIntent.setData( Uri.parse(getStoreLink(mContext)));
        if (IntentUtils.isAvailable(mContext, rateIntent)) {
            mContext.startActivity(rateIntent);
            return;
        }

        Toast.makeText(mContext, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
    }

    /**
     * app_name, subject and text are string resource ids. The subject and text formats receive the
     * app name and store link as their two arguments. Nothing happens if no activity handles the
     * send intent.
     */
    public static void doRecommendApp(Context mContext, int app_name, int subject, int text) {

        String storeLink = getStoreLink(mContext);
        String appName = mContext.getString(app_name);
        String emailSbj = mContext.getString(subject, appName, storeLink);
        String emailText = mContext.getString(text, appName, storeLink);

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSbj);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);

        if (IntentUtils.isAvailable(mContext, emailIntent)) {
            mContext.startActivity(emailIntent);
        }
    }

    public static AppRate getDefaultAppRateObject(Activity mContext, String mailto, boolean doDebug) {

		PackageUtils.getPackageNameWithoutDebugExtension(mContext);

		AppRate appRateObject = AppRate.with(mContext)
        .text(mailto)
        .retryPolicy(RetryPolicy.INCREMENTAL)
        .delay(2000)
        .theme(AppRateTheme.DARK);

        if (doDebug) {
            appRateObject.debug(true);
        } else {
        	appRateObject.debug(false);
        }
		return appRateObject;
	}

	/**
	 * Web URL of the store listing. It serves as the browser fallback and appears inside the
	 * recommendation text.
	 */
	public static String getStoreLink(Context mContext) {
		String storeLink = "https://play.google.com/store/apps/details?id="+PackageUtils.getPackageNameWithoutDebugExtension(mContext);
		return storeLink;
	}

}
