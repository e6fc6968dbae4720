/*
 * Shows the recorder's settings screen and keeps each preference's summary text in step with the
 * integer codes stored in the default shared preferences. Clicking a recorder preference opens a
 * single-choice dialog, and the position of the tapped row is written back as the stored code. The
 * change listener then redraws that summary. A folder dialog browses external storage through
 * mFile, mArray and mAdapter, can create subfolders, and saves the chosen folder under PATH. Each
 * dialog has a boolean flag, so onPause, onResume and the saved instance state can close and
 * reopen the open dialog across pauses and restarts.
 */
package com.fenrivik.voicerecorder;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The activity is its own listener for four kinds of event: preference clicks, shared-preference
 * changes, button clicks in the folder dialog, and row clicks in the folder list.
 */
@SuppressWarnings("deprecation")
public class ActivitySettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * These are the default shared preferences of the app. Summaries read from them, and every
	 * dialog writes to them with commit.
	 */
	SharedPreferences preferences;
	/**
	 * Holds the dialog shown most recently. Each alert method overwrites it, so it can only
	 * dismiss the latest dialog.
	 */
	AlertDialog mDialog;
	/**
	 * Adapter of the folder list, backed by mArray. The radio dialogs declare a local variable of
	 * the same name that hides this field.
	 */
	DialogAdapterSelectingFolder mAdapter;
	/**
	 * The folder being browsed. onCreate sets it from PATH only when storage is mounted, so
	 * otherwise it stays null. The folder dialog moves it as the user navigates.
	 */
	File mFile;
	/**
	 * Name typed in the create-folder row, kept so the row can be refilled after a pause or a
	 * restart.
	 */
	String CREATE_NAME;

	/**
	 * Each flag is true while its dialog is showing. Because the dialogs are not cancelable, a
	 * flag is cleared only by a row pick or a dialog button. onResume reopens the first true flag
	 * in the order of its if-chain. isAlertRecordsFolderCreate marks that the name row inside the
	 * folder dialog is open.
	 */
	boolean isAlertCallsRecording = false,
			isAlertExtension = false,
			isAlertSource = false,
			isAlertBitrate = false,
			isAlertSampling = false,
			isAlertChannel = false,
			isAlertRecordsFolder = false,
			isAlertRecordsFolderCreate = false;

	/**
	 * Backing list of mAdapter. Whenever mFile changes or a folder is created, it is refreshed in
	 * place with clear, then addAll of getArray, then notifyDataSetChanged.
	 */
	ArrayList<DialogModelSelectingFolder> mArray = new ArrayList<DialogModelSelectingFolder>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen must be inflated first, so that findPreference can find the keys used below.
		addPreferencesFromResource(R.xml.preferences);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The two store links are plain click targets with no stored value or summary.
		Preference rate = findPreference("rate");
		rate.setOnPreferenceClickListener(this);

		Preference more = findPreference("other_apps");
		more.setOnPreferenceClickListener(this);

		// The checkbox keeps its own state under name_prefix. Only its summary is set here, and
		// onSharedPreferenceChanged redraws it when it is toggled.
		CheckBoxPreference prefix = (CheckBoxPreference) findPreference("name_prefix");
		if (prefix.isChecked())
			prefix.setSummary(R.string.settings_name_prefix_summary_enabled);
		else
			prefix.setSummary(R.string.settings_name_prefix_summary_disabled);

		// Preference keys are lower case, while the stored codes live under upper-case keys. For
		// CALL_RECORDING, 0 means off, 1 means manual, and any other value means auto.
		Preference calls = findPreference("call_recording");
		calls.setOnPreferenceClickListener(this);
		if (preferences.getInt("CALL_RECORDING", 0) == 0)
			calls.setSummary(R.string.settings_call_recording_summary_off);
		else if (preferences.getInt("CALL_RECORDING", 0) == 1)
			calls.setSummary(R.string.settings_call_recording_summary_manual);
		else
			calls.setSummary(R.string.settings_call_recording_summary_auto);

		// Code 0, which is also the default, shows MP4. Any other code shows WAV.
		Preference extension = findPreference("extension");
		extension.setOnPreferenceClickListener(this);
		if (preferences.getInt("EXTENSION", 0) == 0)
			extension.setSummary("MP4");
		else
			extension.setSummary("WAV");

		// Codes 0, 1 and 2 show the default, mic and camcorder labels. Code 3 or above shows the
		// tuned label.
		Preference source = findPreference("source");
		source.setOnPreferenceClickListener(this);
		if (preferences.getInt("SOURCE", 0) == 0)
			source.setSummary(R.string.settings_source_summary_default);
		else if (preferences.getInt("SOURCE", 0) == 1)
			source.setSummary(R.string.settings_source_summary_mic);
		else if (preferences.getInt("SOURCE", 0) == 2)
			source.setSummary(R.string.settings_source_summary_camcorder);
		else
			source.setSummary(R.string.settings_source_summary_tuned);

		// The default code is 3, so a fresh install shows 128 kb/s. Codes follow the row order of
		// the bitrate dialog, and any code above 5 shows 320 kb/s.
		Preference bitrate = findPreference("bitrate");
		bitrate.setOnPreferenceClickListener(this);
		if (preferences.getInt("BITRATE", 3) == 0)
			bitrate.setSummary("32 kb/s");
		else if (preferences.getInt("BITRATE", 3) == 1)
			bitrate.setSummary("64 kb/s");
		else if (preferences.getInt("BITRATE", 3) == 2)
			bitrate.setSummary("96 kb/s");
		else if (preferences.getInt("BITRATE", 3) == 3)
			bitrate.setSummary("128 kb/s");
		else if (preferences.getInt("BITRATE", 3) == 4)
			bitrate.setSummary("192 kb/s");
		else if (preferences.getInt("BITRATE", 3) == 5)
			bitrate.setSummary("256 kb/s");
		else
			bitrate.setSummary("320 kb/s");

		// The default code 2 shows 44100 Hz. Code 0 gives 8000 Hz and code 1 gives 16000 Hz.
		Preference sampling = findPreference("sampling");
		sampling.setOnPreferenceClickListener(this);
		if (preferences.getInt("SAMPLING", 2) == 0)
			sampling.setSummary("8000 Hz");
		else if (preferences.getInt("SAMPLING", 2) == 1)
			sampling.setSummary("16000 Hz");
		else
			sampling.setSummary("44100 Hz");

		// The default code 1 shows Stereo; only code 0 shows Mono.
		Preference channel = findPreference("channel");
		channel.setOnPreferenceClickListener(this);
		if (preferences.getInt("CHANNEL", 1) == 0)
			channel.setSummary("Mono");
		else
			channel.setSummary("Stereo");

		Preference select_folder = findPreference("select_folder");
		select_folder.setOnPreferenceClickListener(this);
		// Choosing a folder needs mounted external storage. Without it the preference is disabled
		// and mFile is left unset.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Java evaluates the argument before the call, so getDefaultPath runs even when PATH
			// is stored. The default folder is therefore created, if missing, whenever storage is
			// mounted.
			mFile = new File(preferences.getString("PATH", getDefaultPath()));
			select_folder.setSummary(mFile.getAbsolutePath());
			select_folder.setEnabled(true);
		} else {
			select_folder.setSummary(R.string.settings_select_folder_preference_summary);
			select_folder.setEnabled(false);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// Registered again in onResume, so summaries are redrawn by the listener only while the
		// screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// Only the dialog is closed. The flags stay true, so onResume or a restart reopens the
		// same dialog. isAlertRecordsFolderCreate is not checked because it is only set while the
		// folder dialog is open. A name being typed is kept for onResume to refill.
		if (isAlertRecordsFolderCreate)
			CREATE_NAME = createView.getText().toString();
		if (isAlertRecordsFolder || isAlertExtension || isAlertSource || isAlertCallsRecording || isAlertBitrate || isAlertChannel || isAlertSampling)
			mDialog.dismiss();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered before a dialog is reopened, so a pick made in the reopened dialog still
		// redraws its summary.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// The folder dialog is checked first, then the radio dialogs in this fixed order.
		if (isAlertRecordsFolder)
			alertSelectRecordsFolder();
		else if (isAlertExtension)
			alertExtension();
		else if (isAlertSource)
			alertSource();
		else if (isAlertCallsRecording)
			alertCallsRecording();
		else if (isAlertBitrate)
			alertBitrate();
		else if (isAlertSampling)
			alertSampling();
		else if (isAlertChannel)
			alertChannel();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returns true when the click was handled here. It stays false when the recorder is
		// running or the key is not one of those below.
		boolean intercept = false;
		// The store links are checked before the running-service test, so they work even while
		// recording.
		if (preference.getKey().equals("rate")) {
			// The store app's scheme is tried first. If no app handles it, the
			// ActivityNotFoundException sends the same request to a web page instead.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.voicerecorder")));
				intercept = true;
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.voicerecorder")));
				intercept = true;
			}
		} else if (preference.getKey().equals("other_apps")) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:EXAMPLEDEV")));
				intercept = true;
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:EXAMPLEDEV")));
				intercept = true;
			}
		} else if (isServiceRecorderRunning()) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.settings_recorder_settings_notavailable_toast), Toast.LENGTH_SHORT).show();
		} else if (preference.getKey().equals("call_recording")) {
			alertCallsRecording();
			intercept = true;
		} else if (preference.getKey().equals("extension")) {
			alertExtension();
			intercept = true;
		} else if (preference.getKey().equals("source")) {
			alertSource();
			intercept = true;
		} else if (preference.getKey().equals("bitrate")) {
			alertBitrate();
			intercept = true;
		} else if (preference.getKey().equals("sampling")) {
			alertSampling();
			intercept = true;
		} else if (preference.getKey().equals("channel")) {
			alertChannel();
			intercept = true;
		} else if (preference.getKey().equals("select_folder")) {
			alertSelectRecordsFolder();
			intercept = true;
		}
		return intercept;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Dispatches on stored keys: first the checkbox's own key, then the upper-case codes
		// written by the dialogs. Each branch maps a code to a summary exactly as onCreate does,
		// so the two mappings must change together.
		if (key.equals("name_prefix")) {
			CheckBoxPreference prefix = (CheckBoxPreference) findPreference(key);
			if (prefix.isChecked())
				prefix.setSummary(R.string.settings_name_prefix_summary_enabled);
			else
				prefix.setSummary(R.string.settings_name_prefix_summary_disabled);
		} else if (key.equals("CALL_RECORDING")) {
			Preference calls = findPreference("call_recording");
			int option = prefs.getInt("CALL_RECORDING", 0);
			if (option == 0)
				calls.setSummary(R.string.settings_call_recording_summary_off);
			else if (option == 1)
				calls.setSummary(R.string.settings_call_recording_summary_manual);
			else
				calls.setSummary(R.string.settings_call_recording_summary_auto);
		} else if (key.equals("EXTENSION")) {
			Preference extension = findPreference("extension");
			int option = prefs.getInt("EXTENSION", 0);
			if (option == 0)
				extension.setSummary("MP4");
			else
				extension.setSummary("WAV");
		} else if (key.equals("SOURCE")) {
			Preference source = findPreference("source");
			int option = prefs.getInt("SOURCE", 0);
			if (option == 0)
				source.setSummary(R.string.settings_source_summary_default);
			else if (option == 1)
				source.setSummary(R.string.settings_source_summary_mic);
			else if (option == 2)
				source.setSummary(R.string.settings_source_summary_camcorder);
			else
				source.setSummary(R.string.settings_source_summary_tuned);
		} else if (key.equals("BITRATE")) {
			Preference bitrate = findPreference("bitrate");
			int option = prefs.getInt("BITRATE", 3);
			if (option == 0)
				bitrate.setSummary("32 kb/s");
			else if (option == 1)
				bitrate.setSummary("64 kb/s");
			else if (option == 2)
				bitrate.setSummary("96 kb/s");
			else if (option == 3)
				bitrate.setSummary("128 kb/s");
			else if (option == 4)
				bitrate.setSummary("192 kb/s");
			else if (option == 5)
				bitrate.setSummary("256 kb/s");
			else
				bitrate.setSummary("320 kb/s");
		} else if (key.equals("SAMPLING")) {
			Preference sampling = findPreference("sampling");
			int option = prefs.getInt("SAMPLING", 2);
			if (option == 0)
				sampling.setSummary("8000 Hz");
			else if (option == 1)
				sampling.setSummary("16000 Hz");
			else
				sampling.setSummary("44100 Hz");
		} else if (key.equals("CHANNEL")) {
			Preference channel = findPreference("channel");
			int option = prefs.getInt("CHANNEL", 1);
			if (option == 0)
				channel.setSummary("Mono");
			else
				channel.setSummary("Stereo");
		} else if (key.equals("PATH")) {
			// Shows mFile rather than the stored string. The folder dialog's positive button
			// writes PATH from mFile, so at that moment the two match.
			Preference select_folder = findPreference("select_folder");
			select_folder.setSummary(mFile.getAbsolutePath());
		}
	}

	/**
	 * Builds a non-cancelable single-choice dialog whose three rows follow the stored codes 0, 1
	 * and 2, and marks the stored choice. Tapping a row saves its position as CALL_RECORDING. The
	 * positive button only clears the flag and leaves the setting as it was. The other radio
	 * dialogs below follow the same pattern.
	 */
	public void alertCallsRecording() {
		// Set before the dialog is built, so a pause while it is showing reopens this dialog.
		isAlertCallsRecording = true;
		View alert = getLayoutInflater().inflate(R.layout.dialog_radio, null);
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this).setView(alert).setCancelable(false);
		ListView mList = (ListView) alert.findViewById(R.id.dialog_radio_list_view);
		TextView mTitle = (TextView) alert.findViewById(R.id.dialog_radio_title);
		mTitle.setText(R.string.settings_call_recording_title);
		ArrayList<DialogModelRadio> array = new ArrayList<DialogModelRadio>();
		DialogAdapterRadio mAdapter = new DialogAdapterRadio(this, R.layout.dialog_radio_row, array, this);
		array.add(new DialogModelRadio(getResources().getString(R.string.settings_call_recording_off), false));
		array.add(new DialogModelRadio(getResources().getString(R.string.settings_call_recording_manual), false));
		array.add(new DialogModelRadio(getResources().getString(R.string.settings_call_recording_auto), false));
		mList.setAdapter(mAdapter);
		// The stored code is used directly as the row index, so it must lie between 0 and 2.
		mAdapter.getItem(preferences.getInt("CALL_RECORDING", 0)).setSelected(true);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				SharedPreferences.Editor mEdit = preferences.edit();
				// The row position becomes the stored code. For example, tapping the second row
				// stores 1, which onSharedPreferenceChanged shows as the manual summary.
				mEdit.putInt("CALL_RECORDING", position);
				mEdit.commit();
				// List rows, unlike dialog buttons, do not close the dialog, so the item click
				// must dismiss it itself.
				mDialog.dismiss();
				isAlertCallsRecording = false;
			}
		});
		mBuilder.setPositiveButton(R.string.settings_call_recording_neutral, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isAlertCallsRecording = false;
			}
		});
		mDialog = mBuilder.show();
		mDialog.show();
	}

	/**
	 * Two rows: position 0 stores MP4 and position 1 stores WAV.
	 */
	public void alertExtension() {
		isAlertExtension = true;
		View alert = getLayoutInflater().inflate(R.layout.dialog_radio, null);
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this).setView(alert).setCancelable(false);
		ListView mList = (ListView) alert.findViewById(R.id.dialog_radio_list_view);
		TextView mTitle = (TextView) alert.findViewById(R.id.dialog_radio_title);
		mTitle.setText(R.string.settings_extension_title);
		ArrayList<DialogModelRadio> array = new ArrayList<DialogModelRadio>();
		DialogAdapterRadio mAdapter = new DialogAdapterRadio(this, R.layout.dialog_radio_row, array, this);
		array.add(new DialogModelRadio("MP4", false));
		array.add(new DialogModelRadio("WAV", false));
		mList.setAdapter(mAdapter);
		mAdapter.getItem(preferences.getInt("EXTENSION", 0)).setSelected(true);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				SharedPreferences.Editor mEdit = preferences.edit();
				mEdit.putInt("EXTENSION", position);
				mEdit.commit();
				mDialog.dismiss();
				isAlertExtension = false;
			}
		});
		mBuilder.setPositiveButton(R.string.settings_extension_neutral, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isAlertExtension = false;
			}
		});
		mDialog = mBuilder.show();
		mDialog.show();
	}

	/**
	 * The rows reuse the summary strings, so row labels and summaries stay identical for codes 0
	 * to 3.
	 */
	public void alertSource() {
		isAlertSource = true;
		View alert = getLayoutInflater().inflate(R.layout.dialog_radio, null);
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this).setView(alert).setCancelable(false);
		ListView mList = (ListView) alert.findViewById(R.id.dialog_radio_list_view);
		TextView mTitle = (TextView) alert.findViewById(R.id.dialog_radio_title);
		mTitle.setText(R.string.settings_source_title);
		ArrayList<DialogModelRadio> array = new ArrayList<DialogModelRadio>();
		DialogAdapterRadio mAdapter = new DialogAdapterRadio(this, R.layout.dialog_radio_row, array, this);
		array.add(new DialogModelRadio(getResources().getString(R.string.settings_source_summary_default), false));
		array.add(new DialogModelRadio(getResources().getString(R.string.settings_source_summary_mic), false));
		array.add(new DialogModelRadio(getResources().getString(R.string.settings_source_summary_camcorder), false));
		array.add(new DialogModelRadio(getResources().getString(R.string.settings_source_summary_tuned), false));
		mList.setAdapter(mAdapter);
		mAdapter.getItem(preferences.getInt("SOURCE", 0)).setSelected(true);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				SharedPreferences.Editor mEdit = preferences.edit();
				mEdit.putInt("SOURCE", position);
				mEdit.commit();
				mDialog.dismiss();
				isAlertSource = false;
			}
		});
		mBuilder.setPositiveButton(R.string.settings_source_neutral, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isAlertSource = false;
			}
		});
		mDialog = mBuilder.show();
		mDialog.show();
	}

	/**
	 * Seven rows, indexed 0 to 6. Their order must match the summary chains; for example, tapping
	 * the fifth row stores 4, which is shown as 192 kb/s.
	 */
	public void alertBitrate() {
		isAlertBitrate = true;
		View alert = getLayoutInflater().inflate(R.layout.dialog_radio, null);
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this).setView(alert).setCancelable(false);
		ListView mList = (ListView) alert.findViewById(R.id.dialog_radio_list_view);
		TextView mTitle = (TextView) alert.findViewById(R.id.dialog_radio_title);
		mTitle.setText(R.string.settings_bitrate_title);
		ArrayList<DialogModelRadio> array = new ArrayList<DialogModelRadio>();
		DialogAdapterRadio mAdapter = new DialogAdapterRadio(this, R.layout.dialog_radio_row, array, this);
		array.add(new DialogModelRadio("32 kb/s", false));
		array.add(new DialogModelRadio("64 kb/s", false));
		array.add(new DialogModelRadio("96 kb/s", false));
		array.add(new DialogModelRadio("128 kb/s", false));
		array.add(new DialogModelRadio("192 kb/s", false));
		array.add(new DialogModelRadio("256 kb/s", false));
		array.add(new DialogModelRadio("320 kb/s", false));
		mList.setAdapter(mAdapter);
		// When the key is missing, the default 3 preselects the 128 kb/s row.
		mAdapter.getItem(preferences.getInt("BITRATE", 3)).setSelected(true);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				SharedPreferences.Editor mEdit = preferences.edit();
				mEdit.putInt("BITRATE", position);
				mEdit.commit();
				mDialog.dismiss();
				isAlertBitrate = false;
			}
		});
		mBuilder.setPositiveButton(R.string.settings_bitrate_neutral, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isAlertBitrate = false;
			}
		});
		mDialog = mBuilder.show();
		mDialog.show();
	}

	/**
	 * Three rows. When the key is missing, the default code 2 preselects 44100 Hz.
	 */
	public void alertSampling() {
		isAlertSampling = true;
		View alert = getLayoutInflater().inflate(R.layout.dialog_radio, null);
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this).setView(alert).setCancelable(false);
		ListView mList = (ListView) alert.findViewById(R.id.dialog_radio_list_view);
		TextView mTitle = (TextView) alert.findViewById(R.id.dialog_radio_title);
		mTitle.setText(R.string.settings_sampling_title);
		ArrayList<DialogModelRadio> array = new ArrayList<DialogModelRadio>();
		DialogAdapterRadio mAdapter = new DialogAdapterRadio(this, R.layout.dialog_radio_row, array, this);
		array.add(new DialogModelRadio("8000 Hz", false));
		array.add(new DialogModelRadio("16000 Hz", false));
		array.add(new DialogModelRadio("44100 Hz", false));
		mList.setAdapter(mAdapter);
		mAdapter.getItem(preferences.getInt("SAMPLING", 2)).setSelected(true);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				SharedPreferences.Editor mEdit = preferences.edit();
				mEdit.putInt("SAMPLING", position);
				mEdit.commit();
				mDialog.dismiss();
				isAlertSampling = false;
			}
		});
		mBuilder.setPositiveButton(R.string.settings_sampling_neutral, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isAlertSampling = false;
			}
		});
		mDialog = mBuilder.show();
		mDialog.show();
	}

	/**
	 * Two rows. When the key is missing, Stereo at index 1 is preselected.
	 */
	public void alertChannel() {
		isAlertChannel = true;
		View alert = getLayoutInflater().inflate(R.layout.dialog_radio, null);
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this).setView(alert).setCancelable(false);
		ListView mList = (ListView) alert.findViewById(R.id.dialog_radio_list_view);
		TextView mTitle = (TextView) alert.findViewById(R.id.dialog_radio_title);
		mTitle.setText(R.string.settings_channel_title);
		ArrayList<DialogModelRadio> array = new ArrayList<DialogModelRadio>();
		DialogAdapterRadio mAdapter = new DialogAdapterRadio(this, R.layout.dialog_radio_row, array, this);
		array.add(new DialogModelRadio("Mono", false));
		array.add(new DialogModelRadio("Stereo", false));
		mList.setAdapter(mAdapter);
		mAdapter.getItem(preferences.getInt("CHANNEL", 1)).setSelected(true);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				SharedPreferences.Editor mEdit = preferences.edit();
				mEdit.putInt("CHANNEL", position);
				mEdit.commit();
				mDialog.dismiss();
				isAlertChannel = false;
			}
		});
		mBuilder.setPositiveButton(R.string.settings_channel_neutral, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isAlertChannel = false;
			}
		});
		mDialog = mBuilder.show();
		mDialog.show();
	}

	/**
	 * Views of the folder dialog, used by onClick and onItemClick. They are reassigned each time
	 * the dialog is built and hold nothing until alertSelectRecordsFolder has run.
	 */
	TextView pathView;
	EditText createView;
	ImageButton actionBack, actionConfirm, actionCreate, actionCancel;

	/**
	 * Builds the folder browser around the shared mFile, mArray and mAdapter, and the activity
	 * handles its row and button clicks. The positive button saves mFile as PATH unless mFile is
	 * the parent of external storage, in which case the dialog is built again. When create mode
	 * was open before a pause or restart, it reopens the name row and puts the typed name back.
	 */
	public void alertSelectRecordsFolder() {
		isAlertRecordsFolder = true;
		View alert = getLayoutInflater().inflate(R.layout.dialog_preference_directory, null);
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this).setView(alert).setCancelable(false);
		mAdapter = new DialogAdapterSelectingFolder(this, R.layout.dialog_preference_directory_row, mArray, this);
		TextView mEmpty = (TextView) alert.findViewById(R.id.dialog_select_folder_empty_view);
		ListView mList = (ListView) alert.findViewById(R.id.dialog_select_folder_list);
		// Row clicks go to this activity's onItemClick, which descends into the tapped folder.
		mList.setOnItemClickListener(this);
		mList.setEmptyView(mEmpty);
		mList.setAdapter(mAdapter);
		actionBack = (ImageButton) alert.findViewById(R.id.dialog_select_folder_action_back);
		actionBack.setOnClickListener(this);
		actionConfirm = (ImageButton) alert.findViewById(R.id.dialog_select_folder_action_ok);
		actionConfirm.setOnClickListener(this);
		actionCreate = (ImageButton) alert.findViewById(R.id.dialog_select_folder_action_create);
		actionCreate.setOnClickListener(this);
		actionCancel = (ImageButton) alert.findViewById(R.id.dialog_select_folder_action_cancel);
		actionCancel.setOnClickListener(this);
		pathView = (TextView) alert.findViewById(R.id.dialog_select_folder_current_path);
		// Only the last path segment is shown, not the full path.
		pathView.setText(mFile.getName());
		createView = (EditText) alert.findViewById(R.id.dialog_select_folder_new_folder_name);
		// The list is filled after the adapter is attached, and notifyDataSetChanged redraws the
		// rows.
		mArray.clear();
		mArray.addAll(getArray());
		mAdapter.notifyDataSetChanged();
		mBuilder.setPositiveButton(R.string.settings_select_folder_positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The parent of external storage is the top of the tree and cannot be chosen. The
				// button has already closed the dialog, so it is rebuilt while
				// isAlertRecordsFolder is still true.
				if (!isExternalParent()) {
					SharedPreferences.Editor mEdit = preferences.edit();
					mEdit.putString("PATH", mFile.getAbsolutePath());
					mEdit.commit();
					isAlertRecordsFolder = false;
					isAlertRecordsFolderCreate = false;
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.settings_select_folder_toast_cant_select), Toast.LENGTH_SHORT).show();
					alertSelectRecordsFolder();
				}
			}
		});
		mBuilder.setNegativeButton(R.string.settings_select_folder_negative, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isAlertRecordsFolder = false;
				isAlertRecordsFolderCreate = false;
			}
		});
		mDialog = mBuilder.show();
		mDialog.show();
		// performClick runs the create case of onClick, which empties createView, so the saved
		// name must be set after it. The cursor is then placed at the end of the text.
		if (isAlertRecordsFolderCreate) {
			actionCreate.performClick();
			createView.setText(CREATE_NAME);
			createView.setSelection(createView.getText().length());
		}
	}

	/**
	 * Lists the visible subfolders of mFile, sorted by File's natural order of path names, as
	 * models that hold only the name. Plain files and hidden entries are skipped. If mFile cannot
	 * be listed, listFiles returns null and the list comes back empty, which brings up the empty
	 * view.
	 */
	public ArrayList<DialogModelSelectingFolder> getArray() {
		ArrayList<DialogModelSelectingFolder> mask = new ArrayList<DialogModelSelectingFolder>();
		File[] files = mFile.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory() && !files[i].isHidden())
					mask.add(new DialogModelSelectingFolder(files[i].getName()));
			}
		}
		return mask;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Goes one level down. For example, if mFile is /a/b and the tapped row is named c, mFile
		// becomes /a/b/c and the list reloads from it.
		mFile = new File(mFile.getAbsolutePath(), mAdapter.getItem(position).getName());
		mArray.clear();
		mArray.addAll(getArray());
		mAdapter.notifyDataSetChanged();
		pathView.setText(mFile.getName());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_select_folder_action_back:
			// Going up stops at the parent of external storage; at that level the back button does
			// nothing.
			if (!isExternalParent()) {
				mFile = mFile.getParentFile();
				mArray.clear();
				mArray.addAll(getArray());
				mAdapter.notifyDataSetChanged();
				pathView.setText(mFile.getName());
			}
			break;
		case R.id.dialog_select_folder_action_create:
			// Create mode swaps the path, back and create views for the name field and the confirm
			// and cancel buttons, then opens the keyboard.
			if (!isExternalParent()) {
				isAlertRecordsFolderCreate = true;
				actionConfirm.setVisibility(View.VISIBLE);
				actionCancel.setVisibility(View.VISIBLE);
				createView.setVisibility(View.VISIBLE);
				actionBack.setVisibility(View.GONE);
				actionCreate.setVisibility(View.GONE);
				pathView.setVisibility(View.GONE);
				createView.requestFocusFromTouch();
				InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				im.showSoftInput(createView, 0);
				// Clearing the field here makes each entry into create mode start empty. When
				// restoring, alertSelectRecordsFolder refills the field afterwards.
				createView.setText("");
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.settings_select_folder_toast_cant_create), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.dialog_select_folder_action_ok:
			// The new folder is placed inside mFile under the typed name. An empty name is refused
			// below with a toast, and create mode stays open.
			File newFolder = new File(mFile.getAbsolutePath(), createView.getText().toString());
			CREATE_NAME = createView.getText().toString();
			if (!CREATE_NAME.equals("")) {
				isAlertRecordsFolderCreate = false;
				actionConfirm.setVisibility(View.GONE);
				actionCancel.setVisibility(View.GONE);
				createView.setVisibility(View.GONE);
				actionBack.setVisibility(View.VISIBLE);
				actionCreate.setVisibility(View.VISIBLE);
				pathView.setVisibility(View.VISIBLE);
				int i = 0;
				// append a counter until the folder name is free
				while (newFolder.exists()) {
					// With CREATE_NAME Notes, taken names lead to Notes0, then Notes1, and so on.
					// Inserting at the end of the text is the same as appending.
					StringBuilder mBuilder = new StringBuilder(CREATE_NAME);
					mBuilder.insert(CREATE_NAME.length(), String.valueOf(i));
					newFolder = new File(mFile.getAbsolutePath(), mBuilder.toString());
					i++;
				}
				newFolder.mkdirs();
				// The list is reloaded so the new folder appears as a row; mFile itself does not
				// change.
				mArray.clear();
				mArray.addAll(getArray());
				mAdapter.notifyDataSetChanged();
				InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(createView.getWindowToken(), 0);
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.settings_select_folder_toast_file_name_blank), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.dialog_select_folder_action_cancel:
			// Leaves create mode without creating anything. The typed text stays in createView
			// until the next create click clears it.
			isAlertRecordsFolderCreate = false;
			actionConfirm.setVisibility(View.GONE);
			actionCancel.setVisibility(View.GONE);
			createView.setVisibility(View.GONE);
			actionBack.setVisibility(View.VISIBLE);
			actionCreate.setVisibility(View.VISIBLE);
			pathView.setVisibility(View.VISIBLE);
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(createView.getWindowToken(), 0);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the analytics tracker sees when this screen
		// starts and stops.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Returns the absolute path of the Voice Recorder folder under external storage, creating it
	 * and any parents if it does not exist yet. The path is returned whether or not the folder
	 * could be created.
	 */
	public String getDefaultPath() {
		File folder = new File(Environment.getExternalStorageDirectory().getPath(), "Voice Recorder");
		String path = folder.getAbsolutePath();
		if (!new File(path).exists())
			new File(path).mkdirs();
		return path;
	}

	/**
	 * True when mFile is the parent directory of external storage, which is the highest level the
	 * browser reaches. Back, create and the positive button all test it.
	 */
	public boolean isExternalParent() {
		return (mFile.equals(Environment.getExternalStorageDirectory().getParentFile()));
	}

	/**
	 * Scans every running service, since a limit of Integer.MAX_VALUE returns all of them, and
	 * compares each class name with that of ServiceRecorder.
	 */
	public boolean isServiceRecorderRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().equals(ServiceRecorder.class.getName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// No folder is browsed while external storage is not mounted.
		if (mFile != null)
			outState.putString("file", mFile.getAbsolutePath());
		// These keys must match the ones read in onRestoreInstanceState. The folder flag is stored
		// as isAlertSelectRecordsFolder and the create flag as isCreatingNewFolder.
		outState.putBoolean("isAlertExtension", isAlertExtension);
		outState.putBoolean("isAlertSelectRecordsFolder", isAlertRecordsFolder);
		outState.putBoolean("isAlertSource", isAlertSource);
		outState.putBoolean("isAlertCallsRecording", isAlertCallsRecording);
		outState.putBoolean("isAlertBitrate", isAlertBitrate);
		outState.putBoolean("isAlertSampling", isAlertSampling);
		outState.putBoolean("isAlertChannel", isAlertChannel);
		outState.putBoolean("isCreatingNewFolder", isAlertRecordsFolderCreate);
		// The name is read from the live field, because CREATE_NAME is only refreshed in onPause
		// and on confirm.
		if (isAlertRecordsFolderCreate)
			outState.putString("CREATE_NAME", createView.getText().toString());
	}

	/**
	 * This runs after onStart and before onResume, so the flags restored here decide which dialog
	 * onResume reopens. mFile becomes the folder that was being browsed, if any, replacing the one
	 * onCreate read from PATH.
	 */
	@Override
	public void onRestoreInstanceState(Bundle outState) {
		// The key is absent when storage was not mounted, and then mFile keeps whatever onCreate
		// set.
		if (outState.getString("file") != null)
			mFile = new File(outState.getString("file"));
		isAlertExtension = outState.getBoolean("isAlertExtension");
		isAlertRecordsFolder = outState.getBoolean("isAlertSelectRecordsFolder");
		isAlertCallsRecording = outState.getBoolean("isAlertCallsRecording");
		isAlertSource = outState.getBoolean("isAlertSource");
		isAlertBitrate = outState.getBoolean("isAlertBitrate");
		isAlertSampling = outState.getBoolean("isAlertSampling");
		isAlertChannel = outState.getBoolean("isAlertChannel");
		isAlertRecordsFolderCreate = outState.getBoolean("isCreatingNewFolder");
		// CREATE_NAME is restored only together with create mode, so that alertSelectRecordsFolder
		// can put it back into the field.
		if (isAlertRecordsFolderCreate)
			CREATE_NAME = outState.getString("CREATE_NAME");
	}
}
