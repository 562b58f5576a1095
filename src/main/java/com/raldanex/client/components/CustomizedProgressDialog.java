/*
 * Wraps a ProgressDialog built with the app's dialog style, an indeterminate spinner and a
 * please-wait message, and exposes only show, dismiss and isShowing. The dialog is created once
 * per wrapper and reused by each show call.
 */
package com.raldanex.client.components;

import android.app.ProgressDialog;
import android.content.Context;

import com.raldanex.client.R;

public class CustomizedProgressDialog {
	private final ProgressDialog progressDialog;

	public CustomizedProgressDialog(Context context){
		progressDialog = new ProgressDialog(context, R.style.DialogStyle);

		progressDialog.setMessage(context.getString(R.string.PLEASE_WAIT_2));
		progressDialog.setIndeterminate(true);
	}

	public void show(){
		if (progressDialog != null){
			progressDialog.show();
		}
	}

	public void dismiss(){
		if (progressDialog != null){
			progressDialog.dismiss();
		}
	}

	public boolean isShowing(){

		return progressDialog != null && progressDialog.isShowing();
	}
}
