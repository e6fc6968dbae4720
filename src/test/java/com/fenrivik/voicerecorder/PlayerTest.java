/*
 * Checks playback from the recordings page. setUp writes a.mp4 with a 125 s duration and opens the
 * list, and a tap on its row starts ServicePlayer through Host.run. The tests then drive the
 * player bar, the notification and audio focus. They check the service's state, the seekbar, the
 * time texts and the play/pause image. Host.run follows each action so that started and stopped
 * services are delivered before the checks. advance moves the main looper's clock, which the
 * progress updates follow.
 */
package com.fenrivik.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	ActivityController<ActivityMain> controller;
	ActivityMain activity;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		FilesTest.write("a.mp4", 4096, 125000, 1000);
		controller = Robolectric.buildActivity(ActivityMain.class).setup();
		activity = controller.get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		Host.idle();
	}

	void tapRow() {
		ListView list = (ListView) activity.findViewById(R.id.filelist);
		// No row view is needed; position 0 is a.mp4, the only file.
		list.performItemClick(null, 0, 0);
		Host.run();
	}

	SeekBar bar() {
		return (SeekBar) activity.findViewById(R.id.seekbar);
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	int image() {
		return shadowOf(((ImageButton) activity.findViewById(R.id.media_play_pause)).getDrawable()).getCreatedFromResId();
	}

	Notification notification() {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification kept under id 2, to see its action titles after a pause.
		return shadowOf(manager).getNotification(2);
	}

	AudioManager.OnAudioFocusChangeListener focus() {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// The listener of the last focus request, called directly to fake focus changes.
		return shadowOf(audio).getLastAudioFocusRequest().listener;
	}

	void advance(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void tapPlaysAndTheBarPausesSeeksAndStops() {
		tapRow();
		ServicePlayer player = Host.service(ServicePlayer.class);
		assertTrue(player.isPlaying);
		assertEquals(new File(Host.folder(), "a.mp4"), player.mFile);
		Notification playing = shadowOf(player).getLastForegroundNotification();
		assertEquals("a.mp4", playing.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Pause", playing.actions[0].title.toString());
		assertEquals("Stop", playing.actions[1].title.toString());
		assertTrue(bar().isEnabled());
		assertEquals(125000, bar().getMax());
		// 125000 ms is 2 min 5 s, shown as 2:05.
		assertEquals("2:05", text(R.id.total_chronometer));
		assertEquals(R.drawable.ic_action_av_pause, image());

		advance(1000);
		// One second of looper time moves both the bar and the elapsed text along with playback.
		assertEquals(1000, bar().getProgress());
		assertEquals("0:01", text(R.id.current_chronometer));

		activity.findViewById(R.id.media_play_pause).performClick();
		Host.run();
		assertFalse(player.isPlaying);
		assertEquals(R.drawable.ic_action_av_play, image());
		// Pausing swaps the image, and the notification's first action becomes Play.
		assertEquals("Play", notification().actions[0].title.toString());
		activity.findViewById(R.id.media_play_pause).performClick();
		Host.run();
		assertTrue(player.isPlaying);
		assertEquals(R.drawable.ic_action_av_pause, image());

		// A drag on the bar: the loop pauses while the finger is down, then playback seeks.
		activity.onStartTrackingTouch(bar());
		Host.run();
		assertTrue(player.isTrackingTouch);
		bar().setProgress(60000);
		activity.onStopTrackingTouch(bar());
		Host.run();
		advance(100);
		// The seek lands on 60000, and 100 ms more of playback gives 60100.
		assertEquals(60100, player.mMediaPlayer.getCurrentPosition());
		assertEquals(60100, bar().getProgress());

		activity.findViewById(R.id.media_stop).performClick();
		Host.run();
		assertNull(Host.service(ServicePlayer.class));
		// Stop ends the service, resets the bar to 0 and disables it.
		assertEquals(0, bar().getProgress());
		assertFalse(bar().isEnabled());
		assertEquals(R.drawable.ic_action_av_play, image());
	}

	@Test
	public void playPauseRestartsTheLastFileOnlyWhenOneWasChosen() {
		// With no file chosen yet, play/pause starts nothing.
		activity.findViewById(R.id.media_play_pause).performClick();
		Host.run();
		assertNull(Host.service(ServicePlayer.class));

		tapRow();
		// Completion ends the service, just as stop does.
		shadowOf(Host.service(ServicePlayer.class).mMediaPlayer).invokeCompletionListener();
		Host.run();
		assertNull(Host.service(ServicePlayer.class));
		assertFalse(bar().isEnabled());

		// The saved state keeps the file and its total time across recreation.
		activity = controller.recreate().get();
		Host.run();
		assertEquals("2:05", text(R.id.total_chronometer));
		activity.findViewById(R.id.media_play_pause).performClick();
		Host.run();
		// The play button replays the kept file.
		assertTrue(Host.service(ServicePlayer.class).isPlaying);
		assertEquals(new File(Host.folder(), "a.mp4"), Host.service(ServicePlayer.class).mFile);
	}

	@Test
	public void fileThatCannotBeOpenedEndsThePlayer() throws Exception {
		// Emptied on disk after the list was read.
		FilesTest.write("a.mp4", 0, 0, 1000);
		// Host's media provider reports no info for an empty file, so the service ends and the bar
		// stays idle.
		tapRow();
		assertNull(Host.service(ServicePlayer.class));
		assertFalse(bar().isEnabled());
		assertEquals(R.drawable.ic_action_av_play, image());
	}

	@Test
	public void anotherStartAfterPauseReleasesThePausedPlayer() {
		tapRow();
		MediaPlayer paused = Host.service(ServicePlayer.class).mMediaPlayer;
		activity.findViewById(R.id.media_play_pause).performClick();
		Host.run();
		tapRow();
		// The paused player is released before the new one plays.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
		assertTrue(Host.service(ServicePlayer.class).isPlaying);
	}

	@Test
	public void focusLossPausesGainResumesAndLossEnds() {
		tapRow();
		ServicePlayer player = Host.service(ServicePlayer.class);
		// A transient loss pauses, a gain resumes and a full loss ends the service.
		focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		Host.run();
		assertFalse(player.isPlaying);
		assertEquals(R.drawable.ic_action_av_play, image());
		focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		Host.run();
		assertTrue(player.isPlaying);
		assertEquals(R.drawable.ic_action_av_pause, image());
		focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		Host.run();
		assertNull(Host.service(ServicePlayer.class));
	}

	@Test
	public void recreatedActivityGetsThePlayerBack() {
		tapRow();
		advance(2000);
		activity = controller.recreate().get();
		Host.run();
		assertEquals(125000, bar().getMax());
		// After 2 s of play, the new activity's bar lies between 2000 and the live position, so it
		// is read from the running service.
		assertTrue(bar().getProgress() >= 2000);
		assertTrue(bar().getProgress() <= Host.service(ServicePlayer.class).mMediaPlayer.getCurrentPosition());
		assertEquals("2:05", text(R.id.total_chronometer));
		assertEquals(new File(Host.folder(), "a.mp4"), activity.mFile);
		// 3725000 ms is 62 min 5 s, so minutes keep counting past 60.
		assertEquals("62:05", activity.getFormatedTime(3725000));
	}
}
