/*
 * Drives LoginActivity under Robolectric through its pager pages, its profile form, the profile
 * list with its long-press menu and the manual login form. Each check compares the latest toast
 * and the list, or the application's profile manager, with what was entered. Calling the
 * application's onCreate again makes it read its stored tables anew, which is how the tests check
 * that additions and deletions persist.
 */
package com.ixnenor.panasonic.hdvcassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.view.ViewPager;

import com.ixnenor.panasonic.hdvcassistant.model.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The login screen's pages and the profile jobs, through LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginProfilesTest {

    /**
     * setup() takes the activity through create, start, resume and visible. Idling the main looper
     * then runs anything the activity posted, so the list is filled before a test reads it.
     */
    private LoginActivity start() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * The cast throws ClassCastException unless the test application is an
     * HDVCAssistantApplication.
     */
    private static HDVCAssistantApplication app() {
        return (HDVCAssistantApplication) RuntimeEnvironment.getApplication();
    }

    /** Fills the profile form (opened by "Add New Profile" or "Edit") and saves it. */
    private static void save(LoginActivity login, String name, String user, String password, boolean prompt, String ip) {
        ((TextView) login.findViewById(R.id.edit_profile_name)).setText(name);
        ((TextView) login.findViewById(R.id.edit_save_user_name)).setText(user);
        // The checkbox is clicked rather than set, so its click listener runs. It is clicked only
        // when its state differs, so a second save with the same flag leaves it as it is.
        CheckBox check = (CheckBox) login.findViewById(R.id.check_prompt_password);
        if (check.isChecked() != prompt) {
            check.performClick();
        }
        ((TextView) login.findViewById(R.id.edit_save_password)).setText(password);
        ((TextView) login.findViewById(R.id.edit_save_ip_address)).setText(ip);
        // Idling after the click lets any work the save posted run before the caller asserts.
        login.findViewById(R.id.button_save_profile).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void add(LoginActivity login, String name, String user, String password, boolean prompt, String ip) {
        login.findViewById(R.id.button_add_new_profile).performClick();
        save(login, name, user, password, prompt, ip);
    }

    /** Long-presses a row of the profile list and picks the entry with that title from its context menu. */
    private static void contextMenu(LoginActivity login, int position, String title) {
        // Measuring and laying out in a fixed 480 by 800 box makes the list create its row views.
        // Without it there is no child at position to long-press, so position must be a row that
        // fits in that box.
        ListView list = (ListView) login.findViewById(R.id.list_profile);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.showContextMenuForChild(list.getChildAt(position));
        // Robolectric shows the context menu as an alert dialog whose list items are the
        // MenuItems, so entries are matched by their visible title rather than by id.
        ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (title.equals(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString())) {
                // A title that matches no entry clicks nothing, and only the caller's later
                // assertions reveal it.
                entries.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Only the most recent toast is read, so each assertion must come straight after the action
     * that shows it.
     */
    private static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startShowsProfilesAndManualLoginPages() {
        LoginActivity login = start();
        ViewPager pager = (ViewPager) login.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("PROFILES", pager.getAdapter().getPageTitle(0));
        assertEquals("MANUAL LOGIN", pager.getAdapter().getPageTitle(1));
        assertTrue(login.findViewById(R.id.list_profile).isShown());
    }

    @Test
    public void addedProfileIsListedAndSurvivesRestart() {
        LoginActivity login = start();
        // An empty password with the prompt checked stores a profile that asks for its password at
        // login.
        add(login, "office", "admin", "", true, "10.1.2.3");
        assertEquals(login.getString(R.string.message_new_profile_is_added), latestToast());
        ListView list = (ListView) login.findViewById(R.id.list_profile);
        assertEquals(1, list.getAdapter().getCount());

        // The app starts again: its tables are read afresh from the database file.
        app().onCreate();
        LoginActivity again = start();
        List<Profile> profiles = app().getProfileManager().getAllProfiles();
        assertEquals(1, profiles.size());
        assertEquals("office", profiles.get(0).getName());
        assertEquals("", profiles.get(0).getPassword());
        list = (ListView) again.findViewById(R.id.list_profile);
        // getView with no recycled view builds the row directly, whether or not the list has been
        // laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("10.1.2.3", ((TextView) row.findViewById(R.id.text_ip_address)).getText().toString());
        // The lock image is visible on the row of a profile that prompts for its password.
        assertEquals(View.VISIBLE, row.findViewById(R.id.image_lock).getVisibility());
    }

    @Test
    public void profileFormRefusesBadInput() {
        LoginActivity login = start();
        add(login, "first", "admin", "secret", false, "10.0.0.1");
        // Each refused case below differs from a valid profile in one field only, so each toast
        // points at one check. The form stays open after a refusal, so save is called again
        // without reopening it.
        add(login, "", "admin", "secret", false, "10.0.0.2");
        assertEquals(login.getString(R.string.message_invalid_profile_name), latestToast());
        save(login, "first", "admin", "secret", false, "10.0.0.2");
        assertEquals(login.getString(R.string.message_profile_name_exists), latestToast());
        save(login, "second", "", "secret", false, "10.0.0.2");
        assertEquals(login.getString(R.string.message_invalid_user_name), latestToast());
        save(login, "second", "admin", "abc", false, "10.0.0.2");
        assertEquals(login.getString(R.string.message_invalid_password), latestToast());
        // The last part, 256, is outside the 0 to 255 range of an IPv4 address part.
        save(login, "second", "admin", "secret", false, "10.0.0.256");
        assertEquals(login.getString(R.string.message_invalid_ip_address), latestToast());
        assertEquals(1, app().getProfileManager().getAllProfiles().size());
    }

    @Test
    public void fullProfileListRefusesAnother() {
        for (int i = 0; i < 20; i++) {
            Profile profile = new Profile();
            profile.setName("p" + i);
            profile.setUserName("admin");
            profile.setPassword("secret");
            profile.setIpAddress("10.0.0." + (i + 1));
            assertTrue(app().getProfileManager().addProfile(profile));
        }
        LoginActivity login = start();
        add(login, "one-more", "admin", "secret", false, "10.0.1.1");
        assertEquals(login.getString(R.string.message_profile_list_is_full), latestToast());
        assertEquals(20, app().getProfileManager().getAllProfiles().size());
    }

    @Test
    public void editKeepsIdAndMayKeepItsName() {
        LoginActivity login = start();
        add(login, "office", "admin", "secret", false, "10.0.0.1");
        add(login, "home", "admin", "secret", false, "10.0.0.2");
        // Position 0 is the first profile added, office, as the Edit form's name field confirms
        // below.
        int id = app().getProfileManager().getProfileByPosition(0).getId();

        contextMenu(login, 0, "Edit");
        assertEquals("office", ((TextView) login.findViewById(R.id.edit_profile_name)).getText().toString());
        // Taking another profile's name is refused, but saving under the edited profile's own name
        // is accepted, so the name check leaves out the profile being edited.
        save(login, "home", "admin", "secret", false, "10.0.0.9");
        assertEquals(login.getString(R.string.message_profile_name_exists), latestToast());
        save(login, "office", "root", "secret", false, "10.0.0.9");
        assertEquals(login.getString(R.string.message_profile_is_updated), latestToast());

        Profile edited = app().getProfileManager().getProfileByPosition(0);
        // The same id and an unchanged count of two show that the edit replaced the profile
        // instead of adding one.
        assertEquals(id, edited.getId());
        assertEquals("root", edited.getUserName());
        assertEquals("10.0.0.9", edited.getIpAddress());
        assertEquals(2, app().getProfileManager().getAllProfiles().size());
    }

    @Test
    public void deleteRemovesProfile() {
        LoginActivity login = start();
        add(login, "office", "admin", "secret", false, "10.0.0.1");
        contextMenu(login, 0, "Delete");
        assertEquals("office " + login.getString(R.string.message_profile_deleted), latestToast());
        assertTrue(app().getProfileManager().getAllProfiles().isEmpty());
        // After the reload the name is still gone, so the delete reached the stored tables.
        app().onCreate();
        assertFalse(app().getProfileManager().isProfileNameExist("office"));
    }

    @Test
    public void manualLoginRefusesBadInput() {
        LoginActivity login = start();
        View connect = login.findViewById(R.id.button_connect);
        ((TextView) login.findViewById(R.id.edit_password)).setText("secret");
        ((TextView) login.findViewById(R.id.edit_ip_address)).setText("10.0.0.1");
        // The empty user name is the first complaint even though password and address are valid.
        // Each later step fixes one field and breaks the next.
        connect.performClick();
        assertEquals(login.getString(R.string.message_invalid_user_name), latestToast());
        ((TextView) login.findViewById(R.id.edit_user_name)).setText("admin");
        ((TextView) login.findViewById(R.id.edit_password)).setText("abc");
        connect.performClick();
        assertEquals(login.getString(R.string.message_invalid_password), latestToast());
        ((TextView) login.findViewById(R.id.edit_password)).setText("secret");
        ((TextView) login.findViewById(R.id.edit_ip_address)).setText("10.0.0");
        connect.performClick();
        assertEquals(login.getString(R.string.message_invalid_ip_address), latestToast());
    }
}
