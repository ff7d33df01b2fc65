/*
 * Shows the application's address book as a searchable list, and either opens a contact's detail
 * screen or, in selection mode, hands the tapped contact back to the caller. The extra under
 * INTENT_PARAM_ACTIVITY_MODE is checked in onCreate, getView, the touch handler and the filter.
 * Selection mode hides the add and call buttons, limits the list to SIP single-site addresses and
 * changes what a tap does. Every refresh goes through the adapter's filter: search text changes
 * and onResume both run it, performFiltering picks and narrows the source list, and publishResults
 * swaps in the list that getView draws.
 */
package com.ixnenor.panasonic.hdvcassistant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnenor.panasonic.hdvcassistant.model.AddressBook;
import com.ixnenor.panasonic.hdvcassistant.model.AddressBookItem;
import com.ixnenor.panasonic.hdvcassistant.model.ContactType;
import com.ixnenor.panasonic.hdvcassistant.view.ContactTypeDialog;

import java.util.ArrayList;
import java.util.List;

public class AddressBookActivity extends BaseActivity {

	/**
	 * Mode values are compared with equals against the extra, so a missing extra or any value
	 * other than the selection one behaves as normal mode.
	 */
	public static final String INTENT_PARAM_ACTIVITY_MODE = "ADDRESS_BOOK_MODE";
	public static final String INTENT_PARAM_ACTIVITY_MODE_SELECTION = "ADDRESS_BOOK_SELECTION_MODE";
	public static final String INTENT_PARAM_ACTIVITY_MODE_NORMAL = "ADDRESS_BOOK_NORMAL_MODE";

	/**
	 * Set in onCreate; refresh dereferences it, so refresh only works after onCreate has run.
	 */
	private AddressBookAdapterItem addrBookAdapterItem = null;

	/**
	 * Keeps its own list reference and overrides getCount, so rows come from addressBookItems,
	 * which publishResults replaces; after the first filter pass the list handed to the
	 * ArrayAdapter constructor is no longer the one displayed.
	 */
	class AddressBookAdapterItem extends ArrayAdapter<AddressBookItem> implements Filterable{

		private List<AddressBookItem> addressBookItems;

		public AddressBookAdapterItem(Context context, int textViewResourceId, List<AddressBookItem> addressBookItems) {
			super(context, textViewResourceId, addressBookItems);
			this.addressBookItems = addressBookItems;
		}

		@Override
		public int getCount()
		{
			return addressBookItems.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vw = null;
			final AddressBookItem item = this.addressBookItems.get(position);

			// Entries with a header are drawn as section separators, with the separator layout and
			// no call or touch handling.
			if (item.getHeader() != null) {
				vw = getLayoutInflater().inflate(R.layout.activity_address_book_list_separator, parent, false);
				TextView txtView = (TextView) vw.findViewById(R.id.contact_list_separator);
				txtView.setText(item.getHeader().toString());
			} else {
				vw = getLayoutInflater().inflate(R.layout.activity_address_book_list_detail, parent, false);

				ImageView imageView = (ImageView) vw.findViewById(R.id.contact_type_img);
				// Unit contacts get the unit icon; every other contact type gets the personal
				// icon.
				imageView.setImageResource((item.getContactType().equals(ContactType.UNIT) ? R.drawable.ct_unitcontact : R.drawable.ct_personalcontact));

				TextView txtView = (TextView) vw.findViewById(R.id.group_name);
				txtView.setText(item.getGroupName());

				txtView = (TextView) vw.findViewById(R.id.site_name);
				String sitePairs = "";
				// Multi-site items list their sites' group names joined with ", ", and the last
				// two characters are cut off, e.g. "A, B, " becomes "A, B".
				if (item.isSingleSiteItem()) {
					sitePairs = item.getAddress();
				} else {
					for(AddressBookItem siteLinkRef: item.getSiteNames()) {
						sitePairs += siteLinkRef.getGroupName() + ", ";
					}
					sitePairs = sitePairs.substring(0, sitePairs.length() - 2);
				}
				txtView.setText(sitePairs);

				//Speed Dial
				if (item.getSpeedDial() == 0) {
					vw.findViewById(R.id.speed_dial_indicator).setVisibility(View.INVISIBLE);
				}
				txtView = (TextView) vw.findViewById(R.id.speed_dial_indicator);
				txtView.setText(item.getSpeedDial() + "");

				// The call list holds the item's own address for a single-site item, or one
				// address per site in site order, and goes to makeCall with the item's H.323 flag.
				vw.findViewById(R.id.call_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View callBtn) {
						List<String> callItem = new ArrayList<String>();
						if (item.isSingleSiteItem()) {
							callItem.add(item.getAddress());
						} else {
							for(AddressBookItem siteRef: item.getSiteNames()) {
								callItem.add(siteRef.getAddress());
							}
						}
						makeCall(callItem, item.isH323Call(), item);
					}
				});

