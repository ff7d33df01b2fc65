/*
 * Shows one call history record passed in the launching intent: date, time, duration, setting
 * name, call type and one inflated block per party. onCreate reads the record and closes the
 * screen if it is missing. onResume hands it to the application's call history manager and then
 * redraws every view from it, so the screen is rebuilt on each return. onCall redials all parties
 * by their simple addresses. onAdd builds an address book item from their full addresses, checks
 * the chosen contact type's limit and opens the add-contact screen.
 */
package com.ixnenor.panasonic.hdvcassistant;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnenor.panasonic.hdvcassistant.model.AddressBook;
import com.ixnenor.panasonic.hdvcassistant.model.AddressBookItem;
import com.ixnenor.panasonic.hdvcassistant.model.CallHistory;
import com.ixnenor.panasonic.hdvcassistant.model.CallResultType;
import com.ixnenor.panasonic.hdvcassistant.model.CallSessionType;
import com.ixnenor.panasonic.hdvcassistant.model.ContactType;
import com.ixnenor.panasonic.hdvcassistant.view.ContactTypeDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CallHistoryDetailActivity extends BaseActivity {

    /**
     * Extra key under which the launcher puts the parcelable CallHistory that onCreate reads.
     */
    public static final String INTENT_PARAM_CALL_HISTORY = "CALL_HISTORY";
    /**
     * Record being shown; stays null when the extra is absent, and the other handlers check for
     * that before use.
     */
    private CallHistory callHistory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_history_detail);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        // getExtras() assumes the intent carries a bundle; the record itself may still come back
        // null.
        callHistory = intent.getExtras().getParcelable(INTENT_PARAM_CALL_HISTORY);
        // Without a record nothing can be shown, so the user gets a short message and the activity
        // closes.
        if(null == callHistory) {
            Toast.makeText(this, getString(R.string.message_failed_to_get_call_history), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guards the case where onCreate found no record.
        if(null != callHistory) {
            HDVCAssistantApplication app = (HDVCAssistantApplication) getApplication();
            // The manager is given the record before the redraw, so the view is filled from the
            // record as it stands after that call.
            app.getCallHistoryManager().updateCallHistoryInfo(callHistory);
            updateDetailView(callHistory);
        }
    }

    /**
     * Click handler that calls the same parties again; it does nothing when no record was loaded.
     */
    public void onCall(View view) {
        if(null == callHistory) {
            return;
        }
        List<String> addresses = new ArrayList<>();
        for(CallHistory.PartyInfo party : callHistory.getParty()) {
            addresses.add(party.getSimpleAddress());
        }
        // Every party's simple address goes into one call; the flag is true only for H323
        // sessions.
        makeCall(addresses, callHistory.getCallType() == CallSessionType.H323, null);
    }

    /**
     * Click handler that starts adding the call's parties as a new contact after the user picks
     * unit or personal type in a dialog; it does nothing without a record.
     */
    public void onAdd(View view) {
        if(null == callHistory) {
            return;
        }
        List<String> addresses = new ArrayList<>();
        for(CallHistory.PartyInfo party : callHistory.getParty()) {
            // Full addresses are used here, unlike onCall, which uses the simple form.
            addresses.add(party.getAddress());
        }
        // The item and intent are built once and shared by both dialog callbacks, which only set
        // the contact type and attach the item before starting the edit screen in add mode.
        final AddressBookItem newAddressBookItem = AddressBook.createNewEntryFromSiteAddress(addresses, callHistory.getCallType().equals(CallSessionType.H323));
        final Intent intent = new Intent(this, AddressBookEditAddContactActivity.class);
        intent.putExtra("INTENT_ACTIVITY_EDITADD_MODE", "INTENT_ACTIVITY_ADD_MODE");
        ContactTypeDialog contactTypeDlg = new ContactTypeDialog(this) {
            @Override
            public void onUnitContactSelected() {
                AddressBook addressBook = ((HDVCAssistantApplication) CallHistoryDetailActivity.this.getApplication()).getAddressBook();
                // Counts existing unit contacts plus what the new item would add: one for a single
                // address, otherwise the address count plus one, e.g. three addresses add four.
                // Above MAX_UNIT_CONTACTS a toast is shown and the add screen is not opened.
                int count = addressBook.getAllByContactType(ContactType.UNIT).size();
                count += addresses.size() == 1 ? 1 : addresses.size() + 1;
                if(count > AddressBook.MAX_UNIT_CONTACTS) {
                    Toast.makeText(CallHistoryDetailActivity.this, R.string.message_exceeded_contacts_limit, Toast.LENGTH_SHORT).show();
                }
                else {
                    newAddressBookItem.setContactType(ContactType.UNIT);
                    intent.putExtra("INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_DATA", newAddressBookItem);
                    CallHistoryDetailActivity.this.startActivity(intent);
                }
            }

            @Override
            public void onPersonalContactSelected() {
                AddressBook addressBook = ((HDVCAssistantApplication) CallHistoryDetailActivity.this.getApplication()).getAddressBook();
                // Same counting as the unit branch, checked against MAX_PERSONAL_CONTACTS instead.
                int count = addressBook.getAllByContactType(ContactType.PERSONAL).size();
                count += addresses.size() == 1 ? 1 : addresses.size() + 1;
                if(count > AddressBook.MAX_PERSONAL_CONTACTS) {
                    Toast.makeText(CallHistoryDetailActivity.this, R.string.message_exceeded_contacts_limit, Toast.LENGTH_SHORT).show();
                } else {
                    newAddressBookItem.setContactType(ContactType.PERSONAL);
                    intent.putExtra("INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_DATA", newAddressBookItem);
                    CallHistoryDetailActivity.this.startActivity(intent);
                }
            }
        };
        contactTypeDlg.show();
    }

    /**
     * Fills every detail field from the given record; it runs on each resume, so each step
     * overwrites what the previous call left.
     */
    @SuppressLint("SimpleDateFormat")
    public void updateDetailView(CallHistory callHistory) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
        TextView dateText = (TextView) findViewById(R.id.text_detail_date);
        dateText.setText(dateFormatter.format(callHistory.getDate()));

        // Twelve-hour clock with an AM/PM marker, taken from the same date as the day field above.
        SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm a");
        TextView timeText = (TextView) findViewById(R.id.text_detail_time);
        timeText.setText(timeFormatter.format(callHistory.getDate()));

        // Duration is shown only when at least one party ended SUCCESSFUL; otherwise a dashed
        // placeholder replaces it.
        boolean callSuccess = false;
        for(CallHistory.PartyInfo party : callHistory.getParty()) {
            if(party.getCallResult() == CallResultType.SUCCESSFUL) {
                callSuccess = true;
            }
        }

        TextView durationText = (TextView) findViewById(R.id.text_detail_duration);
        if(callSuccess) {
            durationText.setText(convertDuration(callHistory.getDuration()));
        } else {
            durationText.setText("--:--:--");
        }

        TextView contactNameText = (TextView) findViewById(R.id.text_detail_contact_name);
        String settingName = callHistory.getSettingName();
        // An empty setting name shows the unknown string instead.
        if(settingName.isEmpty()) {
            contactNameText.setText(R.string.unknown);
        } else {
            contactNameText.setText(settingName);
        }

        TextView callTypeText = (TextView)findViewById(R.id.text_call_type);
        // Call types other than SIP and H323 leave the text as the layout or an earlier redraw set
        // it.
        if(callHistory.getCallType() == CallSessionType.SIP) {
            callTypeText.setText(R.string.sip);
        } else if(callHistory.getCallType() == CallSessionType.H323) {
            callTypeText.setText(R.string.h323);
        }

        Button addButton = (Button) findViewById(R.id.button_detail_add);
        ContactType contactType = callHistory.getContactType();
        // The add button is only shown for calls whose contact type is UNREGISTERED, so already
        // known contacts cannot be added again.
        if(contactType != ContactType.UNREGISTERED) {
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.VISIBLE);
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_detail);
        // Clears party blocks from an earlier redraw so that resuming does not stack duplicates.
        layout.removeAllViewsInLayout();
        LayoutInflater inflater = getLayoutInflater();
        CallHistory.PartyInfo[] parties = callHistory.getParty();
        for(int index=0; index<parties.length; index++) {
            // Inflated with attachToRoot false so layout params come from the parent, and added by
            // hand after it is filled.
            View partyView = inflater.inflate(R.layout.call_history_party_detail, layout, false);
            TextView partyNumberText = (TextView)partyView.findViewById(R.id.text_detail_party_number);
            // The first party in the array is labelled "2nd Party"; from the fourth party on, the
            // label keeps the text from the party layout.
            switch(index) {
                case 0:
                    partyNumberText.setText("2nd Party");
                    break;
                case 1:
                    partyNumberText.setText("3rd Party");
                    break;
                case 2:
                    partyNumberText.setText("4th Party");
                    break;
                default:
                    break;
            }
            updatePartyDetailView(partyView, parties[index]);
            layout.addView(partyView);
        }
    }

    /**
     * Fills one inflated party block; name and product fields with empty values show the unknown
     * string.
     */
    public void updatePartyDetailView(View partyView, CallHistory.PartyInfo party) {
        TextView contactTypeText = (TextView) partyView.findViewById(R.id.text_detail_contact_type);
        contactTypeText.setText(party.getContactType().toString());

        TextView siteNameText = (TextView) partyView.findViewById(R.id.text_detail_site_name);
        String siteName = party.getDisplayName();
        if(siteName.isEmpty()) {
            siteNameText.setText(R.string.unknown);
        } else {
            siteNameText.setText(siteName);
        }

        TextView deviceTypeText = (TextView) partyView.findViewById(R.id.text_detail_device_type);
        String deviceModel = party.getProductName();
        if(deviceModel.isEmpty()) {
            deviceTypeText.setText(R.string.unknown);
        } else {
            deviceTypeText.setText(party.getProductName());
        }

        TextView siteAddressText = (TextView) partyView.findViewById(R.id.text_detail_address);
        siteAddressText.setText(party.getSimpleAddress());

        TextView bandwidthText = (TextView) partyView.findViewById(R.id.text_detail_bandwidth);
        // Rate is divided by 1000 and shown with one decimal, e.g. 1536 gives "1.5 Mbps"; zero or
        // less shows a placeholder.
        int bandWidthSize = party.getIpRate();
        if(bandWidthSize > 0) {
            bandwidthText.setText(String.format("%.1f", bandWidthSize / 1000.0f) + " Mbps");
        }
        else {
            bandwidthText.setText("-- Mbps");
        }

        TextView callResultText = (TextView) partyView.findViewById(R.id.text_detail_call_result);
        callResultText.setText(party.getCallResult().toString());

        ImageView callResultImage = (ImageView) partyView.findViewById(R.id.image_detail_call_result);
        // Only SUCCESSFUL and FAILED set an icon; any other result keeps the image from the
        // layout.
        if(party.getCallResult() == CallResultType.SUCCESSFUL) {
            callResultImage.setImageResource(R.drawable.ic_successful);
        } else if(party.getCallResult() == CallResultType.FAILED) {
            callResultImage.setImageResource(R.drawable.ic_failed);
        }
    }

    /**
     * Formats a count of seconds as hh:mm:ss; e.g. 3725 gives 5 seconds, 62 minutes mod 60 = 2,
     * and 1 hour, so "01:02:05". Hours are not wrapped, so 90000 gives "25:00:00".
     */
    public static String convertDuration(int duration) {
        int sec = duration % 60;
        int min = (duration / 60) % 60;
        int hour = (duration / 60) / 60;
        return String.format("%02d:%02d:%02d", hour, min, sec);
    }
}
