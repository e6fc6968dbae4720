/*
 * Orders the file list held by an AdapterFiles, then tells the adapter to redraw. sort picks one
 * of seven comparators from the stored "SORT_BY" integer, and DialogSort stores the position of
 * the row the user taps, so these case numbers must stay in step with that dialog's row order. The
 * four compareX methods each apply a single ascending order and do not read preferences. Each
 * comparator uses greater and equal tests instead of subtraction, so the sign is still right when
 * two large values differ by more than an int can hold.
 */
package com.fenrivik.voicerecorder;

import android.content.SharedPreferences;

import java.util.Comparator;

public class ComparatorFiles {

	/**
	 * An unset key falls back to 0, which is name order. A value outside 0–6 matches no case, so
	 * the list is neither sorted nor redrawn.
	 */
	public void sort(AdapterFiles adapter, SharedPreferences preferences) {
		switch (preferences.getInt("SORT_BY", 0)) {
		case 0:
			adapter.sort(new Comparator<ModelFiles>() {	
				@Override
				public int compare(ModelFiles lhs, ModelFiles rhs) {
					// Ascending by the names' own compareTo order.
					return lhs.getName().compareTo(rhs.getName());
				}
			});
			// The adapter is notified after each sort so the ListView rebinds its rows in the new
			// order.
			adapter.notifyDataSetChanged();
			break;
		case 1:
			adapter.sort(new Comparator<ModelFiles>() {	
				@Override
				public int compare(ModelFiles lhs, ModelFiles rhs) {
					// Newest first. For dates 5 and 9, compare(5, 9) returns 1, so 9 is placed
					// before 5.
					return lhs.getDate() > rhs.getDate() ? -1 : (lhs.getDate() == rhs.getDate() ? 0 : 1);
				}
			});
			adapter.notifyDataSetChanged();
			break;
		case 2:
			adapter.sort(new Comparator<ModelFiles>() {	
				@Override
				public int compare(ModelFiles lhs, ModelFiles rhs) {
					// This is the mirror of case 1: compare(5, 9) returns -1, so the older date 5
					// comes first.
					return lhs.getDate() > rhs.getDate() ? 1 : (lhs.getDate() == rhs.getDate() ? 0 : -1);
				}
			});
			adapter.notifyDataSetChanged();
			break;
		case 3:
			adapter.sort(new Comparator<ModelFiles>() {	
				@Override
				public int compare(ModelFiles lhs, ModelFiles rhs) {
					// Largest length first. Cases 4 to 6 repeat the pattern: 4 and 6 ascend, and 5
					// descends.
					return lhs.getLength() > rhs.getLength() ? -1 : (lhs.getLength() == rhs.getLength() ? 0 : 1);
				}
			});
			adapter.notifyDataSetChanged();
			break;
		case 4:
			adapter.sort(new Comparator<ModelFiles>() {	
				@Override
				public int compare(ModelFiles lhs, ModelFiles rhs) {
					return lhs.getLength() > rhs.getLength() ? 1 : (lhs.getLength() == rhs.getLength() ? 0 : -1);
				}
			});
			adapter.notifyDataSetChanged();
			break;
		case 5:
			adapter.sort(new Comparator<ModelFiles>() {	
				@Override
				public int compare(ModelFiles lhs, ModelFiles rhs) {
					return lhs.getDuration() > rhs.getDuration() ? -1 : (lhs.getDuration() == rhs.getDuration() ? 0 : 1);
				}
			});
			adapter.notifyDataSetChanged();
			break;
		case 6:
			adapter.sort(new Comparator<ModelFiles>() {	
				@Override
				public int compare(ModelFiles lhs, ModelFiles rhs) {
					return lhs.getDuration() > rhs.getDuration() ? 1 : (lhs.getDuration() == rhs.getDuration() ? 0 : -1);
				}
			});
			adapter.notifyDataSetChanged();
			break;	
		}
	}
	
	public void compareName(AdapterFiles adapter) {
		adapter.sort(new Comparator<ModelFiles>() {	
			@Override
			public int compare(ModelFiles lhs, ModelFiles rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		});
		adapter.notifyDataSetChanged();
	}
	
	public void compareDate(AdapterFiles adapter) {
		adapter.sort(new Comparator<ModelFiles>() {
			@Override
			public int compare(ModelFiles lhs, ModelFiles rhs) {
				// Only ascending (oldest first), unlike case 1 of sort, which places the newest
				// date first.
				return lhs.getDate() > rhs.getDate() ? 1 : (lhs.getDate() == rhs.getDate() ? 0 : -1);
			}
		});
		adapter.notifyDataSetChanged();
	}
	
	public void compareLength(AdapterFiles adapter) {
		adapter.sort(new Comparator<ModelFiles>() {	
			@Override
			public int compare(ModelFiles lhs, ModelFiles rhs) {
				// Smallest length first, the same order as case 4 of sort.
				return lhs.getLength() > rhs.getLength() ? 1 : (lhs.getLength() == rhs.getLength() ? 0 : -1);
			}
		});
		adapter.notifyDataSetChanged();
	}
	
	public void compareDuration(AdapterFiles adapter) {
		adapter.sort(new Comparator<ModelFiles>() {	
			@Override
			public int compare(ModelFiles lhs, ModelFiles rhs) {
				// Shortest duration first, the same order as case 6 of sort.
				return lhs.getDuration() > rhs.getDuration() ? 1 : (lhs.getDuration() == rhs.getDuration() ? 0 : -1);
			}
		});
		adapter.notifyDataSetChanged();
	}
}
