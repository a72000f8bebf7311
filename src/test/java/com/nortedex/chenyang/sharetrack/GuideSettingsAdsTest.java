/*
 * Robolectric tests that drive the help page, the usage guide, the settings screen, the ad panels
 * and the remove-ads purchase check through real activities. Each test clicks views, then reads
 * back started intents, shared preferences, dialog messages and the static fields of AppGlobals.
 * The main looper stays paused, so idle advances its clock to run posted and delayed work, and
 * click pairs each click with a short idle for that reason. Several tests write into AppGlobals,
 * which outlives a single test, so tearDown puts back the ad, guide and session fields after each
 * one.
 */
package com.nortedex.chenyang.sharetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

import app.track.AdvanceFeatureClickListener;
import app.track.AppGlobals;
import app.track.ProductPurchaseChecker;

/**
 * Issue 11: the help page and its stored choice (job 3), the usage guide, settings (job 34), the ads panels
 * through the ads stand-in, the "remove ads" purchase check (job 37).
 */
@RunWith(RobolectricTestRunner.class)
public class GuideSettingsAdsTest {

    /**
     * Application from Robolectric, reassigned before every test and used for preferences, assets,
     * the cache folder, strings and the package manager.
     */
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * AppGlobals fields are static and stay set between tests in the same run, so a test that
     * turned ads off or cleared the guide flag would change the outcome of later tests without
     * this reset.
     */
    @After
    public void tearDown() {
        AppGlobals.adsEnabled = true;
        AppGlobals.autoShowUserGuide = true;
        AppGlobals.session.recordName = null;
        AppGlobals.session.descId = -1;
    }

