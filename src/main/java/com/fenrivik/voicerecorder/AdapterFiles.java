/*
 * Binds recording entries to list rows, showing each one's name, date, size, duration and a
 * selection checkbox. Rows are recycled through a view holder. A checkbox click flips the item's
 * selected flag, lets the fragment update its action bar and redraws the list, so the row
 * background follows the selection.
 */
package com.fenrivik.voicerecorder;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AdapterFiles extends ArrayAdapter<ModelFiles> {

	private final FragmentActivity activity;
	final ArrayList<ModelFiles> fileArray;
	FragmentFiles fragment;
	
	public AdapterFiles(FragmentActivity activity, int filesListRow, ArrayList<ModelFiles> fileArray, FragmentFiles fragment) {
		
		// The row layout given to the superclass is the fixed resource, not the int argument.
		super(activity, R.layout.files_list_row, fileArray);
		
		this.fragment = fragment;
		this.activity = activity;
		this.fileArray = fileArray;
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		
		// A new row is inflated only when there is nothing to recycle. The holder stored in its
		// tag saves repeated view lookups.
		if (rowView == null) {
			
			LayoutInflater inflater = LayoutInflater.from(activity);
			rowView = inflater.inflate(R.layout.files_list_row, parent, false);
			
			ViewHolder viewHolder = new ViewHolder();
			
			viewHolder.file_name = (TextView) rowView.findViewById(R.id.name);
			viewHolder.file_date = (TextView) rowView.findViewById(R.id.date);
			viewHolder.file_length = (TextView) rowView.findViewById(R.id.length);
			viewHolder.duration = (TextView) rowView.findViewById(R.id.duration);
			viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.checkBox1);
			
			rowView.setTag(viewHolder);
			
		}
		
		ViewHolder holder = (ViewHolder) rowView.getTag();
		final ModelFiles item = getItem(position);

		// Selected rows get the highlight colour, and the rest get the platform's list selector.
		// Both branches are needed because a recycled row may still carry the other background.
		if (item.isSelected()) {
		
			rowView.setBackgroundColor(activity.getResources().getColor(R.color.selected));
			
		} else {
			
			rowView.setBackgroundResource(android.R.drawable.list_selector_background);
			
		}
		
		holder.checkBox.setChecked(item.isSelected());
		// The listener is attached again on every bind because a recycled checkbox now stands for
		// a different item.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if(item.isSelected()) {
					
					item.setSelected(false);
					fragment.updateActionBar();
					
				} else {
					
					item.setSelected(true);
					fragment.updateActionBar();
					
				}
				
				// Redrawing the list applies the new background and checkbox state to the row.
				notifyDataSetChanged();
				
			}
			
		});
		
		holder.file_name.setText(item.getName());
		
		CharSequence dateString = DateFormat.format("dd.MM.yyyy   kk:mm:ss", item.getDate());
		holder.file_date.setText(dateString);
		
		// The byte count is scaled by 1024 at each step and shown in the largest unit whose value
		// reaches 1. For example, 1572864 bytes gives 1536 kB, which becomes "1.50 MB".
		double kb = item.getLength() / 1024.0;
		double mb = kb / 1024;
		
		if (mb >= 1024) {
			
			double gb = mb / 1024;
			holder.file_length.setText(String.format("%.2f", gb) + " GB");
			
		} else if (kb >= 1024) {
			
			holder.file_length.setText(String.format("%.2f", mb) + " MB");
			
		} else {
			
			holder.file_length.setText(String.format("%.2f", kb) + " kB");
			
		}
		
		holder.duration.setText(duration(item.getDuration()));
		
		return rowView;
		
	}
	
	@SuppressLint("DefaultLocale")
	public String duration(int duration) {
		
		// Same minutes:seconds split as the activity's player labels. For example, 65000 ms is
		// shown as "1:05".
		return String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
		
	}
	
	protected static class ViewHolder {
		
		protected TextView file_name;
		protected TextView file_date;
		protected TextView file_length;
		protected TextView duration;
		protected CheckBox checkBox;
		
	}
	
}