				Intent intent = getIntent();
				// In selection mode rows are only for picking, so the call button and its
				// separator are hidden; INVISIBLE keeps the space they take up.
				if ((intent != null) && INTENT_PARAM_ACTIVITY_MODE_SELECTION.equals(intent.getStringExtra(INTENT_PARAM_ACTIVITY_MODE))) {
					vw.findViewById(R.id.vertical_separator).setVisibility(View.INVISIBLE);
					vw.findViewById(R.id.call_btn).setVisibility(View.INVISIBLE);
				}

				// The item is stored as the tag so the touch listener reads the row's contact from
				// the view it is given.
				vw.setTag(item);
				// ACTION_DOWN highlights the row, ACTION_UP clears the highlight and acts, and any
				// other action, such as a move or cancel, only clears it; returning true consumes
				// the gesture, so the row keeps receiving its events.
				vw.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent evt) {
						if (evt.getAction() == MotionEvent.ACTION_UP) {
							view.setBackgroundResource(android.R.color.transparent);
							final AddressBookItem addressBookItem = (AddressBookItem) view.getTag();
							Intent intent = getIntent();
							// Selection mode passes the item back to the caller under the edit/add
							// data extra and closes; normal mode opens the detail screen for it.
							if ((intent != null) && INTENT_PARAM_ACTIVITY_MODE_SELECTION.equals(intent.getStringExtra(INTENT_PARAM_ACTIVITY_MODE))) {
								setResult(RESULT_CANCELED, new Intent().putExtra("INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_DATA", addressBookItem));
								finish();
							} else {
								startActivity(
									new Intent(
											AddressBookActivity.this, 
											AddressBookDetailActivity.class).putExtra(
													AddressBookDetailActivity.INTENT_ADDRESS_DETAIL_ACTIVITY_PARAM, 
													addressBookItem));
							}
						} else if (evt.getAction() == MotionEvent.ACTION_DOWN) {
							view.setBackgroundResource(android.R.color.holo_blue_light);
						} else {
							view.setBackgroundResource(android.R.color.transparent);
						}
						return true;
					}

				});
			}
			return vw;
		}

		/**
		 * Runs the filter with the given search text; an empty string means no narrowing.
		 */
		public void refreshData(String filter) {
			getFilter().filter(filter);
		}

		/**
		 * Created lazily and reused, so every filter request goes through the same ContactFilter.
		 */
		private ContactFilter contactFilter = null;
		@Override
		public Filter getFilter() {
			if (contactFilter == null) {
				contactFilter = new ContactFilter();
			}
			return contactFilter;
		}

		class ContactFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				boolean isSingleSelection = false;
				Intent intent = getIntent();
				isSingleSelection = ((intent != null) && INTENT_PARAM_ACTIVITY_MODE_SELECTION.equals(intent.getStringExtra(INTENT_PARAM_ACTIVITY_MODE)));
				List<AddressBookItem> filterableList = isSingleSelection ? 
						((HDVCAssistantApplication) getApplication()).getAddressBook().getSIPSingleSiteAddresses() : 
							((HDVCAssistantApplication) getApplication()).getAddressBook().getAllAddresses();
				List<AddressBookItem> resultList = filterableList;
				if (constraint != null && constraint.toString().length() > 0) {
					resultList = AddressBook.filterOnDisplay(filterableList, constraint.toString());
				}
				filterResults.values = resultList;
				filterResults.count = resultList.size();

				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Runs on the UI thread. The filtered list goes through prepDataWithHeaders before
				// it replaces addressBookItems, and count is reset to the size of that returned
				// list.
				List<AddressBookItem> filteredResult = AddressBook.prepDataWithHeaders((List) results.values);
				addressBookItems = filteredResult;
				results.values = filteredResult;
				results.count = filteredResult.size();
				// With zero rows the data set is invalidated, and the ListView then shows the
				// empty view set in onCreate.
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_address_book);
		super.onCreate(savedInstanceState);
		((EditText) findViewById(R.id.search_contacts_txt)).addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Each edit reruns the filter with the whole text, reading the adapter back from the
			// ListView.
			@Override
			public void afterTextChanged(Editable s) {
				((AddressBookAdapterItem) ((ListView) findViewById(R.id.list_address_book)).getAdapter()).getFilter().filter(s.toString());
			}
		});
		findViewById(R.id.add_new_contact_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both dialog callbacks share one new item and one intent; the contact type and
				// the data extra are set only once the user picks a type.
				final AddressBookItem newAddressBookItem = new AddressBookItem();
				final Intent intent = new Intent(AddressBookActivity.this, AddressBookEditAddContactActivity.class);
				intent.putExtra("INTENT_ACTIVITY_EDITADD_MODE", "INTENT_ACTIVITY_ADD_MODE");
				intent.putExtra("INTENT_PARAM_ADDRESS_BOOK_ADD_ACTIVITY_SOURCE", 1);

				ContactTypeDialog contactTypeDlg = new ContactTypeDialog(AddressBookActivity.this) {

					@Override
					public void onUnitContactSelected() {
						// The limit check counts the contact about to be created: if
						// MAX_UNIT_CONTACTS unit contacts already exist, the sum exceeds the limit
						// and only a toast is shown.
						if (((HDVCAssistantApplication) AddressBookActivity.this.getApplication()).getAddressBook().getAllByContactType(ContactType.UNIT).size() + 1 > AddressBook.MAX_UNIT_CONTACTS) {
							Toast.makeText(AddressBookActivity.this, R.string.message_exceeded_contacts_limit, Toast.LENGTH_SHORT).show();
						} else {
							newAddressBookItem.setContactType(ContactType.UNIT);
							intent.putExtra("INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_DATA", newAddressBookItem);
							AddressBookActivity.this.startActivity(intent);
						}
					}

					@Override
					public void onPersonalContactSelected() {
						// Same check for personal contacts, against MAX_PERSONAL_CONTACTS.
						if (((HDVCAssistantApplication) AddressBookActivity.this.getApplication()).getAddressBook().getAllByContactType(ContactType.PERSONAL).size() + 1 > AddressBook.MAX_PERSONAL_CONTACTS) {
							Toast.makeText(AddressBookActivity.this, R.string.message_exceeded_contacts_limit, Toast.LENGTH_SHORT).show();
						} else {
							newAddressBookItem.setContactType(ContactType.PERSONAL);
							intent.putExtra("INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_DATA", newAddressBookItem);
							AddressBookActivity.this.startActivity(intent);
						}
					}
				};
				contactTypeDlg.show();
			}
		});

		//selection mode is passed as a param in the intent; it hides the add button
		if ((getIntent() != null) && INTENT_PARAM_ACTIVITY_MODE_SELECTION.equals(getIntent().getStringExtra(INTENT_PARAM_ACTIVITY_MODE))) {
			// Selection mode has no add button, so the search box gets a 16-pixel right margin
			// instead; normal mode sets the margin back to 0.
			findViewById(R.id.add_new_contact_btn).setVisibility(View.GONE);
			((LinearLayout.LayoutParams) ((EditText) findViewById(R.id.search_contacts_txt)).getLayoutParams()).rightMargin = 16;
		} else {
			findViewById(R.id.add_new_contact_btn).setVisibility(View.VISIBLE);
			((LinearLayout.LayoutParams) ((EditText) findViewById(R.id.search_contacts_txt)).getLayoutParams()).rightMargin = 0;
		}

		((ListView) findViewById(R.id.list_address_book)).setEmptyView(findViewById( R.id.empty_contact_list_message ) );

		// The adapter starts empty; rows appear once onResume calls refresh and the filter
		// publishes.
		addrBookAdapterItem = new AddressBookAdapterItem(this, R.layout.activity_address_book_list_detail, new ArrayList<AddressBookItem>());
		((ListView) findViewById(R.id.list_address_book)).setAdapter(addrBookAdapterItem);
	}

	@Override
	protected void onResume() {
		// Refiltering on every resume picks up contacts added, edited or deleted in other screens
		// and keeps the current search text applied.
		refresh();
		super.onResume();
	}

	public void refresh() {
		addrBookAdapterItem.refreshData(((EditText) findViewById(R.id.search_contacts_txt)).getText().toString());
	}
}
