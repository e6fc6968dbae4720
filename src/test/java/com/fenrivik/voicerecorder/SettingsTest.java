/*
 * Exercises ActivitySettings under Robolectric. Tests tap preference rows through the list
 * adapter, then check the stored SharedPreferences value, the row summary, the dialog held in
 * mDialog, toasts and started activities. Choice rows open a radio-list dialog. The folder row
 * opens a browser dialog whose current folder (mFile), half-typed name and open state must survive
 * recreate(). setUp calls Host.reset(), and open() builds a new screen, so a test can check what a
 * fresh screen reads from the stored values.
 */
package com.fenrivik.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Kept for recreate, pause, stop and destroy; after recreate the settings field must be
	 * reassigned.
	 */
	ActivityController<ActivitySettings> controller;
	ActivitySettings settings;

	@Before
	public void setUp() {
		Host.reset();
	}

	void open() {
		controller = Robolectric.buildActivity(ActivitySettings.class).setup();
		settings = controller.get();
	}

	/** A tap on the preference's row of the settings list. */
	void click(String key) {
		// Finds the row by key rather than by a fixed position, and fails with the key as the
		// message when no row has it.
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(null, i, i);
				Host.idle();
				return;
			}
		}
		throw new AssertionError(key);
	}

	String summary(String key) {
		return settings.findPreference(key).getSummary().toString();
	}

	/**
	 * The radio list inside whichever dialog is currently held in mDialog.
	 */
	ListView choices() {
		return (ListView) settings.mDialog.findViewById(R.id.dialog_radio_list_view);
	}

	@Test
	public void choiceIsStoredAndItsSummaryFollows() {
		// The main menu's settings item must start ActivitySettings; the started intent isn't
		// launched, so the screen is built directly.
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.settings);
		assertEquals(ActivitySettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		open();
		// Default BITRATE index 3 reads 128 kb/s, and the dialog offers seven choices with row 3
		// selected.
		assertEquals("128 kb/s", summary("bitrate"));
		click("bitrate");
		assertTrue(settings.mDialog.isShowing());
		assertEquals(7, choices().getCount());
		assertTrue(((DialogModelRadio) choices().getItemAtPosition(3)).isSelected());
		// Picking row 5 stores index 5, updates the summary and closes the dialog.
		choices().performItemClick(null, 5, 5);
		assertEquals(5, PreferenceManager.getDefaultSharedPreferences(settings).getInt("BITRATE", 3));
		assertEquals("256 kb/s", summary("bitrate"));
		assertFalse(settings.mDialog.isShowing());

		click("name_prefix");
		assertEquals("Ask for a name before recording", summary("name_prefix"));

		// The button closes a dialog and leaves the choice.
		click("channel");
		settings.mDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFalse(settings.mDialog.isShowing());
		assertEquals("Stereo", summary("channel"));
	}

	@Test
	public void summariesMapEveryStoredValue() {
		// Each row holds the stored key, the index, the preference key and the expected summary;
		// BITRATE 3 and 5 are checked in the test above.
		Object[][] rows = {
				{"CALL_RECORDING", 0, "call_recording", "Calls are not recorded"},
				{"CALL_RECORDING", 1, "call_recording", "A button records the call"},
				{"CALL_RECORDING", 2, "call_recording", "Every call is recorded"},
				{"EXTENSION", 0, "extension", "MP4"}, {"EXTENSION", 1, "extension", "WAV"},
				{"SOURCE", 0, "source", "Default"}, {"SOURCE", 1, "source", "Microphone"},
				{"SOURCE", 2, "source", "Camcorder"}, {"SOURCE", 3, "source", "Voice recognition"},
				{"BITRATE", 0, "bitrate", "32 kb/s"}, {"BITRATE", 1, "bitrate", "64 kb/s"},
				{"BITRATE", 2, "bitrate", "96 kb/s"}, {"BITRATE", 4, "bitrate", "192 kb/s"},
				{"BITRATE", 6, "bitrate", "320 kb/s"},
				{"SAMPLING", 0, "sampling", "8000 Hz"}, {"SAMPLING", 1, "sampling", "16000 Hz"},
				{"SAMPLING", 2, "sampling", "44100 Hz"},
				{"CHANNEL", 0, "channel", "Mono"}, {"CHANNEL", 1, "channel", "Stereo"}};
		open();
		for (Object[] row : rows) {
			// While the screen shows, a change is followed; a new screen starts from the stored value.
			Host.prefs((String) row[0], (Integer) row[1]);
			assertEquals(row[3], summary((String) row[2]));
			open();
			assertEquals(row[3], summary((String) row[2]));
		}
	}

	@Test
	public void recorderSettingsOnlyToastWhileRecording() {
		Host.prefs("EXTENSION", 0);
		open();
		// Starting the service with ACTION_START and a NAME puts it into recording, so the
		// extension row only shows a toast and opens no dialog.
		Host.start(new Intent(settings, ServiceRecorder.class).setAction("ACTION_START").putExtra("NAME", "x"));
		click("extension");
		assertEquals("Not available while recording", ShadowToast.getTextOfLatestToast());
		assertNull(settings.mDialog);
	}

	@Test
	public void storeLinksFallBackToTheWeb() {
		open();
		click("rate");
		// Without activity checks, the rating link starts with the market scheme.
		assertEquals("market", shadowOf(settings).getNextStartedActivity().getData().getScheme());

		// With checks on, an intent that resolves to no activity can't start; only the web page is
		// registered, so the market link fails and the page is opened instead.
		shadowOf(Host.app()).checkActivities(true);
		ResolveInfo web = new ResolveInfo();
		web.activityInfo = new ActivityInfo();
		web.activityInfo.packageName = "browser";
		web.activityInfo.name = "Browser";
		Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:EXAMPLEDEV"));
		shadowOf(settings.getPackageManager()).addResolveInfoForIntent(page, web);
		click("other_apps");
		assertEquals(page.getData(), shadowOf(settings).getNextStartedActivity().getData());
	}

	@Test
	public void openDialogComesBackAfterRecreation() {
		open();
		click("sampling");
		// isAlertSampling brings the sampling dialog back, with three choices and the default row
		// 2 selected.
		settings = controller.recreate().get();
		assertTrue(settings.isAlertSampling);
		assertTrue(settings.mDialog.isShowing());
		assertEquals(3, choices().getCount());
		assertTrue(((DialogModelRadio) choices().getItemAtPosition(2)).isSelected());
	}

	View button(int id) {
		return settings.mDialog.findViewById(id);
	}

	String folderRow(int position) {
		return ((DialogModelSelectingFolder) ((ListView) button(R.id.dialog_select_folder_list)).getItemAtPosition(position)).getName();
	}

	/**
	 * Taps create, types the name and confirms, as a user would.
	 */
	void create(String name) {
		button(R.id.dialog_select_folder_action_create).performClick();
		((EditText) button(R.id.dialog_select_folder_new_folder_name)).setText(name);
		button(R.id.dialog_select_folder_action_ok).performClick();
	}

	@Test
	public void chosenFolderIsStoredAndTheListReloadsFromIt() throws Exception {
		// The main screen is stopped first, so after restart its list must reload from the newly
		// chosen folder.
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
		main.pause().stop();
		open();
		click("select_folder");
		// The path label shows only the current folder's name.
		assertEquals("Voice Recorder", ((TextView) button(R.id.dialog_select_folder_current_path)).getText().toString());
		create("Talks");
		// The new folder is listed at row 0 and the name field is hidden again.
		assertEquals("Talks", folderRow(0));
		assertEquals(View.GONE, button(R.id.dialog_select_folder_new_folder_name).getVisibility());
		((ListView) button(R.id.dialog_select_folder_list)).performItemClick(null, 0, 0);
		assertEquals("Talks", ((TextView) button(R.id.dialog_select_folder_current_path)).getText().toString());
		File talks = new File(Host.folder(), "Talks");
		// A recording placed in Talks before confirming is the entry the main list must show
		// afterwards.
		FilesTest.write("Talks/meeting.wav", 10, 1000, 1000);
		settings.mDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// PATH stores the absolute path, and the summary shows that same path.
		assertEquals(talks.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(settings).getString("PATH", null));
		assertEquals(talks.getAbsolutePath(), summary("select_folder"));

		controller.pause().stop().destroy();
		main.restart().resume();
		Host.idle();
		FragmentFiles files = Host.files(main.get());
		assertEquals("meeting.wav", files.filesArray.get(0).getName());
		// Only the file from Talks is listed.
		assertEquals(1, files.filesArray.size());
	}

	@Test
	public void folderBrowserRulesAndRefusals() {
		open();
		click("select_folder");
		create("Talks");
		create("Talks");
		// A second Talks becomes Talks0, listed after Talks.
		assertEquals("Talks0", folderRow(1));

		// A blank name keeps the row open; cancel closes it.
		create("");
		assertEquals("Type a folder name", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, button(R.id.dialog_select_folder_new_folder_name).getVisibility());
		((EditText) button(R.id.dialog_select_folder_new_folder_name)).setText("Half");
		// The half-typed name survives recreation.
		settings = controller.recreate().get();
		assertEquals("Half", ((EditText) button(R.id.dialog_select_folder_new_folder_name)).getText().toString());
		// Cancel hides the name field again, shows the create button and makes no folder.
		button(R.id.dialog_select_folder_action_cancel).performClick();
		assertEquals(View.VISIBLE, button(R.id.dialog_select_folder_action_create).getVisibility());
		assertFalse(new File(Host.folder(), "Half").exists());

		// Up to the level above external storage, where back, create and select are refused.
		for (int i = 0; i < 3; i++)
			button(R.id.dialog_select_folder_action_back).performClick();
		File top = Environment.getExternalStorageDirectory().getParentFile();
		assertEquals(top, settings.mFile);
		button(R.id.dialog_select_folder_action_create).performClick();
		assertEquals("A folder can't be created here", ShadowToast.getTextOfLatestToast());
		AlertDialog browser = settings.mDialog;
		// Selecting here only shows a toast: the dialog stays open and no PATH is stored.
		browser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("This folder can't be selected", ShadowToast.getTextOfLatestToast());
		assertTrue(settings.mDialog.isShowing());
		assertNull(PreferenceManager.getDefaultSharedPreferences(settings).getString("PATH", null));
	}

	@Test
	public void folderPreferenceIsDisabledWithoutStorage() {
		// With storage removed, the folder row is disabled and its summary says so.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		open();
		assertFalse(settings.findPreference("select_folder").isEnabled());
		assertEquals("Storage is not available", summary("select_folder"));
		// Turned or sent to the background: the state is saved with no folder being browsed.
		settings = controller.recreate().get();
		assertFalse(settings.findPreference("select_folder").isEnabled());
	}
}
