/*
 * Runs the app under Robolectric as a phone would. start builds the launcher; idle runs the main
 * looper, then drains the intents the app started, replacing the current activity for each one in
 * this package and recording every other. waitUntil polls a condition with real sleeps, since the
 * app also works on background threads, and settle builds on it by waiting for the screen text to
 * stop changing. screen renders the visible views as text, which the conditions read and which a
 * timeout puts in its failure message.
 */
package com.fennolor.central.remote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part: starts the app's launcher, runs the activities that the app starts as a phone
 * would (with window focus), runs the main looper while the app works, and reads the screen.
 */
public final class Host {
    /**
     * Null until start, so current, view and screen need start to have run first.
     */
    private ActivityController<? extends Activity> mCurrent;
    /**
     * Intents without a component, or for another package, which Host records instead of running.
     */
    private final List<Intent> mStartedOutside = new ArrayList<Intent>();

    public Activity start() {
        // StartupActivity starts RemoteActivity and finishes itself in onCreate; the idle below
        // follows that intent.
        mCurrent = Robolectric.buildActivity(StartupActivity.class).setup();
        idle();
        return current();
    }

    public Activity current() {
        return mCurrent.get();
    }

    public ActivityController<? extends Activity> controller() {
        return mCurrent;
    }

    /** The activities that the app asked for outside itself (settings, store, Central). */
    public List<Intent> startedOutside() {
        return mStartedOutside;
    }

    /** Runs what the main looper holds and follows the activities that the app started. */
    public void idle() {
        // The looper runs first, so work posted by the app that starts an activity has happened
        // before the drain.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Each call removes the intent it returns, so the loop ends once every started activity
        // has been handled.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ComponentName component = next.getComponent();
            // A null component is an implicit intent, such as a settings action or a store link,
            // and is counted as outside the app.
            if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                mStartedOutside.add(next);
                continue;
            }
            ActivityController<? extends Activity> old = mCurrent;
            // The order follows the platform's: the old activity pauses before the new one is
            // created and stops only after the new one is up.
            old.pause();
            mCurrent = Robolectric.buildActivity(activityClass(component), next).setup();
            // An activity that finished during its own setup, such as the launcher, gets no window
            // focus.
            if (!mCurrent.get().isFinishing()) {
                mCurrent.windowFocusChanged(true);
            }
            old.stop();
            // A finishing activity is destroyed; any other is left stopped and no longer followed
            // here.
            if (old.get().isFinishing()) {
                old.destroy();
            }
            // The new activity's posted work may start yet another activity, which the next loop
            // round picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the app work, background threads too, until the condition holds; at most 20 s. */
    public void waitUntil(BooleanSupplier condition) {
        // A wall-clock deadline, since background threads run in real time and not on the looper's
        // clock.
        long deadline = System.currentTimeMillis() + 20000;
        idle();
        // The condition is checked before each sleep, so one that already holds returns after the
        // first idle.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            sleep(50);
            idle();
        }
        // Fails with the screen text, so a timeout shows where the app had got to.
        assertTrue("the app did not get there in time; screen: " + screen(), condition.getAsBoolean());
    }

    /** Lets the app work until the screen, past the waiting one, has stayed the same for 1.5 s. */
    public void settle() {
        // One-element arrays, so the lambda can update the last text and the time it changed.
        String[] last = {screen()};
        long[] since = {System.currentTimeMillis()};
        waitUntil(() -> {
            String now = screen();
            if (!now.equals(last[0])) {
                last[0] = now;
                since[0] = System.currentTimeMillis();
            }
            // The screen must have stayed unchanged for 1.5 s; a change at time t moves the
            // earliest return to the first poll after t + 1.5 s, all within waitUntil's 20 s
            // limit.
            return !now.startsWith("(waiting)") && System.currentTimeMillis() - since[0] > 1500;
        });
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        // Null when the current activity has no view with the id; an unchecked cast, so a wrong
        // type fails at the caller's assignment.
        return (T) current().findViewById(id);
    }

    public boolean shown(int id) {
        View view = view(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** Waits for the view to show, clicks it, and runs what the click posted. */
    public void tap(int id) {
        // Waiting first lets a tap follow directly on a screen that is still loading.
        waitUntil(() -> shown(id));
        view(id).performClick();
        idle();
    }

    /** The screen as text: texts, buttons with their selected state, the slider's progress. */
    public String screen() {
        StringBuilder text = new StringBuilder();
        View content = current().findViewById(android.R.id.content);
        if (content != null) {
            describe(content, text);
        }
        // An empty text means nothing is shown yet, which settle and the tests read as
        // "(waiting)".
        return text.length() == 0 ? "(waiting)" : text.toString();
    }

    public void screenshot(File file) throws IOException {
        View decor = current().getWindow().getDecorView();
        // Needs a laid-out window; a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file's path needs a parent directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void describe(View view, StringBuilder text) {
        // isShown also checks the ancestors, so a hidden subtree adds nothing.
        if (!view.isShown()) {
            return;
        }
        // The order matters: a SeekBar is a ProgressBar and a Button is a TextView, so each is
        // tested before the broader type would catch it.
        if (view instanceof SeekBar) {
            text.append("[").append(name(view)).append("] progress ").append(((SeekBar) view).getProgress())
                    .append(" of ").append(((SeekBar) view).getMax()).append('\n');
        } else if (view instanceof Button || view instanceof ImageButton) {
            String label = view instanceof Button ? ((Button) view).getText() + " " : "";
            text.append("[").append(name(view)).append("] ").append(label)
                    .append(view.isSelected() ? "(selected)" : "").append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ProgressBar && text.length() > 0) {
            text.append("(progress)\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static String name(View view) {
        // "?" marks a view without an id.
        return view.getId() == View.NO_ID ? "?" : view.getResources().getResourceEntryName(view.getId());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(ComponentName component) {
        try {
            // A started component that is not on the test's classpath fails the test.
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set; waitUntil still loops until its condition or its
            // deadline.
            Thread.currentThread().interrupt();
        }
    }
}
