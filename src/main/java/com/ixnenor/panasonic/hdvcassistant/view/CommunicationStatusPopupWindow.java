/*
 * Shows a drop-down popup under an anchor view with the unit's IP address and a communication
 * status icon and text. The constructor inflates the popup content through an Activity, and the
 * update methods rewrite its views whether or not it is showing. attach() makes the anchor toggle
 * the popup and closes it on touches outside both the popup and the anchor. detach() removes both
 * of those handlers.
 */
package com.ixnenor.panasonic.hdvcassistant.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixnenor.panasonic.hdvcassistant.R;
import com.ixnenor.panasonic.hdvcassistant.model.CommunicationStateType;

public class CommunicationStatusPopupWindow {
	private Context context = null;
	private PopupWindow popUpWindow = null;
	private View anchor = null;
	
	public CommunicationStatusPopupWindow(Context context, View anchor) {
		// Both arguments must be non-null and context must be an Activity. Otherwise only an error
		// is logged, the fields stay null, and the other methods dereference them.
		if (context != null && anchor != null) {
			this.popUpWindow =
				new PopupWindow(
					((Activity)context).getLayoutInflater().inflate(R.layout.communication_status_popup, null, false),
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			this.popUpWindow.setBackgroundDrawable(((Activity)context).getResources().getDrawable(R.drawable.notification_new2));
			
			// Lets touches outside the popup reach the touch interceptor as ACTION_OUTSIDE events.
			this.popUpWindow.setOutsideTouchable(true);
			
			this.anchor = anchor;
			this.context = context;
		} else {
			Log.e(getClass().getSimpleName(), "Bad parameter!");
		}
	}
	
	public void updateIpAddress(String ipAddress) {
		((TextView)this.popUpWindow.getContentView().findViewById(R.id.ip_address))
			.setText(this.context.getText(R.string.ip_address) + ": " + ipAddress);
	}
	
	/**
	 * The text comes from the communication_status array at index status.getType(), so that array
	 * must have an entry for every type value. A value not handled in the switch sets image
	 * resource 0.
	 */
	public void updateCommunicationStatus(CommunicationStateType status) {
		String[] comStatusList =
			this.context.getResources().getStringArray(R.array.communication_status);
		
		int iconDrawableId = 0;
		
		switch (status) {
			case NON_COMMUNICATION:
                iconDrawableId = R.drawable.ic_no_communication;
                break;
				
			case CALLING:
                iconDrawableId = R.drawable.ic_calling;
                break;
				
			case INCOMING_CALL:
                iconDrawableId = R.drawable.ic_incoming_call;
                break;
                
			case CONFERENCE:
                iconDrawableId = R.drawable.ic_conference;
                break;
                
			case SENDING_CONTENT:
                iconDrawableId = R.drawable.ic_sending_content;
                break;
                
			case RECEIVING_CONTENT:
                iconDrawableId = R.drawable.ic_receiving_content;
                break;
                
			case DISCONNECTION:
                iconDrawableId = R.drawable.ic_disconnect;
                break;
		}
		
		((ImageView)this.popUpWindow.getContentView().findViewById(R.id.communication_status_icon))
			.setImageResource(iconDrawableId);
		
		((TextView)this.popUpWindow.getContentView().findViewById(R.id.communication_status))
			.setText(comStatusList[status.getType()]);
	}
	
	public void attach() {
		this.anchor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View anchor) {
				if (popUpWindow.isShowing()) {
					popUpWindow.dismiss();
				} else {
					popUpWindow.showAsDropDown(anchor);
				}
			}
		});
		
		this.popUpWindow.setTouchInterceptor(new View.OnTouchListener() {		
			@Override
			public boolean onTouch(View popUpVw, MotionEvent event) {
				Rect anchorRect = new Rect();
				anchor.getGlobalVisibleRect(anchorRect);
				
				// Outside touches on the anchor are left alone so the anchor's click listener can
				// toggle the popup closed. Dismissing here as well would make that click reopen
				// it.
				boolean eventInAnchor = anchorRect.contains((int)event.getRawX(), (int)event.getRawY());
				
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE && !eventInAnchor) {
					popUpWindow.dismiss();
				}
				
				// Returning true consumes every touch, so the popup content itself receives none.
				return true;
			}
		});
	}
	
	/**
	 * Undoes attach() by clearing both the anchor click listener and the popup touch interceptor.
	 */
	public void detach() {
    	this.anchor.setOnClickListener(null);
    	this.popUpWindow.setTouchInterceptor(null);
	}
	
	public void dismiss() {
		this.popUpWindow.dismiss();
	}
}
