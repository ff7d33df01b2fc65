/*
 * Fetches the call history through the application's CallHistoryManager on each resume. It drops
 * entries missing a date, parties, call type or party results, sorts the rest newest first, and
 * flattens them into items with a DaySeparator before each new day. The adapter reads items
 * directly, choosing a separator or call row by ListItemType. Tapping a call row opens its
 * details; its call button redials all its parties through makeCall.
 */
package com.ixnenor.panasonic.hdvcassistant;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnenor.panasonic.hdvcassistant.cgi.AsyncCgi;
import com.ixnenor.panasonic.hdvcassistant.model.CallDirectionType;
import com.ixnenor.panasonic.hdvcassistant.model.CallHistory;
import com.ixnenor.panasonic.hdvcassistant.model.CallHistoryManager;
import com.ixnenor.panasonic.hdvcassistant.model.CallResultType;
import com.ixnenor.panasonic.hdvcassistant.model.CallSessionType;
import com.ixnenor.panasonic.hdvcassistant.model.IListItem;
import com.ixnenor.panasonic.hdvcassistant.model.ListItemType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the unit's calls, newest first, under a separator for each day.
 */
@SuppressLint("SimpleDateFormat")
public class CallHistoryActivity extends BaseActivity {

	/**
	 * Day key for grouping: consecutive calls share a separator when their formatted day text is
	 * equal.
	 */
	private final SimpleDateFormat dayFormatter = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Shared by the click listener and the adapter, which is built over this same list, so
	 * showCalls changes it in place and calls notifyDataSetChanged instead of replacing it.
	 */
	private final List<IListItem> items = new ArrayList<IListItem>();
	private CallHistoryAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_history);
		ListView list = (ListView) findViewById(R.id.list_call_history);
		adapter = new CallHistoryAdapter();
		list.setAdapter(adapter);
		list.setEmptyView(findViewById(R.id.text_empty_call_history));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions index items directly; separators are disabled in the adapter, and the
				// instanceof check skips them as well.
				IListItem item = items.get(position);
				if (item instanceof CallHistory) {
					Intent intent = new Intent(CallHistoryActivity.this, CallHistoryDetailActivity.class);
					intent.putExtra(CallHistoryDetailActivity.INTENT_PARAM_CALL_HISTORY, (CallHistory) item);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		final CallHistoryManager manager = ((HDVCAssistantApplication) getApplication()).getCallHistoryManager();
		new AsyncCgi<List<CallHistory>>(this) {
			@Override
			protected List<CallHistory> doInBackground(Void... params) {
				// A missing manager yields null, which shows the same failure toast as a failed
				// download.
				return manager == null ? null : manager.getAllCallHistory(true);
			}

			@Override
			protected void onPostExecute(List<CallHistory> result) {
				super.onPostExecute(result);
				if (result == null) {
					Toast.makeText(CallHistoryActivity.this, R.string.message_failed_to_retrieve_call_history, Toast.LENGTH_SHORT).show();
				} else {
					showCalls(result);
				}
			}
		}.execute();
	}

	private void showCalls(List<CallHistory> calls) {
		List<CallHistory> sorted = new ArrayList<CallHistory>();
		for (CallHistory call : calls) {
			// An entry without a date, parties or results cannot be shown or handed on.
			if (call.getDate() != null && call.getParty() != null && call.getCallType() != null && hasResults(call)) {
				sorted.add(call);
			}
		}
		Collections.sort(sorted, new Comparator<CallHistory>() {
			@Override
			public int compare(CallHistory a, CallHistory b) {
				// Comparing b to a gives descending order, newest first.
				return b.getDate().compareTo(a.getDate());
			}
		});
		items.clear();
		// Starts as null, so the first call always gets a separator.
		String day = null;
		for (CallHistory call : sorted) {
			String callDay = dayFormatter.format(call.getDate());
			if (!callDay.equals(day)) {
				day = callDay;
				items.add(new DaySeparator(callDay));
			}
			items.add(call);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * A list where any party or its result is null is dropped; an empty party list passes.
	 */
	private static boolean hasResults(CallHistory call) {
		for (CallHistory.PartyInfo party : call.getParty()) {
			if (party == null || party.getCallResult() == null) {
				return false;
			}
		}
		return true;
	}

	private static class DaySeparator implements IListItem {
		private final String day;

		DaySeparator(String day) {
			this.day = day;
		}

		@Override
		public ListItemType getListItemType() {
			return ListItemType.DATE;
		}
	}

	private class CallHistoryAdapter extends ArrayAdapter<IListItem> {
		private final SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm a");

		CallHistoryAdapter() {
			super(CallHistoryActivity.this, R.layout.call_history_list_item, items);
		}

		@Override
		public int getViewTypeCount() {
			// One view type per ListItemType, with the ordinal as the type id, keeps separator
			// rows and call rows in separate recycling pools.
			return ListItemType.values().length;
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).getListItemType().ordinal();
		}

		@Override
		public boolean isEnabled(int position) {
			// Only DATA rows (calls) react to clicks; DATE separators do not.
			return items.get(position).getListItemType() == ListItemType.DATA;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IListItem item = items.get(position);
			if (item.getListItemType() == ListItemType.DATE) {
				View row = getLayoutInflater().inflate(R.layout.call_history_list_separator, parent, false);
				((TextView) row.findViewById(R.id.text_date_separator)).setText(((DaySeparator) item).day);
				return row;
			}
			final CallHistory call = (CallHistory) item;
			View row = getLayoutInflater().inflate(R.layout.call_history_list_item, parent, false);
			((ImageView) row.findViewById(R.id.image_in_out_call)).setImageResource(
					call.getCallDirectionType() == CallDirectionType.INCOMING ? R.drawable.ic_incomingcall : R.drawable.ic_outgoingcall);
			// A call counts as successful if any party's result is SUCCESSFUL; only then is its
			// duration shown, otherwise dashes.
			boolean success = false;
			final List<String> addresses = new ArrayList<String>();
			for (CallHistory.PartyInfo party : call.getParty()) {
				success |= party.getCallResult() == CallResultType.SUCCESSFUL;
				addresses.add(party.getSimpleAddress());
			}
			((ImageView) row.findViewById(R.id.image_call_result)).setImageResource(
					success ? R.drawable.ic_successful : R.drawable.ic_failed);
			((TextView) row.findViewById(R.id.text_call_time)).setText(timeFormatter.format(call.getDate()));
			((TextView) row.findViewById(R.id.text_call_duration)).setText(success
					? CallHistoryDetailActivity.convertDuration(call.getDuration()) : "--:--:--");
			String name = call.getSettingName();
			// Without a setting name the row shows the parties' simple addresses joined by commas,
			// so two parties a and b give "a, b", and shows unknown when there are none.
			if (name == null || name.isEmpty()) {
				name = addresses.isEmpty() ? getString(R.string.unknown) : TextUtils.join(", ", addresses);
			}
			((TextView) row.findViewById(R.id.text_detail_contact_name)).setText(name);
			row.findViewById(R.id.button_history_call).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the row's own address list, so all parties are called again; null means
					// no preferred contact.
					makeCall(addresses, call.getCallType() == CallSessionType.H323, null);
				}
			});
			return row;
		}
	}
}
