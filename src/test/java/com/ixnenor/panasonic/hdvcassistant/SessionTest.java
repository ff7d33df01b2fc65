/*
 * Runs whole login sessions through Screens, which follows every activity the app starts or
 * closes. Each check covers both sides: the activity in front, toasts and dialogs, and the session
 * state that unit.show() reports. Profiles are added before launch. The ProfileSet extra of a
 * launch intent picks a profile by position and tries to log in with it straight away.
 */
package com.ixnenor.panasonic.hdvcassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logging in to the unit's stand-in, the main screen, logging out, resetting and About. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends UnitTestBase {

    /** Taps the first profile of the login screen's list. */
    private void tapFirstProfile() {
        // The row view comes from getView and is passed to performItemClick, so the list need not
        // be laid out. settle then follows the activity that the tap starts.
        android.widget.ListView list = (android.widget.ListView) screens.find(R.id.list_profile);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        screens.settle();
    }

    @Test
    public void profileWithStoredPasswordLogsIn() {
        // A stored password lets the tap log in without a prompt.
        addProfile("office", "secret");
        screens.launch();
        tapFirstProfile();
        assertTrue(screens.top() instanceof MainActivity);
        assertTrue(unit.show().contains("session=true"));
    }

    @Test
    public void promptedPasswordIsCheckedThenLogsIn() {
        // An empty stored password makes the tap ask for one in a dialog.
        addProfile("office", "");
        screens.launch();
        tapFirstProfile();
        AlertDialog prompt = dialog();
        EditText password = (EditText) prompt.findViewById(R.id.edit_password_prompt);
        // An empty entry and a three-character one are each refused with their own toast, and the
        // login screen stays in front. Only the correct password logs in.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.message_enter_valid_password), toast());
        password.setText("abc");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.message_invalid_password), toast());
        assertTrue(screens.top() instanceof LoginActivity);
        password.setText("secret");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screens.top() instanceof MainActivity);
    }

    @Test
    public void manualLoginLogsInAndWrongPasswordFails() {
        screens.launch();
        screens.type(R.id.edit_user_name, "admin");
        screens.type(R.id.edit_password, "wrong-one");
        screens.type(R.id.edit_ip_address, UNIT_ADDRESS);
        screens.click(R.id.button_connect);
        assertEquals(app().getString(R.string.message_login_failed), toast());
        assertTrue(screens.top() instanceof LoginActivity);
        // A failed login leaves no CGI call object behind.
        assertNull(app().getCgiCall());

        screens.type(R.id.edit_password, "secret");
        assertTrue(screens.click(R.id.button_connect) instanceof MainActivity);
        // The firmware version is already known once the main screen is up.
        assertEquals("4.10", app().getSysState().getUnitFirmwareVersion());
    }

    @Test
    public void anotherAppsLoginReturnsToItAfterLogout() {
        addProfile("office", "secret");
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // Index 0 picks the first profile, and the launch goes straight to the main screen.
        intent.putExtra("ProfileSet", 0);
        assertTrue(screens.open(intent) instanceof MainActivity);

        screens.top().onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        // LoginActivity comes back with "returningToPAVC" and closes, so the other app is in front.
        assertTrue(screens.isEmpty());
        assertTrue(unit.show().contains("session=false"));
    }

    @Test
    public void anotherAppsFailedOrCancelledLoginShowsTheLoginPages() {
        addProfile("office", "wrong-one");
        addProfile("lab", "");
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // A wrong stored password ends on the login pages with the failed-login toast, and the
        // activity does not close.
        assertTrue(screens.open(intent.putExtra("ProfileSet", 0)) instanceof LoginActivity);
        assertEquals(app().getString(R.string.message_login_failed), toast());
        assertEquals(View.VISIBLE, screens.find(R.id.pager).getVisibility());

        // Finishing and settling closes that login screen before the next launch. putExtra on the
        // same intent replaces the index.
        screens.top().finish();
        screens.settle();
        screens.open(intent.putExtra("ProfileSet", 1));
        // Cancelling the password prompt for the lab profile also leaves the login pages showing.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, screens.top().findViewById(R.id.pager).getVisibility());
    }

    @Test
    public void logoutAsksFirstFromBackAndFromTheMenu() {
        login();
        screens.top().onBackPressed();
        // Back asks for confirmation first, and cancelling keeps the session open on the unit.
        assertEquals(app().getString(R.string.message_logout_dialog),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(screens.top() instanceof MainActivity);
        assertTrue(unit.show().contains("session=true"));

        menu(R.id.opt_menu_logout);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screens.top() instanceof LoginActivity);
        assertTrue(unit.show().contains("session=false"));
        // Logging out clears both the CGI call and the application's current activity.
        assertNull(app().getCgiCall());
        assertTrue(app().getCurrentActivity() == null);
    }

    @Test
    public void resetRestartsTheUnitAndReturnsToLogin() {
        login();
        menu(R.id.opt_menu_reset_device);
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the reset shows the resetting toast, ends the session and leaves the login
        // screen in front.
        assertEquals(app().getString(R.string.message_resetting_device), toast());
        assertTrue(screens.top() instanceof LoginActivity);
        assertTrue(unit.show().contains("session=false"));
    }

    @Test
    public void aboutShowsVersionsAndActivations() {
        login();
        menu(R.id.opt_menu_about);
        AlertDialog about = dialog();
        assertEquals("Application Version: 1.0", ((TextView) about.findViewById(R.id.appVersion)).getText().toString());
        assertEquals("Firmware Version: 4.10", ((TextView) about.findViewById(R.id.firmwareVersion)).getText().toString());
        // The four-party conference line is shown and the full HD enhancements line is hidden for
        // this unit.
        assertEquals(View.VISIBLE, about.findViewById(R.id.fourPartyConference).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.fullHdEnhancements).getVisibility());
    }

    @Test
    public void mainButtonsOpenAddressBookAndManualDial() {
        login();
        assertTrue(screens.click(R.id.address_book_btn) instanceof AddressBookActivity);
        // Finishing the address book and settling brings the main screen back to the front.
        screens.top().finish();
        assertTrue(screens.settle() instanceof MainActivity);
        assertTrue(screens.click(R.id.manual_dial_btn) instanceof ManualDialActivity);
    }
}
