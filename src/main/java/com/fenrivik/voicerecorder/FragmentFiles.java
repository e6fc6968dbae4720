package com.fenrivik.voicerecorder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists the recordings in the files folder and keeps a selection mode: while any item is checked,
 * taps toggle checks instead of opening files.
 */
public class FragmentFiles extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, AdapterView.OnItemClickListener, DialogDelete.DialogDeleteMultipleListener, DialogRename.DialogRenameListener, DialogSort.DialogSortListener {
	
	TextView mRecordsCount, mSelectedCount;
	ProgressBar mProgressBar;
	ListView mList;
	SharedPreferences preferences;
	AdapterFiles filesAdapter = null;
	/**
	 * Items are added, removed and renamed in place; the adapter wraps this same list, so changes
	 * need notifyDataSetChanged().
	 */
	ArrayList<ModelFiles> filesArray = new ArrayList<ModelFiles>();
	AsyncTask<Void, Void, Void> loadFilesBackground = null;
	boolean isRefreshList = false;

	public FragmentFiles() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retain fragment instance
		setRetainInstance(true);
		// Obtain default preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		preferences.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_files, container, false);
		
		// Find views with its unique IDs
		mRecordsCount = (TextView) view.findViewById(R.id.filescount);
		mSelectedCount = (TextView) view.findViewById(R.id.selectedcount);
		mProgressBar = (ProgressBar) view.findViewById(R.id.list_progress_bar);
		TextView empty = (TextView) view.findViewById(R.id.emptyview);

		// Load the files list
		if (filesAdapter == null) {
			filesAdapter = new AdapterFiles(getActivity(), R.layout.files_list_row, filesArray, this);
			loadFiles();
		} else {
			mRecordsCount.setText(getResources().getString(R.string.files_recordings) + " " + filesArray.size());
			mProgressBar.setVisibility(View.INVISIBLE);
		}
		
		// Restores the selected count after the view is recreated, since checks live in the
		// retained models.
		if (getCheckedItems().size() > 0)
			mSelectedCount.setText(getResources().getString(R.string.files_selected_recordings) + " " + getCheckedItems().size());
		
