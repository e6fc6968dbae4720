/*
 * Checks call recording end to end. Each phone-state broadcast goes through Host.run, which starts
 * and stops services until none is left, and the CALL_RECORDING preference picks the path. With 2,
 * an off-hook call records at once. With 1, a floating button starts and stops the recording. With
 * the preference unset, nothing starts. The Contacts provider answers name lookups, so a file name
 * carries either the contact's name or the dialed number.
 */
package com.fenrivik.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

	/** The phone's contacts, as the host's provider: one known number. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The row's one value fills a single-column projection. Only a URI whose last segment
			// is 5550100 gets a row, so any other number finds no name.
			MatrixCursor cursor = new MatrixCursor(projection);
			if ("5550100".equals(uri.getLastPathSegment()))
				cursor.addRow(new Object[] {"Anna"});
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp() {
		// Clears the services, the broadcast manager and the media setup that an earlier test left
		// in the process.
		Host.reset();
		// Registered under the contacts authority, so the app's contact queries reach this
		// provider.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Sends a phone-state change as the system would. The number rides only on the ringing event,
	 * and Host.run then delivers any service the broadcast starts or stops.
	 */
	void phone(String state, String number) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
		if (number != null)
			intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		Host.app().sendBroadcast(intent);
		Host.run();
	}

	List<android.view.View> overlays() {
		ShadowWindowManagerImpl manager = Shadow.extract(Host.app().getSystemService(Context.WINDOW_SERVICE));
		return manager.getViews();
	}

	/**
	 * Throws when no ServiceRecorder is live, because Host.service then returns null.
	 */
	String recording() {
		return new File(shadowOf(Host.service(ServiceRecorder.class).mMediaRecorder).getOutputPath()).getName();
	}

	@Test
	public void autoRecordsTheCallUnderTheContactsName() {
		Host.prefs("CALL_RECORDING", 2);
		phone(TelephonyManager.EXTRA_STATE_RINGING, "5550100");
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		// The contact name, then 8 date digits and 6 time digits; the actual name serves as the
		// failure message.
		assertTrue(recording(), recording().matches("Anna_\\d{8}_\\d{6}\\.mp4"));
		assertEquals(MediaRecorder.AudioSource.VOICE_CALL, shadowOf(Host.service(ServiceRecorder.class).mMediaRecorder).getAudioSource());
		phone(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertNull(Host.service(ServiceRecorder.class));
		assertNull(Host.service(ServiceCall.class));
	}

	@Test
	public void manualShowsAButtonThatStartsAndStops() {
		Host.prefs("CALL_RECORDING", 1);
		// 5559999 has no contact, so the dialed number itself begins the file name.
		Host.app().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5559999"));
		Host.run();
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		// In this mode going off-hook records nothing; the overlay's button waits for a tap.
		assertNull(Host.service(ServiceRecorder.class));
		Button button = (Button) overlays().get(0).findViewById(R.id.service_record);
		assertEquals("Record call", button.getText().toString());

		// Host.run after each click delivers the recorder service's start or stop.
		button.performClick();
		Host.run();
		assertTrue(recording(), recording().matches("5559999_\\d{8}_\\d{6}\\.mp4"));
		assertEquals("Stop recording", button.getText().toString());
		assertEquals(R.drawable.ic_action_service_stop, shadowOf(button.getCompoundDrawables()[0]).getCreatedFromResId());

		button.performClick();
		Host.run();
		assertNull(Host.service(ServiceRecorder.class));
		assertEquals("Record call", button.getText().toString());
		assertEquals(R.drawable.ic_action_service_start, shadowOf(button.getCompoundDrawables()[0]).getCreatedFromResId());

		phone(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertNull(Host.service(ServiceCall.class));
		assertTrue(overlays().isEmpty());
	}

	@Test
	public void offDoesNothingAndARunningRecordingEndsTheCallService() {
		// With CALL_RECORDING unset, neither service starts.
		phone(TelephonyManager.EXTRA_STATE_RINGING, "5550100");
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		assertNull(Host.service(ServiceCall.class));
		assertNull(Host.service(ServiceRecorder.class));

		Host.prefs("CALL_RECORDING", 2);
		// A recording started outside any call and named memo. The call that follows starts no
		// call service and leaves this recording running under its own name.
		Host.start(new Intent(Host.app(), ServiceRecorder.class).setAction("ACTION_START").putExtra("NAME", "memo"));
		phone(TelephonyManager.EXTRA_STATE_RINGING, "5550100");
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		assertNull(Host.service(ServiceCall.class));
		assertEquals("memo.mp4", recording());
	}
}
