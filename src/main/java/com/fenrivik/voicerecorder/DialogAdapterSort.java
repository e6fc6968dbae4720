/*
 * Supplies DialogSort's radio rows, each with a label and a radio button that shows whether that
 * order is the saved one. Each row is inflated once, then recycled through a ViewHolder tag, so
 * each bind only copies the name and the selected flag.
 */
package com.fenrivik.voicerecorder;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class DialogAdapterSort extends ArrayAdapter<DialogModelRadio> {
	private final FragmentActivity activity;
	DialogSort fragment;
	final ArrayList<DialogModelRadio> array;

	public DialogAdapterSort(FragmentActivity activity, int resource,
			ArrayList<DialogModelRadio> array, DialogSort fragment) {
		super(activity, R.layout.dialog_radio_row, array);
		this.fragment = fragment;
		this.activity = activity;
		this.array = array;
	}
	
	protected static class ViewHolder {
		protected TextView name;
		protected RadioButton radio;
	}
	
	private View workOnRowView(View rowView, int position) {
		ViewHolder viewHolder = ((ViewHolder) rowView.getTag());
		// This is the same list DialogSort keeps adding to, so rows added after construction still
		// show up.
		DialogModelRadio modelRadio = array.get(position);
		viewHolder.name.setText(modelRadio.getName());
		// Only one row is ever checked, because DialogSort creates every row unselected and then
		// marks only the saved index. A tap closes the dialog without changing these flags.
		viewHolder.radio.setChecked(modelRadio.isSelected());
		return rowView;
	}
	
	private View createRowView(LayoutInflater inflater, ViewGroup viewGroup) {
		View rowView;
		rowView = inflater.inflate(R.layout.dialog_radio_row, viewGroup, false);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.name = (TextView) rowView.findViewById(R.id.dialog_radio_row_name);
		viewHolder.radio = (RadioButton) rowView.findViewById(R.id.dialog_radio_row_radio);
		rowView.setTag(viewHolder);
		return rowView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// The bind step casts the tag, so a reused convertView must be one built by createRowView.
		View rowView = convertView;
		LayoutInflater inflater = LayoutInflater.from(activity);
		if (rowView == null) {
			rowView = createRowView(inflater, viewGroup);
		}
		rowView = workOnRowView(rowView, position);
		return rowView;
	}
}
