/*
 * Drives the recorder screen of ActivityMain under Robolectric and checks what ServiceRecorder
 * does with it. Each test taps a control and calls Host.run() or Host.idle() to let the queued
 * work finish. It then reads the service's MediaRecorder or AudioRecord shadow, its foreground
 * notification, the file written to Host.folder() and the FragmentFiles list. setUp calls
 * Host.reset() before building a fresh activity. Settings go in through Host.prefs before the
 * record tap, because the service reads them when a recording starts.
 */
package com.fenrivik.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

	/**
	 * Kept so tests can pause, resume or recreate the activity; after recreate the activity field
	 * must be replaced with controller.get().
	 */
	ActivityController<ActivityMain> controller;
	ActivityMain activity;

	@Before
	public void setUp() {
		Host.reset();
		controller = Robolectric.buildActivity(ActivityMain.class).setup();
		activity = controller.get();
	}

	/**
	 * The filename label is the name of the recording in progress, and tests compare it with the
	 * recorder's output path and the list entry.
	 */
	String shownName() {
		return ((TextView) activity.findViewById(R.id.filename)).getText().toString();
	}

	FragmentFiles files() {
		return Host.files(activity);
	}

	@Test
	public void mp4RecordingRunsWithTheSettingsAndStopsIntoTheList() throws Exception {
		// Stored indices, not raw values: SOURCE 1 gives MIC, BITRATE 0 gives 32000, SAMPLING 1
		// gives 16000 and CHANNEL 0 gives one channel, as asserted below.
		Host.prefs("SOURCE", 1);
		Host.prefs("BITRATE", 0);
		Host.prefs("SAMPLING", 1);
		Host.prefs("CHANNEL", 0);

		activity.findViewById(R.id.record).performClick();
		Host.run();

		ServiceRecorder recorder = Host.service(ServiceRecorder.class);
		ShadowMediaRecorder media = shadowOf(recorder.mMediaRecorder);
		String name = shownName();
		// Eight date digits, an underscore, six time digits, then the extension chosen by
		// EXTENSION (mp4 by default).
		assertTrue(name, name.matches("\\d{8}_\\d{6}\\.mp4"));
		assertEquals(new File(Host.folder(), name).getAbsolutePath(), media.getOutputPath());
		assertEquals(MediaRecorder.AudioSource.MIC, media.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.MPEG_4, media.getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AAC, media.getAudioEncoder());
		assertEquals(32000, media.getAudioEncodingBitRate());
		assertEquals(16000, media.getAudioSamplingRate());
		assertEquals(1, media.getAudioChannels());
		// The screen's chronometer must count from the service's TIME_BASE, not from when the
		// screen was built.
		assertEquals(recorder.TIME_BASE, ((Chronometer) activity.findViewById(R.id.chronometer)).getBase());

		Notification notification = shadowOf(recorder).getLastForegroundNotification();
		assertEquals(name, notification.extras.getString(Notification.EXTRA_TITLE));
		// The first notification action is Stop; its PendingIntent is sent further down to end the
		// recording.
		assertEquals("Stop", notification.actions[0].title.toString());

		// The encoder's output, which the host's MediaRecorder does not write.
		Files.write(new File(media.getOutputPath()).toPath(), new byte[2048]);
		// The list entry's duration is expected to equal the 3000 registered here for this path.
		Host.durations.put(media.getOutputPath(), 3000);

		notification.actions[0].actionIntent.send();
		Host.run();

		assertNull(Host.service(ServiceRecorder.class));
		// After stop, the latest dialog is a ProgressDialog, and it must already be dismissed once
		// the queued work has run.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertFalse(progress.isShowing());
		// Exactly one entry: the finished recording, with the reported count following it.
		assertEquals(1, files().filesArray.size());
		assertEquals(name, files().filesArray.get(0).getName());
		assertEquals(3000, files().filesArray.get(0).getDuration());
		assertEquals("Recordings: 1", files().mRecordsCount.getText().toString());
	}

	@Test
	public void wavRecordingWrapsTheRawDataInAHeader() throws Exception {
		// EXTENSION 1 selects WAV, recorded through AudioRecord; SAMPLING 1 and CHANNEL 0 give
		// 16000 Hz mono, which the header must report.
		Host.prefs("EXTENSION", 1);
		Host.prefs("SAMPLING", 1);
		Host.prefs("CHANNEL", 0);
		// reads counts shadow reads, raw keeps the raw file's length as seen by the fourth read,
		// and waiting releases the test thread once that read has begun.
		final AtomicInteger reads = new AtomicInteger();
		final AtomicLong raw = new AtomicLong();
		final CountDownLatch waiting = new CountDownLatch(1);
		// Reads one to three return a full buffer at once, the fourth blocks until recording
		// stops, and any later read returns ERROR_INVALID_OPERATION.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				int read = reads.incrementAndGet();
				if (read > 4)
					return AudioRecord.ERROR_INVALID_OPERATION;
				if (read == 4) {
					// This read still waits for the microphone when Stop comes, and ends after it.
					raw.set(new File(Host.folder(), "record.raw").length());
					waiting.countDown();
					try {
						// Waits until Stop has moved the record out of RECORDSTATE_RECORDING, then
						// 100 ms more, so this buffer arrives after Stop began.
						while (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
							Thread.sleep(10);
						Thread.sleep(100);
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
				}
				// Every byte is 7, so the last byte of the WAV shows whether the late fourth
				// buffer was kept.
				java.util.Arrays.fill(data, offset, offset + size, (byte) 7);
				return size;
			}
		});

		activity.findViewById(R.id.recordImage).performClick();
		Host.run();
		ServiceRecorder recorder = Host.service(ServiceRecorder.class);
		String name = shownName();
		assertTrue(name, name.matches("\\d{8}_\\d{6}\\.wav"));
		assertTrue(waiting.await(10, TimeUnit.SECONDS));
		assertEquals(3 * recorder.BUFFER_SIZE, raw.get());

		activity.findViewById(R.id.stop).performClick();
		Host.run();
		// Four buffers: the read that ended after Stop is still written into the data chunk.
		int data = 4 * recorder.BUFFER_SIZE;

		byte[] wav = Files.readAllBytes(new File(Host.folder(), name).toPath());
		// RIFF/WAVE header fields are little-endian.
		ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		// RIFF size counts everything after its own 8 bytes: 44-byte header minus 8 gives 36, plus
		// the data.
		assertEquals(36 + data, header.getInt(4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
		// Format 1 (PCM) and 1 channel; then 16000 Hz, byte rate 16000 × 1 channel × 2 bytes =
		// 32000, block align 2 and 16 bits.
		assertEquals(1, header.getShort(20));
		assertEquals(1, header.getShort(22));
		assertEquals(16000, header.getInt(24));
		assertEquals(32000, header.getInt(28));
		assertEquals(2, header.getShort(32));
		assertEquals(16, header.getShort(34));
		assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
		assertEquals(data, header.getInt(40));
		// 44 header bytes plus the data, nothing after it.
		assertEquals(44 + data, wav.length);
		assertEquals(7, wav[44 + data - 1]);
		// The raw file used during recording must be gone once the WAV is built.
		assertFalse(new File(Host.folder(), "record.raw").exists());
		assertNull(Host.service(ServiceRecorder.class));
	}

	@Test
	public void stopThatEndsAfterThePageCameBackLeavesNoDialog() throws Exception {
		activity.findViewById(R.id.record).performClick();
		Host.run();
		String name = shownName();
		ServiceRecorder recorder = Host.service(ServiceRecorder.class);
		Notification notification = shadowOf(recorder).getLastForegroundNotification();
		// The list must find a file under this name once recording stops.
		Files.write(new File(Host.folder(), name).toPath(), new byte[16]);

		// Stop in the notification while the app is in the background; the app is back before
		// the recording has ended.
		controller.pause();
		// Delivers the saved Stop intent straight to onStartCommand with startId 2 while the
		// activity is paused, so the stop is still finishing when resume runs.
		recorder.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 2);
		controller.resume();
		Host.run();

		assertNull(Host.service(ServiceRecorder.class));
		assertEquals(name, files().filesArray.get(0).getName());
	}

	@Test
	public void customNameIsAskedAndRecorded() throws Exception {
		// With name_prefix on, the record tap opens a name dialog instead of starting at once.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("name_prefix", true).commit();

		activity.findViewById(R.id.record).performClick();
		Host.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.dialog_recording_name_name);
		// The field is prefilled with the date-time stamp, without an extension.
		assertTrue(name.getText().toString().matches("\\d{8}_\\d{6}"));
		name.setText("memo");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run();

		// The typed name gets the .mp4 extension added.
		assertEquals("memo.mp4", shownName());
		File memo = new File(Host.folder(), "memo.mp4");
		assertEquals(memo.getAbsolutePath(), shadowOf(Host.service(ServiceRecorder.class).mMediaRecorder).getOutputPath());
		Files.write(memo.toPath(), new byte[16]);

		// The record image stops a running recording.
		activity.findViewById(R.id.recordImage).performClick();
		Host.run();
		assertNull(Host.service(ServiceRecorder.class));
		assertEquals("memo.mp4", files().filesArray.get(0).getName());
	}

	@Test
	public void rebuiltRecorderPageGetsTheRunningRecordingBack() {
		activity.findViewById(R.id.record).performClick();
		Host.run();
		long base = Host.service(ServiceRecorder.class).TIME_BASE;
		String name = shownName();

		// recreate() builds a new activity; shownName reads whichever one the field holds.
		activity = controller.recreate().get();
		Host.run();

		assertEquals(name, shownName());
		// The rebuilt chronometer takes the running service's base instead of starting again from
		// zero.
		assertEquals(base, ((Chronometer) activity.findViewById(R.id.chronometer)).getBase());
	}

	@Test
	public void takenNamesGetACounterBeforeTheExtension() throws Exception {
		activity.findViewById(R.id.record).performClick();
		Host.run();
		ServiceRecorder recorder = Host.service(ServiceRecorder.class);
		// The folder may not exist yet, so it is created before the clashing files.
		Host.folder().mkdirs();
		new File(Host.folder(), "talk.wav").createNewFile();
		new File(Host.folder(), "talk0.wav").createNewFile();

		// With talk.wav and talk0.wav both present, the expected result is talk1.wav; a free name
		// passes unchanged.
		recorder.checkFileExist("talk.wav");
		assertEquals("talk1.wav", recorder.mFileOut.getName());
		recorder.checkFileExist("new.mp4");
		assertEquals("new.mp4", recorder.mFileOut.getName());
	}

	@Test
	public void settingsMapToRecorderValuesAtTheirEdges() {
		activity.findViewById(R.id.record).performClick();
		Host.run();
		ServiceRecorder recorder = Host.service(ServiceRecorder.class);

		// Defaults: source 0, bit rate 3, sampling 2, channel 1.
		assertEquals(MediaRecorder.AudioSource.DEFAULT, recorder.getSource(false));
		assertEquals(128000, recorder.getBitrate());
		assertEquals(44100, recorder.getSamplingRate());
		assertEquals(2, recorder.getChannelsCount());
		// The true flag yields VOICE_CALL here, whatever SOURCE holds.
		assertEquals(MediaRecorder.AudioSource.VOICE_CALL, recorder.getSource(true));

		// Index 7 lies past the seven offered choices and still gives 320000.
		int[] bitrates = {32000, 64000, 96000, 128000, 192000, 256000, 320000, 320000};
		for (int i = 0; i < bitrates.length; i++) {
			Host.prefs("BITRATE", i);
			assertEquals(bitrates[i], recorder.getBitrate());
		}
		int[] sources = {MediaRecorder.AudioSource.DEFAULT, MediaRecorder.AudioSource.MIC,
				MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.VOICE_RECOGNITION};
		for (int i = 0; i < sources.length; i++) {
			Host.prefs("SOURCE", i);
			assertEquals(sources[i], recorder.getSource(false));
		}
		// Index 3 lies past the three offered rates and still gives 44100.
		int[] rates = {8000, 16000, 44100, 44100};
		for (int i = 0; i < rates.length; i++) {
			Host.prefs("SAMPLING", i);
			assertEquals(rates[i], recorder.getSamplingRate());
		}
		Host.prefs("CHANNEL", 0);
		assertEquals(1, recorder.getChannelsCount());
		// An out-of-range 5 gives two channels, like the default 1; only 0 gives one.
		Host.prefs("CHANNEL", 5);
		assertEquals(2, recorder.getChannelsCount());
	}
}
