/*
 * Runs the whole app from its launcher intent in one Robolectric test and narrates what it does.
 * Each screen is built through its lifecycle, and the main looper is idled until the app starts
 * another activity or stays quiet, after which the screen's visible texts are printed. When the
 * app settles with nothing started, the next requested tap is applied by searching the view tree
 * for that text. The run ends when the taps run out, a tap finds nothing, a screen throws or
 * leaves the app, or after MAX_STEPS rounds.
 */
package com.selriro.thesharefaithapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selriro.thesharefaithapp.testing.AppServe;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * The start command (see README): starts the content server stand-in, boots the app from its
 * launcher intent, lets its own flow run and prints every screen it shows, with the texts that are
 * visible on it. -Dtap=TEXT,TEXT,... taps the views showing those texts, one each time the app
 * settles. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Started before the test and stopped after it, so the app's network calls during the run
     * reach a server at AppServe.PORT.
     */
    @ClassRule
    public static final AppServe SERVER = new AppServe();

    /**
     * Upper bound on loop rounds, so an app that keeps starting activities cannot run forever.
     */
    private static final int MAX_STEPS = 40;
    /**
     * Total time the looper is idled while waiting for an activity to start before the app counts
     * as settled.
     */
    private static final long QUIET_MILLIS = 3000;

    @Test
    public void start() throws Exception {
        ArrayDeque<String> taps = new ArrayDeque<>();
        // For example, -Dtap=A,,B gives taps A then B: each entry is trimmed and blank entries are
        // dropped. Without the property, "".split gives one empty entry, so the queue stays empty.
        for (String tap : System.getProperty("tap", "").split(",")) {
            if (tap.trim().length() > 0) {
                taps.add(tap.trim());
            }
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.setClassName(RuntimeEnvironment.getApplication(), SFMainActivity.class.getName());
        // Robolectric's player plays what its host tells it about: here, a minute of anything.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity current = show(launcher);
        // current becomes null when a screen throws or an intent leaves the app, which ends the
        // loop.
        for (int step = 0; step < MAX_STEPS && current != null; step++) {
            Intent next = waitForNextActivity();
            // Printing after the wait shows the texts the screen reached while the looper ran, and
            // whether it finished itself.
            print(current);
            if (next != null) {
                // An activity started during the wait is followed before any tap is used, so taps
                // apply only to settled screens.
                current = show(next);
            } else if (!taps.isEmpty()) {
                String text = taps.poll();
                System.out.println("== tap: " + text);
                if (!tap(current.getWindow().getDecorView(), text)) {
                    System.out.println("== nothing shows " + text);
                    break;
                }
            } else {
                break;
            }
        }
        System.out.println("== the app is idle");
    }

    /** Idles the main looper until an activity is started or nothing happens for a while. */
    private static Intent waitForNextActivity() throws InterruptedException {
        // quietSince is never reset, so the wait ends at the first started activity or after
        // QUIET_MILLIS in total.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < QUIET_MILLIS) {
            // Idling runs every task posted to the main looper, including work that background
            // threads posted since the last pass. The sleep gives those threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Activity show(Intent intent) throws ClassNotFoundException {
        // An intent without a component targets something outside the app. It is printed with its
        // action, data and extras, and the run ends.
        if (intent.getComponent() == null) {
            System.out.println("== leaves the app: " + intent.getAction() + " " + intent.getDataString()
                    + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
            return null;
        }
        Class<? extends Activity> screen =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent);
        try {
            controller.create();
            // A screen that finishes in onCreate, as the launcher does when it redirects, skips
            // the rest of the lifecycle. It is still returned so that its started intent is picked
            // up.
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
        } catch (RuntimeException e) {
            System.out.println("== screen: " + screen.getSimpleName() + " stopped: " + e);
            return null;
        }
        return controller.get();
    }

    private static void print(Activity activity) {
        System.out.println("== screen: " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished)" : ""));
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // Hidden views are skipped together with their whole subtrees; GONE and INVISIBLE both
        // count as hidden.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are left out. Buttons and edit texts are TextViews too, so their labels
        // print.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /** Taps the first visible view showing text: a list row through its list, any other view itself. */
    private static boolean tap(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // contentEquals compares the shown text's characters with the requested text exactly, so a
        // partial match never taps.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View row = view;
            // Climbs until the view's parent is an AdapterView. The loop also stops at the root,
            // whose parent is not a View.
            while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
                row = (View) row.getParent();
            }
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                // The row is clicked through its list, so the item click listener gets the row's
                // position and id as it would from a real tap.
                int position = list.getPositionForView(row);
                return list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
            // performClick returns false when the view has no click listener, so the search goes
            // on to the views beneath it.
            if (view.performClick()) {
                return true;
            }
            // A button's word lies over its button: the tap goes to the view under it.
            ViewGroup parent = (ViewGroup) view.getParent();
            // A sibling counts only if its bounds enclose the text view's bounds and it handles
            // the click. Failing that, the parent itself is clicked.
            for (int i = 0; i < parent.getChildCount(); i++) {
                View under = parent.getChildAt(i);
                if (under != view && under.getLeft() <= view.getLeft() && under.getRight() >= view.getRight()
                        && under.getTop() <= view.getTop() && under.getBottom() >= view.getBottom() && under.performClick()) {
                    return true;
                }
            }
            return parent.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are searched in order and the search stops at the first success, so the
                // first match in a depth-first walk wins.
                if (tap(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
