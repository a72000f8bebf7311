/*
 * Plays the role of the Android host for the app under Robolectric: a stack of activity
 * controllers mirrors the back stack, with the newest activity on top. One step first settles the
 * main looper and creates any services that were asked for. It then looks at the top activity and
 * starts the activity it requested, removes it if it is finishing, or presses Agree. The loop
 * stops when nothing changes, the stack is empty, or 40 steps have passed. Every activity that
 * appears and every new dialog is drawn to a numbered PNG, and the visible texts are printed.
 */
package com.nortedex.chenyang.sharetrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The start: runs the app in Robolectric the way Android would. It launches the launcher activity found for
 * MAIN/LAUNCHER, then creates each activity and service the app asks Android to start, saves a picture of each
 * screen (and dialog) under target/start/ and prints the texts shown. It supplies none of the app's classes.
 * <p>
 * Not a test (surefire's default patterns don't match the name); run it as the README's "Start" says:
 * {@code mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.agree=true]
 * [-Dstart.view=/path/to/track.gpx]}.
 * <ul>
 * <li>start.agree=true: on the consent screen, press Agree (performClick on the real button).</li>
 * <li>start.view=FILE: launch with ACTION_VIEW on that file instead of MAIN/LAUNCHER, as another app opening a
 * track file does.</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    final File outDir = new File("target/start");
    /**
     * The head of the deque is the top of the stack: push adds there and peek reads there.
     */
    final Deque<ActivityController<? extends Activity>> running = new ArrayDeque<>();
    final List<Dialog> seenDialogs = new ArrayList<>();
    /**
     * The request code each activity was started with; -1 means it was started without expecting a
     * result, so finish hands nothing back.
     */
    final java.util.Map<Activity, Integer> requestCodes = new java.util.HashMap<>();
    Application app;
    Activity firstActivity;
    /**
     * Increases with each saved picture, so the file names sort in the order the screens appeared.
     */
    int shot = 0;

    @Test
    public void start() throws Exception {
        boolean agree = Boolean.parseBoolean(System.getProperty("start.agree", "false"));
        String view = System.getProperty("start.view", "");
        outDir.mkdirs();
        // listFiles returns null when the directory cannot be read, so an empty array stands in
        // for it.
        File[] old = outDir.listFiles((dir, name) -> name.endsWith(".png"));
        for (File file : old == null ? new File[0] : old) {
            file.delete();
        }
        app = RuntimeEnvironment.getApplication();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        if (launchers.isEmpty()) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        // When several activities match MAIN/LAUNCHER, the first one resolved is used.
        String launcherClass = launchers.get(0).activityInfo.name;
        Intent first = launch.setClassName(app.getPackageName(), launcherClass);
        if (!view.isEmpty()) {
            File file = new File(view).getAbsoluteFile();
            first = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), typeOf(file.getName()))
                    .setClassName(app.getPackageName(), launcherClass);
        }
        System.out.println("== start: " + first);
        startActivity(first, -1);

        // The 40-step cap ends runs in which activities keep starting one another.
        for (int step = 0; step < 40; step++) {
            settle();
            startServices();
            ActivityController<? extends Activity> top = running.peek();
            if (top == null) {
                System.out.println("== no activity left: the app closed");
                break;
            }
            Activity activity = top.get();
            ShadowActivity.IntentForResult next = nextStarted();
            if (next != null) {
                // An activity that already finished is not paused or stopped here; finish takes
                // care of it later.
                if (!activity.isFinishing()) {
                    top.pause().stop();
                }
                startActivity(next.intent, next.requestCode);
                continue;
            }
            if (activity.isFinishing()) {
                finish(top);
                continue;
            }
            if (agree && activity instanceof UserGuideActivity
                    && ((UserGuideActivity) activity).winType == UserGuideActivity.AGREEMENT_MODE) {
                View button = activity.findViewById(R.id.user_guide_activity_Got_it_btn);
                System.out.println("== press \"" + ((TextView) button).getText() + "\"");
                button.performClick();
                continue;
            }
            // No new start, no finishing activity and nothing to press means the app is waiting
            // for the user, so the run ends.
            break;
        }
        System.out.println("== screens saved under " + outDir.getPath());
    }

    /**
     * The match ignores case, so "Trip.KMZ" gets application/kmz; any name that is neither .kmz
     * nor .kml gets application/gpx.
     */
    static String typeOf(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".kmz") ? "application/kmz" : lower.endsWith(".kml") ? "application/kml" : "application/gpx";
    }

    /** Runs what the app has posted to the main thread, including delayed messages of the next moments. */
    void settle() {
        // Five rounds of 200 ms move simulated time on by one second and run whatever those rounds
        // post.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** The next activity start the app asked for, from any activity or service (Robolectric records them all). */
    ShadowActivity.IntentForResult nextStarted() {
        // Returns null before the first activity exists, and once all recorded starts have been
        // taken.
        return firstActivity == null ? null : shadowOf(firstActivity).getNextStartedActivityForResult();
    }

    /**
     * Loads the requested class by name and drives it through the same lifecycle Android would
     * use, then records it as the new top.
     */
    @SuppressWarnings("unchecked")
    void startActivity(Intent intent, int requestCode) throws Exception {
        String name = intent.getComponent().getClassName();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        System.out.println("== activity " + name + describe(intent));
        // as Android: an activity that finishes in onCreate is not started or resumed
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        running.push(controller);
        if (firstActivity == null) {
            firstActivity = controller.get();
        }
        // Keyed by the activity object, so finish can decide whether the activity below is owed a
        // result.
        requestCodes.put(controller.get(), requestCode);
        settle();
        show(controller.get());
    }

    /** A finished activity goes; its result goes to the one under it, which comes back unless it finished too. */
    void finish(ActivityController<? extends Activity> controller) throws Exception {
        Activity done = controller.get();
        running.remove(controller);
        System.out.println("== finished " + done.getClass().getName());
        ActivityController<? extends Activity> below = running.peek();
        // The result goes back only when the finished activity was started with a request code of
        // 0 or more.
        if (below != null && requestCodes.getOrDefault(done, -1) >= 0) {
            shadowOf(below.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
        // Pause and stop run only for the states the activity actually reached, since an activity
        // that finished in onCreate was never started or resumed.
        if (done instanceof LifecycleOwner
                && ((LifecycleOwner) done).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            controller.pause();
        }
        if (done instanceof LifecycleOwner
                && ((LifecycleOwner) done).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            controller.stop();
        }
        controller.destroy();
        // The activity under it starts again (a pending result is handed over then) and, unless it finished,
        // resumes.
        if (below != null) {
            below.restart();
            if (!below.get().isFinishing()) {
                below.resume();
                settle();
                show(below.get());
            }
        }
    }

    @SuppressWarnings("unchecked")
    void startServices() throws Exception {
        Intent intent;
        // Drains every pending start, including any a service asks for while it is being created,
        // because the queue is read again after each one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            System.out.println("== service " + name);
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            settle();
        }
    }

    /**
     * Builds the suffix printed after the class name: action, data, then each extra as key=value.
     */
    String describe(Intent intent) {
        StringBuilder s = new StringBuilder();
        if (intent.getAction() != null) {
            s.append(" action=").append(intent.getAction());
        }
        if (intent.getData() != null) {
            s.append(" data=").append(intent.getData());
        }
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                s.append(' ').append(key).append('=').append(intent.getExtras().get(key));
            }
        }
        return s.toString();
    }

    /** Saves the activity's screen, then any dialog it shows, as PNGs, and prints their texts. */
    void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        save(activity.getWindow().getDecorView(), name);
        // A dialog is saved once, the first time it is seen showing, even if later screens still
        // show it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !seenDialogs.contains(dialog)) {
                seenDialogs.add(dialog);
                List<String> texts = save(dialog.getWindow().getDecorView(), name + "-dialog");
                // The alert message is printed only when the view texts do not already contain it,
                // after the same trimming and newline flattening.
                if (dialog instanceof android.app.AlertDialog
                        && shadowOf((android.app.AlertDialog) dialog).getMessage() != null
                        && !texts.contains(shadowOf((android.app.AlertDialog) dialog).getMessage().toString().trim().replace('\n', ' '))) {
                    System.out.println("   | " + shadowOf((android.app.AlertDialog) dialog).getMessage());
                }
            }
        }
    }

    List<String> save(View root, String name) throws Exception {
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Width is fixed to the screen; height may be anything up to the screen height, so a
        // dialog is drawn at its own size.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        // Bitmap.createBitmap rejects zero sizes, so a view that measured to 0 still gets a
        // 1-pixel image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getMeasuredWidth()), Math.max(1, root.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill shows behind views that draw no background.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        // For example, the third picture of MainActivity is named 03-MainActivity.png.
        File file = new File(outDir, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-- screen " + file.getPath());
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (String text : texts) {
            System.out.println("   | " + text);
        }
        return texts;
    }

    static void collectTexts(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                // Blank texts are skipped, and line breaks become spaces so each text prints on
                // one line.
                texts.add(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
