/*
 * Command-line driver for the app under Robolectric: main runs the run test through JUnitCore and
 * exits with 0 only if it passed. run starts a UnitStandIn if it can and launches the app through
 * Screens. It then reads standard input and turns each line into one command on the screen in
 * front, printing the result through show. It stops at end of input or when no screen is left.
 * show prints the visible texts of the screen, its dialog and popup, any new toast, and saves a
 * numbered PNG.
 */
package com.ixnenor.panasonic.hdvcassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import unitstandin.UnitStandIn;

/**
 * The start: runs the unit's stand-in, then the app in its host, Robolectric, launched as the
 * launcher does. It prints the screen in front and saves a picture of it under target/, then reads commands from standard
 * input (see the README) until it ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(AppStart.class);
        // Failures are printed with their traces, since JUnitCore.runClasses prints nothing
        // itself.
        result.getFailures().forEach(failure -> System.out.println("! " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Counts saved pictures, numbering the files screen-0.png, screen-1.png and so on.
     */
    private int pictures = 0;

    private UnitStandIn unit = null;

    /** The toast printed last: each toast is printed once. */
    private Toast shownToast = null;

    @Test
    public void run() throws Exception {
        // unit is set only after start succeeds; otherwise it stays null and nothing is stopped at
        // the end.
        UnitStandIn standIn = UnitStandIn.fromSettings();
        try {
            standIn.start();
            unit = standIn;
            System.out.println("== " + unit.describe() + ": log in with that address, user and password");
        } catch (java.io.IOException e) {
            System.out.println("== no unit stand-in started here (" + e.getMessage() + "); one may run on its own");
        }
        Screens screens = new Screens();
        show(screens.launch());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reading ends at end of input or once every screen has closed.
        for (String line = in.readLine(); line != null && !screens.isEmpty(); line = in.readLine()) {
            // Splitting into at most three words keeps the rest of the line, spaces included, as
            // the third word, so "type ID two words" types "two words".
            String[] words = line.trim().split("\\s+", 3);
            try {
                // A failing command is printed and the loop goes on; settle then lets the app
                // catch up before the screen is shown again.
                run(screens, words);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            show(screens.settle());
        }
        if (unit != null) {
            unit.stop();
        }
    }

    /**
     * The first word picks the action; ID arguments are R.id field names.
     */
    private void run(Screens screens, String[] words) throws Exception {
        Activity top = screens.top();
        switch (words[0]) {
        case "type":
            screens.type(id(words[1]), words.length > 2 ? words[2] : "");
            break;
        case "click":
            screens.click(id(words[1]));
            break;
        case "item":
            AdapterView<?> list = words[1].equals("dialog") ? ((AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                    : (AdapterView<?>) screens.find(id(words[1]));
            int position = Integer.parseInt(words[2]);
            // The row is built fresh by the adapter for that position rather than taken from the
            // list's children.
            View row = list.getAdapter().getView(position, null, (ViewGroup) list);
            // Rows that handle their own touches take a tap; the others a list click.
            if (!row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0))) {
                list.performItemClick(row, position, position);
            }
            break;
        case "hold":
            // A long press on row N: the list shows the row's context menu, as a dialog.
            AbsListView held = (AbsListView) screens.find(id(words[1]));
            // Child indices count from the first visible row, so the position is offset by
            // getFirstVisiblePosition.
            held.showContextMenuForChild(held.getChildAt(Integer.parseInt(words[2]) - held.getFirstVisiblePosition()));
            break;
        case "app":
            // Another app, in front, starts the login with its profile N; the app's own screens have closed.
            Intent login = new Intent(top, LoginActivity.class).putExtra("ProfileSet", Integer.parseInt(words[1]));
            // Finishing and settling one screen at a time closes the whole stack before the login
            // opens.
            while (!screens.isEmpty()) {
                screens.top().finish();
                screens.settle();
            }
            screens.open(login);
            break;
        case "press": case "release":
            screens.find(id(words[1])).dispatchTouchEvent(MotionEvent.obtain(0, 0,
                    words[0].equals("press") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 0, 0, 0));
            break;
        case "seek":
            SeekBar bar = (SeekBar) screens.find(id(words[1]));
            bar.setProgress(Integer.parseInt(words[2]));
            ((SeekBar.OnSeekBarChangeListener) top).onStopTrackingTouch(bar);
            break;
        case "bar":
            // Runs an options menu item by id on the top screen.
            org.robolectric.Shadows.shadowOf(top).getOptionsMenu().performIdentifierAction(id(words[1]), 0);
            break;
        case "up":
            org.robolectric.Shadows.shadowOf(top).clickMenuItem(android.R.id.home);
            break;
        case "button":
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Anything other than yes or no presses the neutral button.
            dialog.getButton(words[1].equals("yes") ? AlertDialog.BUTTON_POSITIVE
                    : words[1].equals("no") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
            break;
        case "menu":
            screens.click(R.id.tb_action_overflow);
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // As a tap on the item: its listener runs and the popup closes.
            popup.getMenu().performIdentifierAction(id(words[1]), 0);
            break;
        case "back":
            top.onBackPressed();
            break;
        case "unit":
            // Words two and three are joined back into one control string.
            System.out.println("   unit: " + unit.control(words.length > 2 ? words[1] + " " + words[2] : words[1]));
            break;
        case "wait":
            Thread.sleep(Long.parseLong(words[1]));
            break;
        default:
            System.out.println("! commands: type ID TEXT, click ID, item LIST_ID|dialog N, hold LIST_ID N, app N, press|release ID, seek ID N,"
                    + " button yes|no|neutral, menu ITEM_ID, bar ITEM_ID, back, up, unit CONTROL, wait MS");
        }
    }

    private static int id(String name) throws Exception {
        try {
            // Resolves an id name by reflection on R.id, so "tb_fullscreen" gives
            // R.id.tb_fullscreen; an unknown name becomes IllegalArgumentException, which the loop
            // prints.
            return R.id.class.getField(name).getInt(null);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("no id " + name);
        }
    }

    private void show(Activity top) throws Exception {
        // A null top means every screen has closed.
        if (top == null) {
            System.out.println("== the app has closed");
            return;
        }
        System.out.println("== screen: " + top.getClass().getSimpleName());
        View root = top.getWindow().getDecorView();
        // A showing dialog replaces the screen as the view whose texts are printed; the picture is
        // still of the screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog in front");
            root = dialog.getWindow().getDecorView();
        }
        printTexts(root, "   ");
        PopupWindow popup = org.robolectric.Shadows.shadowOf(top.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            System.out.println("== popup");
            printTexts(popup.getContentView(), "   ");
        }
        // The identity of the latest toast shows whether a new one appeared since the last print.
        if (ShadowToast.getLatestToast() != shownToast) {
            shownToast = ShadowToast.getLatestToast();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        View screen = top.getWindow().getDecorView();
        // At least 1 by 1 pixel, since Bitmap.createBitmap rejects zero sizes, which a view has
        // before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screen-" + (pictures++) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file.getPath());
    }

    private static void printTexts(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Only ids in the app's package range (top byte 0x7f) are named; framework ids and
            // views without ids print without a name.
            String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println(indent + name + " \"" + ((TextView) view).getText() + "\"");
        }
        // Lists with more than 30 items are not walked, so their rows are not printed.
        if (view instanceof ViewGroup && !(view instanceof AdapterView && ((AdapterView<?>) view).getCount() > 30)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
