/*
 * Checks the recordings page of ActivityMain against files written to Host.folder. setUp writes
 * three audio files, a text file and an empty wav. It gives each a size, a playback duration that
 * the host's MediaPlayer reports and a modified time, and the list must show only the first three.
 * Each test calls start, which opens the activity on the list page. It then drives the page
 * through row checkboxes, taps, the options menu and simulated context menus, and checks the list,
 * the counters, the dialogs and the files on disk.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	ActivityMain activity;
	FragmentFiles files;
	ListView list;

	@Before
	public void setUp() throws IOException {
		Host.reset();
		// The values differ per file so sort keys give distinct orders. Modified times of 3000,
		// 1000 and 2000 s rank the files newest first as a, c, b. Sizes and durations both rank b
		// above a above c.
		write("a.mp4", 1536, 3000, 3000);
		write("b.wav", 2048, 65000, 1000);
		write("c.3gp", 1024, 1000, 2000);
		write("notes.txt", 100, 1000, 1000);
		// Zero bytes, so Host's media provider reports no info for it; like notes.txt, it never
		// appears in the list.
		write("broken.wav", 0, 1000, 1000);
	}

	/**
	 * size is in bytes, duration in milliseconds and modified in seconds, which is multiplied here
	 * to the milliseconds setLastModified takes. The folder is created first in case it does not
	 * exist yet.
	 */
	static void write(String name, int size, int duration, long modified) throws IOException {
		File file = new File(Host.folder(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[size]);
		file.setLastModified(modified * 1000);
		Host.durations.put(file.getPath(), duration);
	}

	void start() {
		activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		// Idling runs the work that the page switch queued before the fragment and its ListView
		// are read.
		Host.idle();
		// Host.files finds the list fragment by the tag the pager gives its second page.
		files = Host.files(activity);
		list = (ListView) activity.findViewById(R.id.filelist);
	}

	List<String> names() {
		List<String> names = new ArrayList<>();
		// filesArray's order, which is the order the list currently shows.
		for (ModelFiles model : files.filesArray)
			names.add(model.getName());
		return names;
	}

	View row(int position) {
		// The host draws nothing, so the list is measured and laid out at 480 by 800 to create its
		// row views. The child index is offset by the first visible position.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A long press on a row, then a tap on an item of the context menu that it opens. */
	void context(int position, int item) {
		// The position doubles as the row id.
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(position), position, position);
		// getMenuInfo is overridden so the selected item carries the long-pressed row, as a real
		// context menu item would.
		RoboMenuItem menuItem = new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menuItem);
		Host.idle();
	}

	boolean visible(int item) {
		// Builds and prepares a fresh menu on each call, so visibility reflects the current
		// selection.
		return Host.menu(activity).findItem(item).isVisible();
	}

	AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void listShowsTheRecordingsOfTheFolder() {
		start();
		assertEquals(Arrays.asList("a.mp4", "b.wav", "c.3gp"), names());
		assertEquals("Recordings: 3", files.mRecordsCount.getText().toString());
		View b = row(1);
		assertEquals("b.wav", text(b, R.id.name));
		// 2048 bytes divided by 1024 gives 2.00 kB, and 65000 ms shows as 1:05.
		assertEquals("2.00 kB", text(b, R.id.length));
		assertEquals("1:05", text(b, R.id.duration));
		// 1000 s is 1000000 ms. Formatting it with the same pattern keeps the check independent of
		// the host's time zone.
		assertEquals(android.text.format.DateFormat.format("dd.MM.yyyy   kk:mm:ss", 1000000L).toString(), text(b, R.id.date));
		assertEquals(View.GONE, activity.findViewById(R.id.emptyview).getVisibility());
	}

	@Test
	public void listOfAnEmptyChosenFolderShowsTheEmptyView() {
		File other = new File(Host.folder().getParentFile(), "Other");
		other.mkdirs();
		// The PATH preference points the list at an empty sibling folder before the activity
		// starts.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("PATH", other.getPath()).commit();
		start();
		assertTrue(names().isEmpty());
		assertEquals("Recordings: 0", files.mRecordsCount.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyview).getVisibility());
	}

	@Test
	public void sortDialogStoresTheChoiceAndResorts() {
		start();
		shadowOf(activity).clickMenuItem(R.id.sort);
		Host.idle();
		ListView choices = (ListView) dialog().findViewById(R.id.dialog_radio_list_view);
		// Seven sort choices; the first is checked because SORT_BY is still unset.
		assertEquals(7, choices.getCount());
		assertTrue(((DialogModelRadio) choices.getItemAtPosition(0)).isSelected());
		// Choosing the fourth stores 3 and reorders the list to b, a, c; the dialog then closes.
		choices.performItemClick(null, 3, 3);
		Host.idle();
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity).getInt("SORT_BY", 0));
		assertEquals(Arrays.asList("b.wav", "a.mp4", "c.3gp"), names());
		assertFalse(dialog().isShowing());
	}

	@Test
	public void selectionFollowsCheckboxesTapsAndMenu() {
		start();
		assertFalse(visible(R.id.delete));
		// Checking one box shows the count and the menu's selection items.
		row(0).findViewById(R.id.checkBox1).performClick();
		assertEquals("Selected: 1", files.mSelectedCount.getText().toString());
		assertTrue(visible(R.id.delete) && visible(R.id.share) && visible(R.id.unselect) && visible(R.id.selectall));
		assertTrue(((android.widget.CheckBox) row(0).findViewById(R.id.checkBox1)).isChecked());

		// With a row checked, a tap toggles a row instead of playing it.
		list.performItemClick(row(2), 2, 2);
		assertEquals("Selected: 2", files.mSelectedCount.getText().toString());
		list.performItemClick(row(2), 2, 2);
		assertEquals("Selected: 1", files.mSelectedCount.getText().toString());
		// None of the taps started a service, so no row was played.
		assertNull(shadowOf(Host.app()).getNextStartedService());

		shadowOf(activity).clickMenuItem(R.id.selectall);
		assertEquals(3, files.getCheckedItems().size());
		shadowOf(activity).clickMenuItem(R.id.unselect);
		assertEquals(0, files.getCheckedItems().size());
		// With nothing selected, the count text is empty and the menu returns to showing sort.
		assertEquals("", files.mSelectedCount.getText().toString());
		assertFalse(visible(R.id.delete));
		assertTrue(visible(R.id.sort));
	}

	@Test
	public void deleteRemovesTheChosenFilesFromDiskAndList() {
		start();
		row(0).findViewById(R.id.checkBox1).performClick();
		// A context delete on unchecked row 2 while row 0 is checked: the dialog lists both a.mp4
		// and c.3gp.
		context(2, R.id.delete);
		ListView names = (ListView) dialog().findViewById(R.id.dialog_delete_multiple_list);
		assertEquals(2, names.getCount());
		assertEquals("c.3gp", ((ModelFiles) names.getItemAtPosition(1)).getName());
		// Confirming deletes both from disk and from the list, leaving only b.wav.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(Arrays.asList("b.wav"), names());
		assertFalse(new File(Host.folder(), "a.mp4").exists());
		assertFalse(new File(Host.folder(), "c.3gp").exists());
		assertEquals("Recordings: 1", files.mRecordsCount.getText().toString());

		row(0).findViewById(R.id.checkBox1).performClick();
		// The menu path deletes the checked b.wav. Afterwards nothing is selected, so delete is
		// hidden.
		shadowOf(activity).clickMenuItem(R.id.delete);
		Host.idle();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(names().isEmpty());
		assertFalse(new File(Host.folder(), "b.wav").exists());
		assertFalse(visible(R.id.delete));
	}

	@Test
	public void renameMovesTheFileAndCountsPastATakenName() {
		start();
		context(1, R.id.edit);
		EditText name = (EditText) dialog().findViewById(R.id.dialog_rename_name);
		assertEquals("b.wav", name.getText().toString());
		// The system keeps the dialog's arguments as a parcel to rebuild it after recreation.
		Parcel parcel = Parcel.obtain();
		// Round-trips the rename dialog's arguments through a parcel. The class loader must be set
		// before ModelFiles can be read back.
		activity.getSupportFragmentManager().findFragmentByTag("dialog_rename").getArguments().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle kept = Bundle.CREATOR.createFromParcel(parcel);
		kept.setClassLoader(ModelFiles.class.getClassLoader());
		assertEquals("b.wav", ((ModelFiles) kept.getParcelable("file_model")).getName());
		// The selection spans 0 to 1, covering the base name b without .wav.
		assertEquals(0, name.getSelectionStart());
		assertEquals(1, name.getSelectionEnd());
		name.setText("talk.wav");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// The renamed row keeps position 1 rather than moving to its name's place at the end.
		assertEquals("talk.wav", text(row(1), R.id.name));
		assertTrue(new File(Host.folder(), "talk.wav").exists());
		assertFalse(new File(Host.folder(), "b.wav").exists());

		context(1, R.id.edit);
		((EditText) dialog().findViewById(R.id.dialog_rename_name)).setText("a.mp4");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// a.mp4 is taken, so 0 goes before the extension, giving a0.mp4.
		assertEquals("a0.mp4", text(row(1), R.id.name));
		assertTrue(new File(Host.folder(), "a0.mp4").exists());
	}

	List<Uri> shared() {
		// The share must be a chooser wrapping ACTION_SEND_MULTIPLE; its stream list is returned.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	}

	@Test
	public void shareSendsEachChosenFileOnce() {
		start();
		row(0).findViewById(R.id.checkBox1).performClick();
		row(1).findViewById(R.id.checkBox1).performClick();
		shadowOf(activity).clickMenuItem(R.id.share);
		Uri a = Uri.fromFile(new File(Host.folder(), "a.mp4"));
		Uri b = Uri.fromFile(new File(Host.folder(), "b.wav"));
		assertEquals(Arrays.asList(a, b), shared());

		// A context share on a checked row sends the checked files without repeating that row. On
		// unchecked row 2, that row's file is added last.
		context(0, R.id.share);
		assertEquals(Arrays.asList(a, b), shared());
		context(2, R.id.share);
		assertEquals(Arrays.asList(a, b, Uri.fromFile(new File(Host.folder(), "c.3gp"))), shared());
	}

	@Test
	public void everySortOrderAndAnUnknownOne() {
		start();
		// Index i holds the order for SORT_BY i. Index 0 matches name order. Indexes 1 and 2 match
		// modified time, newest first and oldest first. Indexes 3 to 6 give b, a, c or c, a, b,
		// since size and duration rank alike here. Index 7 lies past the seven choices.
		String[][] orders = {
				{"a.mp4", "b.wav", "c.3gp"}, {"a.mp4", "c.3gp", "b.wav"}, {"b.wav", "c.3gp", "a.mp4"},
				{"b.wav", "a.mp4", "c.3gp"}, {"c.3gp", "a.mp4", "b.wav"}, {"b.wav", "a.mp4", "c.3gp"},
				{"c.3gp", "a.mp4", "b.wav"}, {"c.3gp", "a.mp4", "b.wav"}};
		for (int i = 0; i < orders.length; i++) {
			Host.prefs("SORT_BY", i);
			// Sorts the adapter directly with the fragment's preferences, without going through
			// the dialog.
			new ComparatorFiles().sort(files.filesAdapter, files.preferences);
			assertEquals("SORT_BY " + i, Arrays.asList(orders[i]), names());
		}
	}

	@Test
	public void sizesStepThroughTheirUnits() {
		start();
		// Each unit starts at an exact power of 1024. 1023 bytes is 0.999 kB, shown as 1.00 kB.
		// 1048575 bytes is 1023.999 kB, shown as 1024.00 kB, one byte below 1.00 MB.
		long[] lengths = {1023, 1048575, 1048576, 1073741823, 1073741824};
		String[] shown = {"1.00 kB", "1024.00 kB", "1.00 MB", "1024.00 MB", "1.00 GB"};
		for (int i = 0; i < lengths.length; i++) {
			// Changes the first model's length and builds its row straight from the adapter.
			files.filesArray.get(0).setLength(lengths[i]);
			assertEquals(shown[i], text(files.filesAdapter.getView(0, null, list), R.id.length));
		}
	}
}
