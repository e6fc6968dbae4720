/*
 * Asks the user for a recording name, prefilled from the "NAME" argument, and passes the edited
 * text to the target fragment's DialogRecordingNameListener when the positive button is pressed.
 * onCreate fetches the listener and the default preferences. onActivityCreated runs once the
 * dialog exists and asks for the keyboard to open straight away.
 */
package com.fenrivik.voicerecorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

public class DialogRecordingName extends DialogFragment {
	public interface DialogRecordingNameListener {
		public void onDialogRecordingNamePositive(String name);
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder;
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_name, null);
		
		builder = new AlertDialog.Builder(getActivity())
				.setView(view);

		final EditText name = (EditText) view.findViewById(R.id.dialog_recording_name_name);
		name.setText(getArguments().getString("NAME"));
		// Selecting from 0 to the full length means the first keystroke replaces the whole
		// suggested name. An empty argument gives an empty range.
		name.setSelection(0, name.length());

		builder.setPositiveButton(
				R.string.record_dialog_file_name_positive,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int id) {
						// The text is passed exactly as typed, and it may be empty; this dialog
						// does not check it.
						mListener.onDialogRecordingNamePositive(name.getText().toString());
					}
				});

		builder.setNegativeButton(R.string.record_dialog_file_name_negative,
				null);
		return builder.create();
	}

	private DialogRecordingNameListener mListener;
	SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		try {
			// The target fragment is the receiver, so whoever shows the dialog must call
			// setTargetFragment with a fragment that implements the interface.
			mListener = (DialogRecordingNameListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(
					getTargetFragment().toString()
							+ " must implement listener");
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);  
	    // getDialog is non-null here because onCreateDialog has already run. The flag makes the
	    // keyboard appear without a tap on the field.
	    getDialog().getWindow().setSoftInputMode(
	    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
}
