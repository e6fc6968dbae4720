/*
 * Binds DialogModelRadio entries to rows that each hold a name and a radio button, for a
 * preference screen. Each row is inflated once and then recycled. Its child views are cached in a
 * ViewHolder tag, so each bind only sets the text and the checked state.
 */
package com.fenrivik.voicerecorder;

import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class DialogAdapterRadio extends ArrayAdapter<DialogModelRadio> {
	private final PreferenceActivity activity;
	ActivitySettings settings;
	final ArrayList<DialogModelRadio> radioArray;

	public DialogAdapterRadio(PreferenceActivity activity, int resource,
			ArrayList<DialogModelRadio> radioArray, ActivitySettings settings) {
		super(activity, R.layout.dialog_radio_row, radioArray);
		this.settings = settings;
		this.activity = activity;
		this.radioArray = radioArray;
	}
	
	protected static class ViewHolder {
		protected TextView name;
		protected RadioButton radio;
	}
	
	private View workOnRowView(View rowView, int position) {
		ViewHolder viewHolder = ((ViewHolder) rowView.getTag());
		// Reads the list given to the constructor, which is also the list the ArrayAdapter holds,
		// so positions line up with getCount.
		DialogModelRadio modelRadio = radioArray.get(position);
		viewHolder.name.setText(modelRadio.getName());
		// The radio only mirrors the model's flag. Nothing here writes a tap back to the model, so
		// whoever owns the list must update isSelected and refresh the adapter.
		viewHolder.radio.setChecked(modelRadio.isSelected());
		return rowView;
	}
	
	/**
	 * Caches both child views once, so later binds skip findViewById.
	 */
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
		// A non-null convertView is a recycled row whose tag already holds its ViewHolder.
		View rowView = convertView;
		LayoutInflater inflater = LayoutInflater.from(activity);
		if (rowView == null) {
			rowView = createRowView(inflater, viewGroup);
		}
		rowView = workOnRowView(rowView, position);
		return rowView;
	}
}
