package com.fenrivik.voicerecorder;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Starts and stops ServiceRecorder through intents and updates its UI only from the service's
 * local broadcasts.
 */
public class FragmentRecorder extends Fragment implements View.OnClickListener, DialogRecordingName.DialogRecordingNameListener {
	
	/**
	 * Last recording name and chronometer base, kept across view recreation because the instance
	 * is retained.
	 */
	String FILE_NAME;
	long TIME_BASE;
	TextView fileName;
	ImageButton actionRecordImage;
	Chronometer chronometer;
	SharedPreferences preferences;

	public FragmentRecorder() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retain fragment instance
		setRetainInstance(true);
		// Obtain default preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_recorder, container, false);

		// FIND VIEWS WITH THEIR IDS
		fileName = (TextView) view.findViewById(R.id.filename);
		actionRecordImage = (ImageButton) view.findViewById(R.id.recordImage);
		actionRecordImage.setOnClickListener(this);
		
		Button actionStop = (Button) view.findViewById(R.id.stop);
		actionStop.setOnClickListener(this);
		
		Button actionRecord = (Button) view.findViewById(R.id.record);
		actionRecord.setOnClickListener(this);
		
		chronometer = (Chronometer) view.findViewById(R.id.chronometer);
		
		// UPDATE UI - IF A RECORDING IS STARTED AND THE FRAGMENT IS VISIBLE
		if (isServiceRecorderRunning()) {
			Intent intent = new Intent(getActivity(), ServiceRecorder.class);
			intent.setAction("ACTION_GET_STATUS");
			getActivity().startService(intent);
		} else if (FILE_NAME != null) {
			fileName.setText(FILE_NAME);
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_STARTED");
		intentFilter.addAction("ACTION_STOPPED");
		intentFilter.addAction("ACTION_PRE_STOP");
		// The receiver is registered only between onResume and onPause, so broadcasts sent while
		// paused are not received.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			// START OR STOP RECORD
			case R.id.recordImage:
				// The image button toggles recording: it starts when no service is running and
				// stops otherwise.
				if (!isServiceRecorderRunning()) {
					// Start recording service with a custom name
					if (isCustomName()) {
						DialogFragment dialogRecordingName = new DialogRecordingName();
						Bundle bundle = new Bundle();
						bundle.putString("NAME", getName());
						dialogRecordingName.setArguments(bundle);
						// Request code 3 routes the chosen name back to
						// onDialogRecordingNamePositive.
						dialogRecordingName.setTargetFragment(FragmentRecorder.this, 3);
						dialogRecordingName.show(getFragmentManager(), "dialog_recording_name");
						
					} else {
						// Start recording service with an automatic name
						Intent intent = new Intent(getActivity(), ServiceRecorder.class);
						intent.setAction("ACTION_START");
						intent.putExtra("NAME", getName());
						intent.putExtra("CALL", false);
						getActivity().startService(intent);
					}
					
				} else {
					// Stop recording service
					Intent intent = new Intent(getActivity(), ServiceRecorder.class);
					intent.setAction("ACTION_STOP");
					getActivity().startService(intent);
				}
				break;

			// START RECORD
			case R.id.record:
				// Unlike recordImage, this button does nothing when a recording is already
				// running.
				if (!isServiceRecorderRunning()) {
					// Start recording service with a custom name
					if (isCustomName()) {
						DialogFragment dialogRecordingName = new DialogRecordingName();
						Bundle bundle = new Bundle();
						bundle.putString("NAME", getName());
						dialogRecordingName.setArguments(bundle);
						dialogRecordingName.setTargetFragment(FragmentRecorder.this, 3);
						dialogRecordingName.show(getFragmentManager(), "dialog_recording_name");
						
					} else {
						// Start recording service with an automatic name
						Intent intent = new Intent(getActivity(), ServiceRecorder.class);
						intent.setAction("ACTION_START");
						intent.putExtra("NAME", getName());
						intent.putExtra("CALL", false);
						getActivity().startService(intent);
					}
				}
				break;

			// STOP RECORD
			case R.id.stop:
				if (isServiceRecorderRunning()) {
					// Stop recording service
					Intent intent = new Intent(getActivity(), ServiceRecorder.class);
					intent.setAction("ACTION_STOP");
					getActivity().startService(intent);
				}
				break;
			}
	}

	@Override
	public void onDialogRecordingNamePositive(String name) {
		// Start recording service with a custom name
		Intent intent = new Intent(getActivity(), ServiceRecorder.class);
		intent.setAction("ACTION_START");
		intent.putExtra("NAME", name);
		intent.putExtra("CALL", false);
		getActivity().startService(intent);
	}
	
	// Handles recording status broadcasts from the service
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ACTION_STARTED")) {
				
				FILE_NAME = intent.getStringExtra("NAME");
				// TIME must be on the elapsedRealtime clock to match Chronometer.setBase; when it
				// is missing, the timer starts from zero.
				TIME_BASE = intent.getLongExtra("TIME", SystemClock.elapsedRealtime());
				
				// Set elapsed time from where the recording started
				chronometer.setBase(TIME_BASE);
				// Start chronometer and set a filename
				chronometer.start();
				fileName.setText(FILE_NAME);
				// Animation for record Image
				actionRecordImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade));
				
			} else if (intent.getAction().equals("ACTION_STOPPED")) {
				
				File file = new File(intent.getStringExtra("FILE"));
				((ActivityMain) getActivity()).updateFileList(file);
				
				// The dialog that ACTION_PRE_STOP showed is found by its tag: it is rebuilt with a
				// recreated activity, and there is none when this page was paused at ACTION_PRE_STOP.
				DialogFragment shown = (DialogFragment) getFragmentManager().findFragmentByTag("dialog_progress");
				if (shown != null)
					shown.dismiss();
				
			} else if (intent.getAction().equals("ACTION_PRE_STOP")) {
				
				DialogProgress dialogProgress = new DialogProgress();
				Bundle dialogProgressBundle = new Bundle();
				dialogProgressBundle.putString("content", getResources().getString(R.string.record_progress_dialog_content));
				dialogProgress.setArguments(dialogProgressBundle);
				dialogProgress.show(getFragmentManager(), "dialog_progress");
				
				// Stop and reset chronometer
				chronometer.stop();
				// Setting the base to now makes the stopped chronometer read zero.
				chronometer.setBase(SystemClock.elapsedRealtime());

				// Remove animation of record Image
				actionRecordImage.clearAnimation();
			}
		}
	};

	// Builds a filename from the current date and time
	@SuppressLint("SimpleDateFormat") public String getName() {
		// Gives 15 characters: year, month and day, an underscore, then 24-hour hours, minutes and
		// seconds, so names sort by time. Two recordings started within the same second get the
		// same name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return sdf.format(new Date());
	}

	// Checks if the user wants to enter a custom filename
	public boolean isCustomName() {
		// When the "name_prefix" preference is true, the user is asked for a name before
		// recording; the default is false.
		return preferences.getBoolean("name_prefix", false);
	}

	// Checks if recording service is already running
	public boolean isServiceRecorderRunning() {
		ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE lists every running service; a match is by fully qualified class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (ServiceRecorder.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
