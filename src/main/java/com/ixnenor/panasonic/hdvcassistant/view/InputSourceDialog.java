/*
 * Shows a modal list of three image input sources (main camera, sub camera and PC) and switches
 * the unit to the one released on. Each row's touch handler maps its position to a CGI source
 * string and icon. If that source is already current, the dialog just closes; otherwise an
 * AsyncCgi request starts and the dialog closes without waiting for it. The request picks content
 * sharing or plain image input from the call state in SystemState. Success updates the shared
 * state and the activity's toolbar icon, and failure shows a toast.
 */
package com.ixnenor.panasonic.hdvcassistant.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnenor.panasonic.hdvcassistant.BaseActivity;
import com.ixnenor.panasonic.hdvcassistant.HDVCAssistantApplication;
import com.ixnenor.panasonic.hdvcassistant.R;
import com.ixnenor.panasonic.hdvcassistant.cgi.AsyncCgi;
import com.ixnenor.panasonic.hdvcassistant.model.CallSessionType;
import com.ixnenor.panasonic.hdvcassistant.model.ImageInputSourceType;
import com.ixnenor.panasonic.hdvcassistant.model.SystemState;

import java.util.Map;

public class InputSourceDialog extends Dialog {

	/**
	 * Row labels in display order; positions 0 to 2 must match the cases in getView and in the
	 * touch handler.
	 */
	private String[] inputSources = null;
	/**
	 * The caller's context is kept because getContext() returns the theme wrapper. The success
	 * path casts this one to BaseActivity to reach its action bar, so the dialog must be created
	 * from such an activity that has a custom action bar view.
	 */
	private Context context = null;
	
	public InputSourceDialog(Context context) {
		super(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
		this.context = context;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.title_inputsource_dialog);
        setCanceledOnTouchOutside(false);
        
        setContentView(R.layout.input_source_dialog);

        inputSources = new String[] {
                getContext().getResources().getString(R.string.inputsource_main_camera),
                getContext().getResources().getString(R.string.inputsource_sub_camera),
                getContext().getResources().getString(R.string.inputsource_pc)
        };

        ListView list = (ListView)findViewById(R.id.input_source_type);
        list.setAdapter(new InputSourceDialogItemAdapter(getContext(), R.layout.input_source_dialog_item, inputSources));
        
        super.onCreate(savedInstanceState);
    }

    class InputSourceDialogItemAdapter extends ArrayAdapter<String> {
        public InputSourceDialogItemAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View vw = getLayoutInflater().inflate(R.layout.input_source_dialog_item, parent, false);
            
            ImageView imgView = (ImageView)vw.findViewById(R.id.imgIcon);
            // Each position shows the same icon that the touch handler later puts on the toolbar.
            switch (position) {
            case 0:
            	imgView.setImageResource(R.drawable.inputsource_maincamera);
                break;
            case 1:
            	imgView.setImageResource(R.drawable.inputsource_subcamera);
                break;
            case 2:
            	imgView.setImageResource(R.drawable.inputsource_pc);
            	break;
            default:
                break;
            }
            
            TextView txtView = (TextView)vw.findViewById(R.id.txtTitle);
            txtView.setText(inputSources[position]);
            
