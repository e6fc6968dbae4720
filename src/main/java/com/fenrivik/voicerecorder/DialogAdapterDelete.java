/*
 * Shows the names of the files handed to the delete dialog, one name per row. Each row view is
 * inflated once and then recycled, with its TextView cached in a ViewHolder stored as the view's
 * tag.
 */
package com.fenrivik.voicerecorder;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DialogAdapterDelete extends ArrayAdapter<ModelFiles> {
	private final FragmentActivity activity;
	DialogDelete fragment;
	final ArrayList<ModelFiles> checkedFilesArray;

	public DialogAdapterDelete(FragmentActivity activity, int resource,
			ArrayList<ModelFiles> checkedFilesArray, DialogDelete fragment) {
		super(activity, R.layout.dialog_delete_multiple_row, checkedFilesArray);
		this.fragment = fragment;
		this.activity = activity;
		this.checkedFilesArray = checkedFilesArray;
	}
	
	protected static class ViewHolder {
		protected TextView file_name;
	}
	
	/**
	 * rowView must have come from createRowView. A recycled view without a ViewHolder tag would
	 * break the cast.
	 */
	private View workOnRowView(View rowView, int position) {
		ViewHolder viewHolder = ((ViewHolder) rowView.getTag());
		viewHolder.file_name.setText(getItem(position).getName());
		return rowView;
	}
	
	/**
	 * Inflates with attachToRoot false so that the ListView attaches the row itself. The TextView
	 * lookup then runs once per view rather than on every bind.
	 */
	private View createRowView(LayoutInflater inflater, ViewGroup viewGroup) {
		View rowView;
		ViewHolder viewHolder = new ViewHolder();
		rowView = inflater.inflate(R.layout.dialog_delete_multiple_row, viewGroup, false);
		viewHolder.file_name = (TextView) rowView.findViewById(R.id.dialog_delete_multiple_row_name);
		rowView.setTag(viewHolder);
		return rowView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// convertView is non-null when the list hands back an off-screen row for reuse. Inflation
		// is skipped only in that case.
		View rowView = convertView;
		LayoutInflater inflater = LayoutInflater.from(activity);
		if (rowView == null) {
			rowView = createRowView(inflater, viewGroup);
		}
		rowView = workOnRowView(rowView, position);
		return rowView;
	}
}
