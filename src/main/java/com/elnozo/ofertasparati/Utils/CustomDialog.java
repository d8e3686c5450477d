/*
 * Hands back an alert dialog builder, themed by the device's API level, for the caller to fill in
 * and show.
 */
package com.elnozo.ofertasparati.Utils;

import android.content.Context;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;

import com.elnozo.ofertasparati.R;

public class CustomDialog {

    int version=Build.VERSION.SDK_INT;

    public AlertDialog.Builder createCustom(Context context){
        AlertDialog.Builder mDialog;
        // Below Honeycomb the caller's context is used as is. From Honeycomb on, it is wrapped in
        // the AppCompat alert dialog theme.
        if(version<Build.VERSION_CODES.HONEYCOMB)
            mDialog=new AlertDialog.Builder(context);
        else
            mDialog=new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Dialog_Alert));

        return mDialog;
    }
}
