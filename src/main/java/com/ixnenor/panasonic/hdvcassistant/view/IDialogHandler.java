/*
 * Callbacks for yes or no answers on a dialog, returning caller-supplied data.
 */
package com.ixnenor.panasonic.hdvcassistant.view;

import android.app.Dialog;

public interface IDialogHandler {
    public void onYesClicked(Dialog dlg, Object userData);
    public void onNoClicked(Dialog dlg, Object userData);
}
