/*
 * Base for background CGI requests on Android's AsyncTask: the constructor takes the shared
 * CgiCall from the application object, and a subclass does its work in doInBackground through
 * getCgiCall. When showProgress is true, onPreExecute opens a modal, indeterminate progress dialog
 * on the UI thread and onPostExecute closes it, so a subclass that overrides either must call
 * super.
 */
package com.ixnenor.panasonic.hdvcassistant.cgi;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;

import com.ixnenor.panasonic.hdvcassistant.HDVCAssistantApplication;
import com.ixnenor.panasonic.hdvcassistant.R;

public abstract class AsyncCgi<Output> extends AsyncTask<Void, Void, Output> {

    private Context context;

    private CgiCall cgiCall;

    private ProgressDialog progressDialog;

    private boolean showProgress = true;

    public AsyncCgi(Context context) {
        this.context = context;
        // The application context must be an HDVCAssistantApplication, or this cast throws
        // ClassCastException.
        this.cgiCall = ((HDVCAssistantApplication) context.getApplicationContext())
                .getCgiCall();
    }

    public AsyncCgi(Context context, boolean showProgress) {
        this(context);

        this.showProgress = showProgress;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    public CgiCall getCgiCall() {
        return cgiCall;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (showProgress) {
            startProgressDialog();
        }
    }

    @Override
    protected void onPostExecute(Output result) {
        super.onPostExecute(result);

        if (showProgress) {
            stopProgressDialog();
        }
    }

    /**
     * Any dialog still held is dismissed before a new one replaces the reference.
     */
    private void startProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(
                new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(R.string.progress_dialog_title);
        progressDialog.setMessage(context.getText(R.string.progress_dialog_body));
        // Neither the back key nor a tap outside closes the dialog; only stopProgressDialog does.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Public so a caller can close the dialog when onPostExecute does not run, as after cancel. It
     * clears the reference even if dismiss throws, so repeat calls do nothing.
     */
    public void stopProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }

            progressDialog = null;
        }
    }
}
