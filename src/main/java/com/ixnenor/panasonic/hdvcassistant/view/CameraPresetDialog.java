/*
 * Shows a grid of nine preset buttons. Depending on the DialogPresetType passed in, pressing one
 * either saves the local camera position to that preset number or recalls a registered preset on a
 * given conference site. The constructor stores the type, site index and site name, and create()
 * builds the AlertDialog once and wires the buttons when it is shown. Each button passes its view
 * id to onPresetSelected and closes the dialog. onPresetSelected turns the id into a number, sends
 * the CGI command in the background, and shows a toast only if the unit answers with cmdret 0.
 */
package com.ixnenor.panasonic.hdvcassistant.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.ixnenor.panasonic.hdvcassistant.R;
import com.ixnenor.panasonic.hdvcassistant.cgi.AsyncCgi;

import java.util.Map;

public class CameraPresetDialog extends AlertDialog.Builder {
	/**
	 * Chooses which CGI command onPresetSelected sends: registration of a preset for the local
	 * site, or recall of a preset on the site given by siteIndex.
	 */
	public enum DialogPresetType {
		SAVE_LOCAL_SITE,
		RECALL_PRESET
	}
	
	/**
	 * Cached result of create(), so the button listeners dismiss the same dialog instance that is
	 * on screen.
	 */
	private AlertDialog alertDlg = null;
	private View dialogBody = null;
	private DialogPresetType type = null;
	/**
	 * Passed only to the recall command, and siteName is used only in the recall toast, so both
	 * matter only for RECALL_PRESET.
	 */
	private int siteIndex = -1; 
	private String siteName = "";
	
	public CameraPresetDialog(Context context, DialogPresetType type,
			int siteIndex, String siteName) {
		super(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
		
		setCancelable(false);
		
		setTitle(R.string.title_select_preset_number_dialog);
		
		dialogBody =
			((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.camera_preset_dialog, null);
		
		setView(dialogBody);
		
		setNeutralButton(android.R.string.cancel,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		
		this.type = type;
		this.siteIndex = siteIndex;
		this.siteName = siteName;
	}
	
	@Override
	public AlertDialog create() {
		// Repeated calls return the same dialog, and each call installs a fresh show listener on
		// it.
		if (alertDlg == null) {
			alertDlg = super.create();
		}
		
		// Button listeners are attached when the dialog appears, after alertDlg has been assigned,
		// since each one dismisses alertDlg.
		alertDlg.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface arg0) {
				dialogBody.findViewById(R.id.preset_btn_1).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Each button sends its own id. The dialog is dismissed right away while
						// the command continues in the background.
						onPresetSelected(R.id.preset_btn_1, type, siteIndex, siteName);
						alertDlg.dismiss();
					}
				});
				
				dialogBody.findViewById(R.id.preset_btn_2).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onPresetSelected(R.id.preset_btn_2, type, siteIndex, siteName);
						alertDlg.dismiss();
					}
				});
				
				dialogBody.findViewById(R.id.preset_btn_3).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onPresetSelected(R.id.preset_btn_3, type, siteIndex, siteName);
						alertDlg.dismiss();
					}
				});
				
				dialogBody.findViewById(R.id.preset_btn_4).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onPresetSelected(R.id.preset_btn_4, type, siteIndex, siteName);
						alertDlg.dismiss();
					}
				});
				
				dialogBody.findViewById(R.id.preset_btn_5).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onPresetSelected(R.id.preset_btn_5, type, siteIndex, siteName);
						alertDlg.dismiss();
					}
				});
				
				dialogBody.findViewById(R.id.preset_btn_6).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onPresetSelected(R.id.preset_btn_6, type, siteIndex, siteName);
						alertDlg.dismiss();
					}
				});
				
				dialogBody.findViewById(R.id.preset_btn_7).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onPresetSelected(R.id.preset_btn_7, type, siteIndex, siteName);
						alertDlg.dismiss();
					}
				});
				
				dialogBody.findViewById(R.id.preset_btn_8).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onPresetSelected(R.id.preset_btn_8, type, siteIndex, siteName);
						alertDlg.dismiss();
					}
				});
				
				dialogBody.findViewById(R.id.preset_btn_9).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onPresetSelected(R.id.preset_btn_9, type, siteIndex, siteName);
						alertDlg.dismiss();
					}
				});
			}
		});
		
		return alertDlg;
	}
	
	protected void onPresetSelected(int id, final DialogPresetType type,
			final int siteIndex, final String siteName) {
		int number = 0;
		
	    // Maps button ids 1 to 9 to preset numbers 1 to 9. An id not listed leaves number at 0,
	    // and that 0 is still sent.
	    switch(id) {
	        case R.id.preset_btn_1:
	        	number = 1;
	            break;
	
	        case R.id.preset_btn_2:
	        	number = 2;
	            break;
	            
	        case R.id.preset_btn_3:
	        	number = 3;
	            break;
	            
	        case R.id.preset_btn_4:
	        	number = 4;
	            break;
	            
	        case R.id.preset_btn_5:
	        	number = 5;
	            break;
	            
	        case R.id.preset_btn_6:
	        	number = 6;
	            break;
	            
	        case R.id.preset_btn_7:
	        	number = 7;
	            break;
	            
	        case R.id.preset_btn_8:
	        	number = 8;
	            break;
	            
	        case R.id.preset_btn_9:
	        	number = 9;
	            break;
	            
	        default:
	            break;
	    }
	    
	    // Copied into a final local so the anonymous AsyncCgi can read it.
	    final int presetNumber = number;
	    
	    new AsyncCgi<Boolean>(getContext()) {
	    	@Override
			protected Boolean doInBackground(Void... params) {
	    		Map<String,String> ret = null;
	    		
	    		// If type is neither value, ret stays null and the result is false.
	    		if (type == DialogPresetType.RECALL_PRESET) {
	    			ret = getCgiCall().setRecallingRegisteredPreset(siteIndex, presetNumber);
	    		} else if (type == DialogPresetType.SAVE_LOCAL_SITE) {
	    			ret = getCgiCall().setPresetRegistration(presetNumber);
	    		}
	    		
				// Success requires a cmdret entry equal to "0". Any other value, a missing key or
				// a null reply yields false, and no toast is shown.
				return ret != null && ret.containsKey("cmdret") && ret.get("cmdret").equals("0");
			}
	    	
	    	@Override
	    	protected void onPostExecute(Boolean result) {
	    		if (result) {
		    		// For example, saving to preset 3 gives the saving message followed by " #3".
		    		// A recall also appends a space, the for-site text, ": " and siteName.
		    		String toastMessage = String.format("%s #%d",
		    			(type == DialogPresetType.SAVE_LOCAL_SITE) ? 
		    					CameraPresetDialog.this.getContext().getString(R.string.message_saving_local_site_in_preset) :
		    						CameraPresetDialog.this.getContext().getString(R.string.message_recalling_preset), presetNumber);
		    		
		    		if (type == DialogPresetType.RECALL_PRESET) {
		    			toastMessage = toastMessage + " " +
		    				CameraPresetDialog.this.getContext().getString(R.string.message_for_site) + ": " + siteName;
		    		}
		    		
		    		Toast.makeText(CameraPresetDialog.this.getContext(), toastMessage, Toast.LENGTH_SHORT).show();
	    		}
	    		
	    		super.onPostExecute(result);
	    	}
	    }.execute();
	}
}