            vw.setTag(Integer.valueOf(position));
            // Same touch scheme as the rows above: DOWN highlights, UP acts and clears, and any
            // other action clears; returning true consumes the event.
            vw.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent evt) {
                    if (evt.getAction() == MotionEvent.ACTION_UP) {
                        vw.setBackgroundResource(android.R.color.transparent);
                        
                        String inputString = "";
                        int iconDrawable = 0;
                        // Position 0 maps to "cam1", 1 to "cam2" and 2 to "pc". Any other tag
                        // leaves an empty string and an icon of 0.
                        switch ((Integer)v.getTag()) {
                        case 0:
                        	inputString = "cam1";
                        	iconDrawable = R.drawable.inputsource_maincamera;
                            break;
                        case 1:
                        	inputString = "cam2";
                        	iconDrawable = R.drawable.inputsource_subcamera;
                            break;
                        case 2:
                        	inputString = "pc";
                        	iconDrawable = R.drawable.inputsource_pc;
                            break;
                        default:
                            break;
                        }

                        SystemState sysState = ((HDVCAssistantApplication)getContext().getApplicationContext()).getSysState();
                        // Tapping the source that is already current sends no request.
                        if (sysState.getImageInputSource().getType().equals(inputString)) {
                        	// If the selected input source is the same as the current one, just close the dialog
                        	InputSourceDialog.this.dismiss();
                        }
                        else {
                        	// Final copies so the anonymous AsyncCgi can capture them.
                        	final String cgiInputString = inputString;
                        	final int cgiIcon = iconDrawable;
	                        new AsyncCgi<Boolean>(InputSourceDialog.this.getContext()) {
	                            @Override
	                            protected Boolean doInBackground(Void... params) {
	                            	Map<String, String> result = null;

	                            	SystemState sysState = ((HDVCAssistantApplication)InputSourceDialogItemAdapter.this.getContext().getApplicationContext()).getSysState();
                            		// Runs on a background thread. The result stays null in any
                            		// branch that sends nothing, and that ends as a failure.
                            		switch (sysState.getConferenceInfo().getCommunicationStateType()) {
								    case CONFERENCE:
								    case SENDING_CONTENT:
								    	// Handle input source switching when the call was established
								    	if (sysState.getConferenceInfo().getCallSessionType() == CallSessionType.SIP) {
									    	switch (sysState.getConnectionMode()) {
									    	case NORMALMODE:
									    	case NATTRAVERSALMODE:
									    		// Initiate content sharing
									    		result = getCgiCall().setContentSharing(Integer.decode(sysState.getConferenceInfo().getCallSessionType().getCallSessionId()), cgiInputString);
									    		// The fallback's own result decides success, so a
									    		// failed content sharing request followed by a
									    		// working image input switch still counts as a
									    		// change.
									    		if (result == null || !result.containsKey("cmdret") || !result.get("cmdret").equals("0")) {
									    			// Failed to initiate content sharing via CGI call, fall back to the old way of image input source switching
									    			Log.i(getClass().getSimpleName(), "Failed to initiate content sharing, fall back to image input source switching!");
									    			result = getCgiCall().setImageInput(cgiInputString);
									    		}
									    		break;
									    	case NGNMODE:
									    		// NGN
									    		result = getCgiCall().setImageInput(cgiInputString);
									    		break;
									    	default:
									    		break;
									    	}
								    	}
								    	else if (sysState.getConferenceInfo().getCallSessionType() == CallSessionType.H323) {
								    		result = getCgiCall().setImageInput(cgiInputString);
								    	}
								    	break;
								    // While content is being received no request is sent, so the
								    // result stays null and the user sees the failure toast.
								    case RECEIVING_CONTENT:
								    	// Don't do anything
								    	break;
								    default:
								    	// Handle input source switching when the call was not yet established
										result = getCgiCall().setImageInput(cgiInputString);
	                            		break;
	                            	}

	                            	// Success means a non-null map whose cmdret is "0".
	                            	return result != null && result.containsKey("cmdret") && result.get("cmdret").equals("0");
	                            }
	
	                            @Override
	                            protected void onPostExecute(Boolean result) {
	                                // Runs on the UI thread after the dialog has already been
	                                // dismissed. The stored source changes only here, so a failed
	                                // request leaves SystemState untouched.
	                                if (result) {
	                                	SystemState sysState = ((HDVCAssistantApplication)InputSourceDialogItemAdapter.this.getContext().getApplicationContext()).getSysState();
	                                	sysState.setImageInputSource(ImageInputSourceType.fromString(cgiInputString));
	                                	
	                                	// Update toolbar icon
	                                	if (cgiIcon != 0) {
		                                	ImageButton inputSourceContentSharingBtn = (ImageButton)((BaseActivity)InputSourceDialog.this.context).getActionBar().getCustomView().findViewById(R.id.tb_input_source_content_sharing);
		                                	inputSourceContentSharingBtn.setImageResource(cgiIcon);
	                                	}
	                                }
	                                else {
	                                	Toast.makeText(InputSourceDialogItemAdapter.this.getContext(), R.string.message_unable_to_change_input_source, Toast.LENGTH_SHORT).show();
	                                }

	                                super.onPostExecute(result);
	                            }
	                        }.execute();
	                        
	                        // The dialog closes right after the request starts, so the user sees
	                        // the outcome only as the new toolbar icon or the toast.
	                        InputSourceDialog.this.dismiss();
                        }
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
}
