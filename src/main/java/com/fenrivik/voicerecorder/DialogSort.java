/*
 * Lets the user choose one of seven sort orders for the file list. The rows are added in the same
 * order as the cases in ComparatorFiles.sort, so a row's position is the value stored under
 * "SORT_BY". A tap saves that position, closes the dialog and calls the target fragment's
 * onDialogSortPositive, which can then re-sort by reading the new value. onCreate must run first,
 * because it fetches both the listener and the preferences that onCreateDialog reads.
 */
package com.fenrivik.voicerecorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class DialogSort extends DialogFragment {
	public interface DialogSortListener {
		public void onDialogSortPositive();
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder;

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_radio, null);
		builder = new AlertDialog.Builder(getActivity()).setView(view);
		ListView list = (ListView) view.findViewById(R.id.dialog_radio_list_view);
		TextView title = (TextView) view.findViewById(R.id.dialog_radio_title);
		title.setText(getResources().getString(R.string.dialog_sort_title));
		// The adapter wraps this same list, so the rows added below appear even though they are
		// added after the adapter is built.
		ArrayList<DialogModelRadio> array = new ArrayList<DialogModelRadio>();
		DialogAdapterSort adapterSort = new DialogAdapterSort(getActivity(),
				R.layout.dialog_radio_row, array, this);
		// This order is a contract: position 0 is name, then latest, oldest, largest, smallest,
		// longest and shortest, matching cases 0 to 6 of ComparatorFiles.sort.
		array.add(new DialogModelRadio(getResources().getString(
				R.string.dialog_sort_name), false));
		array.add(new DialogModelRadio(getResources().getString(
				R.string.dialog_sort_latest), false));
		array.add(new DialogModelRadio(getResources().getString(
				R.string.dialog_sort_oldest), false));
		array.add(new DialogModelRadio(getResources().getString(
				R.string.dialog_sort_largest), false));
		array.add(new DialogModelRadio(getResources().getString(
				R.string.dialog_sort_smallest), false));
		array.add(new DialogModelRadio(getResources().getString(
				R.string.dialog_sort_longest), false));
		array.add(new DialogModelRadio(getResources().getString(
				R.string.dialog_sort_shortest), false));
		list.setAdapter(adapterSort);
		// Marks the saved choice; an unset key marks row 0. A stored value outside 0–6 makes
		// getItem throw.
		adapterSort.getItem(preferences.getInt("SORT_BY", 0)).setSelected(true);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int pos,
					long id) {
				SharedPreferences.Editor editSharedPreferences;
				editSharedPreferences = preferences.edit();
				// Each case stores pos itself. A position above 6 writes nothing, yet the dialog
				// still closes and the listener still runs.
				switch (pos) {
				case 0: editSharedPreferences.putInt("SORT_BY", 0); break;
				case 1: editSharedPreferences.putInt("SORT_BY", 1); break;
				case 2: editSharedPreferences.putInt("SORT_BY", 2); break;
				case 3: editSharedPreferences.putInt("SORT_BY", 3); break;
				case 4: editSharedPreferences.putInt("SORT_BY", 4); break;
				case 5: editSharedPreferences.putInt("SORT_BY", 5); break;
				case 6: editSharedPreferences.putInt("SORT_BY", 6); break;
				}
				// commit writes synchronously, so the listener called below already reads the new
				// value.
				editSharedPreferences.commit();
				// The dialog is dismissed before the listener is called, so any UI work in the
				// listener happens with the dialog already closed.
				getDialog().dismiss();
				mListener.onDialogSortPositive();
			}
		});
		
		// This button only closes the dialog. The choice itself is made by tapping a row.
		builder.setPositiveButton(R.string.dialog_sort_neutral, null);
		return builder.create();
	}

	private DialogSortListener mListener;
	SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// The receiver is the target fragment; a wrong type is rethrown with the target's
			// name.
			mListener = (DialogSortListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(
					getTargetFragment().toString() + " must implement listener");
		}

		// It is fetched here because onCreateDialog runs after onCreate and reads the saved choice
		// from this field.
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}
}
