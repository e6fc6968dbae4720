/*
 * Plays one audio file in a started service driven by the action string of each incoming intent,
 * and reports its state through local broadcasts. ACTION_START builds a MediaPlayer and prepares
 * it from the file; onPrepared, registered as its listener, then requests audio focus, starts
 * playback, goes foreground with notification id 2 and broadcasts the duration. Play/pause,
 * seek-bar drags and metadata requests all act on that same player, while a self-reposting
 * runnable broadcasts the position every 100 ms as long as playback runs and no drag is in
 * progress. Completion, the stop action and permanent focus loss all end the service, whose
 * onDestroy broadcasts ACTION_COMPLETED and releases the player.
 */
package com.fenrivik.voicerecorder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The service itself is the focus, completion and prepared listener for its own AudioManager
 * request and MediaPlayer.
 */
public class ServicePlayer extends Service implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, 
MediaPlayer.OnPreparedListener {
    
	/**
	 * Set on each ACTION_START; also used as the notification text and returned with metadata
	 * requests.
	 */
	File mFile;		
	NotificationManager mNotificationManager;
	
	/**
	 * Created in onPrepared; the position updater posts to it, so that updater needs a prepared
	 * player first.
	 */
	Handler mHandler = null;
	MediaPlayer mMediaPlayer = null;
	AudioManager mAudioManager = null;
	/**
	 * True while audio is actually running; the play/pause toggle, seek handling and position
	 * updater all branch on it.
	 */
	boolean isPlaying = false;
	/**
	 * Set only while a seek-bar drag interrupts running playback, which keeps the updater from
	 * posting until the drag ends.
	 */
	boolean isTrackingTouch = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
    }
		
	@Override
	public void onCreate() {
		super.onCreate();
		
		mNotificationManager =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// Every started intent must carry an action, since each branch compares it; an action
		// matching no branch does nothing.
		if (intent.getAction().equals("ACTION_START")) {
			mFile = new File(intent.getStringExtra("FILE_PATH"));
			
			// A new ACTION_START releases the current player first, playing or paused, so only one
			// MediaPlayer holds the stream at a time.
			if (mMediaPlayer != null) {
				isPlaying = false;
				mMediaPlayer.stop();
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}

			preparePlayer();
		} else if (intent.getAction().equals("ACTION_PLAY_PAUSE")) {
			// Pausing swaps the notification to a play button and resuming swaps it to a pause
			// button; reposting under id 2, the id given to startForeground, replaces the
			// foreground notification in place.
			if (isPlaying) {
				isPlaying = false;
				mMediaPlayer.pause();

				NotificationCompat.Builder mBuilder = getNotification(R.drawable.ic_stat_av_pause, R.drawable.ic_stat_av_play, getResources().getString(R.string.service_player_play));
				mNotificationManager.notify(2, mBuilder.build());

				// Local receivers learn the new state from ACTION_PAUSE here and ACTION_PLAY
				// below.
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_PAUSE"));
			} else {
				isPlaying = true;
				mMediaPlayer.start();
				// The updater stopped rescheduling itself when paused, so it has to be kicked off
				// again on resume.
				mSeekBarUpdater.run();

				NotificationCompat.Builder mBuilder = getNotification(R.drawable.ic_stat_av_play, R.drawable.ic_stat_av_pause, getResources().getString(R.string.service_player_pause));
				mNotificationManager.notify(2, mBuilder.build());

				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_PLAY"));
			}
		} else if (intent.getAction().equals("ACTION_STOP")) {
			stopSelf();
		} else if (intent.getAction().equals("ACTION_START_TRACKING_TOUCH")) {
			// isPlaying stays true during the drag, which is how the end of the drag knows to
			// resume.
			if (isPlaying) {
				isTrackingTouch = true;
				mMediaPlayer.pause();
			}
		} else if (intent.getAction().equals("ACTION_STOP_TRACKING_TOUCH")) {
			// The seek happens even when paused, so a drag while paused still moves the position;
			// progress is in milliseconds, 0 if absent.
			mMediaPlayer.seekTo(intent.getIntExtra("progress", 0));

			if (isPlaying) {
				isTrackingTouch = false;
				mMediaPlayer.start();
				mSeekBarUpdater.run();
			}
		} else if (intent.getAction().equals("ACTION_GET_METADATA")) {
			// Answers with duration and position in milliseconds plus the file path, all read from
			// the current player.
			Intent intentGet = new Intent("ACTION_GET_METADATA");
			intentGet.putExtra("DURATION", mMediaPlayer.getDuration());
			intentGet.putExtra("POSITION", mMediaPlayer.getCurrentPosition());
			intentGet.putExtra("FILE", mFile.getAbsolutePath());
			LocalBroadcastManager.getInstance(this).sendBroadcast(intentGet);
		}

        // Asks the system to redeliver the last intent if the process is killed while started.
        return Service.START_REDELIVER_INTENT;
    }
	
	private Runnable mSeekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules every 100 ms, about ten broadcasts a second, until playback pauses or a
            // drag starts.
            if (isPlaying && !isTrackingTouch) {
                Intent i = new Intent("ACTION_SEEKBAR");
                i.putExtra("progress", mMediaPlayer.getCurrentPosition());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

                mHandler.postDelayed(this, 100);
            }
        }
    };
		
	@Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_COMPLETED"));

        isPlaying = false;
				
		// Focus is requested only once the player is prepared.
		if (mAudioManager != null)
			mAudioManager.abandonAudioFocus(this);	
        mMediaPlayer.stop();
		mMediaPlayer.reset();
        mMediaPlayer.release();
    }
	
	/**
	 * Each call builds a fresh player on the music stream with a partial wake lock held during
	 * playback, then prepares it synchronously from the file path.
	 */
	public void preparePlayer() {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);		
		
		// A file that cannot be opened or prepared ends the service, whose onDestroy tells the UI.
		try {
			mMediaPlayer.setDataSource(mFile.getAbsolutePath());
			mMediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();			
			stopSelf();
		} catch (SecurityException e) {
			e.printStackTrace();			
			stopSelf();
		} catch (IllegalStateException e) {
			e.printStackTrace();			
			stopSelf();
		} catch (IOException e) {
			e.printStackTrace();	
			stopSelf();
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		mAudioManager = (AudioManager) ServicePlayer.this.getSystemService(Context.AUDIO_SERVICE);
		mHandler = new Handler();
		
		// Playback, the notification and ACTION_PREPARED all happen only when focus is granted;
		// otherwise the prepared player stays idle.
		int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			isPlaying = true;
			mMediaPlayer.start();
            mSeekBarUpdater.run();

			NotificationCompat.Builder mBuilder = getNotification(R.drawable.ic_stat_av_play, R.drawable.ic_stat_av_pause, getResources().getString(R.string.service_player_pause));
			startForeground(2, mBuilder.build());

			Intent intent = new Intent("ACTION_PREPARED");
			intent.putExtra("DURATION", mMediaPlayer.getDuration());
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		stopSelf();
	}	
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		// Transient loss pauses and a later gain resumes; other focus values, such as a ducking
		// loss, are ignored.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            isPlaying = false;
            mMediaPlayer.pause();

            NotificationCompat.Builder mBuilder = getNotification(R.drawable.ic_stat_av_pause, R.drawable.ic_stat_av_play, getResources().getString(R.string.service_player_play));
            mNotificationManager.notify(2, mBuilder.build());

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_PAUSE"));
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            isPlaying = true;
            mMediaPlayer.start();
            mSeekBarUpdater.run();

            NotificationCompat.Builder mBuilder = getNotification(R.drawable.ic_stat_av_play, R.drawable.ic_stat_av_pause, getResources().getString(R.string.service_player_pause));
            mNotificationManager.notify(2, mBuilder.build());

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_PLAY"));
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            stopSelf();
        }
	}
	
	/**
	 * Builds the notification button intents that come back into onStartCommand with the given
	 * action; FLAG_CANCEL_CURRENT replaces an earlier PendingIntent for the same action.
	 */
	public PendingIntent pendingIntent(String action) {		
    	Intent intent = new Intent(this, ServicePlayer.class);
    	intent.setAction(action);
    	
    	return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
	
	/**
	 * src is the small icon; btn and BUTTON are the icon and label of the play/pause action, so
	 * callers pass the control for the opposite state. The content intent reopens ActivityMain
	 * with CLEAR_TOP and SINGLE_TOP.
	 */
	public NotificationCompat.Builder getNotification(int src, int btn, String BUTTON) {
		Intent intentMain = new Intent(this, ActivityMain.class);
		intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
		.setSmallIcon(src)
		.setContentTitle(getResources().getString(R.string.app_name))
		.setContentText(mFile.getName())
		.setOngoing(true)
		.setContentIntent(PendingIntent.getActivity(this, 0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT))				
		.addAction(btn, BUTTON, pendingIntent("ACTION_PLAY_PAUSE"))
		.addAction(R.drawable.ic_stat_av_stop, getResources().getString(R.string.service_player_stop), pendingIntent("ACTION_STOP"));
		
		return mBuilder;
	}
}
