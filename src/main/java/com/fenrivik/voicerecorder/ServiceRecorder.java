/*
 * Records audio in a started service, either with MediaRecorder straight to an AAC .mp4 file or
 * with AudioRecord to a raw PCM file that is wrapped as .wav when recording stops; the EXTENSION
 * preference picks the path. Source, sampling rate, channels, bit rate and output folder all come
 * from shared preferences. A partial wake lock is held from onCreate to onDestroy. A successful
 * start goes foreground with a stop action and broadcasts the file name and start time; stopping
 * runs in a background task that tears the recorder down, then broadcasts the output path and ends
 * the service.
 */
package com.fenrivik.voicerecorder;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ServiceRecorder extends Service {
	
	/**
	 * Minimum AudioRecord buffer in bytes for the chosen rate and channel; it also sizes the byte
	 * arrays of the writer and the WAV copy.
	 */
	int BUFFER_SIZE;
	/**
	 * elapsedRealtime taken right after recording starts, sent with each ACTION_STARTED broadcast.
	 */
	long TIME_BASE;
	File mFileOut;
	/**
	 * Temporary raw PCM file in the output folder, used only on the AudioRecord path and deleted
	 * after a full WAV copy.
	 */
	File mFileRaw;	
	SharedPreferences preferences;	
	NotificationManager mNotificationManager;
	PowerManager.WakeLock wakeLock;
	
	MediaRecorder mMediaRecorder = null;	
	AudioRecord mAudioRecord = null;
	Thread mWriterThread = null;
	/**
	 * volatile because the writer thread polls it while the stop task clears it from another
	 * thread.
	 */
	volatile boolean isRecording = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mNotificationManager =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyWakeLock");
		// Held for the whole life of the service, across both recording paths; onDestroy releases
		// it.
		wakeLock.acquire();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		String ACTION = intent.getAction();
		if (ACTION.equals("ACTION_START")) {
			// EXTENSION 0, the default, selects MediaRecorder and .mp4; any other value selects
			// AudioRecord and .wav. The CALL extra switches the source to the voice call.
			if (preferences.getInt("EXTENSION", 0) == 0) {
				recordMedia(intent.getStringExtra("NAME"), intent.getBooleanExtra("CALL", false));
			} else {
				recordAudio(intent.getStringExtra("NAME"), intent.getBooleanExtra("CALL", false));
			}
		} else if (ACTION.equals("ACTION_STOP")) {
			stop();
		} else if (ACTION.equals("ACTION_GET_STATUS")) {
			Intent i = new Intent("ACTION_STARTED");
			i.putExtra("NAME", mFileOut.getName());
			i.putExtra("TIME", TIME_BASE);
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		}

		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		wakeLock.release();
	}

	/**
	 * Follows the MediaRecorder setup order: audio source, then output format, then encoder and
	 * output file, then channel count, bit rate and sampling rate, before prepare and start.
	 */
	public void recordMedia(String NAME, boolean CALL) {
		checkFileExist(NAME + ".mp4");
		
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setAudioSource(getSource(CALL));
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mMediaRecorder.setOutputFile(mFileOut.getAbsolutePath());
		mMediaRecorder.setAudioChannels(getChannelsCount());
		mMediaRecorder.setAudioEncodingBitRate(getBitrate());
		mMediaRecorder.setAudioSamplingRate(getSamplingRate());
				
		try {  
			mMediaRecorder.prepare();  
			mMediaRecorder.start();
				
			isRecording = true;
			// Taken only after start succeeds, so the time sent matches when audio began.
			TIME_BASE = SystemClock.elapsedRealtime();

			startForeground(1, getNotification());

			Intent i = new Intent("ACTION_STARTED");
			i.putExtra("NAME", mFileOut.getName());
			i.putExtra("TIME", TIME_BASE);
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		} catch (IllegalStateException e) {         
			e.printStackTrace();
		} catch (IOException e) {         
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// A failed prepare or start leaves isRecording false: the recorder is released and the
		// service ends, which releases the wake lock.
		if (!isRecording) {
			mMediaRecorder.release();
			mMediaRecorder = null;
			stopSelf();
		}
	}
	
	public void recordAudio(String NAME, boolean CALL) {							
		checkFileExist(NAME + ".wav");
		
		mFileRaw = new File(getFilePath(), "record.raw");
		// The value depends on the device and settings; the writer thread reads in chunks of
		// exactly this size.
		BUFFER_SIZE = AudioRecord.getMinBufferSize(getSamplingRate(), getChannel(), AudioFormat.ENCODING_PCM_16BIT);
		mAudioRecord = new AudioRecord(getSource(CALL), getSamplingRate(), getChannel(),
			AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
	
		try {
			mAudioRecord.startRecording();						
			isRecording = true;
			
			// A separate thread drains the recorder into the raw file, keeping the blocking reads
			// off the thread that runs onStartCommand.
			mWriterThread = new Thread(new Runnable() {
				@Override
				public void run() { 
					writeAudioDataToFile();
				}
			});
			mWriterThread.start();
			
			TIME_BASE = SystemClock.elapsedRealtime();

			startForeground(1, getNotification());

			Intent i = new Intent("ACTION_STARTED");
			i.putExtra("NAME", mFileOut.getName());
			i.putExtra("TIME", TIME_BASE);
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// Same rule as the MediaRecorder path: if startRecording threw, the recorder is released
		// and the service ends.
		if (!isRecording) {
			mAudioRecord.release();
			mAudioRecord = null;
			stopSelf();
		}
	}	
	
	public void stop() {
		// ACTION_PRE_STOP goes out at once, before the slower teardown; ACTION_STOPPED follows
		// from onPostExecute on the main thread.
		Intent i = new Intent("ACTION_PRE_STOP");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// When nothing is recording, teardown is skipped but the stopped broadcast and
				// stopSelf still run.
				if (isRecording) {
					if (mAudioRecord != null) {			
						// Cleared before stop() so the writer thread leaves its read loop. Its end
						// is awaited before the recorder is released, and the WAV file is then
						// built from the finished raw file.
						isRecording = false;
						mAudioRecord.stop(); 
						try { mWriterThread.join(); } catch (InterruptedException e) { e.printStackTrace(); }
						mAudioRecord.release(); 
						mAudioRecord = null; 
						copyWaveFile();

					} else if (mMediaRecorder != null) {
						isRecording = false;
						// Stop, reset and release follow MediaRecorder's state order; the .mp4
						// file is already complete once stop returns.
						mMediaRecorder.stop();
						mMediaRecorder.reset();
						mMediaRecorder.release();
						mMediaRecorder = null;
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void params) {
				Intent i = new Intent("ACTION_STOPPED");
				i.putExtra("FILE", mFileOut.getAbsolutePath());
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

				stopSelf();
			}
		}.execute((Void[]) null);
	}	
	
	/**
	 * Runs on the writer thread: reads BUFFER_SIZE-byte chunks until isRecording turns false, then
	 * closes the raw file, which finishes before join() returns in stop.
	 */
	private void writeAudioDataToFile() {
		byte data[] = new byte[BUFFER_SIZE];
		FileOutputStream os = null;
		
		try {
			os = new FileOutputStream(mFileRaw);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		if (os != null) {
			while (isRecording) {
				int read = mAudioRecord.read(data, 0, BUFFER_SIZE);
			    
				// Only the bytes read are written; a failed read (a negative error code) is skipped.
				if (read > 0)
					try {
						os.write(data, 0, read);
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		
			try { os.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}
	
	// Wraps the raw PCM recording into the WAV output file
	private void copyWaveFile() {
		FileInputStream in = null;
		FileOutputStream out = null;
		
		long totalAudioLen;
		long totalDataLen;
		long longSampleRate = getSamplingRate();
		
		int RECORD_BPP = 16;
		// Bytes of audio per second, e.g. 16 bits × 44100 Hz × 2 channels / 8 = 176400.
		long byteRate = (RECORD_BPP * longSampleRate * getChannelsCount() / 8);
		byte data[] = new byte[BUFFER_SIZE];

		try {
			in = new FileInputStream(mFileRaw);
			out = new FileOutputStream(mFileOut);
			// The raw file holds only PCM samples, so its size is the audio data length.
			totalAudioLen = in.getChannel().size();
			// The RIFF size counts everything after its own 8 bytes: the remaining 36 header bytes
			// plus the audio, so 176400 bytes of audio gives 176436.
			totalDataLen = totalAudioLen + 36;			
			WriteWaveFileHeader(out, totalAudioLen, totalDataLen, getSamplingRate(), getChannelsCount(), byteRate, RECORD_BPP);
		
			int read;
			while ((read = in.read(data)) != -1)
				out.write(data, 0, read);
		
			in.close();
			out.close();
			// The raw file is removed only after the whole copy succeeded.
			mFileRaw.delete();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closed here as well, so a failed header write or copy leaves neither file open.
			try { if (in != null) in.close(); } catch (IOException e) { e.printStackTrace(); }
			try { if (out != null) out.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}
	
	// Writes the 44-byte RIFF/WAVE header for PCM data
	private void WriteWaveFileHeader(FileOutputStream out, long totalAudioLen, long totalDataLen, long longSampleRate, 
	int channels, long byteRate, int bitsPerSample) throws IOException {	
		// Each 32-bit field is written low byte first. After RIFF and WAVE come the fmt chunk
		// (size 16, format 1 for PCM, channels, sample rate, byte rate, block align = channels ×
		// bits / 8, e.g. 2 × 16 / 8 = 4, and bits per sample) and then the data chunk size.
		byte[] h = new byte[] { 
				'R', 'I', 'F', 'F', (byte)(totalDataLen & 0xff), (byte)((totalDataLen >> 8) & 0xff), (byte)((totalDataLen >> 16) & 0xff),
	            (byte)((totalDataLen >> 24) & 0xff), 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, (byte) channels, 0,
	            (byte) (longSampleRate & 0xff), (byte) ((longSampleRate >> 8) & 0xff), (byte) ((longSampleRate >> 16) & 0xff),
	            (byte) ((longSampleRate >> 24) & 0xff), (byte) (byteRate & 0xff), (byte) ((byteRate >> 8) & 0xff), (byte) ((byteRate >> 16) & 0xff),
	            (byte) ((byteRate >> 24) & 0xff), (byte) (channels * bitsPerSample / 8), 0, (byte) bitsPerSample, 0, 'd', 'a', 't', 'a', (byte) (totalAudioLen & 0xff),
	            (byte) ((totalAudioLen >> 8) & 0xff), (byte) ((totalAudioLen >> 16) & 0xff), (byte) ((totalAudioLen >> 24) & 0xff) 
	    };
	    
		out.write(h, 0, h.length);
	}
	
	/**
	 * Picks a free output name by inserting a counter before the four-character extension: if
	 * Memo.wav exists it tries Memo0.wav, then Memo1.wav, each built from the original name.
	 */
	public void checkFileExist(String name) {
		mFileOut = new File(getFilePath(), name);
		int i = 0;
		
		while (mFileOut.exists()) {
			StringBuilder newFullName = new StringBuilder(name);
			newFullName.insert(name.length() - 4, i);
			mFileOut = new File(getFilePath(), newFullName.toString());
			i++;
		}
	}
	
	/**
	 * Routes the notification's stop button back into onStartCommand as ACTION_STOP.
	 */
	public PendingIntent pendingIntent(String action) {		
    	Intent intent = new Intent(this, ServiceRecorder.class);
    	intent.setAction(action);
    	
    	return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
	
	/**
	 * The title shows the output file name, known only after checkFileExist has run.
	 */
	public Notification getNotification() {
		Intent intentMain = new Intent(this, ActivityMain.class);
		intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
		.setSmallIcon(R.drawable.ic_stat_device_access_mic)
		.setContentTitle(mFileOut.getName())
		.setContentText(getResources().getString(R.string.service_recorder_content))
		.setOngoing(true)
		.setContentIntent(PendingIntent.getActivity(this, 0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT))				
		.addAction(R.drawable.ic_stat_av_stop, getResources().getString(R.string.service_recorder_stop), pendingIntent("ACTION_STOP"));
		
		return mBuilder.build();
	}
	
	/**
	 * A Voice Recorder folder on external storage when it is mounted, otherwise under the app's
	 * internal files directory.
	 */
	public String getDefaultFilePath() {
    	String filepath;
    	
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		File file = new File(Environment.getExternalStorageDirectory().getPath(), "Voice Recorder");
    		filepath = file.getAbsolutePath();
    	} else {
    		File file = new File(getFilesDir(), "Voice Recorder");
    		filepath = file.getAbsolutePath();
    	}
    	
    	return filepath;
    }
	
	public String getFilePath() {
    	// The PATH preference overrides the default folder, which is created when missing.
    	File file = new File(preferences.getString("PATH", getDefaultFilePath()));

    	if (!file.exists())
            file.mkdirs();
    	
        return file.getAbsolutePath();
    }
	
	/**
	 * CALL forces the voice-call source; otherwise SOURCE 0 is DEFAULT, 1 MIC, 2 CAMCORDER and any
	 * other value VOICE_RECOGNITION.
	 */
	public int getSource(boolean CALL) {
		if (CALL) return MediaRecorder.AudioSource.VOICE_CALL;
		else {
			int SOURCE;
			
			if (preferences.getInt("SOURCE", 0) == 0) SOURCE = MediaRecorder.AudioSource.DEFAULT;
			else if (preferences.getInt("SOURCE", 0) == 1) SOURCE = MediaRecorder.AudioSource.MIC;
			else if (preferences.getInt("SOURCE", 0) == 2) SOURCE = MediaRecorder.AudioSource.CAMCORDER;
			else SOURCE = MediaRecorder.AudioSource.VOICE_RECOGNITION;
			
			return SOURCE;
		}
	}
	
	public int getBitrate() {
		int BITRATE;
		
		// Index 0 to 5 maps to 32000 through 256000 bps and any other value to 320000; the default
		// index 3 gives 128000.
		if (preferences.getInt("BITRATE", 3) == 0) BITRATE = 32000;
		else if (preferences.getInt("BITRATE", 3) == 1) BITRATE = 64000;
		else if (preferences.getInt("BITRATE", 3) == 2) BITRATE = 96000;
		else if (preferences.getInt("BITRATE", 3) == 3) BITRATE = 128000;
		else if (preferences.getInt("BITRATE", 3) == 4) BITRATE = 192000;
		else if (preferences.getInt("BITRATE", 3) == 5) BITRATE = 256000;
		else BITRATE = 320000;
		
		return BITRATE;
	}
	
	public int getSamplingRate() {
		int SAMPLING;
		
		// Index 0 gives 8000 Hz, 1 gives 16000 Hz and any other value, including the default 2,
		// gives 44100 Hz.
		if (preferences.getInt("SAMPLING", 2) == 0) SAMPLING = 8000;
		else if (preferences.getInt("SAMPLING", 2) == 1) SAMPLING = 16000;
		else SAMPLING = 44100;
		
		return SAMPLING;
	}
	
	public int getChannel() {
		int CHANNEL;
		
		// Default index 1 gives stereo; only 0 gives mono.
		if (preferences.getInt("CHANNEL", 1) == 0) CHANNEL = AudioFormat.CHANNEL_IN_MONO;
		else CHANNEL = AudioFormat.CHANNEL_IN_STEREO;
		
		return CHANNEL;
	}
	
	public int getChannelsCount() {
		int CHANNELSCOUNT;
		
		// Derived from getChannel so the MediaRecorder channel count and the WAV header match the
		// AudioRecord setting.
		if (getChannel() == AudioFormat.CHANNEL_IN_STEREO) CHANNELSCOUNT = 2;
		else CHANNELSCOUNT = 1;
		
		return CHANNELSCOUNT;
	}
	
	public boolean isServiceCallRunning() {
	    ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
	    
	    // Returns true as soon as any running service's class name equals ServiceCall's.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (ServiceCall.class.getName().equals(service.service.getClassName())) {
	        	return true;
	        }
	    }
	    
	    return false;
	}
}
