/*
 * Screen for creating or editing one address book contact, either a single-site address or a group
 * of two or three sites that link to other entries. onCreate wires the radio, switch and picker
 * listeners, then fills the form from the parcelable item in the launching intent according to the
 * mode extra. Pressing save runs validateFields, which builds a modified copy and may append
 * auto-created site entries and change speed-dial flags in the shared AddressBook. Personal
 * contacts are then written to the local table, while unit contacts are serialized and uploaded
 * through a CGI call before the in-memory book is changed. isModified compares the form with the
 * opened item or with the add-mode defaults, so back-press can offer to save through the
 * confirmation dialog callbacks.
 */
package com.ixnenor.panasonic.hdvcassistant;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnenor.panasonic.hdvcassistant.cgi.AsyncCgi;
import com.ixnenor.panasonic.hdvcassistant.model.AddressBook;
import com.ixnenor.panasonic.hdvcassistant.model.AddressBookItem;
import com.ixnenor.panasonic.hdvcassistant.model.CallSessionType;
import com.ixnenor.panasonic.hdvcassistant.model.ContactType;
import com.ixnenor.panasonic.hdvcassistant.util.CallAddressValidator;
import com.ixnenor.panasonic.hdvcassistant.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An activity which edits or adds a new address book item
 */
public class AddressBookEditAddContactActivity extends BaseActivity {

    /**
     * Extra key under which the launching intent carries the AddressBookItem to show; the picker
     * started by the site buttons also returns its chosen item under this key, which
     * onActivityResult reads.
     */
    public static final String INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_DATA =
            "INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_DATA";
    /**
     * Value of the mode extra for adding a new entry. onCreate tests for the edit value and treats
     * anything else as add, while the save path and isModified test for this value and treat
     * anything else as edit.
     */
    public static final String INTENT_PARAM_ADDRESS_BOOK_ADD_ACTIVITY_MODE =
            "INTENT_ACTIVITY_ADD_MODE";
    /**
     * Value of the mode extra for editing an existing entry; in validateFields it is the only
     * value that lets an unchanged speed dial pass without the in-use check.
     */
    public static final String INTENT_PARAM_ADDRESS_BOOK_EDIT_ACTIVITY_MODE =
            "INTENT_ACTIVITY_EDIT_MODE";
    /**
     * Key of the string extra that holds one of the two mode values above.
     */
    public static final String INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_MODE =
            "INTENT_ACTIVITY_EDITADD_MODE";
    /**
     * Only the presence of this extra is tested: without it, add mode locks the address,
     * multipoint and call-type controls, leaving group name and speed dial as the only typed
     * fields.
     */
    public static final String INTENT_PARAM_ADDRESS_BOOK_ADD_ACTIVITY_SOURCE =
            "INTENT_PARAM_ADDRESS_BOOK_ADD_ACTIVITY_SOURCE";

    /**
     * Read from the intent in onCreate and must be non-null there, since both the edit and add
     * branches call getContactType on it.
     */
    private AddressBookItem addrBookItem = null;
    /**
     * Application-wide address book, fetched once in onCreate; used for site lookups, speed-dial
     * suggestions and the add-mode defaults in isModified.
     */
    private AddressBook addressBook = null;

