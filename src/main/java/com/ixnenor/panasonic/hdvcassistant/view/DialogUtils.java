/*
 * Builds a non-cancelable Holo Yes/No AlertDialog whose buttons call the handler's onYesClicked or
 * onNoClicked with the given userData, letting one handler tell its dialogs apart.
 */
package com.ixnenor.panasonic.hdvcassistant.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

/**
 * Shared dialog helpers.
 */
public class DialogUtils {

	/**
	 * Shows a Yes/No confirmation; the choice goes to the handler with userData unchanged.
	 */
	public static AlertDialog showConfirmationDialog(Context context, final IDialogHandler handler,
			CharSequence title, CharSequence message, final Object userData) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
		builder.setTitle(title);
		builder.setMessage(message);
		// Not cancelable, so back or an outside touch cannot close it without a choice reaching
		// the handler.
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.onYesClicked((Dialog) dialog, userData);
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.onNoClicked((Dialog) dialog, userData);
			}
		});
		// show creates the dialog, shows it and returns it.
		return builder.show();
	}
}
