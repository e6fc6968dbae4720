/*
 * Lets the user enter a new name for one file. The file's ModelFiles comes from the "file_model"
 * argument. On the positive button, the edited text and that same model go to the target
 * fragment's DialogRenameListener. onCreate looks up the listener before the dialog is built, and
 * onActivityCreated opens the keyboard once the dialog window exists.
 */
package com.fenrivik.voicerecorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class DialogRename extends DialogFragment {
	public interface DialogRenameListener {
		public void onDialogRenamePositive(String newName, ModelFiles file);
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder;
		// The caller must store the parcelable model under this key; it is also the object handed
		// back on confirm.
		final ModelFiles fileModel = getArguments().getParcelable("file_model");
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_rename, null);

		builder = new AlertDialog.Builder(getActivity()).setView(view);
		TextView title = (TextView) view
				.findViewById(R.id.dialog_rename_title);
		final EditText name = (EditText) view
				.findViewById(R.id.dialog_rename_name);

		title.setText(R.string.dialog_rename_title);
		name.setText(fileModel.getName());
		// Selects all but the last four characters. For example, a 12-character name gets the
		// range 0 to 8, so typing keeps the final four. The name needs at least four characters
		// for this range to be valid.
		name.setSelection(0, name.length() - 4);

		builder.setPositiveButton(R.string.dialog_rename_positive,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The original model is returned along with the new text, so the listener
						// knows which file to rename.
						mListener.onDialogRenamePositive(name.getText()
								.toString(), fileModel);
					}
				});

		builder.setNegativeButton(R.string.dialog_rename_negative, null);
		return builder.create();
	}

	private DialogRenameListener mListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// The receiver is the target fragment set by whoever shows this dialog; a wrong type
			// is rethrown with the target's name.
			mListener = (DialogRenameListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(
					getTargetFragment().toString() + " must implement listener");
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // getDialog is available because onCreateDialog has already run. The keyboard opens
	    // without a tap.
	    getDialog().getWindow().setSoftInputMode(
	    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
}