    /**
     * Sets up the layout and all listeners first and fills the fields last, so radio and switch
     * changes made while filling already run their listeners; BaseActivity.onCreate is called only
     * at the end, after the views are populated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_address_book_editadd);

        // validateFields fetches the same book again through the application context rather than
        // using this field.
        addressBook = ((HDVCAssistantApplication)getApplicationContext()).getAddressBook();

        /**
         * No multipoint is selected (Single site entry)
         */
        ((RadioButton)findViewById(R.id.no_multipoint)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            // Single-site mode: the typed address becomes editable and the call type selectable,
            // the pickers go off, and all site texts and tags are cleared so validateFields and
            // isModified see no stale group picks.
            @Override
            public void onCheckedChanged(CompoundButton cpBtn, boolean checked) {
                // Only the newly checked button acts; when another radio in the group is chosen,
                // this one also gets a callback with checked false and does nothing.
                if (checked) {
                    findViewById(R.id.single_site_address).setEnabled(true);
                    findViewById(R.id.single_site_address).setFocusable(true);
                    findViewById(R.id.single_site_address).setFocusableInTouchMode(true);
                    findViewById(R.id.site_1_refer_btn).setEnabled(false);
                    findViewById(R.id.site_2_refer_btn).setEnabled(false);
                    findViewById(R.id.site_3_refer_btn).setEnabled(false);
                    // The call-type switch is enabled only in this mode; both group modes uncheck
                    // and disable it.
                    findViewById(R.id.call_type).setEnabled(true);
                    ((EditText)findViewById(R.id.site_1_text)).setText("");
                    ((EditText)findViewById(R.id.site_1_text)).setTag(null);
                    ((EditText)findViewById(R.id.site_2_text)).setText("");
                    ((EditText)findViewById(R.id.site_2_text)).setTag(null);
                    ((EditText)findViewById(R.id.site_3_text)).setText("");
                    ((EditText)findViewById(R.id.site_3_text)).setTag(null);
                }
            }
        });

        /**
         * Two sites multipoint is selected (Two sites group entry)
         */
        ((RadioButton)findViewById(R.id.twosite_multipoint)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            // Two-site group: the single address is locked and cleared, pickers 1 and 2 are
            // enabled, and site 3 is cleared. Site 1 and 2 texts and tags are kept, so values
            // prefilled in onCreate before this radio is checked survive.
            @Override
            public void onCheckedChanged(CompoundButton cpBtn, boolean checked) {
                if (checked) {
                    findViewById(R.id.single_site_address).setEnabled(false);
                    findViewById(R.id.single_site_address).setFocusable(false);
                    findViewById(R.id.site_1_refer_btn).setEnabled(true);
                    findViewById(R.id.site_2_refer_btn).setEnabled(true);
                    findViewById(R.id.site_3_refer_btn).setEnabled(false);
                    ((Switch)findViewById(R.id.call_type)).setChecked(false);
                    // Unchecking fires the switch listener when the state changes, which puts the
                    // SIP length limit on the address field; disabling it afterwards means a group
                    // saved from this state carries isH323Call false.
                    findViewById(R.id.call_type).setEnabled(false);
                    ((EditText)findViewById(R.id.single_site_address)).setText("");
                    ((EditText)findViewById(R.id.site_3_text)).setText("");
                    ((EditText)findViewById(R.id.site_3_text)).setTag(null);
                }
            }
        });

        /**
         * Three sites multipoint is selected (Three site group entry)
         */
        ((RadioButton)findViewById(R.id.threesite_multipoint)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            // Three-site group: as the two-site case but with the third picker enabled too; no
            // site text is cleared here, so all three prefilled or picked sites remain.
            @Override
            public void onCheckedChanged(CompoundButton cpBtn, boolean checked) {
                if (checked) {
                    findViewById(R.id.single_site_address).setEnabled(false);
                    findViewById(R.id.single_site_address).setFocusable(false);
                    findViewById(R.id.site_1_refer_btn).setEnabled(true);
                    findViewById(R.id.site_2_refer_btn).setEnabled(true);
                    findViewById(R.id.site_3_refer_btn).setEnabled(true);
                    ((Switch)findViewById(R.id.call_type)).setChecked(false);
                    findViewById(R.id.call_type).setEnabled(false);
                    ((EditText)findViewById(R.id.single_site_address)).setText("");
                }
            }
        });

        // Get translated call address type
        ((TextView)findViewById(R.id.call_type_label)).setText(
                getText(R.string.call_type).toString().toUpperCase());

        // Save flow: validateFields either shows its own toast and returns null, or returns a new
        // item. Personal contacts are stored locally and the activity finishes at once; unit
        // contacts finish only after the upload succeeds.
        findViewById(R.id.button_save_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                // validateFields may already have changed speed-dial flags and appended
                // auto-created site entries before returning null; syncSpeedDialAvailability is
                // called on the book right after every such failure.
                AddressBookItem validatedItem = validateFields();
                if (validatedItem == null) {
                    ((HDVCAssistantApplication)AddressBookEditAddContactActivity.this.getApplication())
                                        .getAddressBook().syncSpeedDialAvailability();
                } else {
                    // The field is replaced only after validation succeeds. While validation keeps
                    // failing, it still holds the entry as it was opened, and isModified compares
                    // against that; a failed upload in edit mode puts that entry back.
                    final AddressBookItem openedItem = addrBookItem;
                    // From here on addrBookItem is the validated copy, so the upload callback and
                    // any later isModified call work on it.
                    addrBookItem = validatedItem;
                    // Personal contacts never reach the CGI upload; unit contacts take the else
                    // branch.
                    if (addrBookItem.getContactType().equals(ContactType.PERSONAL)) {

                        // Save into the personal contacts DB table
                        ((HDVCAssistantApplication)
                                AddressBookEditAddContactActivity.this.getApplication())
                                    .getPersonalContactsDBTable().writeContact(addrBookItem);

                        // Add mode appends the new item to the in-memory list; edit mode replaces
                        // the stored entry that has the same contact id and type.
                        if (INTENT_PARAM_ADDRESS_BOOK_ADD_ACTIVITY_MODE
                            .equals(getIntent()
                                 .getStringExtra(
                                          INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_MODE))) {

                            ((HDVCAssistantApplication)AddressBookEditAddContactActivity.this
                                    .getApplication())
                                        .getAddressBook().getAllAddresses().add(addrBookItem);
                            ((HDVCAssistantApplication)AddressBookEditAddContactActivity.this
                                    .getApplication())
                                        .getAddressBook().syncSpeedDialAvailability();
                        } else {
                            if (addrBookItem.getContactType().equals(ContactType.PERSONAL)) {

                                ((HDVCAssistantApplication)
                                 AddressBookEditAddContactActivity.this.getApplication())
                                     .getAddressBook().updateByContactIdAndType(addrBookItem);
                            }
                        }

                        Toast.makeText(AddressBookEditAddContactActivity.this,
                                       R.string.message_contact_saved,
                                       Toast.LENGTH_SHORT).show();

                        // finish returns immediately, so the keyboard-hiding step further down
                        // still runs for personal contacts.
                        AddressBookEditAddContactActivity.this.finish();
                    } else {
                        // Upload the address book contacts
                        if (INTENT_PARAM_ADDRESS_BOOK_ADD_ACTIVITY_MODE
                            .equals(getIntent()
                                 .getStringExtra(INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_MODE))) {
                            ((HDVCAssistantApplication) AddressBookEditAddContactActivity.this
                                    .getApplication()).getContacts().addAddressBookItem(addrBookItem);
                        } else {
                            ((HDVCAssistantApplication) AddressBookEditAddContactActivity.this
                                    .getApplication()).getContacts().updateAddressBookItem(addrBookItem);
                        }

                        // The contacts model, already changed just above, is serialized as a whole
                        // with toString and sent in one upload; holding it in a final local lets
                        // the background call use it.
                        final String addressBookXmlData =
                                ((HDVCAssistantApplication)AddressBookEditAddContactActivity.this
                                        .getApplication()).getContacts().toString();
                        (new AsyncCgi<Map<String, String>>(AddressBookEditAddContactActivity.this) {
                            // Performs the CGI upload; the returned map is handed to
                            // onPostExecute.
                            @Override
                            protected Map<String, String> doInBackground(Void... arg0) {
                                return getCgiCall().uploadAddressBook(addressBookXmlData);
                            }

                            @Override
                            protected void onPostExecute(Map<String, String> result) {
                                super.onPostExecute(result);

                                // Success needs a non-null map whose httpstatus is "200" and whose
                                // cgiret is "0"; any other value in either takes the failure
                                // branch and the activity stays open for another try.
                                if (result == null
                                        ||result.get("httpstatus").equals("200") == false
                                        ||result.get("cgiret").equals("0") == false) {
                                    if (INTENT_PARAM_ADDRESS_BOOK_ADD_ACTIVITY_MODE.equals(
                                            getIntent().getStringExtra(
                                                    INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_MODE))) {
                                        // A new item goes back to contact id -1; the contacts
                                        // model already holds the added item, and
                                        // runContactsAcquisitionUpdaterOnce is triggered below.
                                        addrBookItem.setContactId(-1);
                                    } else {
                                        // Edit mode puts back the entry as it was opened, so a
                                        // retry and isModified compare against the original.
                                        addrBookItem = openedItem;
                                    }
                                    ((HDVCAssistantApplication)AddressBookEditAddContactActivity.this
                                            .getApplication()).getAddressBook()
                                                .syncSpeedDialAvailability();
                                    ((HDVCAssistantApplication)AddressBookEditAddContactActivity.this
                                            .getApplication()).runContactsAcquisitionUpdaterOnce();
                                    Toast.makeText(AddressBookEditAddContactActivity.this,
                                            R.string.message_failed_to_update_address_book,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(AddressBookEditAddContactActivity.this,
                                                   R.string.message_contact_saved,
                                                   Toast.LENGTH_SHORT).show();
                                    Log.i(AddressBookEditAddContactActivity.this.getClass().getSimpleName(),
                                          "Contact saved successfully!");
                                    // Only after a successful upload is the local address book
                                    // changed: appended in add mode, updated by contact id and
                                    // type in edit mode.
                                    if (INTENT_PARAM_ADDRESS_BOOK_ADD_ACTIVITY_MODE.equals(
                                            getIntent().getStringExtra(
                                                    INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_MODE))) {

                                        ((HDVCAssistantApplication)
                                                AddressBookEditAddContactActivity.this
                                                    .getApplication()).getAddressBook()
                                                    .getAllAddresses().add(addrBookItem);
                                        ((HDVCAssistantApplication)AddressBookEditAddContactActivity.this
                                                .getApplication()).getAddressBook()
                                                .syncSpeedDialAvailability();
                                    } else {
                                        ((HDVCAssistantApplication)
                                          AddressBookEditAddContactActivity.this
                                              .getApplication()).getAddressBook()
                                              .updateByContactIdAndType(addrBookItem);
                                    }
                                    // The activity closes only on this path; every failure above
                                    // keeps it open.
                                    AddressBookEditAddContactActivity.this.finish();
                                }
                            }
                        }).execute();
                    }

                    // Runs only when validation produced an item; for unit contacts this happens
                    // right after the upload starts, before its result arrives.
                    InputMethodManager inputManager =
                            (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    // getCurrentFocus is null when no view has focus, and the focused view's
                    // window token is needed for the hide call.
                    if (getCurrentFocus() != null) {
                        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        });

        /**
         * Selecting a site from an address book
         */
        final Intent selectionIntent =
            new Intent(this, AddressBookActivity.class)
                    .putExtra("ADDRESS_BOOK_MODE",
                              "ADDRESS_BOOK_SELECTION_MODE");

        // Each site button opens the address book in selection mode with its own request code, 1
        // to 3, which onActivityResult maps back to site_1_text, site_2_text or site_3_text; one
        // shared intent serves all three.
        findViewById(R.id.site_1_refer_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                startActivityForResult(selectionIntent, 1);
            }
        });
        // Pickers start disabled; the two- and three-site radio listeners enable the ones their
        // mode needs.
        findViewById(R.id.site_1_refer_btn).setEnabled(false);

        findViewById(R.id.site_2_refer_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View btn) {
                startActivityForResult(selectionIntent, 2);
            }
        });
        findViewById(R.id.site_2_refer_btn).setEnabled(false);

        findViewById(R.id.site_3_refer_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View btn) {
                startActivityForResult(selectionIntent, 3);
            }
        });
        findViewById(R.id.site_3_refer_btn).setEnabled(false);


        ((Switch)findViewById(R.id.call_type)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {

            // Switch on means H.323, off means SIP: each toggle replaces the single-site address
            // filters with one length limit for that protocol. setFilters replaces every earlier
            // filter, and the limit acts on later edits rather than trimming text already present.
            @Override
            public void onCheckedChanged(CompoundButton callType, boolean checked) {
                // Maximum address length: H.323 or SIP
                InputFilter[] filter = new InputFilter[1];
                filter[0] = new InputFilter.LengthFilter((checked)
                        ? CallAddressValidator.H323_CALL_TYPE_MAX_ADDR_LEN
                        : CallAddressValidator.SIP_CALL_TYPE_MAX_ADDR_LEN);
                ((EditText)findViewById(R.id.single_site_address)).setFilters(filter);
            }
        });

        // Get data passed in with the intent
        addrBookItem = getIntent().getParcelableExtra(
                INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_DATA);

        // Edit mode fills the form from the passed item; any mode value other than the edit one
        // falls to the add branch below.
        if (INTENT_PARAM_ADDRESS_BOOK_EDIT_ACTIVITY_MODE
            .equals(getIntent().getStringExtra(INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_MODE))) {
            /*
             * Editing an existing address book item...
             */

            ((ImageView)findViewById(R.id.contact_type_pict)).setImageResource(
                    (addrBookItem.getContactType() == ContactType.UNIT) ?
                            R.drawable.ct_unitcontact :
                            R.drawable.ct_personalcontact);
            ((TextView)findViewById(R.id.contact_type_label)).setText(
                    getResources().getString(
                            (addrBookItem.getContactType() == ContactType.UNIT) ?
                                    R.string.edit_add_unit_contact :
                                    R.string.edit_add_personal_contact));
            ((EditText)findViewById(R.id.groupsite_name)).setText(addrBookItem.getGroupName());
            ((EditText)findViewById(R.id.speed_dial))
                                .setText("" + addrBookItem.getSpeedDial());
            // The site count of an existing entry cannot change here, since all three radios are
            // disabled.
            findViewById(R.id.no_multipoint).setEnabled(false);
            findViewById(R.id.twosite_multipoint).setEnabled(false);
            findViewById(R.id.threesite_multipoint).setEnabled(false);

            ((Switch)findViewById(R.id.call_type)).setChecked(addrBookItem.isH323Call());
            // Set explicitly because setChecked runs the switch listener only when the state
            // changes; if the switch was already in the item's state, the field would otherwise
            // get no matching limit.
            InputFilter[] filter = new InputFilter[1];
            filter[0] = new InputFilter.LengthFilter((addrBookItem.isH323Call())
                    ? CallAddressValidator.H323_CALL_TYPE_MAX_ADDR_LEN
                    : CallAddressValidator.SIP_CALL_TYPE_MAX_ADDR_LEN);
            ((EditText)findViewById(R.id.single_site_address)).setFilters(filter);

            // A single-site entry shows its address; for group entries the size of getSiteNames
            // picks the radio, and a size other than 2 or 3 fills no site fields.
            if (addrBookItem.isSingleSiteItem()) {
                ((EditText)findViewById(R.id.single_site_address)).setText(
                        addrBookItem.getAddress());
                ((RadioButton)findViewById(R.id.no_multipoint)).setChecked(true);
            } else {
                // Each site text shows the site's group name, and its tag holds the entry found by
                // the site's contact id and type; validateFields reuses that tag, and isModified
                // compares it with the opened site via equals. The radio is checked after the
                // texts are set, and its listener clears only the single address and, for two
                // sites, site 3.
                List<AddressBookItem> siteNames = addrBookItem.getSiteNames();
                if (siteNames.size() == 2) {
                    ((EditText)findViewById(R.id.site_1_text)).setText(siteNames.get(0).getGroupName());
                    ((EditText)findViewById(R.id.site_1_text))
                        .setTag(addressBook.findByContactIdAndType(siteNames.get(0).getContactId(),
                                                                   siteNames.get(0).getContactType()));
                    ((EditText)findViewById(R.id.site_2_text)).setText(siteNames.get(1).getGroupName());
                    ((EditText)findViewById(R.id.site_2_text))
                        .setTag(addressBook.findByContactIdAndType(siteNames.get(1).getContactId(),
                                                                   siteNames.get(1).getContactType()));

                    ((RadioButton)findViewById(R.id.twosite_multipoint)).setChecked(true);
                } else if (siteNames.size() == 3) {
                    ((EditText)findViewById(R.id.site_1_text)).setText(siteNames.get(0).getGroupName());
                    ((EditText)findViewById(R.id.site_1_text))
                                   .setTag(addressBook.findByContactIdAndType(siteNames.get(0).getContactId(),
                                                                              siteNames.get(0).getContactType()));
                    ((EditText)findViewById(R.id.site_2_text)).setText(siteNames.get(1).getGroupName());
                    ((EditText)findViewById(R.id.site_2_text))
                                   .setTag(addressBook.findByContactIdAndType(siteNames.get(1).getContactId(),
                                                                              siteNames.get(1).getContactType()));
                    ((EditText)findViewById(R.id.site_3_text)).setText(siteNames.get(2).getGroupName());
                    ((EditText)findViewById(R.id.site_3_text))
                                   .setTag(addressBook.findByContactIdAndType(siteNames.get(2).getContactId(),
                                                                              siteNames.get(2).getContactType()));

                    ((RadioButton)findViewById(R.id.threesite_multipoint)).setChecked(true);
                }
            }
        } else {
            /*
             * Adding a new address book item
             */


            // Use selected contact type to set the text and image to display
            ContactType selectedType = addrBookItem.getContactType();
            ((ImageView)findViewById(R.id.contact_type_pict))
                       .setImageResource((selectedType == ContactType.UNIT) ?
                               R.drawable.ct_unitcontact :
                               R.drawable.ct_personalcontact);
            ((TextView)findViewById(R.id.contact_type_label)).setText(
                    getResources().getString(
                            (selectedType == ContactType.UNIT) ?
                                    R.string.edit_add_unit_contact :
                                    R.string.edit_add_personal_contact));

            ((EditText)findViewById(R.id.speed_dial))
                       .setText("" + addressBook.getNextAvailableSpeedDial(selectedType));

            // A result of 0 means no free number for this type; the field then shows "0", which
            // validateFields rejects as below 1.
            if (addressBook.getNextAvailableSpeedDial(selectedType) == 0) {
                Toast.makeText(this,
                               R.string.message_no_available_speed_dial_number,
                               Toast.LENGTH_SHORT).show();
            }

            // Prefill from the intent item sets texts only, no tags, so on save validateFields
            // finds or creates the site entries by their address.
            if (addrBookItem.isSingleSiteItem()) {
                ((EditText)findViewById(R.id.single_site_address)).setText(
                        addrBookItem.getAddress());
            } else if (addrBookItem.getSiteNames().size() == 2) {
                ((EditText)findViewById(R.id.site_1_text))
                    .setText(addrBookItem.getSiteNames().get(0).getAddress());
                ((EditText)findViewById(R.id.site_2_text))
                    .setText(addrBookItem.getSiteNames().get(1).getAddress());

                ((RadioButton)findViewById(R.id.twosite_multipoint)).setChecked(true);
            } else if (addrBookItem.getSiteNames().size() == 3) {
                ((EditText)findViewById(R.id.site_1_text))
                    .setText(addrBookItem.getSiteNames().get(0).getAddress());
                ((EditText)findViewById(R.id.site_2_text))
                    .setText(addrBookItem.getSiteNames().get(1).getAddress());
                ((EditText)findViewById(R.id.site_3_text))
                    .setText(addrBookItem.getSiteNames().get(2).getAddress());

                ((RadioButton)findViewById(R.id.threesite_multipoint)).setChecked(true);
            }

            ((Switch)findViewById(R.id.call_type)).setChecked((addrBookItem.isH323Call()
                                                              && addrBookItem.isSingleSiteItem()));
            // The switch is on only for an H.323 single-site item, while the length limit here
            // follows isH323Call alone, independent of the switch state just set.
            InputFilter[] filter = new InputFilter[1];
            filter[0] = new InputFilter.LengthFilter((addrBookItem.isH323Call())
                    ? CallAddressValidator.H323_CALL_TYPE_MAX_ADDR_LEN
                    : CallAddressValidator.SIP_CALL_TYPE_MAX_ADDR_LEN);
            ((EditText)findViewById(R.id.single_site_address)).setFilters(filter);

            // Without the source extra, everything except group name and speed dial is locked, so
            // the prefilled address or sites are saved as given.
            if (getIntent().hasExtra(INTENT_PARAM_ADDRESS_BOOK_ADD_ACTIVITY_SOURCE) == false) {
                findViewById(R.id.single_site_address).setEnabled(false);
                findViewById(R.id.single_site_address).setFocusable(false);
                findViewById(R.id.single_site_address).setFocusableInTouchMode(false);
                findViewById(R.id.site_1_refer_btn).setEnabled(false);
                findViewById(R.id.site_2_refer_btn).setEnabled(false);
                findViewById(R.id.site_3_refer_btn).setEnabled(false);
                findViewById(R.id.no_multipoint).setEnabled(false);
                findViewById(R.id.twosite_multipoint).setEnabled(false);
                findViewById(R.id.threesite_multipoint).setEnabled(false);
                findViewById(R.id.call_type).setEnabled(false);
            }
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The address book returns its pick with RESULT_CANCELED. Picks are accepted only with
        // that code and non-null data.
        if (resultCode == RESULT_CANCELED) {      // returned from a valid contact picking...
            // A null data intent means nothing was picked, and the site fields stay as they were.
            if (data != null) {
                AddressBookItem addressBookItemSelected =
                       data.getParcelableExtra(INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_DATA);
                // Only single-site entries may fill a site slot; a group entry is refused with a
                // toast, and the slot keeps its previous text and tag. An accepted pick stores the
                // item as the tag, so validateFields links it directly instead of searching by
                // address.
                if (addressBookItemSelected.isSingleSiteItem() == true) {
                    int textId = 0;
                    // Request codes are the ones given by the three site buttons, e.g. code 2 from
                    // site_2_refer_btn fills site_2_text.
                    switch (requestCode) {
                        case 1:
                            textId = R.id.site_1_text;
                            break;
                        case 2:
                            textId = R.id.site_2_text;
                            break;
                        case 3:
                            textId = R.id.site_3_text;
                            break;
                        default: break;
                    }
                    ((EditText)findViewById(textId)).setText(addressBookItemSelected.getGroupName());
                    ((EditText)findViewById(textId)).setTag(addressBookItemSelected);
                } else {
                    Toast.makeText(this,
                                   R.string.message_only_single_site_contact_allowed,
                                   Toast.LENGTH_SHORT).show();
                }
            }
        }

        // The parent handler runs for every result, picked or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // Hides soft keyboard if it's being displayed
        InputMethodManager inputManager =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus is null when no view has focus, in which case there is no window token
        // to hide the keyboard from.
        if (getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Ask user to confirm only if contact data has been changed and not saved
        if (isModified()) {
            // The dialog is shown with a null tag; onYesClicked and onNoClicked use that null to
            // recognise this prompt and pass other tags on to BaseActivity.
            DialogUtils.showConfirmationDialog(
                    this, this,
                    getResources().getText(R.string.title_confirm_save_contacts_changes_dialog),
                    getResources().getText(
                            R.string.message_confirm_save_contacts_changes_dialog),
                    null);
        } else {
            // An unchanged form leaves without asking.
            super.onBackPressed();
        }
    }

    /**
     * Yes on the save prompt runs the save button's listener, which validates and may upload; the
     * activity closes only if that save gets through, and a validation failure keeps it open.
     */
    @Override
    public void onYesClicked(Dialog dlg, Object tag) {

        if (tag == null) {
            // Raise an event to save the changes
            ((Button)findViewById(R.id.button_save_contact)).performClick();
        } else {
            super.onYesClicked(dlg, tag);
        }
    }

    /**
     * No on the save prompt closes the activity without running validation or any save.
     */
    @Override
    public void onNoClicked(Dialog dlg, Object tag) {

        if (tag == null) {
            // Exit w/o saving changes
            finish();
        } else {
            super.onNoClicked(dlg, tag);
        }
    }

    /**
     * Determines whether the contact detail has been changed or not
     * @return true if the contact detail has been changed
     */
    private boolean isModified() {
        // Reads every form field first, then compares against the add-mode defaults or the opened
        // entry; the first difference found returns true.
        String groupName = ((EditText)findViewById(R.id.groupsite_name)).getText().toString();
        String strSpeedDial = ((EditText)findViewById(R.id.speed_dial)).getText().toString();
        // An empty speed-dial field counts as 0 in the comparisons below.
        int speedDial = 0;
        // Proceed speed dial value only if edit field has valid data - errors will be
        // found upon pressing the save button if the field is not filled with valid value
        if (!strSpeedDial.isEmpty()) {
            speedDial = Integer.parseInt(strSpeedDial);
        }
        boolean isH323Call = ((Switch)findViewById(R.id.call_type)).isChecked();
        // The checked radio id stands for the site count, e.g. twosite_multipoint for a two-site
        // group.
        int multiPointId = ((RadioGroup)findViewById(R.id.multipoint)).getCheckedRadioButtonId();
        String singleSiteAddress =
                ((EditText)findViewById(R.id.single_site_address)).getText().toString();
        String site1Text = ((EditText)findViewById(R.id.site_1_text)).getText().toString();
        AddressBookItem site1Tag = (AddressBookItem)((EditText)findViewById(R.id.site_1_text)).getTag();
        AddressBookItem site2Tag = (AddressBookItem)((EditText)findViewById(R.id.site_2_text)).getTag();
        AddressBookItem site3Tag = (AddressBookItem)((EditText)findViewById(R.id.site_3_text)).getTag();
        String site2Text = ((EditText)findViewById(R.id.site_2_text)).getText().toString();
        String site3Text = ((EditText)findViewById(R.id.site_3_text)).getText().toString();


        // Add-mode defaults are an empty form, the suggested next free speed dial, single-site
        // mode and the switch off. E.g. with suggestion 4, typing 4 is unmodified, while 5 or an
        // empty field (read as 0) counts as a change; with suggestion 0, an empty field counts as
        // unchanged.
        if (INTENT_PARAM_ADDRESS_BOOK_ADD_ACTIVITY_MODE
                .equals(getIntent().getStringExtra(
                        INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_MODE))) {

            // A new entry will be created if these are the case
            if (groupName.length() != 0) {
                return true;
            } else if (speedDial != addressBook.getNextAvailableSpeedDial(
                    addrBookItem.getContactType())) {
                return true;
            } else if (multiPointId != R.id.no_multipoint) {
                return true;
            } else if (singleSiteAddress.length() != 0) {
                return true;
            } else if (site1Text.length() != 0) {
                return true;
            } else if (site2Text.length() != 0) {
                return true;
            } else if (site3Text.length() != 0) {
                return true;
            } else if (isH323Call) {
                return true;
            }
        } else {      // Edit existing entry
            // Edit mode calls equals on the opened entry's group name, so that name must be
            // non-null.
            if (!addrBookItem.getGroupName().equals(groupName)) {
                return true;
            } else if (addrBookItem.getSpeedDial() != speedDial) {
                return true;
            } else if (addrBookItem.isH323Call() != isH323Call) {
                return true;
            }

            // Determine the element to select for multipoint
            int openedMultiPointId;
            // The opened site count is derived the same way onCreate chose the radio: single site,
            // else two sites, else any other size is treated as three.
            if (addrBookItem.isSingleSiteItem()) {
                openedMultiPointId = R.id.no_multipoint;
            } else if (addrBookItem.getSiteNames().size() == 2) {
                openedMultiPointId = R.id.twosite_multipoint;
            } else {
                openedMultiPointId = R.id.threesite_multipoint;
            }
            if (multiPointId != openedMultiPointId) {
                return true;
            } else if (addrBookItem.getAddress() != null
                    && !addrBookItem.getAddress().equals(singleSiteAddress)) {
                return true;
            } else if ((addrBookItem.getAddress() == null || addrBookItem.getAddress().isEmpty())
                    && !singleSiteAddress.isEmpty()) {
                return true;
            } else if (addrBookItem.getSiteNames().size() > 1
                    && !addrBookItem.getSiteNames().get(0).equals(site1Tag)) {
                return true;
            } else if (addrBookItem.getSiteNames().size() > 1
                    && !addrBookItem.getSiteNames().get(1).equals(site2Tag)) {
                return true;
            } else if (addrBookItem.getSiteNames().size() > 2
                    && !addrBookItem.getSiteNames().get(2).equals(site3Tag)) {
                return true;
            }
        }
        // Reached when no check found a difference, including add mode with every field at its
        // default.
        return false;
    }

    /**
     * Validates the fields and returns a contact object with valid data
     * @return addressbook object - single call contact or group call contact
     */
    private AddressBookItem validateFields() {
        // Each check shows its own toast and returns null; address book changes made before a
        // later check fails, such as speed-dial flags and appended site entries, stay in place,
        // and the save listener then calls syncSpeedDialAvailability.
        AddressBook addressBook =
                ((HDVCAssistantApplication)getApplicationContext()).getAddressBook();
        // Create copy of actual entry to be modified
        AddressBookItem addressBookItem = new AddressBookItem(addrBookItem);

        // Counts existing entries of the contact's type; in edit mode the edited entry is already
        // among them, in add mode one is added for the new entry, and each site entry created
        // later adds one more. E.g. with 9 entries and a limit of 10, a new single-site contact
        // gives 10 and passes, while a two-site group needing one new site entry reaches 11 and is
        // refused.
        int totalCurrentEntries =
                addressBook.getAddressesByType(addressBookItem.getContactType()).size();
        if (INTENT_PARAM_ADDRESS_BOOK_ADD_ACTIVITY_MODE.equals(
                getIntent().getStringExtra(
                        INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_MODE))) {
            totalCurrentEntries++;      // This is used to estimate the total size later
            // Proceed only when it is within limits. Below are the conditions:
            // 1. unit contacts total is <= limit, and contact to add is a unit contact
            // 2. personal contacts total is <= limit, and contact to add is a personal contact
            if ((totalCurrentEntries > AddressBook.MAX_UNIT_CONTACTS
                    && addressBookItem.getContactType().equals(ContactType.UNIT))
                || (totalCurrentEntries > AddressBook.MAX_PERSONAL_CONTACTS
                    && addressBookItem.getContactType().equals(ContactType.PERSONAL))) {
                Toast.makeText(this,
                        R.string.message_exceeded_contacts_limit,
                        Toast.LENGTH_SHORT).show();
                return null;
            }
        }

        String groupName = ((EditText)findViewById(R.id.groupsite_name)).getText().toString();
        // EditText text converted with toString is non-null, so the empty test is what rejects a
        // blank name; a name of only spaces passes.
        if (groupName == null || groupName.isEmpty()) {
            Toast.makeText(this,
                           R.string.message_invalid_group_name,
                           Toast.LENGTH_SHORT).show();
            return null;
        }
        addressBookItem.setGroupName(groupName);

        String strSpeedDial = ((EditText)findViewById(R.id.speed_dial)).getText().toString();
        if (strSpeedDial == null || strSpeedDial.isEmpty()) {
            Toast.makeText(this,
                    R.string.message_speed_dial_not_specified,
                    Toast.LENGTH_SHORT).show();
            return null;
        }
        int speedDial = Integer.parseInt(strSpeedDial);
        // The valid range is 1 to the type's maximum contact count, so the add-mode suggestion 0
        // (no free number) fails here.
        if (speedDial < 1
                || (addressBookItem.getContactType().equals(ContactType.PERSONAL)
                      && speedDial > AddressBook.MAX_PERSONAL_CONTACTS)
                || (addressBookItem.getContactType().equals(ContactType.UNIT)
                      && speedDial > AddressBook.MAX_UNIT_CONTACTS)) {
            Toast.makeText(this,
                    R.string.message_speed_dial_out_of_range,
                    Toast.LENGTH_SHORT).show();
            return null;
        }

        // Add mode rejects any number already used for this type; edit mode checks only when the
        // number was changed, so keeping the entry's own number is allowed.
        if (INTENT_PARAM_ADDRESS_BOOK_ADD_ACTIVITY_MODE.equals(
                getIntent().getStringExtra(
                        INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_MODE))
          && addressBook.isSpeedDialUsed(addressBookItem.getContactType(), speedDial) == true) {
            Toast.makeText(this,
                    R.string.message_address_book_item_already_exists,
                    Toast.LENGTH_SHORT).show();
            return null;
        } else if (INTENT_PARAM_ADDRESS_BOOK_EDIT_ACTIVITY_MODE.equals(
                getIntent().getStringExtra(
                        INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_MODE))
                 && speedDial != addrBookItem.getSpeedDial()
                 && addressBook.isSpeedDialUsed(addressBookItem.getContactType(), speedDial)
                 == true) {  // If edit mode and speed dial has been changed, verify
            Toast.makeText(this,
                    R.string.message_address_book_item_already_exists,
                    Toast.LENGTH_SHORT).show();
            return null;
        }

        // Set the new speed dial - ok now to set the previous used speed dial now as unused
        addressBook.setSpeedDialUsed(addressBookItem.getContactType(),
                addressBookItem.getSpeedDial(), false);
        // The copy's old number is released before the new one is marked: with an unchanged
        // number, e.g. 5, releasing and then marking leaves 5 used, whereas the reverse order
        // would leave it free. In add mode the released number is whatever speed dial the intent
        // item carried.
        addressBookItem.setSpeedDial(speedDial);
        // Set speed dial value specified in this dialog to used
        addressBook.setSpeedDialUsed(addressBookItem.getContactType(),
                addressBookItem.getSpeedDial(), true);
        // The switch value is stored for single sites and groups alike; in group modes the radio
        // listeners have unchecked and disabled it.
        boolean isH323Call = ((Switch)findViewById(R.id.call_type)).isChecked();
        addressBookItem.setH323Call(isH323Call);
        List<AddressBookItem> siteLinks = new ArrayList<AddressBookItem>();
        String singleSiteAddress =
                ((EditText)findViewById(R.id.single_site_address)).getText().toString();
        String site1Address = ((EditText)findViewById(R.id.site_1_text)).getText().toString();
        String site2Address = ((EditText)findViewById(R.id.site_2_text)).getText().toString();
        String site3Address = ((EditText)findViewById(R.id.site_3_text)).getText().toString();
        // If no radio is checked, no case matches, and siteCount stays 1, taking the single-site
        // path below without the address validation.
        int siteCount = 1;
        switch (((RadioGroup)findViewById(R.id.multipoint)).getCheckedRadioButtonId()) {
            case R.id.no_multipoint:
                siteCount = 1;  // Single-site
                // Single-site addresses are checked by CallAddressValidator for the protocol the
                // switch selects.
                if (!CallAddressValidator.validate(
                        (isH323Call) ? CallSessionType.H323 : CallSessionType.SIP,
                                    singleSiteAddress)) {
                   Toast.makeText(this, R.string.message_invalid_address, Toast.LENGTH_SHORT).show();
                   return null;
                }
                break;
            case R.id.twosite_multipoint:
                siteCount = 2;
                // Group modes check only that each needed site text is non-empty here; the
                // duplicate test and the lookups follow.
                if (site1Address.isEmpty() || site2Address.isEmpty()) {
                     Toast.makeText(this,
                           R.string.message_invalid_address_need_two_sites,
                           Toast.LENGTH_SHORT).show();
                     return null;
                }
                break;
            case R.id.threesite_multipoint:
                siteCount = 3;
                if (site1Address.isEmpty() || site2Address.isEmpty() || site3Address.isEmpty()) {
                    Toast.makeText(this,
                          R.string.message_invalid_address_need_three_sites,
                          Toast.LENGTH_SHORT).show();
                    return null;
                }
                break;
        }
        // For groups, identical site texts are refused before any entry is looked up or created,
        // e.g. sites "a", "b", "a" in three-site mode fail because site 1 equals site 3.
        if (siteCount == 1) {
            addressBookItem.setAddress(singleSiteAddress);
        } else if ((siteCount == 2 && site1Address.equals(site2Address))
                  || (siteCount == 3 &&
                   (site1Address.equals(site2Address)
                   || site2Address.equals(site3Address)
                   || site1Address.equals(site3Address)))) {
            Toast.makeText(this, R.string.message_identical_site_addresses, Toast.LENGTH_SHORT).show();
            return null;
        } else {
            // Site 1 resolution: a picked tag of the same contact type is linked as is. Without a
            // tag, an entry of this type with the same single-site address and protocol is
            // searched; if none exists, a new entry is created, named after the address, given the
            // next free speed dial and appended to the address book. Sites 2 and 3 repeat these
            // steps.
            AddressBookItem preSelectedItem1 =
                        (AddressBookItem)((EditText)(findViewById(R.id.site_1_text))).getTag();
            if (preSelectedItem1 == null) {
                preSelectedItem1 =
                   addressBook.findBySingleSiteAddress(addressBookItem.getContactType(),
                                                       site1Address, isH323Call);
                if (preSelectedItem1 == null) {
                    // Each new site entry counts toward the type's limit before it is created.
                    totalCurrentEntries++;

                    if ((totalCurrentEntries > AddressBook.MAX_UNIT_CONTACTS
                        && addressBookItem.getContactType().equals(ContactType.UNIT))
                       || (totalCurrentEntries > AddressBook.MAX_PERSONAL_CONTACTS
                        && addressBookItem.getContactType().equals(ContactType.PERSONAL))) {
                        Toast.makeText(this,
                                R.string.message_exceeded_contacts_limit,
                                Toast.LENGTH_SHORT).show();
                        return null;
                    }

                    List<String> newItemAddress = new ArrayList<String>();
                    newItemAddress.add(site1Address);
                    // createNewEntryFromSiteAddress builds the entry from a one-element address
                    // list; its type, name and speed dial are set right after.
                    preSelectedItem1 = AddressBook.createNewEntryFromSiteAddress(newItemAddress,
                                                                                 isH323Call);

                    preSelectedItem1.setContactType(addressBookItem.getContactType());
                    preSelectedItem1.setGroupName(site1Address);
                    // The new entry takes the next free number, which is then marked used, so a
                    // following site gets a different one.
                    preSelectedItem1.setSpeedDial(
                            addressBook.getNextAvailableSpeedDial(
                                    preSelectedItem1.getContactType()));
                    addressBook.setSpeedDialUsed(addressBookItem.getContactType(),
                                                 preSelectedItem1.getSpeedDial(), true);
                    // Appended straight to the shared list, even though a later site may still
                    // fail validation.
                    addressBook.getAllAddresses().add(preSelectedItem1);
                }
            } else if (!preSelectedItem1.getContactType().equals(addressBookItem.getContactType())) {
                Toast.makeText(this,
                       R.string.message_incompatible_contact_type,
                       Toast.LENGTH_SHORT).show();

                // Counts as one more entry and is checked against the same limit as a newly
                // created site.
                totalCurrentEntries++;

                // Proceed only when it is within limits. Below are the conditions:
                // 1. unit contacts total is <= limit, and contact to add is a unit contact
                // 2. personal contacts total is <= limit, and contact to add is a personal contact
                if ((totalCurrentEntries > AddressBook.MAX_UNIT_CONTACTS
                    && addressBookItem.getContactType().equals(ContactType.UNIT))
                   || (totalCurrentEntries > AddressBook.MAX_PERSONAL_CONTACTS
                    && addressBookItem.getContactType().equals(ContactType.PERSONAL))) {
                    Toast.makeText(this,
                           R.string.message_exceeded_contacts_limit,
                           Toast.LENGTH_SHORT).show();
                    return null;
                }

                // Incompatible contact type found, to be added as a separate item...
                preSelectedItem1.setContactId(-1);
                // The picked object itself is changed: contact id reset to -1, type switched and a
                // fresh speed dial marked used; its address and group name stay as they were.
                preSelectedItem1.setContactType(addressBookItem.getContactType());
                preSelectedItem1.setSpeedDial(
                             addressBook.getNextAvailableSpeedDial(
                                         addressBookItem.getContactType()));
                addressBook.setSpeedDialUsed(addressBookItem.getContactType(),
                                             preSelectedItem1.getSpeedDial(), true);
                addressBook.getAllAddresses().add(preSelectedItem1);
            }
            // The resolved entry becomes the group's first site link; links keep slot order.
            siteLinks.add(preSelectedItem1);

            AddressBookItem preSelectedItem2 =
                       (AddressBookItem)((EditText)(findViewById(R.id.site_2_text))).getTag();
            // Site 2 goes through the same tag, lookup, create and type-conversion steps as site
            // 1.
            if (preSelectedItem2 == null) {
                preSelectedItem2 =
                    addressBook.findBySingleSiteAddress(addressBookItem.getContactType(),
                                                        site2Address, isH323Call);
                if (preSelectedItem2 == null) {
                    totalCurrentEntries++;

                    // Proceed only when it is within limits. Below are the conditions:
                    // 1. unit contacts total is <= limit, and contact to add is a unit contact
                    // 2. personal contacts total is <= limit, and contact to add is a personal contact
                    if ((totalCurrentEntries > AddressBook.MAX_UNIT_CONTACTS
                        && addressBookItem.getContactType().equals(ContactType.UNIT))
                     || (totalCurrentEntries > AddressBook.MAX_PERSONAL_CONTACTS
                        && addressBookItem.getContactType().equals(ContactType.PERSONAL))) {
                        Toast.makeText(this,
                                R.string.message_exceeded_contacts_limit,
                                Toast.LENGTH_SHORT).show();
                        return null;
                    }

                    List<String> newItemAddress = new ArrayList<String>();
                    newItemAddress.add(site2Address);
                    preSelectedItem2 = AddressBook.createNewEntryFromSiteAddress(newItemAddress,
                                                                                 isH323Call);
                    preSelectedItem2.setContactType(addressBookItem.getContactType());
                    preSelectedItem2.setGroupName(site2Address);
                    preSelectedItem2.setSpeedDial(
                            addressBook.getNextAvailableSpeedDial(
                                    preSelectedItem2.getContactType()));
                    addressBook.setSpeedDialUsed(addressBookItem.getContactType(),
                                                 preSelectedItem2.getSpeedDial(), true);
                    addressBook.getAllAddresses().add(preSelectedItem2);
                }
            } else if (!preSelectedItem2.getContactType().equals(addressBookItem.getContactType())) {
                Toast.makeText(this,
                          R.string.message_incompatible_contact_type,
                          Toast.LENGTH_SHORT).show();

                totalCurrentEntries++;

                // Proceed only when it is within limits. Below are the conditions:
                // 1. unit contacts total is <= limit, and contact to add is a unit contact
                // 2. personal contacts total is <= limit, and contact to add is a personal contact
                if ((totalCurrentEntries > AddressBook.MAX_UNIT_CONTACTS
                    && addressBookItem.getContactType().equals(ContactType.UNIT))
                 || (totalCurrentEntries > AddressBook.MAX_PERSONAL_CONTACTS
                    && addressBookItem.getContactType().equals(ContactType.PERSONAL))) {
                    Toast.makeText(this,
                           R.string.message_exceeded_contacts_limit,
                           Toast.LENGTH_SHORT).show();
                    return null;
                }

                // Incompatible contact type found, to be added as a separate item...
                preSelectedItem2.setContactId(-1);
                preSelectedItem2.setContactType(addressBookItem.getContactType());
                preSelectedItem2.setSpeedDial(
                            addressBook.getNextAvailableSpeedDial(
                                    addressBookItem.getContactType()));
                addressBook.setSpeedDialUsed(addressBookItem.getContactType(),
                                             preSelectedItem2.getSpeedDial(), true);
                addressBook.getAllAddresses().add(preSelectedItem2);
            }

            // Site 2 is linked whenever the group branch gets this far, since both group modes
            // need it.
            siteLinks.add(preSelectedItem2);

            // Site 3 is linked only when its text is non-empty; in two-site mode the radio
            // listener has cleared it, so only two links result.
            if (!site3Address.isEmpty()) {
                AddressBookItem preSelectedItem3 =
                            (AddressBookItem)((EditText)(findViewById(R.id.site_3_text))).getTag();
                if (preSelectedItem3 == null) {
                    preSelectedItem3 =
                        addressBook.findBySingleSiteAddress(addressBookItem.getContactType(),
                                                            site3Address, isH323Call);
                    if (preSelectedItem3 == null) {
                        totalCurrentEntries++;

                        // Proceed only when it is within limits. Below are the conditions:
                        // 1. unit contacts total is <= limit, and contact to add is a unit contact
                        // 2. personal contacts total is <= limit, and contact to add is a personal contact
                        if ((totalCurrentEntries > AddressBook.MAX_UNIT_CONTACTS
                            && addressBookItem.getContactType().equals(ContactType.UNIT))
                         || (totalCurrentEntries > AddressBook.MAX_PERSONAL_CONTACTS
                            && addressBookItem.getContactType().equals(ContactType.PERSONAL))) {
                            Toast.makeText(this,
                                    R.string.message_exceeded_contacts_limit,
                                    Toast.LENGTH_SHORT).show();
                            return null;
                        }

                        List<String> newItemAddress = new ArrayList<String>();
                        newItemAddress.add(site3Address);
                        preSelectedItem3 = AddressBook.createNewEntryFromSiteAddress(newItemAddress,
                                                                                     isH323Call);
                        preSelectedItem3.setContactType(addressBookItem.getContactType());
                        preSelectedItem3.setGroupName(site3Address);
                        preSelectedItem3.setSpeedDial(
                                addressBook.getNextAvailableSpeedDial(
                                        preSelectedItem3.getContactType()));
                        addressBook.setSpeedDialUsed(addressBookItem.getContactType(),
                                                     preSelectedItem3.getSpeedDial(), true);
                        addressBook.getAllAddresses().add(preSelectedItem3);
                    }
                } else if (!preSelectedItem3.getContactType().equals(
                        addressBookItem.getContactType())) {
                    Toast.makeText(this,
                              R.string.message_incompatible_contact_type,
                              Toast.LENGTH_SHORT).show();

                    totalCurrentEntries++;

                    // Proceed only when it is within limits. Below are the conditions:
                    // 1. unit contacts total is <= limit, and contact to add is a unit contact
                    // 2. personal contacts total is <= limit, and contact to add is a personal contact
                    if ((totalCurrentEntries > AddressBook.MAX_UNIT_CONTACTS
                        && addressBookItem.getContactType().equals(ContactType.UNIT))
                     || (totalCurrentEntries > AddressBook.MAX_PERSONAL_CONTACTS
                        && addressBookItem.getContactType().equals(ContactType.PERSONAL))) {
                        Toast.makeText(this,
                               R.string.message_exceeded_contacts_limit,
                               Toast.LENGTH_SHORT).show();
                        return null;
                    }

                    // Incompatible contact type found, to be added as a separate item...
                    preSelectedItem3.setContactId(-1);
                    preSelectedItem3.setContactType(addressBookItem.getContactType());
                    preSelectedItem3.setSpeedDial(
                            addressBook.getNextAvailableSpeedDial(addressBookItem.getContactType()));
                    addressBook.setSpeedDialUsed(addressBookItem.getContactType(),
                                                 preSelectedItem3.getSpeedDial(), true);
                    addressBook.getAllAddresses().add(preSelectedItem3);
                }
                siteLinks.add(preSelectedItem3);
            }
            // The link list replaces the copy's sites; the copy's address is not set in this
            // branch and keeps the copied value.
            addressBookItem.setSiteNames(siteLinks);
        }

        // The save listener stores or uploads the returned copy; for a single site its site list
        // is left as copied from the opened item.
        return addressBookItem;
    }
}
