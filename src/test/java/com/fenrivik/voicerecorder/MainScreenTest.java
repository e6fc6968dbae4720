/*
 * Checks ActivityMain's first screen: its two pager pages and the player bar. The bar is hidden on
 * the recorder page and shown after a swipe to the list page. The test also checks the options
 * menu with nothing selected and the log lines that start and stop leave under the tracker tag. A
 * second test steps the player bar's collapse animation by hand.
 */
package com.fenrivik.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void startShowsBothPagesAndTheBarFollowsThePage() {
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		ActivityMain activity = controller.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		View player = activity.findViewById(R.id.player);

		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Recorder", pager.getAdapter().getPageTitle(0));
		assertEquals("Recordings", pager.getAdapter().getPageTitle(1));
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.GONE, player.getVisibility());
		assertFalse(activity.findViewById(R.id.recordImage) == null);
		assertFalse(activity.findViewById(R.id.filelist) == null);

		// A swipe to the list page, as a finger would drag the pager.
		pager.beginFakeDrag();
		// Six drags of a tenth of the width, 10 ms apart, move the pager 60% of the way toward
		// page 1. That is past half, so it settles there.
		for (int i = 0; i < 6; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			pager.fakeDragBy(-pager.getWidth() / 10f);
		}
		pager.endFakeDrag();
		// The host draws no frames, so the settle animation is stepped as drawing would step it.
		for (int i = 0; i < 60; i++) {
			// Sixty frames of 16 ms give the settle about 960 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			pager.computeScroll();
		}
		assertEquals(1, pager.getCurrentItem());
		// Once the list page is reached, the player bar is shown fully opaque.
		assertEquals(View.VISIBLE, player.getVisibility());
		assertEquals(1f, player.getAlpha(), 0f);

		// No rows are checked, so only sort and settings show.
		Menu menu = Host.menu(activity);
		assertTrue(menu.findItem(R.id.sort).isVisible());
		assertTrue(menu.findItem(R.id.settings).isVisible());
		assertFalse(menu.findItem(R.id.delete).isVisible());
		assertFalse(menu.findItem(R.id.share).isVisible());
		assertFalse(menu.findItem(R.id.unselect).isVisible());
		assertFalse(menu.findItem(R.id.selectall).isVisible());

		// Pausing and stopping logs the stop line after the start line.
		controller.pause().stop();
		assertEquals("activityStart ActivityMain", ShadowLog.getLogsForTag("EasyTracker").get(0).msg);
		assertEquals("activityStop ActivityMain", ShadowLog.getLogsForTag("EasyTracker").get(1).msg);
	}

	@Test
	public void slideDownCollapsesThePlayerBar() {
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// For a 120 px bar, the height is 60 at 100 ms and 0 at 200 ms, after which the player
		// content is marked as not shown.
		activity.playerLayoutHeight = 120;
		Animation down = activity.slideDown();
		down.setStartTime(0);
		down.getTransformation(100, new Transformation());
		assertEquals(60, activity.playerLayout.getLayoutParams().height);
		down.getTransformation(200, new Transformation());
		assertEquals(0, activity.playerLayout.getLayoutParams().height);
		assertFalse(activity.isPlayerContentShown);
	}
}