    /**
     * Moves the paused main looper's clock forward by millis and runs every task due in that
     * window, so countdowns and postDelayed callbacks fire in order without real waiting.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Gives handlers that the click posted 50 ms of looper time to run before the caller
        // asserts.
        idle(50);
    }

    static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no AlertDialog has been shown; otherwise the message of the most recent one,
        // which callers compare with a string resource.
        return null == dialog ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void helpPageDontShowAgainIsStoredAndReadBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.openHelp(main);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(PreviewWebInfo.class.getName(), help.getComponent().getClassName());
        // showType 1 is the value the help page is opened with here; it makes the page show
        // button_area and hide its back button, as the next asserts check.
        assertEquals(1, help.getIntExtra("showType", 0));

        PreviewWebInfo page = Robolectric.buildActivity(PreviewWebInfo.class, help).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.button_area).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.back_btn_in_webInfoView).getVisibility());
        assertEquals("file:///android_asset/b_setting.html",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.webInfoView)).getLastLoadedUrl());
        // The not-show button stores "no" under needAutoShowUserGuide in First.ini and finishes
        // the page.
        click(page, R.id.not_show_btn);
        assertTrue(page.isFinishing());
        assertEquals("no", app.getSharedPreferences("First.ini", Context.MODE_PRIVATE).getString("needAutoShowUserGuide", null));

        // Read back by the next start of the main screen: the help page no longer opens.
        AppGlobals.autoShowUserGuide = true;
        // The flag was forced to true just above, so reading false after this setup can only come
        // from the stored "no".
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(AppGlobals.autoShowUserGuide);
        MainActivity.openHelp(next);
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void helpPageGotItKeepsShowingIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.openHelp(main);
        PreviewWebInfo page = Robolectric.buildActivity(PreviewWebInfo.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Got-it finishes the page without writing the key, so the preference stays absent and a
        // second openHelp still starts the page.
        click(page, R.id.got_it_btn);
        assertTrue(page.isFinishing());
        assertNull(app.getSharedPreferences("First.ini", Context.MODE_PRIVATE).getString("needAutoShowUserGuide", null));
        MainActivity.openHelp(main);
        assertNotNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void usageGuideOpensFromSettingsAndPlaysItsVideo() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(settings, R.id.row_5_name);
        Intent text = shadowOf(settings).getNextStartedActivity();
        assertEquals(UserGuideActivity.class.getName(), text.getComponent().getClassName());
        // WinType 1 opens the guide on its text layer (word_level) rather than straight into the
        // video.
        assertEquals(1, text.getIntExtra("WinType", 0));
        // the placeholder video is copied into the cache folder, where the guide reads it
        java.io.File video = new java.io.File(app.getCacheDir(), "ue.mp4");
        // A length above zero shows that the copy actually wrote bytes, not just an empty file.
        assertTrue(video.length() > 0);

        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, text).setup().get();
        assertFalse(guide.isFinishing());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.word_level).getVisibility());
        click(guide, R.id.user_guide_watch_video);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.play_level).getVisibility());
        assertEquals(Uri.fromFile(video).toString(), guide.videoUri);
        assertTrue(guide.videoView.isPlaying());
        // back returns to the text with the video paused, and watching again plays it on
        guide.onBackPressed();
        assertFalse(guide.isFinishing());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.word_level).getVisibility());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(guide.videoView).getCurrentVideoState());
        click(guide, R.id.user_guide_watch_video);
        assertTrue(guide.videoView.isPlaying());

        // WinType 2 starts the guide in video mode, so it is playing right after setup, with no
        // click.
        Intent videoOnly = new Intent(app, UserGuideActivity.class).putExtra("WinType", 2);
        UserGuideActivity player = Robolectric.buildActivity(UserGuideActivity.class, videoOnly).setup().get();
        assertFalse(player.isFinishing());
        assertTrue(player.videoView.isPlaying());
    }

    @Test
    public void settingsOpensThePagesFromAssets() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Rows and pages pair by index; each page opens with showType 0, unlike the help entry's
        // 1.
        String[] pages = {"file:///android_asset/31.html", "file:///android_asset/22.html", "file:///android_asset/b_setting.html"};
        int[] rows = {R.id.row_1_name, R.id.row_2_name, R.id.row_3_name};
        for (int i = 0; i < rows.length; i++) {
            click(settings, rows[i]);
            Intent page = shadowOf(settings).getNextStartedActivity();
            assertEquals(PreviewWebInfo.class.getName(), page.getComponent().getClassName());
            assertEquals(pages[i], page.getStringExtra("webAddr"));
            assertEquals(0, page.getIntExtra("showType", -1));
            try {
                assertTrue(app.getAssets().open(pages[i].substring("file:///android_asset/".length())).read() > 0);
            } catch (java.io.IOException e) {
                // A missing asset surfaces as a test failure rather than a checked exception.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void contactWithoutAMailAppSaysSo() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // No activity is registered for mail, so nothing starts and the no_mail_box dialog appears
        // instead.
        click(settings, R.id.next_btn_row_4);
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals(app.getString(R.string.no_mail_box), latestDialogMessage());
    }

    @Test
    public void contactWithAMailAppOpensTheMailChooserAndThanks() {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // Registers an activity with an ACTION_SENDTO filter for the mailto scheme in the shadow
        // package manager, so the settings screen finds a mail handler.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        click(settings, R.id.row_4_name);
        // The mail is started for a result, wrapped in a chooser whose EXTRA_INTENT carries the
        // SENDTO intent with the fixed address and subject.
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("support@mail.example", email.getData().getSchemeSpecificPart());
        assertEquals("ShareTrack FeedBack", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // whatever the mail app answers, the user is thanked
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        idle(50);
        assertEquals(app.getString(R.string.thank_you_for_feedback), latestDialogMessage());
    }

    @Test
    public void removeAdsAnswersNotSupportedWhenUnpaid() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh checker is built after MainActivity and before the insert, then asked about the
        // product only after the row exists.
        AppGlobals.purchaseChecker = new ProductPurchaseChecker();
        // a purchase older than 187 days no longer counts
        ContentValues old = new ContentValues();
        old.put("product_id", "sharetrack.advance.feature");
        // buy_time is stored in whole days, so now/millisPerDay - 200 dates the purchase 200 days
        // back.
        old.put("buy_time", System.currentTimeMillis() / ProductPurchaseChecker.millisPerDay - 200);
        AppGlobals.trackDb.getWritableDatabase().insert("store_info", null, old);

        // The listener is called directly with a null view, skipping any button.
        new AdvanceFeatureClickListener(main).onClick(null);
        idle(50);
        assertEquals(app.getString(R.string.not_support_text), latestDialogMessage());
        assertTrue(AppGlobals.adsEnabled);
        // With only the expired row present, the checker reports status 1 for the product, and ads
        // stay on.
        assertEquals(1, AppGlobals.purchaseChecker.getPurchaseStatus("sharetrack.advance.feature"));
    }

    @Test
    public void removeAdsTurnsAdsOffForTheTestsOwnPaidRow() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ContentValues paid = new ContentValues();
        paid.put("product_id", "sharetrack.advance.feature");
        paid.put("order_id", "test-order");
        paid.put("buy_time", System.currentTimeMillis() / ProductPurchaseChecker.millisPerDay);
        AppGlobals.trackDb.getWritableDatabase().insert("store_info", null, paid);
        // The checker is created after the paid row is inserted, so it sees today's purchase.
        AppGlobals.purchaseChecker = new ProductPurchaseChecker();

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        new AdvanceFeatureClickListener(main).onClick(null);
        idle(50);
        assertFalse(AppGlobals.adsEnabled);
        // The latest dialog is the same instance as before the click, so no new dialog was shown
        // while ads were turned off.
        assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void exportPanelLoadsABlankAdCountsDownAndCloses() {
        // Saves a track so the detail screen has one to show and export.
        ExportImportTest.storeTrack("Panel test");
        AppGlobals.adsEnabled = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.navController.navigate(R.id.track_detail_nav);
        // 500 ms of looper time lets the navigation transaction finish before the fragment is
        // read.
        idle(500);
        Fragment primary = main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        assertTrue(primary instanceof TrackDetailFragment);
        TrackDetailFragment detail = (TrackDetailFragment) primary;

        click(main, R.id.share_button_detail);
        click(main, R.id.share_by_gpx_btn);
        View panel = main.findViewById(R.id.AdvanceFeatureAdArea);
        // Ad loading may finish off the main thread, so the loop mixes real 20 ms sleeps with 10
        // ms looper steps, at most 100 times (about 2 s of real time). It stops once endIndex is
        // nonzero and the panel is visible.
        for (int i = 0; i < 100 && (main.endIndex == 0 || panel.getVisibility() != View.VISIBLE); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(10);
        }
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(3, main.endIndex);
        // the stand-in's blank ad was loaded and placed in the panel's slot
        assertNotNull(main.nativeAd);
        assertNotNull(main.adView);
        idle(100);
        // The extra 100 ms idle lets the ad view be attached to the detail fragment's placeholder.
        assertEquals(detail.adPlaceholder, main.adView.getParent());

        TextView enter = main.findViewById(R.id.enter_btn);
        assertFalse(enter.isEnabled());
        // 7000 ms of looper time runs the countdown to its end; retryCount 0 shows that no reload
        // was needed, and enter becomes enabled.
        idle(7000);
        assertEquals(0, main.retryCount);
        assertTrue(enter.isEnabled());
        assertEquals(app.getString(R.string.it_is_exported_text), ((TextView) main.findViewById(R.id.export_desc)).getText().toString());

        click(main, R.id.enter_btn);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an intent whose type is application/gpx, matching the GPX share button
        // clicked earlier.
        assertEquals("application/gpx", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // Clicking the duration text hides the panel.
        click(main, R.id.ad_duration_text);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void savedPanelAfterARecordingShowsTheAdCountsDownAndCloses() {
        AppGlobals.adsEnabled = true;
        // Location permissions and an enabled GPS provider let the recording start.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(android.location.LocationManager.class))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity started the tracking service; the test builds it from that start intent and
        // runs onStartCommand itself.
        good4chenyang service = Robolectric.buildService(good4chenyang.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        idle(50);
        try {
            StateFragment state = (StateFragment) main.primaryFragment();
            // The first click starts a recording: the save-folder area is confirmed and the
            // dialog's negative button is chosen, leaving mTrackingType at 1.
            state.startRecordBtn.performClick();
            idle(50);
            click(main, R.id.ok_button_in_save_dir_area);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle(50);
            assertEquals(1, service.mTrackingType);

            // The second click ends the recording and opens the saved panel with its ad and a
            // disabled enter button.
            state.startRecordBtn.performClick();
            idle(50);
            assertEquals(View.VISIBLE, state.advanceFeatureAdArea.getVisibility());
            assertEquals(app.getString(R.string.it_is_saved_text), state.exportDesc.getText().toString());
            // the stand-in's blank ad is placed in the panel
            assertNotNull(main.nativeAd);
            assertEquals(state.adFrameLayout, main.adView.getParent());
            assertFalse(state.enterBtn.isEnabled());

            idle(7000);
            assertEquals(0, main.retryCount);
            assertTrue(state.enterBtn.isEnabled());
            state.enterBtn.performClick();
            idle(50);
            assertEquals(View.GONE, state.advanceFeatureAdArea.getVisibility());
            // Closing the panel also removes the ad view from its frame.
            assertEquals(0, state.adFrameLayout.getChildCount());
        } finally {
            // The watchdog timer is cancelled and trackService cleared even when an assert fails,
            // so no running timer or stale service reference reaches other tests.
            if (null != service.mWatchDogTimer) {
                service.mWatchDogTimer.cancel();
            }
            AppGlobals.trackService = null;
        }
    }
}