		// List view + adapter + listeners
		mList = (ListView) view.findViewById(R.id.filelist);
		mList.setOnItemClickListener(this);
		mList.setAdapter(filesAdapter);
		mList.setEmptyView(empty);
		registerForContextMenu(mList);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// If there is a flag of refresh the list, performe appropiate actions
		if (isRefreshList) {
			isRefreshList = false;
			// Clear ArrayList
			filesArray.clear();
			filesAdapter.notifyDataSetChanged();
			// Load files to the list
			loadFiles();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregister preferences listener
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		// Stop background tasks
		if (loadFilesBackground.getStatus() == AsyncTask.Status.PENDING || loadFilesBackground.getStatus() == AsyncTask.Status.RUNNING) {
			loadFilesBackground.cancel(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ModelFiles fileModel = filesAdapter.getItem(position);

		// Any checked item puts the list in selection mode, so a tap toggles that item instead of
		// opening it.
		if (getCheckedItems().size() > 0) {
			// If other items are checked, check current item. In case current item is already checked, uncheck it.
			if (fileModel.isSelected())
				fileModel.setSelected(false);
			else
				fileModel.setSelected(true);
			
			// Update menu
			updateActionBar();
			
			// Update the list
			filesAdapter.notifyDataSetChanged();
			
		} else {
			// If no other items are checked, execute current item as standard.
			((ActivityMain) getActivity()).itemClick(new File(getFilesPath(), fileModel.getName()));
		}
	}

	/**
	 * Appends to filesArray without clearing it, so callers that reload must clear the list first
	 * (as onResume does).
	 */
	public void loadFiles() {
		// Show progress bar
		mProgressBar.setVisibility(View.VISIBLE);
		
		// Load files (in the background)
		loadFilesBackground = new AsyncTask<Void, Void, Void>() {

			// Filled in the background; the adapter's list takes them on the UI thread.
			ArrayList<ModelFiles> loaded = new ArrayList<ModelFiles>();

			@Override
			protected Void doInBackground(Void... params) {
				
				// listFiles() returns null when the folder cannot be read; the list then stays
				// empty.
				File[] files = new File(getFilesPath()).listFiles();
				if (files != null) {
					
					// One MediaPlayer is reused for every file to read durations and is released
					// once after the loop.
					MediaPlayer mediaPlayer = new MediaPlayer();
					
					for (int i = 0; i < files.length; i++) {
						// Add item only if it has a supported extension
						if (files[i].getName().endsWith(".3gp") || files[i].getName().endsWith(".wav") || files[i].getName().endsWith(".mp4")) {
							
							File file = new File(getFilesPath(), files[i].getName());
					        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					        try {
								mediaPlayer.setDataSource(file.getAbsolutePath());
								mediaPlayer.prepare();
								// Files that fail setDataSource or prepare throw before this add,
								// so they are left out of the list.
								loaded.add(new ModelFiles(files[i].getName(), files[i].lastModified(), files[i].length(), false, mediaPlayer.getDuration()));
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
					        // reset() runs after both success and failure, returning the player to
					        // idle so the next setDataSource is allowed.
					        mediaPlayer.reset();
						}
					}
					
					mediaPlayer.release();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Hide progress bar
				mProgressBar.setVisibility(View.GONE);
				filesArray.addAll(loaded);
				
				// Sort the list according to the preferences
				ComparatorFiles comparator = new ComparatorFiles();
				// Sorting happens only after loading finishes, on the UI thread, using the order
				// saved in preferences.
				comparator.sort(filesAdapter, preferences);
				
				// Set the files count to the TextView
				mRecordsCount.setText(getResources().getString(R.string.files_recordings) + " " + filesArray.size());
			}
		};
		
		loadFilesBackground.execute((Void[]) null);
	}
	
	// CONTEXT MENU PRESSED
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		getActivity().getMenuInflater().inflate(R.menu.context_menu, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// info.position indexes the adapter, which is backed by filesArray.
		ModelFiles model = filesAdapter.getItem(info.position);
		
        switch(item.getItemId()) {
            case R.id.edit:
            	// Show dialog of RENAME
				DialogFragment dialogRename = new DialogRename();
				Bundle dialogRenameBundle = new Bundle();
				dialogRenameBundle.putParcelable("file_model", model);
				dialogRename.setTargetFragment(FragmentFiles.this, 0);
				dialogRename.setArguments(dialogRenameBundle);
				dialogRename.show(getFragmentManager(), "dialog_rename");
                return true;
            case R.id.delete:
            	// Show dialog of DELETE MULTIPLE
            	ArrayList<ModelFiles> array = getCheckedItems();
            	// ModelFiles does not override equals, so this check compares references; the
            	// long-pressed item is added only if it is not already checked.
            	if (!array.contains(model)) {
            		array.add(model);
            	}
            	DialogFragment dialogDeleteMultiple = new DialogDelete();
				Bundle dialogDeleteMultipleBundle = new Bundle();
				dialogDeleteMultipleBundle.putParcelableArrayList("checked_array", array);
				// Request code 2 is shared by the delete and sort dialogs; results come back
				// through the listener interfaces.
				dialogDeleteMultiple.setTargetFragment(FragmentFiles.this, 2);
				dialogDeleteMultiple.setArguments(dialogDeleteMultipleBundle);
				dialogDeleteMultiple.show(getFragmentManager(), "dialog_delete_multiple");
                return true;
            case R.id.share:
            	ArrayList<Uri> shareArray = getShareItems();
            	File file = new File(getFilesPath(), model.getName());
            	// Uri equality compares the full URI, so the long-pressed file is not shared twice
            	// when it is already checked.
            	if (!shareArray.contains(Uri.fromFile(file))) {
            		shareArray.add(Uri.fromFile(file));
            	}
            	// Send all selected recordings to share
				Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareArray);
				shareIntent.setType("audio/*");
				startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.dialog_share_title)));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
	}
	
	@Override
	public void onDialogRenamePositive(String name, ModelFiles fileModel) {
		File from = new File(getFilesPath(), fileModel.getName());
		File to = new File(getFilesPath(), name);
		
		// Appends a counter before the last four characters until the name is free, e.g.
		// "memo.wav" becomes "memo0.wav", then "memo1.wav". This assumes a four-character
		// extension such as ".wav".
		if (to.exists()) {
			int i = 0;
			while(to.exists()) {
				StringBuilder builder = new StringBuilder(name);
				builder.insert(name.length() - 4, String.valueOf(i));
				to = new File(getFilesPath(), builder.toString());
				i++;
			}
		}
		
		// The model takes the final name even if it differs from the one entered, and keeps the
		// old one when the file system refuses the rename.
		if (from.renameTo(to)) {
			fileModel.setName(to.getName());
			filesAdapter.notifyDataSetChanged();
		}
	}
	
	// Shows a dialog of DELETE
	public void dialogDeleteMultiple() {
		DialogFragment dialogDeleteMultiple = new DialogDelete();
		Bundle dialogDeleteMultipleBundle = new Bundle();
		dialogDeleteMultipleBundle.putParcelableArrayList("checked_array", getCheckedItems());
		dialogDeleteMultiple.setTargetFragment(FragmentFiles.this, 2);
		dialogDeleteMultiple.setArguments(dialogDeleteMultipleBundle);
		dialogDeleteMultiple.show(getFragmentManager(), "dialog_delete_multiple");
	}
	
	@Override
	public void onDialogDeleteMultiplePositive(final ArrayList<ModelFiles> checked) {
		
		// Progress dialog
		final DialogProgress dialogProgress = new DialogProgress();
		Bundle dialogProgressBundle = new Bundle();
		dialogProgressBundle.putString("content", getResources().getString(R.string.dialog_delete_progress_title));
		dialogProgress.setArguments(dialogProgressBundle);
		dialogProgress.show(getFragmentManager(), "dialog_progress");
		
		// Delete selected items (in the background)
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				// The items the dialog listed: the checked ones and, from the context menu, the
				// long-pressed one.
				for (int i = 0; i < checked.size(); i++) {
					File file = new File(getFilesPath(), checked.get(i).getName());
					file.delete();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Removal is by reference, since ModelFiles has no equals, and on the UI thread.
				filesArray.removeAll(checked);
				// Update the list
				filesAdapter.notifyDataSetChanged();
				// Set the files count to the TextView
				mRecordsCount.setText(getResources().getString(R.string.files_recordings) + " " + filesArray.size());
				// Update menu
				updateActionBar();
				// Dismiss dialog progress
				dialogProgress.dismiss();
			}
			
		}.execute((Void[]) null);
	}
	
