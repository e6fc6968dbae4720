package com.fenrivik.voicerecorder;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An indeterminate progress dialog showing the "content" argument. Its callers show it before
 * slow work and dismiss it when the work is done.
 */
public class DialogProgress extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(getArguments().getString("content"));
		setCancelable(false);
		return dialog;
	}
}
