/*
 * Builds and controls the modal dialog shown for an incoming call, with answer and end buttons
 * that send requests to the unit through AsyncCgi. The constructor inflates the body and adds the
 * buttons. create() builds one AlertDialog and attaches show and dismiss listeners, and
 * updateCallDetails fills the caller icon and name from the address book. Showing the dialog
 * styles and wires the buttons and starts the default ringtone, and dismissing it stops the
 * ringtone. The two listeners share the isShown flag and the ringtone, and the call session id and
 * incoming call type come from the application's SystemState.
 */
package com.ixnenor.panasonic.hdvcassistant.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnenor.panasonic.hdvcassistant.HDVCAssistantApplication;
import com.ixnenor.panasonic.hdvcassistant.R;
import com.ixnenor.panasonic.hdvcassistant.cgi.AsyncCgi;
import com.ixnenor.panasonic.hdvcassistant.model.AddressBookItem;
import com.ixnenor.panasonic.hdvcassistant.model.CallSessionType;
import com.ixnenor.panasonic.hdvcassistant.model.CommunicationStateType;
import com.ixnenor.panasonic.hdvcassistant.model.ContactType;
import com.ixnenor.panasonic.hdvcassistant.model.IncomingCallType;
import com.ixnenor.panasonic.hdvcassistant.model.SystemState;

import java.util.List;
import java.util.Map;

public class IncomingCallDialog extends AlertDialog.Builder {
    /**
     * The inflated body, kept so updateCallDetails and the answer callback can reach its views
     * after the dialog exists.
     */
    private View dialogBody = null;
    /**
     * Set by the show listener and cleared by the dismiss listener, so it follows the real dialog
     * state rather than calls to show().
     */
    private boolean isShown = false;
    /**
     * The single AlertDialog this builder produces; create() reuses it once built, and dismiss()
     * does nothing while it is null.
     */
    private AlertDialog alertDlg = null;
    /**
     * Ringtone started on show, held so the dismiss listener can stop it, then cleared.
     */
    private Ringtone incomingRingTone = null;

    public IncomingCallDialog(Context context) {
        super(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));

        // Not cancelable, so the back key cannot close the dialog; it closes through dismiss().
        setCancelable(false);

