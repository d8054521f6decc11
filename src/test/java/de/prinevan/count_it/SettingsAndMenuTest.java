/*
 * Robolectric tests for the event list's options menu: the settings screen, the feedback mail, the
 * rating link and the about dialog. Each test clicks a menu item on a freshly built
 * EventListActivity and takes the next started intent from its shadow, where null means nothing
 * started. The resolves helper registers a package manager match for an intent, which moves a menu
 * action from its fallback to its normal path. The settings test also fixes the Joda clock to
 * check when the achievement check job is planned.
 */
package de.prinevan.count_it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import de.prinevan.count_it.jobs.CheckAchievementsJob;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndMenuTest extends TestData {

    /**
     * JUnit creates a new instance per test, so every test gets its own activity.
     */
    private final EventListActivity list = Robolectric.buildActivity(EventListActivity.class).setup().get();

    @Test
    public void settingsShowTheFourPreferencesAndStoreChanges() {
        Intent settings = click(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        idle();
        ListView prefsList = activity.findViewById(android.R.id.list);
        String[] titles = {"Report notifications", "Lock screen", "Status bar icon", "Wearables"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((Preference) prefsList.getAdapter().getItem(i)).getTitle().toString());
        }

        // The third row is the status bar icon preference; one click turns it from the false
        // default to true.
        prefsList.performItemClick(null, 2, 2);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        assertTrue(prefs.getBoolean("key_notification_icon", false));

        DateTime now = new DateTime(2024, 5, 15, 12, 0); // a Wednesday
        // Fixing the Joda clock lets relative job start offsets be turned back into absolute
        // times. It is global static state, so the finally block must restore it.
        DateTimeUtils.setCurrentMillisFixed(now.getMillis());
        try {
            // the daily check that the app plans at start
            CheckAchievementsJob.Companion.scheduleJob(ctx);
            // Item 1 selects weekly. From Wednesday noon, the single remaining request starts at
            // the following Monday midnight.
            Set<JobRequest> checks = chooseFrequency(prefsList, 1);
            assertEquals("weekly", prefs.getString("key_notification_frequency", null));
            assertEquals(1, checks.size());
            // getStartMs is an offset from now, so adding it to the fixed now gives the planned
            // time.
            assertEquals(new DateTime(2024, 5, 20, 0, 0), now.plus(checks.iterator().next().getStartMs()));
            // Choosing item 3 leaves no check request at all.
            assertTrue(chooseFrequency(prefsList, 3).isEmpty());
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    /** Picks a frequency in the settings dialog; answers the pending summary checks. */
    private static Set<JobRequest> chooseFrequency(ListView prefsList, int item) {
        // Row 0, report notifications, opens a list dialog; idling lets it show before an item is
        // clicked.
        prefsList.performItemClick(null, 0, 0);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
        // Returns the requests left for the check tag after the choice has been applied.
        return JobManager.instance().getAllJobRequestsForTag(CheckAchievementsJob.Companion.getTAG());
    }

    @Test
    public void feedbackMailOpensAChooserOrSaysNoMailApp() {
        // With no app for mailto, nothing starts and a message appears in the activity's own
        // views, which textsOf collects.
        assertNull(click(R.id.menu_usermail));
        idle();
        assertTrue(textsOf(list.getWindow().getDecorView()).contains("No e-mail app available."));

        // Once a mailto handler resolves, the menu wraps the mail intent in a chooser with the
        // address and a body mentioning the version.
        resolves(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:support@mail.example")));
        Intent chooser = click(R.id.menu_usermail);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Version"));
    }

    @Test
    public void rateAppTriesMarketThenWebThenToasts() {
        Uri market = Uri.parse("market://details?id=de.prinevan.count_it");
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=de.prinevan.count_it");

        // With neither link resolvable, nothing starts and a toast reports it.
        assertNull(click(R.id.menu_rate_app));
        assertEquals("Could not open Android market, please install the market app.", ShadowToast.getTextOfLatestToast());
        // Only the web link resolves here; once the market link also resolves, it is preferred.
        resolves(new Intent(Intent.ACTION_VIEW, web));
        assertEquals(web, click(R.id.menu_rate_app).getData());
        resolves(new Intent(Intent.ACTION_VIEW, market));
        assertEquals(market, click(R.id.menu_rate_app).getData());
    }

    @Test
    public void aboutDialogShowsNameTextLicencesAndCopyright() {
        click(R.id.menu_about);
        idle();
        Dialog dialog = ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        String texts = textsOf(dialog.getWindow().getDecorView());
        assertTrue(texts.contains("Count It!"));
        assertTrue(texts.contains(ctx.getString(R.string.common_about_text)));
        // Every title in the about titles array must appear in the dialog.
        for (String title : ctx.getResources().getStringArray(R.array.grokkingandroidsample_about_titles)) {
            assertTrue(texts.contains(title));
        }
        assertTrue(texts.contains("Apache License 2.0"));
        assertTrue(texts.contains("© The Count It! authors"));
    }

    private Intent click(int menuItemId) {
        // Returns null when the click started no activity.
        shadowOf(list).clickMenuItem(menuItemId);
        return shadowOf(list).getNextStartedActivity();
    }

    private void resolves(Intent intent) {
        // Registers one match for exactly this intent, so resolving it no longer comes back empty.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "some.app";
        info.activityInfo.name = "some.app.Main";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Collects every TextView's text depth-first, one per line. Buttons extend TextView, so their
     * labels are included too.
     */
    private static String textsOf(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(textsOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }
}
