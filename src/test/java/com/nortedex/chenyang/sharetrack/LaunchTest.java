/*
 * Drives the launcher activity good8chenyang, the consent guide UserGuideActivity and
 * MainActivity's shell under Robolectric, and checks which activities get started, what lands in
 * the "First.ini" preferences, which dialogs show, which service starts and how the handler and
 * overlay behave. The launcher tests reproduce Android's lifecycle order by hand through launch
 * and answerConsent, because a finished activity must not be resumed and a result must arrive
 * before the restart. AppGlobals and good8chenyang.mainHandler are static, so setUp and tearDown
 * clear them around every test. Start records are consumed as they are read, so each check sees
 * only the starts made since the previous one.
 */
package com.nortedex.chenyang.sharetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.track.AppGlobals;
import app.track.AppUtils;

/**
 * Launch and consent (issue 5, jobs 1-2) and the main screen's shell (job 4): the launcher, the consent guide,
 * MainActivity's tabs, permission requests, service start, countdown handler and progress overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The Robolectric application, taken afresh in setUp; every preferences, permission and
     * package-manager change in a test goes through it.
     */
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static fields keep their values from one test to the next unless they are cleared, so
        // each test starts with no registered main screen, service or launcher handler.
        AppGlobals.mainActivity = null;
        AppGlobals.trackService = null;
        good8chenyang.mainHandler = null;
    }

    @After
    public void tearDown() {
        // Cleared again afterwards, so a later test does not inherit this test's activity, service
        // or handler.
        AppGlobals.mainActivity = null;
        AppGlobals.trackService = null;
        good8chenyang.mainHandler = null;
    }

    /**
     * Moves the main looper's clock forward by millis and runs every message that falls due, so
     * work posted by the code under test runs only when a test calls this.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The caller's intent is changed in place to target good8chenyang. After the lifecycle steps,
     * 100 ms of looper time lets the launcher's posted start-up work run, such as starting the
     * next screen.
     */
    ActivityController<good8chenyang> launch(Intent intent) {
        intent.setClass(app, good8chenyang.class);
        // as Android: an activity that finishes in onCreate is not started or resumed
        ActivityController<good8chenyang> controller = Robolectric.buildActivity(good8chenyang.class, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        // Without this idle, posted starts and dialogs would not yet have happened when the test
        // asserts.
        idle(100);
        return controller;
    }

    /**
     * The same action and category the home screen uses, so the launcher takes its normal start
     * path rather than the ACTION_VIEW hand-off.
     */
    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The activities started since the last look (Robolectric records every start, in order). */
    static List<String> started(Activity activity) {
        List<String> names = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        // Each call to getNextStartedActivityForResult removes one entry, so this drains the
        // queue. A later call returns only starts made after this one. Every recorded intent must
        // carry a component, since its class name is read.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            names.add(next.intent.getComponent().getClassName());
        }
        return names;
    }

    /**
     * Returns null both when no AlertDialog has been shown and when the latest has no message. The
     * latest dialog is remembered until ShadowAlertDialog.reset() is called, so an old dialog can
     * still be returned here.
     */
    static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Reads the key the launcher stores its answer under. Null means the guide was never answered;
     * agreeing stores "no" and declining stores "yes".
     */
    String storedConsent() {
        return app.getSharedPreferences("First.ini", Context.MODE_PRIVATE).getString("NeedShowPrivatePolicy", null);
    }

    /**
     * Opens the consent guide the launcher asked for, presses one of its buttons, and hands the result back to
     * the launcher the way Android does (result first, then the launcher resumes unless it finished).
     */
    UserGuideActivity answerConsent(ActivityController<good8chenyang> launcher, int buttonId) {
        good8chenyang splash = launcher.get();
        // Taking the request here also removes it from the queue, so a later started(launcher)
        // sees only what the launcher started after the answer.
        ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
        assertNotNull("the consent guide is opened", request);
        assertEquals(UserGuideActivity.class.getName(), request.intent.getComponent().getClassName());
        // WinType 3 puts the guide in consent mode; consentGuideCannotBeLeftWithBack opens it the
        // same way.
        assertEquals(3, request.intent.getIntExtra("WinType", 0));
        // The launcher is paused and stopped as if the guide covered it, so restart() below is a
        // legal lifecycle step.
        launcher.pause().stop();

        // setup() runs create, start and resume, so the guide's buttons exist and are clickable.
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, request.intent).setup().get();
        guide.findViewById(buttonId).performClick();
        // Either consent button must end the guide, otherwise no result would reach the launcher.
        assertTrue(guide.isFinishing());

        // The result is handed over when the launcher starts again; Android doesn't resume it if it finished then.
        shadowOf(splash).receiveResult(request.intent, shadowOf(guide).getResultCode(), shadowOf(guide).getResultIntent());
        // restart() runs onRestart and onStart after the result was delivered, matching Android's
        // order.
        launcher.restart();
        if (!splash.isFinishing()) {
            launcher.resume();
        }
        // Lets the launcher's reaction to the result run, such as starting MainActivity or
        // finishing.
        idle(100);
        return guide;
    }

    @Test
    public void firstLaunchShowsConsentAndAgreeOpensMainScreen() {
        ActivityController<good8chenyang> launcher = launch(launcherIntent());
        // A fresh preferences file has no answer, so this launch must ask.
        assertNull(storedConsent());

        UserGuideActivity guide = answerConsent(launcher, R.id.user_guide_activity_Got_it_btn);
        // The button pressed is the agree button: its label is the agree string.
        assertEquals(guide.getString(R.string.agree_btn), ((TextView) guide.findViewById(R.id.user_guide_activity_Got_it_btn)).getText().toString());
        assertEquals(guide.getString(R.string.user_agreement_title), guide.titleView.getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());

        // Agreeing stores "no", the value storedConsentGoesStraightToMainScreen seeds to skip the
        // guide.
        assertEquals("no", storedConsent());
        // The guide request was already taken by answerConsent, so only the main screen remains in
        // the queue.
        assertEquals(Arrays.asList(MainActivity.class.getName()), started(launcher.get()));
        assertTrue(launcher.get().isFinishing());
        // The analytics SDK's init flag is set once consent is given.
        assertTrue("analytics started", com.umeng.commonsdk.UMConfigure.isInit);
    }

    @Test
    public void storedConsentGoesStraightToMainScreen() {
        // commit() writes at once, so the launcher reads the stored answer in onCreate.
        app.getSharedPreferences("First.ini", Context.MODE_PRIVATE).edit().putString("NeedShowPrivatePolicy", "no").commit();
        ActivityController<good8chenyang> launcher = launch(launcherIntent());

        assertEquals(Arrays.asList(MainActivity.class.getName()), started(launcher.get()));
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void disagreeClosesWithoutMainScreenAndAsksAgainNextTime() {
        ActivityController<good8chenyang> launcher = launch(launcherIntent());
        // In consent mode this button is the decline choice.
        answerConsent(launcher, R.id.user_guide_watch_video);

        assertTrue(launcher.get().isFinishing());
        assertEquals(Arrays.asList(), started(launcher.get()));
        // Declining stores "yes", so the guide is asked for again on the next launch.
        assertEquals("yes", storedConsent());
        assertFalse(AppGlobals.policyAccepted);

        // the next launch shows the guide again
        ActivityController<good8chenyang> again = launch(launcherIntent());
        // The second launch reads the stored "yes" and requests the guide again instead of the
        // main screen.
        ShadowActivity.IntentForResult request = shadowOf(again.get()).getNextStartedActivityForResult();
        assertEquals(UserGuideActivity.class.getName(), request.intent.getComponent().getClassName());
    }

    @Test
    public void consentGuideCannotBeLeftWithBack() {
        Intent intent = new Intent(app, UserGuideActivity.class).putExtra("WinType", 3);
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, intent).setup().get();
        // In consent mode, back is ignored and the guide stays open until a button is pressed.
        guide.onBackPressed();
        assertFalse(guide.isFinishing());
    }

    @Test
    public void viewIntentIsHandedOnToMainScreen() {
        app.getSharedPreferences("First.ini", Context.MODE_PRIVATE).edit().putString("NeedShowPrivatePolicy", "no").commit();
        Uri track = Uri.parse("content://com.example.files/track.gpx");
        // Consent is already stored, so the launcher goes straight to the hand-off of the VIEW
        // intent.
        ActivityController<good8chenyang> launcher = launch(new Intent(Intent.ACTION_VIEW, track));

        Intent main = shadowOf(launcher.get()).getNextStartedActivityForResult().intent;
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, main.getAction());
        assertEquals(track, main.getData());
        // The read grant is passed on so MainActivity can open the content URI it was given.
        assertTrue((main.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void viewIntentWhileMainScreenRunsGoesToItsImport() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the starts MainActivity made while setting up, so they are not counted as the
        // launcher's.
        started(main);
        // A content URI nothing can serve, so the running main screen's import fails and shows its
        // error dialog.
        Uri track = Uri.parse("content://com.example.files/missing.gpx");
        ActivityController<good8chenyang> launcher = launch(new Intent(Intent.ACTION_VIEW, track));

        // With a main screen already registered, the launcher hands the URI over and finishes
        // without starting anything.
        assertTrue(launcher.get().isFinishing());
        assertEquals("no consent guide, no second main screen", Arrays.asList(), started(launcher.get()));
        // the running main screen imports it (here: a file that can't be read, so it says so)
        String expected = main.getString(R.string.import_file_error);
        // Polls in 10 ms steps for up to 200 rounds (2 s of looper time), because the import
        // reports its error only after posted work runs. The loop stops as soon as the message
        // appears.
        for (int i = 0; i < 200 && !expected.equals(latestDialogMessage()); i++) {
            idle(10);
        }
        assertEquals(expected, latestDialogMessage());
    }

    @Test
    public void helpPageOpensAndContinuesStartUp() {
        MainActivity main = startMain();
        started(main);
        // startupDone false plus autoShowUserGuide true set up the case where opening help also
        // records main as the start-up target.
        main.startupDone = false;
        AppGlobals.autoShowUserGuide = true;
        MainActivity.openHelp(main);
        ShadowActivity.IntentForResult help = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PreviewWebInfo.class.getName(), help.intent.getComponent().getClassName());
        // showType 1 is the extra the help page is opened with.
        assertEquals(1, help.intent.getIntExtra("showType", 0));
        assertEquals(main, AppGlobals.startupTarget);

        // The target is not initialised just by opening help; initialize() must be called on it
        // separately.
        assertFalse(AppUtils.isInitialized(AppGlobals.startupTarget));
        AppUtils.initialize(AppGlobals.startupTarget);
        assertTrue(AppUtils.isInitialized(AppGlobals.startupTarget));
    }

    @Test
    public void failedSignatureCheckStaysOnSplash() {
        app.getSharedPreferences("First.ini", Context.MODE_PRIVATE).edit().putString("NeedShowPrivatePolicy", "no").commit();
        // an installed signing certificate that the app's package file can't match
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.0";
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};

        ActivityController<good8chenyang> launcher = launch(launcherIntent());
        // Nothing is started and the launcher does not finish, so the app stays on the splash
        // screen.
        assertEquals(Arrays.asList(), started(launcher.get()));
        assertFalse(launcher.get().isFinishing());
    }

    // --- the main screen ---------------------------------------------------------------------------

    MainActivity startMain() {
        // setup() runs the full lifecycle; 10 ms more lets start-up steps posted in onCreate or
        // onResume run, such as dialogs and the service start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(10);
        return main;
    }

    Fragment visibleTab(MainActivity main) {
        // The nav host's primary navigation fragment is the destination currently shown, so this
        // returns whichever tab fragment is on top.
        return main.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void bottomTabsSwitchFragments() {
        MainActivity main = startMain();
        assertEquals(main, AppGlobals.mainActivity);
        assertTrue(visibleTab(main) instanceof StateFragment);
        // currentPage is 1 for the status tab, 2 for the map tab and 4 for the track-folder tab,
        // as the assertions below trace.
        assertEquals(1, main.currentPage);
        // tapping the tab that is shown leaves it working: its views, the shared map view and the load gates
        main.bottomNav.setSelectedItemId(R.id.state_nav);
        idle(10);
        assertTrue(visibleTab(main) instanceof StateFragment);
        // destroyed stays 0, showing that reselecting the shown tab did not tear down its view
        // state.
        assertEquals(0, AppGlobals.viewState.destroyed);

        main.bottomNav.setSelectedItemId(R.id.map_nav);
        idle(10);
        assertTrue(visibleTab(main) instanceof MapFragment);
        assertEquals(2, main.currentPage);
        main.bottomNav.setSelectedItemId(R.id.map_nav);
        idle(10);
        // After the map tab is reselected, the shared map view is still attached under this
        // fragment's mapArea.
        assertEquals(((MapFragment) visibleTab(main)).mapArea, AppGlobals.mapState.mapView.getParent());
        assertEquals(0, AppGlobals.mapState.destroyed);

        main.bottomNav.setSelectedItemId(R.id.track_dir_nav);
        idle(10);
        assertTrue(visibleTab(main) instanceof TrackDirFragment);
        assertEquals(4, main.currentPage);
        main.bottomNav.setSelectedItemId(R.id.track_dir_nav);
        idle(10);
        assertTrue(visibleTab(main) instanceof TrackDirFragment);
        // Reselecting the folder tab leaves albumCount at 0.
        assertEquals(0, main.albumCount);
        // below the tab (a folder's track list) the tab opens the folders again
        main.navController.navigate(R.id.action_track_dir_to_track, null, null);
        idle(10);
        main.bottomNav.setSelectedItemId(R.id.track_dir_nav);
        idle(10);
        assertTrue(visibleTab(main) instanceof TrackDirFragment);

        // NavItemSelector (posted from the map tab) brings the status tab back
        new NavSelectPoster(null, main).run();
        idle(10);
        assertTrue(visibleTab(main) instanceof StateFragment);
        assertEquals(R.id.state_nav, main.bottomNav.getSelectedItemId());
    }

    @Test
    public void sharedMapViewIsCreatedAndReleased() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(AppGlobals.mapState.mapView);
        assertNotNull(AppGlobals.mapState.aMap);
        // One map view serves both the map state and the session, so a detail map and the map tab
        // draw into the same view.
        assertEquals(AppGlobals.mapState.mapView, AppGlobals.session.mapView);
        // Destroying the activity releases the shared map view and unregisters the main screen.
        controller.pause().stop().destroy();
        assertNull(AppGlobals.mapState.mapView);
        assertNull(AppGlobals.mainActivity);
    }

    @Test
    public void withLocationAccessTheServiceStarts() {
        // With both location permissions granted before start-up, the disclosure dialog is skipped
        // and the service is started at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = startMain();
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        // startService is only recorded here; the service's class is what identifies the request.
        assertEquals(good4chenyang.class.getName(), service.getComponent().getClassName());
        // the battery guide follows while battery optimisation applies to the app, and not once it is lifted
        assertEquals(main.getString(R.string.ingore_battery_optimizations_guide_text), latestDialogMessage());
        // Forgets the battery guide, so the null check below shows whether the second start-up
        // shows any dialog.
        ShadowAlertDialog.reset();
        // Once optimisation no longer applies to the package, a second main screen still starts
        // the service but shows no battery guide.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        startMain();
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutLocationAccessTheDisclosureAsksWithRequest101() {
        MainActivity main = startMain();
        // Without location permission, start-up starts no service and shows the disclosure
        // instead.
        assertNull(shadowOf(app).getNextStartedService());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(main.getString(R.string.disclosure_background_location), shadowOf(dialog).getMessage().toString());

        // The positive button leads to the permission request with code 101.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(101, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not answer permission requests by itself, so the result is delivered by
        // hand after granting only fine location.
        main.onRequestPermissionsResult(101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(AppGlobals.locationPermissionRequested);
        // A granted 101 result starts the service the same way start-up does when permission is
        // already held.
        assertEquals(good4chenyang.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // granted without background access: the background dialog asks for it
        assertEquals(main.getString(R.string.get_background_location_grant), latestDialogMessage());
    }

    @Test
    public void countdownMessageTicksOncePerSecond() {
        MainActivity main = startMain();
        // Message 7 ticks retryCount down once per second: at 500 ms it is still 3, and at 1100 ms
        // it is 2.
        main.retryCount = 3;
        main.handler.sendEmptyMessage(7);
        idle(500);
        assertEquals(3, main.retryCount);
        idle(600);
        assertEquals(2, main.retryCount);
        // a tick never goes below zero
        main.retryCount = 0;
        main.handler.sendEmptyMessage(7);
        idle(1100);
        assertEquals(0, main.retryCount);
    }

    @Test
    public void progressOverlayShowsFromAnyThreadAndHides() throws Exception {
        MainActivity main = startMain();
        // showProgress is called off the main thread; join makes sure the call has returned before
        // the looper runs what it posted.
        Thread worker = new Thread(() -> main.showProgress("Exporting"));
        worker.start();
        worker.join();
        // The overlay changes only when the main looper runs, showing the update is posted to the
        // UI thread.
        idle(10);
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress_area).getVisibility());
        assertEquals("Exporting", ((TextView) main.findViewById(R.id.progress_text)).getText().toString());

        // This call hides the overlay again, also through a posted step, hence the idle before the
        // check.
        main.updateProgressOnUiThread();
        idle(10);
        assertEquals(View.GONE, main.findViewById(R.id.progress_area).getVisibility());
    }

    @Test
    public void speakPassesTextToTextToSpeech() {
        MainActivity main = startMain();
        // The shadow engine reports no init by itself, so SUCCESS is delivered by hand; speak
        // needs an engine that reported ready.
        shadowOf(main.textToSpeech).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        main.speak("Recording started");
        assertEquals("Recording started", shadowOf(main.textToSpeech).getLastSpokenText());
    }
}