        setTitle(R.string.title_incomingcall_dialog);
        dialogBody = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.incoming_call_dialog, null);
        setView(dialogBody);

        SystemState sysState = ((HDVCAssistantApplication)getContext().getApplicationContext()).getSysState();
        // The negative button becomes the answer button, so it is added only when calls are not
        // answered automatically. The positive button becomes the end button and is added in every
        // case.
        if (!sysState.getIncomingCallType().equals(IncomingCallType.AUTO)) {
            // The label is a single space because the button's look comes from a background
            // drawable set in the show listener. That listener also replaces this empty click
            // handler.
            setNegativeButton(" ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        setPositiveButton(" ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    @Override
    public AlertDialog create() {
        // Caching the dialog makes repeated create() calls return the same instance, so dismiss()
        // and the listeners act on that one dialog.
        if (alertDlg == null) {
            alertDlg = super.create();
        }
        // The listeners are attached again on each create() call, each replacing the one set
        // before.
        alertDlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dlgIf) {
                // Buttons exist only after show, hence the setup here; with automatic answering
                // btnStart stays hidden, because no negative button was added.
                final Button btnStart = alertDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                final Button btnEnd = alertDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                btnStart.setBackgroundResource(R.drawable.btn_incoming_start_state);
                ((LinearLayout.LayoutParams)btnStart.getLayoutParams()).setMargins(7, -1, 7, 7);
                // Setting a click listener directly on the button replaces AlertDialog's own
                // handler, so a tap no longer closes the dialog and it stays open while the
                // request runs.
                btnStart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vw) {
                        new AsyncCgi<Map<String, String>>(getContext()) {
                            @Override
                            protected void onPreExecute() {
                                // Both buttons are disabled before the request so a second tap
                                // cannot send another answer or end request; a failed request
                                // enables them again.
                                btnStart.setEnabled(false);
                                btnEnd.setEnabled(false);
                                super.onPreExecute();
                            }

                            @Override
                            protected Map<String, String> doInBackground(Void... arg0) {
                                SystemState sysState = ((HDVCAssistantApplication)IncomingCallDialog.this.getContext().getApplicationContext()).getSysState();
                                // Integer.decode accepts decimal, hex with 0x or # and octal with
                                // a leading 0, so a session id of "0x1A" is sent as 26 and "010"
                                // as 8.
                                return getCgiCall().connectionResponse(Integer.decode(sysState.getConferenceInfo().getCallSessionType().getCallSessionId()));
                            }

                            @Override
                            protected void onPostExecute(Map<String, String> result) {
                                super.onPostExecute(result);

                                // A cmdret of "0" counts as success: the call text is shown and
                                // both buttons stay disabled. Otherwise both are enabled again so
                                // the user can retry.
                                if (result != null && result.containsKey("cmdret") && result.get("cmdret").equals("0")) {
                                    TextView txtView = (TextView)dialogBody.findViewById(R.id.incoming_call_text);
                                    txtView.setVisibility(View.VISIBLE);
                                } else {
                                    btnStart.setEnabled(true);
                                    btnEnd.setEnabled(true);
                                }
                            }
                        }.execute();
                    }
                });
                btnEnd.setBackgroundResource(R.drawable.btn_incoming_end_state);
                ((LinearLayout.LayoutParams)btnEnd.getLayoutParams()).setMargins(7, -1, 7, 7);
                // The end button sends a disconnection request for the current session. On success
                // it only resets the shared communication state to NON_COMMUNICATION, and this
                // handler does not close the dialog.
                btnEnd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vw) {
                        new AsyncCgi<Map<String, String>>(getContext()) {
                            @Override
                            protected void onPreExecute() {
                                btnStart.setEnabled(false);
                                btnEnd.setEnabled(false);
                                super.onPreExecute();
                            }

                            @Override
                            protected Map<String, String> doInBackground(Void... arg0) {
                                SystemState sysState = ((HDVCAssistantApplication)IncomingCallDialog.this.getContext().getApplicationContext()).getSysState();
                                return getCgiCall().disconnectionRequest(Integer.decode(sysState.getConferenceInfo().getCallSessionType().getCallSessionId()));
                            }

                            @Override
                            protected void onPostExecute(Map<String, String> result) {
                                super.onPostExecute(result);

                                if (result != null && result.containsKey("cmdret") && result.get("cmdret").equals("0")) {
                                    SystemState sysState = ((HDVCAssistantApplication)IncomingCallDialog.this.getContext().getApplicationContext()).getSysState();
                                    sysState.getConferenceInfo().setCommunicationStateType(CommunicationStateType.NON_COMMUNICATION);
                                } else {
                                    btnStart.setEnabled(true);
                                    btnEnd.setEnabled(true);
                                }
                            }
                        }.execute();
                    }
                });

                SystemState sysState = ((HDVCAssistantApplication)getContext().getApplicationContext()).getSysState();
                if (sysState.getIncomingCallType().equals(IncomingCallType.AUTO)) {
                    // If the system was setup as auto-reponse for incoming call, then show the endcall button
                    btnEnd.setBackgroundResource(R.drawable.btn_outgoing_end_state);
                }

                // Playing the incoming ring tone
                Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE);
                // With no default ringtone configured the URI is null and the dialog shows without
                // sound.
                if (ringtoneUri != null) {
                    incomingRingTone = RingtoneManager.getRingtone(getContext(), ringtoneUri);
                    incomingRingTone.play();
                }

                isShown = true;
            }
        });

        alertDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // Stopping here covers every way the dialog closes, including dismiss() from
                // outside, so the ringtone ends with the dialog.
                if (incomingRingTone != null) {
                    incomingRingTone.stop();
                    incomingRingTone = null;
                }
                isShown = false;
            }
        });

        return alertDlg;
    }

    public boolean isShown() {
        return this.isShown;
    }

    /**
     * Does nothing before create() has built the dialog.
     */
    public void dismiss() {
        if (alertDlg != null) {
            alertDlg.dismiss();
        }
    }

    /**
     * Does nothing for a null list. The boolean passed to the address book search says whether the
     * current session is H.323.
     */
    public void updateCallDetails(List<String> siteAddresses) {
        if (siteAddresses != null) {
            SystemState sysState = ((HDVCAssistantApplication)getContext().getApplicationContext()).getSysState();
            
            AddressBookItem searchResult = ((HDVCAssistantApplication)getContext().getApplicationContext()).
                    getAddressBook().searchAddressBook(siteAddresses, sysState.getConferenceInfo().getCallSessionType().equals(CallSessionType.H323));
            if (searchResult == null) {
                // Unregistered site name
                String caller = "";
                // An unmatched caller is shown as its addresses joined by ", " with any "sip:"
                // removed. For example "sip:a@host" and "b@host" give "a@host, b@host, ", and the
                // next line cuts the trailing separator.
                for (String address : siteAddresses) {
                    caller += address.replace("sip:", "") + ", ";
                }
                caller = caller.substring(0, caller.length() - ", ".length());

                ImageView imgView = (ImageView)dialogBody.findViewById(R.id.contact_type);
                imgView.setImageResource(R.drawable.incoming_unregistered_contact);

                TextView txtView = (TextView)dialogBody.findViewById(R.id.contact_text);
                txtView.setText(caller);
            }
            else {
                // Registered site name
                ImageView imgView = (ImageView)dialogBody.findViewById(R.id.contact_type);
                // A registered caller shows a unit or personal icon by contact type, with the
                // group name as the label.
                if (searchResult.getContactType().equals(ContactType.UNIT)) {
                    // This is a unit contact
                    imgView.setImageResource(R.drawable.incoming_unit_contact);
                }
                else {
                    // This is a personal contact
                    imgView.setImageResource(R.drawable.incoming_personal_contact);
                }

                TextView txtView = (TextView)dialogBody.findViewById(R.id.contact_text);
                txtView.setText(searchResult.getGroupName());
            }

            TextView txtView = (TextView)dialogBody.findViewById(R.id.contact_text);
            // Marking the label selected lets a TextView run a marquee if its layout enables one;
            // this applies after both branches.
            txtView.setSelected(true);
        }
    }
};
