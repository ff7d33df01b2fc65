/*
 * Keeps a stack of Robolectric activity controllers in the order the app opened its screens,
 * topmost last. open pushes a controller after pausing and stopping the one below it. settle turns
 * each recorded start, finish and result into stack changes until nothing moves. find, type and
 * click act on a showing dialog or the top activity, and click settles afterwards.
 */
package com.ixnenor.panasonic.hdvcassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the part of the system's activity manager for the app under Robolectric: it launches the
 * app as the launcher does, starts each activity that the app asks for, and closes finished ones,
 * so that the screen in front is always the one the app would show. Background CGI work runs at
 * once on the caller's thread.
 */
public class Screens {

    /**
     * Controllers from bottom to top. Only the last is resumed, since the others were paused and
     * stopped when they were covered.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** For each activity started for a result: the activity that waits for it. */
    private final java.util.Map<Activity, Activity> callers = new java.util.HashMap<>();
    /**
     * The intent each for-result activity was started with, handed back to its caller as the
     * request when that activity finishes.
     */
    private final java.util.Map<Activity, Intent> requests = new java.util.HashMap<>();

    public Screens() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public Activity launch() {
        HDVCAssistantApplication app = (HDVCAssistantApplication) RuntimeEnvironment.getApplication();
        // The launcher intent of this package names the main activity, which open then loads by
        // class name.
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return settle();
    }

    /** Runs what the app has queued, follows its activity changes, and returns the screen in front. */
    public Activity settle() {
        // The cap of 20 rounds stops activities that keep starting or closing each other from
        // looping forever. A round that neither starts nor closes anything ends the loop early.
        for (int round = 0; round < 20; round++) {
            ShadowLooper.idleMainLooper();
            Activity top = top();
            ShadowActivity.IntentForResult started = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
            if (started != null) {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // A single-top start of the class already in front is delivered to it as a new
                // intent instead of stacking a second copy.
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                        && top.getClass().getName().equals(next.getComponent().getClassName())) {
                    stack.get(stack.size() - 1).newIntent(next);
                    continue;
                }
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    clearTopOf(next.getComponent().getClassName());
                }
                open(next);
                // A negative request code marks a plain start that expects no result, so only
                // codes of zero or more record a caller.
                if (started.requestCode >= 0) {
                    callers.put(top(), top);
                    requests.put(top(), next);
                }
                continue;
            }
            boolean closed = false;
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                if (controller.get().isFinishing()) {
                    stack.remove(i);
                    // After the removal, i equal to the new size means the entry was the top. Only
                    // the top is still resumed and must be paused and stopped before it is
                    // destroyed.
                    if (i == stack.size()) {
                        controller.pause().stop();
                    }
                    controller.destroy();
                    closed = true;
                    Activity caller = callers.remove(controller.get());
                    if (caller != null) {
                        shadowOf(caller).receiveResult(requests.remove(controller.get()),
                                shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
                    }
                    // When the top closes, the screen now in front goes through restart, start and
                    // resume.
                    if (i == stack.size() && i > 0) {
                        stack.get(i - 1).restart().start().resume();
                    }
                }
            }
            if (!closed) {
                break;
            }
        }
        return top();
    }

    /** Intent.FLAG_ACTIVITY_CLEAR_TOP: the activity of that class and all above it are closed. */
    private void clearTopOf(String className) {
        // The topmost instance of the class is found, then it and every entry above it are
        // destroyed, and open makes a fresh instance. A class that is not on the stack changes
        // nothing.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().getClass().getName().equals(className)) {
                while (stack.size() > i) {
                    stack.get(stack.size() - 1).get().finish();
                    ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
                    gone.pause().stop().destroy();
                }
                return;
            }
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    /** Waits, running the UI thread's work, until the condition holds or the time is up. */
    public boolean waitFor(java.util.function.BooleanSupplier condition, long millis) {
        // The condition is tested after each settle and before the deadline, so it is tested at
        // least once even with zero millis. The 50 ms sleeps let other threads progress in real
        // time.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public View find(int id) {
        // A showing dialog that holds the id wins over the activity. With no activity on the
        // stack, the fallback throws NullPointerException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
            return dialog.findViewById(id);
        }
        return top().findViewById(id);
    }

    public void type(int id, String text) {
        ((TextView) find(id)).setText(text);
    }

    /**
     * Settling after the click returns the screen that the tap led to.
     */
    public Activity click(int id) {
        find(id).performClick();
        return settle();
    }
}
