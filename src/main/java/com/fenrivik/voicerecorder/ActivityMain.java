/*
 * Hosts a two-page pager (recorder and recordings list) and a playback bar that drives a separate
 * player service. Each user action (list item click, play/pause, stop, seek drag) becomes an
 * intent sent with startService. The service answers through local broadcasts, which update the
 * seek bar, play icon and time labels. The receiver is registered before any metadata request, so
 * a service that is already running can restore the bar's state. Paging fades the bar in and out,
 * and each page change rebuilds the options menu from the files page's selection.
 */
package com.fenrivik.voicerecorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ActivityMain extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, SeekBar.OnSeekBarChangeListener {

	ViewPager mViewPager;
	
	RelativeLayout playerLayout;
	/**
	 * Full measured height of the bar. It is captured once in onGlobalLayout and used as the
	 * target size by both slide animations.
	 */
	float playerLayoutHeight;
	/**
	 * Set by the slide animations and carried across recreation through the saved instance state.
	 */
	boolean isPlayerContentShown = false;
	
	ImageButton mediaPlayPause;
	SeekBar seekBarView;
	TextView totalChronometerView;
	TextView currentChronometerView;
	
	/**
	 * Last file handed to the player. Play/pause uses it to start playback again once the service
	 * has stopped, and it is saved as a path across recreation.
	 */
	File mFile;

	/**
	 * Receives the player service's local broadcasts and maps each action onto the bar's widgets.
	 * Durations and positions arrive in milliseconds, so the seek bar's range and progress are
	 * milliseconds too.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals("ACTION_PREPARED")) {
				
				// The seek bar's max becomes the track length, and the bar is enabled only now
				// that a length is known. A missing extra yields a range of 0.
				int duration = intent.getIntExtra("DURATION", 0);
				seekBarView.setEnabled(true);
				seekBarView.setMax(duration);
				mediaPlayPause.setImageResource(R.drawable.ic_action_av_pause);
				
				totalChronometerView.setText(getFormatedTime(duration));
				
			} else if (intent.getAction().equals("ACTION_COMPLETED")) {
				
				// Rewinds and disables the bar so a finished track cannot be dragged until the
				// next prepare.
				seekBarView.setProgress(0);
				seekBarView.setEnabled(false);
				mediaPlayPause.setImageResource(R.drawable.ic_action_av_play);
				
			} else if (intent.getAction().equals("ACTION_SEEKBAR")) {
				
				// Pushed while playing. Setting the progress also fires onProgressChanged, which
				// refreshes the elapsed-time label.
				seekBarView.setProgress(intent.getIntExtra("progress", 0));
				
			} else if (intent.getAction().equals("ACTION_PAUSE")) {
				
				mediaPlayPause.setImageResource(R.drawable.ic_action_av_play);
				
			} else if (intent.getAction().equals("ACTION_PLAY")) {
				
				mediaPlayPause.setImageResource(R.drawable.ic_action_av_pause);
				
			} else if (intent.getAction().equals("ACTION_GET_METADATA")) {
				
				// Reply to the request sent from onCreate. It rebuilds the file, range, position
				// and pause icon for a track that was already playing when the activity was
				// created.
				mFile = new File(intent.getStringExtra("FILE"));
				
				int duration = intent.getIntExtra("DURATION", 0);
				seekBarView.setEnabled(true);
				seekBarView.setMax(duration);
				
				seekBarView.setProgress(intent.getIntExtra("POSITION", 0));
				mediaPlayPause.setImageResource(R.drawable.ic_action_av_pause);
				
				totalChronometerView.setText(getFormatedTime(duration));
				
			}
			
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);

		// The activity is passed in as the context so the adapter can resolve localized page
		// titles.
		AppSectionsPagerAdapter mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager(), ActivityMain.this);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(mAppSectionsPagerAdapter);
		
		playerLayout = (RelativeLayout) findViewById(R.id.player);
		// The bar's height can only be read after layout, so it is captured in the first
		// global-layout callback.
		playerLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
		
		mediaPlayPause = (ImageButton) findViewById(R.id.media_play_pause);
		mediaPlayPause.setOnClickListener(this);
		
		ImageButton mediaStop = (ImageButton) findViewById(R.id.media_stop);
		mediaStop.setOnClickListener(this);
		
		currentChronometerView = (TextView) findViewById(R.id.current_chronometer);
		
		seekBarView = (SeekBar) findViewById(R.id.seekbar);
		seekBarView.setOnSeekBarChangeListener(this);
		// Kept disabled until the service reports a prepared track and its duration.
		seekBarView.setEnabled(false);
		
		totalChronometerView = (TextView) findViewById(R.id.total_chronometer);
		
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_SEEKBAR");
		intentFilter.addAction("ACTION_PREPARED");
		intentFilter.addAction("ACTION_COMPLETED");
		intentFilter.addAction("ACTION_PAUSE");
		intentFilter.addAction("ACTION_PLAY");
		intentFilter.addAction("ACTION_GET_METADATA");
		// Registered before the metadata request below, so the service's reply cannot arrive with
		// no receiver in place.
		broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
		
		// Only a running service holds playback state, so metadata is requested only then.
		// Otherwise the bar keeps its idle defaults.
		if (isServicePlayerRunning()) {
			Intent intent = new Intent(this, ServicePlayer.class);
			intent.setAction("ACTION_GET_METADATA");
			startService(intent);
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so no broadcasts reach the destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
	}
	
	// Click On File Item Listener
	public void itemClick(File file) {
		mFile = file;
		Intent intent = new Intent(this, ServicePlayer.class);
		intent.setAction("ACTION_START");
		// The service receives the absolute path as the FILE_PATH extra.
		intent.putExtra("FILE_PATH", mFile.getAbsolutePath());
		startService(intent);
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			
			case (R.id.media_play_pause) :
				
				// A running service toggles its own state. Otherwise the last chosen file is
				// started again, and nothing happens if no file has been chosen yet.
				if (isServicePlayerRunning()) {
					
					Intent intent = new Intent(ActivityMain.this, ServicePlayer.class);
					intent.setAction("ACTION_PLAY_PAUSE");
					startService(intent);
					
				} else {
					
					if (mFile != null) {
						Intent intent = new Intent(this, ServicePlayer.class);
						intent.setAction("ACTION_START");
						intent.putExtra("FILE_PATH", mFile.getAbsolutePath());
						startService(intent);
					}
					
				}
				
				break;
				
			case (R.id.media_stop) :
				
				// Stopping the service is the only stop action, and it is skipped when the service
				// is not running.
				if (isServicePlayerRunning()) {
					
					Intent intent = new Intent(this, ServicePlayer.class);
					stopService(intent);
					
				}
				
				break;
				
		}
		
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
		// Runs for both user drags and service pushes, so the elapsed label always matches the
		// thumb position.
		currentChronometerView.setText(getFormatedTime(progress));
		
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
		Intent intent = new Intent(this, ServicePlayer.class);
		intent.setAction("ACTION_START_TRACKING_TOUCH");
		// Tells the service a drag has begun. The target position is sent only once the drag ends.
		startService(intent);
		
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
		Intent intent = new Intent(this, ServicePlayer.class);
		intent.setAction("ACTION_STOP_TRACKING_TOUCH");
		// The final thumb position in milliseconds is sent under the "progress" key.
		intent.putExtra("progress", seekBarView.getProgress());
		startService(intent);
		
	}
	
	@SuppressLint("DefaultLocale")
	public String getFormatedTime(int duration) {
		
		// Splits milliseconds into whole minutes and leftover seconds. For example, 125000 ms
		// gives 2 minutes and 125 - 120 = 5 seconds, shown as "2:05". There is no hour field, so
		// 3725000 ms shows as "62:05".
		return String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
		
	}
	
	public boolean isServicePlayerRunning() {
	    
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    
		// Scans the running services for one whose class name matches the player service class and
		// returns true on the first match.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        
			if (ServicePlayer.class.getName().equals(service.service.getClassName())) {
	            return true;
			}
			
	    }
	    
		return false;
	    
	}
	
	public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {
		
		Context context;

		public AppSectionsPagerAdapter(FragmentManager fm, Context context) {
			
			super(fm);
			this.context = context;
			
		}

		/**
		 * Position 0 builds the recorder page, and every other position builds the files page.
		 */
		public Fragment getItem(int position) {
			
			Fragment f;
			
			switch (position) {
				
				case (0) : 
					f = new FragmentRecorder();
					break;
					
				case (1) :
				default :
					f = new FragmentFiles();
					break;
					
			}
			
			return f;
			
		}

		public int getCount() {
			
			// The pager therefore asks only for positions 0 and 1.
			return 2;
			
		}

		@Override
		public CharSequence getPageTitle(int position) {
			
			String page;
			
			switch (position) {
				
				case (0) : 
					page = context.getString(R.string.main_activity_page_title_recorder);
					break;
					
				case (1) :
					page = context.getString(R.string.main_activity_page_title_recordings);
					break;
					
				case (2) :
					page = context.getString(R.string.main_activity_page_title_calls);
					break;
					
				default :
					page = null;
					break;
				
			}
			
			return page;
			
		}
		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onPageScrollStateChanged(int state) {
		
		// Only on the recorder page: the bar becomes visible when a drag starts and is removed when
		// the pager settles.
		if (mViewPager.getCurrentItem() == 0) {
			
			if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				
				playerLayout.setVisibility(View.VISIBLE);
				
			} else if (state == ViewPager.SCROLL_STATE_SETTLING) {
				
				playerLayout.setVisibility(View.GONE);
				
			}
			
		}
		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		
			// While the pager is between pages, the bar's opacity follows the scroll offset. For
			// example, dragging from page 0 toward page 1 at offset 0.3 gives alpha 0.3. At rest
			// the bar is hidden on the recorder page and opaque elsewhere.
			if (positionOffset > 0 && positionOffset < 1) {

				playerLayout.setAlpha(positionOffset);

			} else if (mViewPager.getCurrentItem() == 0) {

				playerLayout.setAlpha(0);

			} else {

				playerLayout.setAlpha(1);

			}
			
		}

	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onPageSelected(int position) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			
			// Makes onPrepareOptionsMenu run again, so the menu entries match the newly selected
			// page.
			invalidateOptionsMenu();
			
		}

	}
	
	@Override
	public void onGlobalLayout() {
		
		// The height is read once, and the listener is removed right away so later layouts,
		// including those caused by the slide animations, cannot overwrite the measured height.
		playerLayoutHeight = playerLayout.getHeight();
		playerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		
		// The bar is hidden on the recorder page after it has been measured, so the height is
		// still known for later.
		if (mViewPager.getCurrentItem() == 0) {
			
			playerLayout.setVisibility(View.GONE);
			
		}

	}

	public Animation slideUp() {

		// Each frame sets the bar to its full measured height, and the shown flag is raised when
		// the animation starts.
		Animation animation = new Animation() {
			
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				
				super.applyTransformation(interpolatedTime, t);

				float height = playerLayoutHeight;
				
				playerLayout.getLayoutParams().height = (int) height;
				playerLayout.requestLayout();

			}
			
			@Override
			public boolean willChangeBounds() {
				return true;
			}
			
			@Override
			public boolean willChangeTransformationMatrix() {
				return true;
			}

		};

		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				isPlayerContentShown = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
			
		});

		animation.setInterpolator(ActivityMain.this, android.R.anim.linear_interpolator);
		// Both slides last 200 ms and run at a linear rate.
		animation.setDuration(200);

		return animation;

	}

	/**
	 * Each frame shrinks the bar from its full measured height towards none. The shown flag turns
	 * off only after the animation ends.
	 */
	public Animation slideDown() {

		Animation animation = new Animation() {
			
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				
				super.applyTransformation(interpolatedTime, t);

				// The height shrinks linearly with time. For example, a 120 px bar is 90 px at
				// interpolatedTime 0.25 and 0 px at the end.
				float height = playerLayoutHeight * (1 - interpolatedTime);
				
				playerLayout.getLayoutParams().height = (int) height;
				playerLayout.requestLayout();

			}
			
			@Override
			public boolean willChangeBounds() {
				return true;
			}
			
			@Override
			public boolean willChangeTransformationMatrix() {
				return true;
			}

		};

		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				isPlayerContentShown = false;
			}
			
		});

		animation.setInterpolator(ActivityMain.this, android.R.anim.linear_interpolator);
		animation.setDuration(200);

		return animation;

	}

	public void updateFileList(File file) {
		
		// The pager's fragment adapter tags the fragment it created for position 1 as
		// "android:switcher:<pager id>:1", and this lookup finds the files page by that tag.
		FragmentFiles filesFragment = (FragmentFiles) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		
		// A throwaway player is prepared only to read the new recording's duration for its list
		// entry.
		MediaPlayer mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		try {
			
			mMediaPlayer.setDataSource(file.getAbsolutePath());
			mMediaPlayer.prepare();
			
		} catch (NullPointerException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// The new entry is added unselected, with its name, modification time, size in bytes and
		// duration.
		filesFragment.filesArray.add(new ModelFiles(file.getName(), file.lastModified(), file.length(), false, mMediaPlayer.getDuration()));

		filesFragment.filesAdapter.notifyDataSetChanged();


		// The count label is rebuilt from the list size after the addition.
		filesFragment.mRecordsCount.setText(getResources().getString(R.string.files_recordings) + " " + filesFragment.filesArray.size());
		
		mMediaPlayer.reset();
		// The temporary player is released once its duration has been read.
		mMediaPlayer.release();
		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.main, menu);
		
		return true;
		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		FragmentFiles filesFragment = (FragmentFiles) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		// The number of checked recordings decides whether the selection actions appear.
		int size = filesFragment.getCheckedItems().size();

		MenuItem unselect = menu.findItem(R.id.unselect);
		MenuItem delete = menu.findItem(R.id.delete);
		MenuItem share = menu.findItem(R.id.share);
		MenuItem selectall = menu.findItem(R.id.selectall);
		MenuItem sort = menu.findItem(R.id.sort);

		// Unselect, delete, share and select-all show only on the files page and only when at
		// least one item is checked.
		if (size > 0 && mViewPager.getCurrentItem() == 1) {

			unselect.setVisible(true);
			delete.setVisible(true);
			share.setVisible(true);
			selectall.setVisible(true);

		} else {

			unselect.setVisible(false);
			delete.setVisible(false);
			share.setVisible(false);
			selectall.setVisible(false);

		}

		// Sort depends on the page alone.
		if (mViewPager.getCurrentItem() == 1) {

			sort.setVisible(true);

		} else {

			sort.setVisible(false);

		}

		return super.onPrepareOptionsMenu(menu);
		
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean itemSelected = true;
		// Every action except settings and the fallback is handed to the files page's fragment.
		FragmentFiles filesFragment = (FragmentFiles) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		
		switch (item.getItemId()) {

			case (R.id.delete) :
				
				filesFragment.dialogDeleteMultiple();
				break;
				
			case (R.id.share) :
				
				filesFragment.shareDialogSelected();
				break;
				
			case (R.id.unselect) :
				
				filesFragment.actionUnselect();
				break;
				
			case (R.id.selectall) :
				
				filesFragment.actionSelectAll();
				break;
				
			case (R.id.sort) :
				
				filesFragment.actionSort();
				break;
				
			case (R.id.settings) :
				
				Intent intent = new Intent(ActivityMain.this, ActivitySettings.class);
				startActivity(intent);
				break;
				
			default :
				
				// Ids handled nowhere above fall through to the framework, which decides the
				// return value.
				itemSelected = super.onOptionsItemSelected(item);
				break;
				
		}

		return itemSelected;
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		outState.putBoolean("isPlayerContentShown", isPlayerContentShown);
		// The total-time label's text is saved as shown, because the seek bar stays disabled with
		// no range until the service reports again.
		outState.putString("totalTime", totalChronometerView.getText().toString());
		
		if (mFile != null) {
			// The file is saved as its absolute path only when one exists, and the restore below
			// rebuilds it only when that key holds a path.
			outState.putString("mFile", mFile.getAbsolutePath());
		}
		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
		
		isPlayerContentShown = savedInstanceState.getBoolean("isPlayerContentShown");
		
		totalChronometerView.setText(savedInstanceState.getString("totalTime"));
		
		if (savedInstanceState.getString("mFile") != null) {
			mFile = new File(savedInstanceState.getString("mFile"));
		}
		
	}

	@Override
	protected void onStart() {
		
		super.onStart();
		
		// Analytics start and stop tracking only while the DEBUG flag is true.
		if (BuildConfig.DEBUG) { 
			EasyTracker.getInstance(this).activityStart(this); 
		}
		
	}

	@Override
	protected void onStop() {
		
		super.onStop();
		
		if (BuildConfig.DEBUG) {
			EasyTracker.getInstance(this).activityStop(this);
		}
		
	}

}
