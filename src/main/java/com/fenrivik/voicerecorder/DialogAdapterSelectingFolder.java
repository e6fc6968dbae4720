/*
 * Lists folder names for a folder-choosing dialog on a preference screen, one name per row. Each
 * row view is inflated once and then reused, with its TextView kept in a ViewHolder tag so that
 * binding only sets text.
 */
package com.fenrivik.voicerecorder;

import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DialogAdapterSelectingFolder extends ArrayAdapter<DialogModelSelectingFolder> {
	private final PreferenceActivity activity;
	ActivitySettings settings;
	final ArrayList<DialogModelSelectingFolder> foldersArray;

	public DialogAdapterSelectingFolder(PreferenceActivity activity, int resource,
			ArrayList<DialogModelSelectingFolder> foldersArray, ActivitySettings settings) {
		super(activity, R.layout.dialog_preference_directory_row, foldersArray);
		this.settings = settings;
		this.activity = activity;
		this.foldersArray = foldersArray;
	}
	
	protected static class ViewHolder {
		protected TextView name;
	}
	
	private View workOnRowView(View rowView, int position) {
		ViewHolder viewHolder = ((ViewHolder) rowView.getTag());
		// Indexes the constructor's list, which is also the adapter's backing list, so a position
		// always has a matching entry.
		DialogModelSelectingFolder folder = foldersArray.get(position);
		viewHolder.name.setText(folder.getName());
		return rowView;
	}
	
	private View createRowView(LayoutInflater inflater, ViewGroup viewGroup) {
		View rowView;
		// attachToRoot is false because the ListView adds the row itself.
		rowView = inflater.inflate(R.layout.dialog_preference_directory_row, viewGroup, false);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.name = (TextView) rowView.findViewById(R.id.dialog_select_folder_row_name);
		rowView.setTag(viewHolder);
		return rowView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// Inflation happens only when the list has no recycled row to offer. A recycled row
		// already carries its ViewHolder tag.
		View rowView = convertView;
		LayoutInflater inflater = LayoutInflater.from(activity);
		if (rowView == null) {
			rowView = createRowView(inflater, viewGroup);
		}
		rowView = workOnRowView(rowView, position);
		return rowView;
	}
}
