/*
 * Builds an indeterminate spinner dialog showing a message. On API 14 and above it uses the
 * private subclass to apply the light Holo theme; below that it uses a plain ProgressDialog.
 */
package com.torvenix.sdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;

public final class LoadingDialog extends ProgressDialog {

    public static AlertDialog create(Context context, CharSequence msg) {
        ProgressDialog progressDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            progressDialog = new LoadingDialog(context);
        } else {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.setMessage(msg);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return progressDialog;
    }

    /**
     * Private, so instances are made only through create.
     */
    private LoadingDialog(Context context) {
        super(context, ProgressDialog.THEME_HOLO_LIGHT);
    }
}
