/*
 * Asks for confirmation before several files are deleted. It lists the names from the
 * "checked_array" argument and, when the positive button is pressed, passes that same list back to
 * the target fragment through DialogDeleteMultipleListener. onCreate fetches the listener, and it
 * runs before onCreateDialog, so the listener is set before any button can be pressed.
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
import android.widget.ListView;

import java.util.ArrayList;

public class DialogDelete extends DialogFragment {

	public interface DialogDeleteMultipleListener {
		public void onDialogDeleteMultiplePositive(ArrayList<ModelFiles> checked);
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder;
		// The caller must put the parcelable list under exactly this key. The same list object
		// backs the adapter and goes to the listener.
		final ArrayList<ModelFiles> checkedArray = getArguments()
				.getParcelableArrayList("checked_array");

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The root is null because AlertDialog provides the container; the matching lint warning
		// is suppressed on the method.
		View view = inflater.inflate(R.layout.dialog_delete_multiple, null);
		builder = new AlertDialog.Builder(getActivity()).setView(view);
		ListView selectedList = (ListView) view
				.findViewById(R.id.dialog_delete_multiple_list);
		DialogAdapterDelete deleteFilesAdapter = new DialogAdapterDelete(
				getActivity(), R.layout.dialog_delete_multiple_row,
				checkedArray, this);
		selectedList.setAdapter(deleteFilesAdapter);

		builder.setPositiveButton(R.string.dialog_delete_positive,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Hands over the list unchanged; the dialog itself deletes nothing.
						mListener.onDialogDeleteMultiplePositive(checkedArray);
					}
				});

		// A null listener still closes the dialog, so cancelling has no other effect.
		builder.setNegativeButton(R.string.dialog_delete_negative, null);
		return builder.create();
	}

	private DialogDeleteMultipleListener mListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// A target that does not implement the interface is rethrown as a ClassCastException
			// that names the target.
			mListener = (DialogDeleteMultipleListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(
					getTargetFragment().toString()
							+ " must implement listener");
		}
	}
}
