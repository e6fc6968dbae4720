package com.fenrivik.voicerecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part that Robolectric leaves to a test: it runs each service the app starts
 * in one live instance, keeps ActivityManager's list of running services, and destroys a service
 * that is stopped or stops itself. Background tasks run at once on the calling thread.
 */
final class Host {

	static final Map<Class<?>, ServiceController<? extends Service>> live = new LinkedHashMap<>();

	/** Durations the host's MediaPlayer reads, by path; another file that has bytes plays 1 s. */
	static final Map<String, Integer> durations = new LinkedHashMap<>();

	static void reset() {
		// The support library keeps one broadcast manager for the process; each test is a new one.
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		live.clear();
		durations.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			File file = new File(path(source));
			if (!file.exists() || file.length() == 0)
				return null;
			return new ShadowMediaPlayer.MediaInfo(durations.getOrDefault(file.getPath(), 1000), 0);
		});
		running();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static String path(DataSource source) {
		try {
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			return (String) field.get(source);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void prefs(String key, int value) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt(key, value).commit();
	}

	static File folder() {
		return new File(Environment.getExternalStorageDirectory(), "Voice Recorder");
	}

	/** The list page, found as ActivityMain finds it. */
	static FragmentFiles files(ActivityMain activity) {
		return (FragmentFiles) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
	}

	/** The options menu as the window builds and prepares it for the action bar. */
	static Menu menu(ActivityMain activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers started and stopped service intents, and the main looper's work, until none is left. */
	static void run() {
		boolean again = true;
		while (again) {
			again = false;
			idle();
			Intent intent;
			while ((intent = shadowOf(app()).getNextStartedService()) != null) {
				again = true;
				start(intent);
			}
			while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
				again = true;
				stop(intent.getComponent().getClassName());
			}
			for (ServiceController<? extends Service> controller : new ArrayList<>(live.values())) {
				if (shadowOf(controller.get()).isStoppedBySelf()) {
					again = true;
					stop(controller.get().getClass().getName());
				}
			}
		}
	}

	static void start(Intent intent) {
		try {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> controller = live.get(type);
			if (controller == null) {
				controller = Robolectric.buildService(type, intent).create();
				live.put(type, controller);
				running();
			}
			controller.withIntent(intent).startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void stop(String className) {
		for (Class<?> type : live.keySet()) {
			if (type.getName().equals(className)) {
				live.remove(type).destroy();
				running();
				return;
			}
		}
	}

	static <T extends Service> T service(Class<T> type) {
		return live.containsKey(type) ? type.cast(live.get(type).get()) : null;
	}

	static void running() {
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
		for (Class<?> type : live.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app(), type.getName());
			list.add(info);
		}
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
	}
}
