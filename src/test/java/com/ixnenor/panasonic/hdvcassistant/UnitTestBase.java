/*
 * Base for Robolectric tests that talk to a UnitStandIn HTTP server. Before each test the server
 * is started on its own loopback address with the "admin"/"secret" account, and after each test
 * the app is logged out, if it still holds a CGI call, before the server stops. The helpers act on
 * the app's screens through Screens and Robolectric's shadows: logging in, picking menu items, and
 * reading the latest dialog and toast.
 */
package com.ixnenor.panasonic.hdvcassistant;

import android.app.AlertDialog;
import android.widget.PopupMenu;

import com.ixnenor.panasonic.hdvcassistant.model.Profile;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import unitstandin.UnitStandIn;

/** Runs the unit's stand-in on a loopback address of the tests' own, and drives the app's screens. */
public abstract class UnitTestBase {
    static final String UNIT_ADDRESS = "127.0.0.2";

    UnitStandIn unit;
    Screens screens;

    @Before
    public void startUnit() throws Exception {
        // The credentials must match the ones login() types and addProfile() stores. The address
        // book path is relative to the working directory the tests run in.
        unit = new UnitStandIn(UNIT_ADDRESS, 80, "admin", "secret", "4.10", 0x4,
                new String(Files.readAllBytes(Paths.get("stubs/unitstandin/address-book.xml")), StandardCharsets.UTF_8));
        unit.start();
        screens = new Screens();
    }

    @After
    public void stopUnit() {
        // The logout is sent while the server is still up, so it gets an answer.
        if (app().getCgiCall() != null) {
            app().logout();
        }
        unit.stop();
    }

    static HDVCAssistantApplication app() {
        return (HDVCAssistantApplication) RuntimeEnvironment.getApplication();
    }

    static void addProfile(String name, String password) {
        Profile profile = new Profile();
        profile.setName(name);
        profile.setUserName("admin");
        profile.setPassword(password);
        profile.setIpAddress(UNIT_ADDRESS);
        app().getProfileManager().addProfile(profile);
    }

    /** Launches the app and logs in by hand; the main screen is then in front. */
    MainActivity login() {
        screens.launch();
        screens.type(R.id.edit_user_name, "admin");
        screens.type(R.id.edit_password, "secret");
        screens.type(R.id.edit_ip_address, UNIT_ADDRESS);
        return (MainActivity) screens.click(R.id.button_connect);
    }

    /** Picks an item of the options menu, as the overflow button shows it. */
    void menu(int itemId) {
        screens.click(R.id.tb_action_overflow);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's item listener directly with the found item instead of tapping on the
        // popup.
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        screens.settle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void press(int button) {
        // button is an AlertDialog button constant such as DialogInterface.BUTTON_POSITIVE, and it
        // is pressed on the most recently shown dialog.
        dialog().getButton(button).performClick();
        screens.settle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
