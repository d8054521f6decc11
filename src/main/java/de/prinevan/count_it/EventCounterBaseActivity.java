/*
 * A base activity that supplies the shared options menu: home/up navigation, settings, support
 * mail, rating the app, and an about dialog. Home handling depends on the runtime subclass. Other
 * items start activities or a dialog, then fall through to the superclass handler.
 */
package de.prinevan.count_it;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import de.prinevan.count_it.about.AboutFragment;
import de.prinevan.count_it.reports.ReportActivity;
import de.prinevan.count_it.util.IntentUtils;
import de.prinevan.count_it.util.Log;

public class EventCounterBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_activity_event_list, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        switch (item.getItemId()) {

            // EventListActivity leaves home to the superclass. ReportActivity treats it as back.
            // Every other subclass navigates up to its declared parent activity.
            case android.R.id.home:

                if (this instanceof EventListActivity) {
                    // none
                } else {
                    if (this instanceof ReportActivity) {
                        onBackPressed();
                        return true;
                    }

                    NavUtils.navigateUpFromSameTask(this);
                    return true;
                }
                // Reached only for EventListActivity.
                break;

            case R.id.menu_settings:

                // Activities below API 11 (Honeycomb) get the deprecated settings screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    intent = new Intent(this, SettingsActivity.class);
                } else {
                    intent = new Intent(this, DeprecatedSettingsActivity.class);
                }
                // Cases that break return whatever super.onOptionsItemSelected returns, not true.
                startActivity(intent);

                break;

            case R.id.menu_usermail:

                doSendUserMail();
                break;

            case R.id.menu_rate_app:

                intent = new Intent(Intent.ACTION_VIEW);

                String packageName = getPackageName();

                // strip the ".debug" suffix of debug builds
                if (packageName.endsWith(".debug")) {
                    // ".debug" is 6 chars: "de.prinevan.count_it.debug" becomes
                    // "de.prinevan.count_it", the id the store listing uses.
                    packageName = packageName.substring(0, packageName.length() - 6);
                    Log.v(EventCounterApp.TAG, "packageName: " + packageName);
                }

                // Tries the market scheme first. If nothing handles it, it falls back to the web
                // listing, and with neither it shows a toast. Availability is checked before each
                // start because startActivity throws ActivityNotFoundException when no handler
                // exists.
                intent.setData(Uri.parse("market://details?id=" + packageName));

                if (IntentUtils.isAvailable(this, intent)) {
                    startActivity(intent);
                } else {
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));

                    if (IntentUtils.isAvailable(this, intent)) {

                        startActivity(intent);
                    } else {
                        Toast.makeText(this, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.menu_about:
                // Shows the about content as a dialog fragment tagged "dialog".
                AboutFragment.newInstance(new int[]{R.array.grokkingandroidsample_about_titles, R.array.grokkingandroidsample_about_contents, R.string.common_about_text, R.string.app_name, R.string.copyright, -1}, false).show(getSupportFragmentManager(), "dialog");
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * sends email incl. mobile device info to support email
     */
    private void doSendUserMail() {

        // The mail body collects SDK level, device and build fields so a report carries the device
        // context.
        String mailBodyText = "Basic device information:\n" //
                + "SDK-Version: " + Build.VERSION.SDK_INT;

        mailBodyText += "\ndevice: " + Build.DEVICE;
        mailBodyText += "\ndevice brand: " + Build.BRAND;
        mailBodyText += "\nmodel: " + Build.MODEL;
        mailBodyText += "\nproduct: " + Build.PRODUCT;
        mailBodyText += "\ntype: " + Build.TYPE;

        PackageManager pm = getPackageManager();

        // If the package info cannot be read, a note replaces the version lines and the mail is
        // still sent.
        try {
            PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);

            mailBodyText += "\n\nApp-Info:\nVersion: " + pInfo.versionName;
            mailBodyText += "\nVersioncode: " + pInfo.versionCode;

        } catch (PackageManager.NameNotFoundException nnfe) {

            mailBodyText += "\n\nNo additional version information available";

            Log.e("ultimate", "couldn't get version code", nnfe);
        }

        // Uses ACTION_VIEW with a mailto URI, puts the receiver also in EXTRA_EMAIL, and opens
        // through a chooser.
        Intent mailIntent = new Intent(Intent.ACTION_VIEW);
        mailIntent.setData(Uri.parse("mailto:support@mail.example"));

        String[] receivers = new String[]{"support@mail.example"};
        mailIntent.putExtra(Intent.EXTRA_EMAIL, receivers);

        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Problem with \"Count It!\"");
        mailIntent.putExtra(Intent.EXTRA_TEXT, mailBodyText);

        // Without any mail handler, an alert crouton is shown instead.
        if (IntentUtils.isAvailable(this, mailIntent)) {
            startActivity(Intent.createChooser(mailIntent, getString(R.string.mail_intent_chooser_title)));
        } else {
            Crouton.showText(this, R.string.crouton_not_available, Style.ALERT);
        }
    }
}
