/*
 * Shows a modal list of three choices: unit contact, personal contact and cancel. An inner adapter
 * draws each row and handles its touches itself. Releasing a finger on the first or second row
 * calls the matching hook method, which does nothing here and is meant to be overridden, and any
 * release then dismisses the dialog. The adapter reads the label array that onCreate fills, so
 * onCreate must run before any row is drawn.
 */
package com.ixnenor.panasonic.hdvcassistant.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnenor.panasonic.hdvcassistant.R;

public class ContactTypeDialog extends Dialog {
    /**
     * Labels for the three rows in display order. Positions 0, 1 and 2 are also the switch cases
     * in the adapter and the touch handler, so reordering this array changes which hook a row
     * fires.
     */
    private String[] dialogItems = null;

    public ContactTypeDialog(Context context) {
        // The dialog is built on a Holo dialog theme wrapper, so getContext() returns that wrapper
        // rather than the caller's context.
        super(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.contact_type);
        // A touch outside the dialog does not close it; releasing a row is the way the dialog
        // closes itself.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.contact_type_dialog);

        dialogItems = new String[] {
            getContext().getResources().getString(R.string.unit_contact),
            getContext().getResources().getString(R.string.personal_contact),
            getContext().getResources().getString(R.string.cancel)
        };

        ListView list = (ListView)findViewById(R.id.contact_type);
        list.setAdapter(new ContactTypeDialogItemAdapter(getContext(), R.layout.contact_type_dialog_item, dialogItems));

        super.onCreate(savedInstanceState);
    }

    class ContactTypeDialogItemAdapter extends ArrayAdapter<String> {
        public ContactTypeDialogItemAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused, so each row
            // gets its own touch listener bound to its own view.
            final View vw = getLayoutInflater().inflate(R.layout.contact_type_dialog_item, parent, false);

            ImageView imgView = (ImageView)vw.findViewById(R.id.imgIcon);
            // Only the two contact rows get an icon; the cancel row at position 2 leaves the image
            // empty.
            switch (position) {
            case 0:
                imgView.setBackgroundResource(R.drawable.ct_unitcontact);
                break;
            case 1:
                imgView.setBackgroundResource(R.drawable.ct_personalcontact);
                break;
            default:
                break;
            }

            TextView txtView = (TextView)vw.findViewById(R.id.txtTitle);
            txtView.setText(dialogItems[position]);
            // The cancel row is styled as a centered 15 dip label, while the contact rows are
            // instead indented by 50 pixels of left padding.
            if (position == 2) {
                txtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                txtView.setGravity(Gravity.CENTER);
            }
            else {
                vw.setPadding(50, 0, 0, 0);
            }

            vw.setTag(Integer.valueOf(position));
            // Touches are handled here rather than through the ListView's item click. DOWN
            // highlights the row, UP clears the highlight and acts on the row's tag, and any other
            // action, such as a move, clears the highlight. Returning true consumes every event.
            vw.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent evt) {
                    if (evt.getAction() == MotionEvent.ACTION_UP) {
                        vw.setBackgroundResource(android.R.color.transparent);

                        // The tag holds the row position; position 2 (cancel) falls to default and
                        // only dismisses.
                        switch ((Integer)v.getTag()) {
                        case 0:
                            // Unit contact selection
                            onUnitContactSelected();
                            break;
                        case 1:
                            // Personal contact selection
                            onPersonalContactSelected();
                            break;
                        default:
                            break;
                        }

                        // Dismiss the dialog
                        ContactTypeDialog.this.dismiss();
                    }
                    else if (evt.getAction() == MotionEvent.ACTION_DOWN) {
                        vw.setBackgroundResource(android.R.color.holo_blue_light);
                    }
                    else {
                        vw.setBackgroundResource(android.R.color.transparent);
                    }

                    return true;
                }
            });

            return vw;
        }
    }

    // Overridable for handling selection action
    public void onUnitContactSelected() {}
    /**
     * Both hooks run on the UI thread inside the touch handler, before the dialog is dismissed.
     */
    public void onPersonalContactSelected() {}
}
