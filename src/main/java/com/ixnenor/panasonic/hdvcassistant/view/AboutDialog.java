/*
 * Builds a non-cancelable about box that shows the app version from the package manager and the
 * unit firmware version held in the shared SystemState. While the dialog is being set up, a
 * background CGI request reads the unit's activation mask and info settings. It writes the
 * four-party conference and Full HD flags into that same SystemState, then shows or hides the
 * matching rows of the already-inflated body. Those rows keep their layout's default visibility
 * until the request completes.
 */
package com.ixnenor.panasonic.hdvcassistant.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixnenor.panasonic.hdvcassistant.HDVCAssistantApplication;
import com.ixnenor.panasonic.hdvcassistant.R;
import com.ixnenor.panasonic.hdvcassistant.cgi.AsyncCgi;
import com.ixnenor.panasonic.hdvcassistant.model.SystemState;

import java.util.Map;

public class AboutDialog extends AlertDialog.Builder {
	public AboutDialog(Context context) {
		super(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
		
		// The application context must be an HDVCAssistantApplication, because the shared
		// SystemState comes from it.
		final HDVCAssistantApplication app = (HDVCAssistantApplication)context.getApplicationContext();
		
		// Get application version
		String appVersion = "";
		// Any failure here is only logged, and a null versionName becomes an empty string, so the
		// version line still shows its label.
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (pinfo != null) {
				appVersion = pinfo.versionName;
				if (appVersion == null) {
					appVersion = "";
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), e.getMessage());
		}
		
		final SystemState sysState = app.getSysState();
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogTitle = layoutInflater.inflate(R.layout.about_title_dialog, null);
		final View dialogBody = layoutInflater.inflate(R.layout.about_dialog, null);
		
		new AsyncCgi<Boolean> (getContext(), false) {
			@Override
			protected Boolean doInBackground(Void... params) {
				Map<String, String> activationMaskSetting = getCgiCall().getActivationSetting("mask");
				Map<String, String> activationInfoSetting = getCgiCall().getActivationSetting("info");
				
				if ((activationMaskSetting != null && activationMaskSetting.containsKey("mask"))
						&& (activationInfoSetting != null && activationInfoSetting.containsKey("info"))) {
					
					// Integer.decode accepts decimal, 0x or # hex, or leading-zero octal text; for
					// example "0x0C" becomes 12.
					int activationMask = Integer.decode(activationMaskSetting.get("mask"));
					int activationInfo = Integer.decode(activationInfoSetting.get("info"));
					
					Log.i(AboutDialog.this.getClass().getSimpleName(),
						"Activation Info (binary) = "
						+ Integer.toBinaryString(activationInfo)
						+ ", Activation Mask (binary) = "
						+ Integer.toBinaryString(activationMask));
					
					// A flag is updated only when its bit is set in the mask. With mask 0x0C and
					// info 0x04, four-party conference becomes true and Full HD becomes false,
					// while a mask of 0 leaves both flags as they were.
					if ((activationMask & 0x00000004) == 0x00000004) {
						sysState.setFourPartyConferenceEnabled(((activationInfo & 0x00000004) == 0x00000004));
					}
					
					if ((activationMask & 0x00000008) == 0x00000008) {
						sysState.setFullHdEnabled(((activationInfo & 0x00000008) == 0x00000008));
					}
				} else {
					// If either setting or its key is missing, both features are recorded as
					// disabled.
					sysState.setFourPartyConferenceEnabled(false);
					sysState.setFullHdEnabled(false);
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// This runs on the UI thread after the state update, so the rows reflect the flags
				// just written.
				dialogBody.findViewById(R.id.fourPartyConference).setVisibility(
					(sysState.isFourPartyConferenceEnabled() ? View.VISIBLE : View.GONE));

				dialogBody.findViewById(R.id.fullHdEnhancements).setVisibility(
						(sysState.isFullHdEnabled() ? View.VISIBLE : View.GONE));
					
				super.onPostExecute(result);
			}
		}.execute();
		
		setCancelable(false);
		
		((TextView)dialogBody.findViewById(R.id.appVersion))
			.setText(app.getString(R.string.app_version_about_dialog) + " " + appVersion);
		
		((TextView)dialogBody.findViewById(R.id.firmwareVersion))
			.setText(app.getString(R.string.firmware_version_about_dialog) + " " + sysState.getUnitFirmwareVersion());
		
		setCustomTitle(dialogTitle);
		setView(dialogBody);
		setNeutralButton(app.getString(android.R.string.ok),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlgIf, int which) {
					dlgIf.dismiss();
				}
			});
	}
}