	// Shows a dialog or sorting actions
	public void actionSort() {
		DialogFragment dialogSort = new DialogSort();
		dialogSort.setTargetFragment(FragmentFiles.this, 2);
		dialogSort.show(getFragmentManager(), "dialog_sort");
	}
	@Override
	public void onDialogSortPositive() {
		// Sort
		ComparatorFiles comparator = new ComparatorFiles();
		comparator.sort(filesAdapter, preferences);
	}
	
	public void shareDialogSelected() {
		// Shares all selected items
		Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, getShareItems());
		shareIntent.setType("audio/*");
		startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.dialog_share_title)));
	}
	
	public void actionUnselect() {
		// Unchecks all the items
		for (int i = 0; i < filesAdapter.getCount(); i++)
			filesAdapter.getItem(i).setSelected(false);

		// Update the list
		filesAdapter.notifyDataSetChanged();
		// Update menu
		updateActionBar();
	}
	
	public void actionSelectAll() {
		// Checks all the items 
		for (int i = 0; i < filesAdapter.getCount(); i++)
			filesAdapter.getItem(i).setSelected(true);
		
		// Update the list
		filesAdapter.notifyDataSetChanged();
		// Update menu
		updateActionBar();
	}
	
	public void updateActionBar() {
		if (getCheckedItems().size() > 0) {
			// SubText
			mSelectedCount.setText(getResources().getString(R.string.files_selected_recordings) + " " + getCheckedItems().size());
		} else {
			// SubText
			mSelectedCount.setText("");
		}
		// invalidateOptionsMenu() exists only from Honeycomb on; older versions rebuild the menu
		// when it opens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Menu
			((ActivityMain) getActivity()).invalidateOptionsMenu();
		}
	}

	public ArrayList<ModelFiles> getCheckedItems() {
		// Gets checked items
		ArrayList<ModelFiles> array = new ArrayList<ModelFiles>();
		for (int i = 0; i < filesAdapter.getCount(); i++) {
			ModelFiles filesModel = filesAdapter.getItem(i);
			if (filesModel.isSelected())
				array.add(filesModel);
		}
		return array;
	}
	
	public ArrayList<Uri> getShareItems() {
		// Gets files Uris to share
		ArrayList<Uri> array = new ArrayList<Uri>();
		for (int i = 0; i < getCheckedItems().size(); i++) {
			File file = new File(getFilesPath(), getCheckedItems().get(i).getName());
			array.add(Uri.fromFile(file));
		}
		return array;
	}

	public String getDefaultFilesPath() {
		String path;
		// Uses the "Voice Recorder" folder on external storage when it is mounted, otherwise the
		// same folder name in app-private storage.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Get directory from external storage
			File extFile = new File(Environment.getExternalStorageDirectory().getPath(), "Voice Recorder");
			// Set path to a string
			path = extFile.getAbsolutePath();
		} else {
			// Get directory from application data
			File intFile = new File(getActivity().getFilesDir(), "Voice Recorder");
			// Set path to a string
			path = intFile.getAbsolutePath();
		}
		return path;
	}
	
	/**
	 * The "PATH" preference overrides the default folder. The folder is created if missing, so
	 * every caller gets a path that exists unless mkdirs fails.
	 */
	public String getFilesPath() {
		// Gets path from preferences
		String path = preferences.getString("PATH", getDefaultFilesPath());
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the folder setting triggers a rescan, and it waits until onResume so the list is
		// not reloaded while hidden.
		if (key.equals("PATH"))
			isRefreshList = true; // List will be refreshed when the fragment is visible again
	}

}
