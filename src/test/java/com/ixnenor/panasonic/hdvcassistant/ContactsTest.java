/*
 * Covers the unit's address book, phone-kept personal contacts and speed dials through the app's
 * screens. openBook waits until the app has loaded the unit's three contacts before opening the
 * list. rows flattens the list adapter into header markers and names, so tests compare whole
 * lists. addPersonal writes contacts straight into the app's local table, so it must run before
 * the list is opened. Changes stored on the unit are checked through unit.addressBook(), whose
 * text holds an AddressName element per entry.
 */
package com.ixnenor.panasonic.hdvcassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixnenor.panasonic.hdvcassistant.model.AddressBookItem;
import com.ixnenor.panasonic.hdvcassistant.model.ContactType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The unit's address book, personal contacts and speed dials, against the unit's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends UnitTestBase {

    /**
     * List rows and dialog rows in these screens are driven by a touch-up event rather than by
     * item clicks.
     */
    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Logs in, waits for the unit's contacts and opens the address book. */
    private AddressBookActivity openBook() {
        login();
        // Three unit contacts are expected: Head Office, Branch and Both Offices, as the first
        // test's list shows.
        assertTrue(screens.waitFor(() -> app().getAddressBook().getAllByContactType(ContactType.UNIT).size() == 3, 8000));
        return (AddressBookActivity) screens.click(R.id.address_book_btn);
    }

    /** The rows of the address book list: "[X]" for a section header, else the contact's name. */
    private List<String> rows() {
        // Settles first so that pending filtering or reloads are applied before the adapter is
        // read.
        screens.settle();
        ListView list = (ListView) screens.find(R.id.list_address_book);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Header rows are recognised by having the separator view; every other row is expected
            // to have a group_name view.
            TextView header = (TextView) row.findViewById(R.id.contact_list_separator);
            rows.add(header != null ? "[" + header.getText() + "]"
                    : ((TextView) row.findViewById(R.id.group_name)).getText().toString());
        }
        return rows;
    }

    private void tapRow(String name) {
        ListView list = (ListView) screens.find(R.id.list_address_book);
        // indexOf picks the first row with that name; a missing name gives -1 and getView then
        // fails.
        int position = rows().indexOf(name);
        touch(list.getAdapter().getView(position, null, list));
        screens.settle();
    }

    /** Picks row 0 (unit), 1 (personal) or 2 (cancel) of the contact type dialog. */
    private void contactType(int row) {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.contact_type);
        touch(list.getAdapter().getView(row, null, list));
        screens.settle();
    }

    private void fill(String name, String speedDial, String address) {
        screens.type(R.id.groupsite_name, name);
        screens.type(R.id.speed_dial, speedDial);
        screens.type(R.id.single_site_address, address);
    }

    private String saveAndToast() {
        screens.click(R.id.button_save_contact);
        return toast();
    }

    /**
     * Bypasses the screens and writes to the local table, so the contact appears only in lists
     * built after this call.
     */
    private static void addPersonal(String name, String address, int speedDial) {
        AddressBookItem item = new AddressBookItem();
        item.setContactType(ContactType.PERSONAL);
        item.setGroupName(name);
        item.setAddress(address);
        item.setSpeedDial(speedDial);
        app().getPersonalContactsDBTable().writeContact(item);
    }

    @Test
    public void listsUnitAndPersonalContactsAndFilters() {
        addPersonal("Zed Home", "10.0.0.20", 2);
        AddressBookActivity book = openBook();
        // Unit and personal contacts are mixed, sorted by name, and grouped under their first
        // letter.
        assertEquals(List.of("[B]", "Both Offices", "Branch", "[H]", "Head Office", "[Z]", "Zed Home"), rows());

        screens.type(R.id.search_contacts_txt, "branch");
        // A group matches through its sites too.
        assertEquals(List.of("[B]", "Both Offices", "Branch"), rows());
        screens.type(R.id.search_contacts_txt, "nobody");
        // When nothing matches, even the headers disappear and the empty message shows.
        assertEquals(List.of(), rows());
        assertEquals(View.VISIBLE, book.findViewById(R.id.empty_contact_list_message).getVisibility());
    }

    @Test
    public void detailShowsTheContactAndCallsIt() {
        openBook();
        tapRow("Head Office");
        assertTrue(screens.top() instanceof AddressBookDetailActivity);
        assertEquals("Head Office", ((TextView) screens.find(R.id.group_name)).getText().toString());
        assertEquals("10.0.0.11", ((TextView) screens.find(R.id.site_1_address)).getText().toString());
        // Speed dial and call type are shown with their labels in the detail view.
        assertEquals("Speed Dial: 1", ((TextView) screens.find(R.id.speed_dial)).getText().toString());
        assertEquals("Call Type: SIP", ((TextView) screens.find(R.id.call_type)).getText().toString());
        screens.click(R.id.button_detail_call);
        assertTrue(unit.show().contains("state=1 call=0x07000001 parties=[10.0.0.11]"));
    }

    @Test
    public void addedUnitContactsAreUploadedAndRefusalsToasted() {
        openBook();
        screens.click(R.id.add_new_contact_btn);
        contactType(0);
        assertTrue(screens.top() instanceof AddressBookEditAddContactActivity);
        // The validation messages are checked one field at a time: an empty name first, then speed
        // dial 400 (out of range), then speed dial 1, which Head Office already has, then a
        // malformed address.
        assertEquals(app().getString(R.string.message_invalid_group_name), saveAndToast());
        fill("Lab", "400", "10.0.0.30");
        assertEquals(app().getString(R.string.message_speed_dial_out_of_range), saveAndToast());
        fill("Lab", "1", "10.0.0.30");
        assertEquals(app().getString(R.string.message_address_book_item_already_exists), saveAndToast());
        fill("Lab", "5", "not an address!");
        assertEquals(app().getString(R.string.message_invalid_address), saveAndToast());
        fill("Lab", "5", "10.0.0.30");
        assertEquals(app().getString(R.string.message_contact_saved), saveAndToast());
        // A unit contact is uploaded, so it shows up in the unit's own address book.
        assertTrue(unit.addressBook().contains("<AddressName>Lab</AddressName>"));
        assertTrue(screens.settle() instanceof AddressBookActivity);
        assertTrue(rows().contains("Lab"));

        screens.click(R.id.add_new_contact_btn);
        contactType(0);
        screens.type(R.id.groupsite_name, "Lab Pair");
        screens.type(R.id.speed_dial, "6");
        ((RadioButton) screens.find(R.id.twosite_multipoint)).setChecked(true);
        screens.type(R.id.site_1_text, "10.0.0.31");
        screens.type(R.id.site_2_text, "10.0.0.31");
        assertEquals(app().getString(R.string.message_identical_site_addresses), saveAndToast());
        screens.type(R.id.site_2_text, "10.0.0.32");
        assertEquals(app().getString(R.string.message_contact_saved), saveAndToast());
        // The list must show both the new group and its second site's address; it is waited for
        // because the list is refreshed after the save.
        assertTrue(screens.waitFor(() -> rows().contains("Lab Pair") && rows().contains("10.0.0.32"), 8000));
        assertTrue(unit.addressBook().contains("<AddressName>Lab Pair</AddressName>"));
    }

    @Test
    public void personalContactIsKeptInThePhone() {
        openBook();
        screens.click(R.id.add_new_contact_btn);
        contactType(1);
        fill("Mobile Desk", "7", "10.0.0.40");
        assertEquals(app().getString(R.string.message_contact_saved), saveAndToast());
        assertTrue(rows().contains("Mobile Desk"));
        // A personal contact stays in the phone and never reaches the unit's address book.
        assertFalse(unit.addressBook().contains("Mobile Desk"));

        // Re-running the app's onCreate and then reading the table checks that name, address and
        // speed dial survive a restart.
        app().onCreate();
        boolean found = false;
        for (AddressBookItem item : app().getPersonalContactsDBTable().readAllContacts()) {
            found |= item.getGroupName().equals("Mobile Desk") && item.getAddress().equals("10.0.0.40") && item.getSpeedDial() == 7;
        }
        assertTrue(found);
    }

    @Test
    public void editAndDeleteAContact() throws Exception {
        addPersonal("Zed Home", "10.0.0.20", 2);
        openBook();
        tapRow("Branch");
        screens.click(R.id.button_detail_edit);
        assertTrue(screens.top() instanceof AddressBookEditAddContactActivity);
        screens.type(R.id.groupsite_name, "Branch East");
        // With the unit stopped the upload fails, so the failure toast shows; the unit is
        // restarted before the save is retried.
        unit.stop();
        assertEquals(app().getString(R.string.message_failed_to_update_address_book), saveAndToast());
        unit.start();
        // The edit is still unsaved, so Back asks first.
        screens.top().onBackPressed();
        screens.settle();
        assertEquals(app().getString(R.string.message_confirm_save_contacts_changes_dialog),
                shadowOf(dialog()).getMessage().toString());
        // Confirming the prompt saves the pending edit to the unit and returns to the detail
        // screen.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(unit.addressBook().contains("<AddressName>Branch East</AddressName>"));
        assertTrue(screens.top() instanceof AddressBookDetailActivity);
        screens.top().finish();
        // The list is refreshed after the detail screen closes, so the renamed contact is waited
        // for.
        assertTrue(screens.waitFor(() -> rows().contains("Branch East"), 8000));

        tapRow("Zed Home");
        screens.click(R.id.button_detail_delete);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.message_contact_deleted), toast());
        assertFalse(rows().contains("Zed Home"));
        // Deleting the only personal contact leaves the local table empty.
        assertTrue(app().getPersonalContactsDBTable().readAllContacts().isEmpty());
        // The unit group whose site has the deleted personal contact's number keeps that site.
        assertEquals(2, app().getAddressBook().findByContactIdAndType(3, ContactType.UNIT).getSiteNames().size());
    }

    @Test
    public void speedDialBarShowsAndDialsContacts() {
        login();
        assertTrue(screens.waitFor(() -> app().getAddressBook().getAllByContactType(ContactType.UNIT).size() == 3, 8000));
        MainActivity main = (MainActivity) screens.settle();
        // refreshSpeedDialsMenu is called directly so the bar reflects the contacts just loaded.
        // Item 0 uses the set icon for Head Office's speed dial 1, while item 1 stays disabled
        // because no contact has speed dial 2.
        main.refreshSpeedDialsMenu();
        Menu bar = shadowOf(main).getOptionsMenu();
        assertEquals(R.drawable.ic_menu_speeddial1_set, shadowOf(bar.getItem(0).getIcon()).getCreatedFromResId());
        assertTrue(bar.getItem(0).isEnabled());
        assertFalse(bar.getItem(1).isEnabled());
        assertEquals(R.drawable.ic_menu_speeddial2_notset, shadowOf(bar.getItem(1).getIcon()).getCreatedFromResId());

        // Speed dial 3 opens a dialog for Both Offices, and its call button dials both of that
        // group's sites.
        bar.performIdentifierAction(R.id.speed_dial_3, 0);
        screens.settle();
        assertEquals("Both Offices", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.GroupName)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.speed_dial_call_button).performClick();
        screens.settle();
        assertTrue(unit.show().contains("parties=[10.0.0.11, 10.0.0.12]"));
    }

    @Test
    public void manualDialPicksASiteFromTheBookAndSavesToContacts() {
        openBook();
        screens.top().finish();
        screens.settle();
        screens.click(R.id.manual_dial_btn);
        // The site picker opens the address book for selection and returns the chosen site's
        // address to the party field.
        screens.click(R.id.site_1_refer_btn);
        assertTrue(screens.top() instanceof AddressBookActivity);
        // Selection offers single sites only.
        assertEquals(List.of("[B]", "Branch", "[H]", "Head Office"), rows());
        tapRow("Branch");
        assertTrue(screens.top() instanceof ManualDialActivity);
        assertEquals("10.0.0.12", ((TextView) screens.find(R.id.second_party_txt)).getText().toString());

        // Saving the dialled address as a contact pre-fills it in the edit form.
        screens.click(R.id.button_save_contacts);
        contactType(0);
        assertTrue(screens.top() instanceof AddressBookEditAddContactActivity);
        assertEquals("10.0.0.12", ((TextView) screens.find(R.id.single_site_address)).getText().toString());
    }
}
