/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, drives a bound AudioService
 * and uses a bound AudioCacheService for downloaded copies. The playlist is built from resource
 * arrays, or, when expandable, comes from the playlist manager service, whose LOADED and EXPANDED
 * broadcasts replace activePlaylist and pass it to the audio service. onStart binds both services
 * and registers three local receivers, and onStop saves, unbinds and unregisters them. Service
 * state reaches the screen through broadcasts and updatePlayerUi. Shuffle and repeat modes persist
 * in shared preferences and are copied onto both the screen's and the service's playlist.
 */
package com.zalveto.bili;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own listener for transport buttons, playlist row taps and playlist row context
 * menus, so every click path ends in a method of this class.
 */
public class Audio465196 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextMenuListener {
	private static boolean controlsEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set when the player connection reports a binder and cleared in onDestroy; nearly every use
	 * checks it for null, because broadcasts and menu clicks can arrive before binding finishes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from the return value of bindService in onStart, so it turns true once binding is
	 * requested, before onServiceConnected runs; onStop uses it to decide whether to unbind.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop so a background pass cannot touch the list after the screen
	 * stops.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	/**
	 * The trackInfo fields hold what the track info dialog shows; setTrackInfo fills them,
	 * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across a
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoGenre;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while track info is being fetched for this item; saved under "GettingTrackInfo" so
	 * a recreated screen knows a fetch was in progress, and cleared by showTrackInfo or by
	 * cancelling the progress dialog.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared in differsFromLastErrorUrl and carried across recreation under "LastBad7Html";
	 * volatile, so a write made on another thread is seen by UI-thread reads.
	 */
	volatile String lastErrorUrl;

	/**
	 * True when the playlist comes through the playlist manager; onRestart and onStop only recheck
	 * or save the playlist when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Reset to false in onCreate and cleared by onServiceConnected and refreshAdapter once either
	 * has acted on it; when set it asks for track 0 to be played.
	 */
	private boolean needsAutoPlay;
	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView; // Reference to the RecyclerView
	protected LinearLayoutManager layoutManager; // The layout manager for the RecyclerView

	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was requested before the options menu existed, so
	 * onCreateOptionsMenu can show it once the menu item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog (id 2) is meant to be shown; cleared by its OK button or by
	 * cancelling it.
	 */
	boolean showingTrackInfo;
	private Playlist activePlaylist; // Playlist being used
	private AudioCacheManager cacheManager;

	// UI elements
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Stays -1 until onCreate finds this class in the activity class array; the index picks the
	 * fallback share title.
	 */
	int activityIndex = -1;
	/**
	 * Holds 1, 2 or 3 (ringtone, notification, alarm) while a permission request is outstanding,
	 * and -1 otherwise; it always travels with pendingTrackIndex.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Track whose sound is to be set once permission arrives; reset to -1 together with
	 * permissionRequestCode on every outcome.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors are overwritten by applyThemeColors, which onCreate calls, before the mode icons
	 * use them.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound and serviceBinding together stop onStart from binding twice; onStop unbinds if
	 * either is set.
	 */
	private boolean serviceBound = false; // Check if bound to service
	private boolean serviceBinding = false; // Check if binding to service
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every blink tick to alternate the current time between shown and hidden.
	 */
	private boolean blinkVisible = false;

	// Used to post dialog updates to the UI thread
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index passed in the "AutoPlayTrack" extra; -1 means no request, and it is reset to -1
	 * once a play attempt has been made for it.
	 */
	private int autoPlayTrack = -1; // Request for auto playing a specific track

	// An object to connect to the Audio service
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Called when we have bound to the Audio service
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is a ServiceBinder holding a reference to the service; the null checks
			// below cover the case where that reference yields null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Start updating the player UI
			updatePlayerUi();

			// A service that was already paused on this playlist gets the blinking time display
			// back, as it had before the screen was stopped.
			if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.State.Paused) {
				startBlink();
			}

			if (activePlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// When the service already has a non-empty playlist, this screen adopts the
				// service's object only if it matches, so both share one instance and one current
				// index; otherwise nothing is replaced and the service keeps its own list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (activePlaylist.matches(servicePlaylist)) {
						// Assigning the reference, not copying, is what lets later calls to next,
						// previous and setCurrentIndex affect the list the service plays.
						activePlaylist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setPlayFromCache(isCacheEnabled());

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// An empty or missing service playlist is replaced with this screen's list so
					// play requests have something to index into.
					audioService.setPlaylist(activePlaylist);
					audioService.retryCount = 0;
					audioService.setPlayFromCache(isCacheEnabled());
				}

				// An explicit AutoPlayTrack request wins over needsAutoPlay; for example an extra
				// of 3 plays track 3, and both flags are cleared so the request fires once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsAutoPlay = false;
				} else if (needsAutoPlay) {
					playTrack(0);
					needsAutoPlay = false;
				}
			}

			updateModeIcons();
		}

		/** Called when we have unbound from the Audio service */
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; on connect it makes sure the shared "audio_cache.dat" file
	 * is the one in use and merges this screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Get a reference to the service
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			// From here cacheService is dereferenced without a null check, so the binder must hand
			// back a live service.
			cacheServiceBound = true;

			// A loaded cache map under a different, non-empty filename is registered and saved
			// before switching, so its entries are written out first; an empty filename means
			// nothing needs saving and the switch is made with the flag set to true.
			if (cacheService.cacheMap != null) {
				if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
					if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
						cacheService.switchFile("audio_cache.dat", true);
					} else {
						AudioCacheService.registerCacheMap(cacheService.currentFilename, cacheService.cacheMap);
						cacheService.saveCache(cacheService.currentFilename);
						cacheService.switchFile("audio_cache.dat", false);
					}
				}
			} else {
				// With no map loaded the switch is made with the flag false.
				cacheService.switchFile("audio_cache.dat", false);
			}

			// When "Audio465196_cache.dat" exists and is not the current file, AudioCacheLoader is
			// asked to merge it and delete it afterwards, folding this screen's separate cache
			// into the shared one.
			if (!AudioCacheService.isNotFound(cacheService, "Audio465196_cache.dat")
					&& !"Audio465196_cache.dat".equals(cacheService.currentFilename)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.zalveto.bili.extra.FILENAME", "Audio465196_cache.dat");
				intent.putExtra("com.zalveto.bili.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Dropping cacheManager here keeps stale cache objects from being used after the
			// service is lost.
			cacheManager = null;
		}
	};

	// Toggles the visibility of the current time while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// A null time view means the controls are not found yet, so the tick does nothing and
			// blinkVisible keeps its value.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the position of the progress bar
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			// Runs once per second while the service is playing; it stops rescheduling as soon as
			// isPlaying turns false, and updatePlayerUi posts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(formatTime(currentPosition));
					} else {
						// A position of -1 reaches setProgress, which ProgressBar clamps to 0, and
						// the label is set to "0:00" rather than formatted.
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Returns false, so each setPlayFromCache(isCacheEnabled()) call in this class passes false.
	 */
	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Checks for permission to write settings.
	 *
	 * @return true if the app may write system settings
	 */

	private boolean canWriteSettings() {
		// Defaults to true because write-settings is only a runtime check from Android M on.
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Checks if the device has telephony hardware.
	 *
	 * @return true unless the device reports no phone type.
	 */

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
		// returns false, for example on a tablet without a modem.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Receives responses from the service managing the playlist.
	 */

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Reacts to the playlist manager: a loaded or expanded playlist replaces activePlaylist, a
		 * missing one triggers expansion, and errors only affect the refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalveto.bili.Audio465196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before activePlaylist is replaced, because afterwards the old list can
				// no longer be compared; it is true when the service has no list or is playing the
				// list this screen had.
				boolean playlistIsCurrent = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(activePlaylist));
				// The saved shuffle and repeat modes are read first and written onto the incoming
				// list, so a reload does not reset the user's choice to whatever the file held.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio465196_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					activePlaylist = newPlaylist;
					activePlaylist.repeatMode = currentRepeatMode;
					activePlaylist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(activePlaylist);
					refreshAdapter();
					updateModeIcons();
					// A freshly loaded list is written back to storage through the manager, after
					// the service and adapter have been updated.
					savePlaylist();

					if (playlistIsCurrent) {
						audioService.setPlaylist(activePlaylist);
						audioService.retryCount = 0;
					}

					updatePlayerUi();

					// After the reload the blinking paused display is restored if the service is
					// paused on this list.
					if (audioService != null && isPlayingCurrent()
							&& audioService.getState() == AudioService.State.Paused) {
						startBlink();
					}
				}
			} else if ("com.zalveto.bili.Audio465196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing stored to load, so the list is built again from the resource arrays.
				expandPlaylist(); // Expand a new playlist
			} else if ("com.zalveto.bili.Audio465196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same order as for LOADED: decide whether the service was on this list before
				// replacing it.
				boolean playlistIsCurrent = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(activePlaylist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio465196_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					activePlaylist = newPlaylist;
					activePlaylist.repeatMode = currentRepeatMode;
					activePlaylist.shuffleMode = currentShuffleMode;

					// An expanded playlist comes in playing order, so the shuffle mode needs an order of
					// its own.
					if (currentShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
						activePlaylist.shuffle();
					}

					syncServicePlaylist(activePlaylist);
					refreshAdapter();
					updateModeIcons();

					if (playlistIsCurrent) {
						audioService.setPlaylist(activePlaylist);
						audioService.retryCount = 0;
					}
				}

				// The spinner is hidden whether or not a playlist came back.
				hideRefreshAction();
			} else if ("com.zalveto.bili.Audio465196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here
			} else if ("com.zalveto.bili.Audio465196.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must be the exact name of a PlaylistStatus constant, because
				// valueOf throws IllegalArgumentException for any other text.
				String statusText = intent.getStringExtra("com.zalveto.bili.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}

						// Only an expansion failure has visible state to undo, the refresh
						// spinner; save and load failures are ignored.
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}

						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Receives responses from the service responsible for setting ringtones.
	 */

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both ringtone results are registered in onStart but produce no visible change here.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalveto.bili.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do here
			} else if ("com.zalveto.bili.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do here
			}
		}
	}

	/**
	 * Receives broadcasts from the cache service.
	 */

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives broadcasts from the audio service.
	 */

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Mirrors the audio service's broadcasts onto the controls and the list rows.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about a playlist other than this screen's are dropped, so another player
			// screen's playback never changes these controls.
			if (!isPlayingCurrent()) {
				return;
			}

			if ("com.zalveto.bili.broadcast.STATE_CHANGED".equals(action)) {
				String statusMessage = intent.getStringExtra("com.zalveto.bili.extra.STATE");
				// The STATE extra must hold the exact name of an AudioService.State constant.
				AudioService.State state = AudioService.State.valueOf(statusMessage);

				switch (state) {
					// Preparing shows the pause button and rewinds the seek bar and time to zero
					// before the new track's position is known.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}

					case Stopped: {
						// A stop resets the bar and shows the play button; the title is blanked
						// unless it already reads as the no-track text.
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}

					case Playing: {
						// Playing re-reads duration and position from the service, which also
						// restarts the once-a-second position updater.
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}

					case Paused: {
						// Paused shows the play button and starts the blinking time display.
						updatePlayPauseButtons(false);
						startBlink();
						break;
					}

					default: {
						break;
					}
				}

				// Each state change refreshes every row, since the rows show per-track playing
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalveto.bili.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra falls back to 0.
					int currentPosition = intent.getIntExtra("com.zalveto.bili.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(formatTime(currentPosition));
				}
			} else if ("com.zalveto.bili.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newNowPlayingText = intent.getStringExtra("com.zalveto.bili.extra.NOW_PLAYING_TEXT");

				// An empty or missing text shows the no-track string; a non-empty text is blanked
				// while the service is stopped, unless the title already reads as no-track.
				if (newNowPlayingText == null || newNowPlayingText.length() == 0) {
					newNowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.State.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						newNowPlayingText = "";
					}
				}

				setTrackTitle(newNowPlayingText);
			} else if ("com.zalveto.bili.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here
			} else if ("com.zalveto.bili.broadcast.ERROR".equals(action)) {
				// A missing ERROR_MESSAGE extra leaves the current title in place.
				String errorMessage = intent.getStringExtra("com.zalveto.bili.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache status of the playlist items in line with the files and the player.
	 */

	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		/**
		 * Must be assigned before execute, because doInBackground reads activity's fields without
		 * checking it for null.
		 */
		Audio465196 activity;

		/**
		 * Walks every item of the playlist on a background thread, setting each cache entry's
		 * downloaded flag and status from the files on storage and the service's playback; returns
		 * whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist playlist = activity.activePlaylist;
			boolean changed = false;

			if (playlist != null && activity.cacheService != null) {
				String storageState = Environment.getExternalStorageState();
				// Storage counts as available when mounted read-write or read-only, since only
				// file existence is checked.
				boolean available = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				// Read once up front, so the whole pass uses one answer about whether downloads
				// may start.
				boolean downloadAllowed = NetworkUtil.canDownload();

				if (activity.audioService != null) {
					// When the service plays a different list, its current item is not used and an
					// empty item stands in, which keeps isMatch false on every row.
					boolean playlistIsCurrent = activity.activePlaylist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem;

					if (playlistIsCurrent) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					int playlistSize = activity.activePlaylist.size();

					// The loop checks isCancelled on each step so onStop's cancel(true) ends the
					// pass between items.
					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
						AudioItem item = activity.activePlaylist.getItem(i);

						if (item == null) {
							continue;
						}

						String filename = item.uri;
						// URIs are normalized and compared without regard to case, so two
						// spellings of the same URI count as the current item.
						boolean isMatch = currentItem != null && item.uri != null && currentItem.uri != null
								&& AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));

						// Items without a cache entry are skipped for file checks but can still
						// get a playback status below.
						if (activity.cacheService.hasItem(filename)) {
							CacheItem cacheItem = activity.cacheService.getItem(filename);

							// An entry marked downloaded whose file is gone, or whose storage is
							// unavailable, is unmarked.
							if (cacheItem.downloaded) {
								if (!(available && activity.isCacheFilePresent(cacheItem.filename))) {
									activity.cacheService.setItemDownloaded(filename, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								if (available && activity.isCacheFilePresent(cacheItem.filename)) {
									activity.cacheService.setItemDownloaded(filename, true);
								} else {
									activity.cacheService.setItemStatus(filename, CacheItem.Status.NONE);
								}

								changed = true;
							}

							CacheItem.Status status = cacheItem.status;

							// Queued entries are handed back to the download queue when the
							// network allows, except for items that cannot be downloaded or are
							// live streams.
							if (downloadAllowed && status == CacheItem.Status.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.enqueueDownload(item.uri);
								}
							} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
									&& (!playlistIsCurrent || !isMatch)) {
								// Playing or streaming status left on an item the service is not
								// playing from this list is corrected to STOPPED.
								activity.cacheService.setItemStatus(filename, CacheItem.Status.STOPPED);
								changed = true;
							}
						}

						// The service's current item gets STREAMING, PLAYING or PAUSED from the
						// live state; a stopped service leaves the item's status as it is.
						if (playlistIsCurrent && isMatch) {
							CacheItem.Status status;

							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									status = CacheItem.Status.STREAMING;
								} else {
									status = CacheItem.Status.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}

								status = CacheItem.Status.PAUSED;
							}

							activity.cacheService.setItemStatus(filename, status);
							changed = true;
						}
					}
				} else {
					// Without the audio service only the file checks run, since no playback status
					// can be known.
					int playlistSize = activity.activePlaylist.size();

					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
						AudioItem item = activity.activePlaylist.getItem(i);

						if (item == null) {
							continue;
						}

						String filename = item.uri;

						if (activity.cacheService.hasItem(filename)) {
							CacheItem cacheItem = activity.cacheService.getItem(filename);

							if (cacheItem.downloaded) {
								if (available && activity.isCacheFilePresent(cacheItem.filename)) {
									continue;
								}

								activity.cacheService.setItemDownloaded(filename, false);
							} else {
								// Entries neither flagged downloaded nor marked DOWNLOADED need no
								// change, so changed is not set for them.
								if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
									continue;
								}

								if (available && activity.isCacheFilePresent(cacheItem.filename)) {
									activity.cacheService.setItemDownloaded(filename, true);
								} else {
									activity.cacheService.setItemStatus(filename, CacheItem.Status.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}

			// Autoboxed to a Boolean that onPostExecute unboxes.
			return changed;
		}

		/**
		 * Nothing to undo on cancel; onPostExecute does not run for a cancelled task.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean changed = (Boolean) obj;

			// The list is only redrawn when at least one entry changed, so a pass that finds
			// everything in order costs no rebinding.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public final void onTrackClick(int trackIndex) {
		// A negative index, as a click on a row with no adapter position can give, is ignored.
		if (trackIndex < 0) {
			return;
		}

		// Play the clicked track
		playTrack(trackIndex);
	}

	/**
	 * Builds the row's context menu; the track index goes in as the item id, and the group id,
	 * from 1 to 6, tells onContextItemSelected which action was picked.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// A position outside the playlist gets no menu at all.
		if (activePlaylist != null && activePlaylist.isValidIndex(position)) {
			AudioItem listItem = activePlaylist.getItem(position);

			if (listItem != null) {
				menu.setHeaderTitle(listItem.title);
				// The track info entry, group 6, is only offered when the row has an item; the
				// sound and share entries below are added either way.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, since setRingtone refuses a ringtone on a
			// device without a phone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Asks the user to allow writing system settings.
	 *
	 * @param requestCode 1 to set ringtone, 2 to set notification sound, 3 to set alarm sound
	 */

	private void checkWriteSettingsPermission(int requestCode, int trackIndex) {
		// The request is stashed before the dialog opens, because the answer comes back later in
		// onActivityResult with request code 50.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zalveto.bili"));
						// Request code 50 is matched in onActivityResult, which resumes with the
						// stored request once writing settings is allowed.
						startActivityForResult(intent, 50);
						break;
					}

					// The negative button shares this listener, so any button other than OK clears
					// the stashed request.
					default: {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		// Dismissing the dialog without a button clears the stashed request the same way.
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, cancelListener);
	}

	/**
	 * Checks if we need WRITE_EXTERNAL_STORAGE permission, and sets the sound if we have it.
	 *
	 * @param requestCode 1 to set ringtone, 2 to set notification sound, 3 to set alarm sound
	 */

	private void checkStoragePermission(int requestCode, int trackIndex) {
		// Stashed first, because when permission must be asked the work finishes in
		// onRequestPermissionsResult, which reads pendingTrackIndex.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// With storage permission already granted the sound is set at once in the switch below.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Determine if we need to show a rationale for the permission request
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Shown when the user denied once before: OK asks the system again using the
				// stashed code, any other choice clears the stash.
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio465196.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							}

							default: {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, cancelListener);
				return;
			}

			// The request code 1, 2 or 3 doubles as the permission request code, so
			// onRequestPermissionsResult can tell which sound type to set.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Maps the request code to a RingtoneManager type; for example 2 sets the notification
		// sound.
		switch (requestCode) {
			case 1: {
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2: {
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3: {
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default: {
				break;
			}
		}

		// The request was handled synchronously, so the stash is cleared.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Builds a share line from the item: the title, then album, artist and year in parentheses
	 * joined by ", ", then the URI for remote items; for example title "Song", album "LP", year
	 * "1999" and no artist gives "Song (LP, 1999)". An untitled item uses its URI and a null item
	 * gives an empty text, and the result is wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String albumTitle = item.album;
				String artistName = item.artist;
				String albumYear = item.year;

				// A field counts as present only when it is non-null and non-empty.
				boolean haveAlbum = (albumTitle != null && albumTitle.length() > 0);
				boolean haveArtist = (artistName != null && artistName.length() > 0);
				boolean haveYear = (albumYear != null && albumYear.length() > 0);

				nowPlayingText = item.title;

				// Album comes first, then artist and year; with no album the artist leads, and a
				// year alone is put in the parentheses by itself.
				if (haveAlbum || haveArtist || haveYear) {
					nowPlayingText += " (";

					if (haveAlbum) {
						nowPlayingText += albumTitle;

						if (haveArtist) {
							nowPlayingText += ", " + artistName;
						}

						if (haveYear) {
							nowPlayingText += ", " + albumYear;
						}
					} else {
						if (haveArtist) {
							nowPlayingText += artistName;

							if (haveYear) {
								nowPlayingText += ", " + albumYear;
							}
						} else {
							if (haveYear) {
								nowPlayingText += albumYear;
							}
						}
					}

					nowPlayingText += ")";
				}

				// Remote items also get their URI so the shared text points at the stream.
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}

					nowPlayingText += item.uri;
				}
			} else {
				// An untitled item falls back to its URI; if that is empty too, the text stays
				// empty.
				if (item.uri != null && item.uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards; the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zalveto.bili.Audio465196.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio465196_PlaylistManager.class);
		// The builder carries the current shuffle and repeat modes and this class's name, and is
		// set as the manager's current playlist before the service is started.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio465196/playlist_892559_367906_465196";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();

		Audio465196_PlaylistManager.setCurrentPlaylist(builder.build());
		// The extras pass resource ids, not the arrays themselves, along with the file name the
		// manager saves to after expanding.
		intent.putExtra("com.zalveto.bili.PlaylistManager.extra.FILES_RES_ID", R.array.Audio465196_track_files);
		intent.putExtra("com.zalveto.bili.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio465196_track_titles);
		intent.putExtra("com.zalveto.bili.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio465196_track_descriptions);
		intent.putExtra("com.zalveto.bili.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio465196_track_types);
		intent.putExtra("com.zalveto.bili.PlaylistManager.extra.FILENAME", "Audio465196_playlist.json");
		intent.putExtra("com.zalveto.bili.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the refresh spinner now, or marks it to be shown once the menu exists.
		updateRefreshAction();
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, while list position and player
	 * state use getPreferences, which is private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.zalveto.bili.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Turns a RingtoneManager type into its display name for toasts; setRingtone receives one of
	 * the three types handled here.
	 */
	private String getTypeName(int type) {
		int typeNameResId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeNameResId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				typeNameResId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				typeNameResId = R.string.alarm_sound;
				break;
			}

			default: {
				// Any other type throws, so callers must pass one of the three RingtoneManager
				// constants.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(typeNameResId);
	}

	// Updates the play/pause buttons
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button only shows when playing and when the service is on this playlist;
		// otherwise play is shown, even if another list is playing.
		boolean showPause = (isPlaying && isPlayingCurrent());

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise it asks the
	 * cache service for the file's path and checks that it exists.
	 */
	private boolean isCacheFilePresent(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getFilePath(filename)).exists();
	}

	/**
	 * Null never counts as new, so a live stream with a null URI skips the fetch in
	 * onPrepareDialog and shows the dialog with empty metadata.
	 */
	private boolean differsFromLastErrorUrl(String matchUrl) {
		boolean isNew = false;

		if (matchUrl != null && !matchUrl.equals(lastErrorUrl)) {
			isNew = true;
		}

		return isNew;
	}

	/**
	 * Formats milliseconds for the time labels by delegating to TimeFormatter.
	 */
	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	private boolean isPlayingCurrent() {
		// Decide if our service exists and is playing this playlist
		return (audioService != null
				&& activePlaylist != null
				&& activePlaylist.matches(audioService.getPlaylist()));
	}

	/**
	 * Loads the saved playlist.
	 */

	private void loadPlaylist(long maxAgeMillisecs) {
		// The manager reads "Audio465196_playlist.json"; a result arrives as PLAYLIST_LOADED, or
		// as PLAYLIST_NOT_LOADED, which makes this screen expand the playlist.
		Intent intent = new Intent("com.zalveto.bili.Audio465196.PlaylistManager.action.LOAD",
				null,
				this,
				Audio465196_PlaylistManager.class);
		intent.putExtra("com.zalveto.bili.PlaylistManager.extra.FILENAME", "Audio465196_playlist.json");
		// onCreate passes a day here normally and 0 when the track info dialog is open or being
		// fetched; onRestart passes a day.
		intent.putExtra("com.zalveto.bili.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Fills in the track info fields from the item and its stream metadata.
	 */

	private void setTrackInfo(AudioItem listItem, StreamMetadata metadata) {
		// Fills the dialog fields from the item and, for streams, from the server metadata; the
		// fields are only read when dialog 2 is prepared.
		String shoutcastInfo;

		// The comparison is by reference, so only the object returned by StreamMetadata.empty() is
		// treated as no metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			// A current song title is put after the item title, separated by one blank line.
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = listItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = listItem.title;
			}

			// A non-zero streamStatus reads as online; the listener counts, peak, maximum and
			// bitrate follow, one per line.
			shoutcastInfo = getString((metadata.streamStatus != 0)
					? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = listItem.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoGenre = "";
		trackInfoDescription = listItem.description;
	}

	/**
	 * Shows the track info dialog.
	 */

	void showTrackInfo(final AudioItem listItem, final StreamMetadata metadata) {
		// Clearing the task and pending item first marks the fetch as finished, so cancelling the
		// progress dialog afterwards does nothing.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			// Posted through the handler so the dialog work runs on the UI thread even when a
			// background fetch calls this method.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog is shown, so the two
					// never stack.
					removeDialog(3);
					setTrackInfo(listItem, metadata);
					// A fresh dialog starts scrolled to the top; only a restored dialog uses a
					// saved scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Handles the transport buttons and the shuffle and repeat indicators; play, pause and stop go
	 * to the service as start intents, while prev and next only move this list's cursor when the
	 * service is on another list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						// Play first hands this list to the service and resets retries, then asks
						// it to play the list's current index, or 0 without a list.
						audioService.setPlaylist(activePlaylist);
						audioService.retryCount = 0;
						Intent i = new Intent(audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());
						i.putExtra("com.zalveto.bili.extra.TRACK_INDEX", (activePlaylist != null) ? activePlaylist.getCurrentIndex() : 0);
						i.putExtra("com.zalveto.bili.extra.PLAYER_TYPE", 0);
						startService(i);
					}

					break;
				}

				case R.id.pause: {
					if (audioService != null) {
						Intent i = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(i);
					}

					break;
				}

				case R.id.stop: {
					if (audioService != null) {
						Intent i = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(i);
					}

					break;
				}

				case R.id.prev: {
					// When the service plays this list it steps the track; otherwise only the
					// local cursor moves and the rows are redrawn to show it.
					if (isPlayingCurrent()) {
						Intent i = new Intent(audioService.getPreviousAction(),
								null,
								this,
								audioService.getClass());
						startService(i);
					} else {
						if (activePlaylist != null) {
							activePlaylist.previous();

							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(Audio465196.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}

					break;
				}

				case R.id.next: {
					if (isPlayingCurrent()) {
						Intent i = new Intent(audioService.getNextAction(),
								null,
								this,
								audioService.getClass());
						startService(i);
					} else {
						if (activePlaylist != null) {
							activePlaylist.next(Playlist.Advance.MANUAL);

							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(Audio465196.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}

					break;
				}

				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

					// Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
					if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}

					break;
				}

				case R.id.indicator_repeat: {
					// Get the current repeat state
					Playlist.RepeatMode repeatMode = getRepeatMode();

					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF on each tap.
					switch (repeatMode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}

						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}

						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}

						default: {
							break;
						}
					}

					break;
				}

				default: {
					break;
				}
			}
		}
	}

	/**
	 * Handles a context menu action.
	 */

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The track index travels as the menu item id, so an id of -1 means the item was not built
		// by onCreateTrackContextMenu and goes to the superclass.
		int trackIndex = menuItem.getItemId();

		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int contextMenuGroup = menuItem.getGroupId();

		// Groups 1 to 4 and 6 come from onCreateTrackContextMenu; groups 11 to 19 are track
		// actions handled here as well, and any other group goes to the superclass.
		switch (contextMenuGroup) {
			case 1: {
				if (ringtoneEnabled) {
					// Write-settings permission is checked first; only then does the storage check
					// run and set the sound.
					if (canWriteSettings()) {
						checkStoragePermission(1, trackIndex);
					} else {
						checkWriteSettingsPermission(1, trackIndex);
					}
				}

				break;
			}

			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(2, trackIndex);
					} else {
						checkWriteSettingsPermission(2, trackIndex);
					}
				}

				break;
			}

			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(3, trackIndex);
					} else {
						checkWriteSettingsPermission(3, trackIndex);
					}
				}

				break;
			}

			case 4: {
				if (shareEnabled) {
					// Share sends plain text built from the item; without a list or item a toast
					// explains why nothing is shared.
					Intent shareIntent = null;

					if (activePlaylist != null) {
						AudioItem plItem = activePlaylist.getItem(trackIndex);

						if (plItem != null) {
							String shareText = getNowPlayingText(plItem);

							// An empty text falls back to naming this screen's title from the
							// activity index.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}

				break;
			}

			case 6: {
				if (activePlaylist != null) {
					AudioItem plItem = activePlaylist.getItem(trackIndex);

					if (plItem != null) {
						// Showing dialog 3 starts the fetch in onPrepareDialog, which reads
						// pendingTrackItem.
						pendingTrackItem = plItem;
						showDialog(3);
					}
				}

				break;
			}

			case 11: {
				// Download the track and play it when it is ready
				if (activePlaylist != null) {
					AudioItem plItem = activePlaylist.getItem(trackIndex);

					if (plItem != null && plItem.isDownloadable() && !plItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next(),
						// so the play intent and the load intent are not merged with each other or
						// with earlier ones.
						int requestCode = RequestCodes.next();
						Intent playIntent = new Intent("com.zalveto.bili.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.zalveto.bili.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.zalveto.bili.extra.PLAYER_TYPE", 0);

						if (activePlaylist != null) {
							// The play intent names the playlist and the manager's action prefix,
							// and carries a PendingIntent that reloads the saved list, so the
							// track can start from the saved playlist.
							playIntent.putExtra("com.zalveto.bili.extra.PLAYLIST_ID", activePlaylist.playlistId);
						}

						playIntent.putExtra("com.zalveto.bili.extra.PLAYLIST_MANAGER_PREFIX",
								Audio465196_PlaylistManager.getActionPrefix());

						if (plItem.title != null && !plItem.title.isEmpty()) {
							playIntent.putExtra("com.zalveto.bili.extra.TITLE", plItem.title);
						}

						Intent loadIntent = Audio465196_PlaylistManager.createLoadIntent(this, "Audio465196_playlist.json");
						playIntent.putExtra("com.zalveto.bili.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						// Flag 0 on getService keeps any matching PendingIntent's extras instead
						// of replacing them; a fresh request code makes a match unlikely.
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						// No PendingIntent means the download would have nothing to start, so the
						// action stops with a toast.
						if (autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly; otherwise the download is
						// requested through a start intent carrying the same autoplay intent.
						if (cacheService != null) {
							cacheService.download(plItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.zalveto.bili.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.zalveto.bili.extra.FROM_URI", plItem.uri);
							downloadIntent.putExtra("com.zalveto.bili.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.zalveto.bili.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
					}
				}

				break;
			}

			case 12: {
				// Download the track
				if (activePlaylist != null) {
					AudioItem plItem = activePlaylist.getItem(trackIndex);

					if (plItem != null && plItem.isDownloadable() && !plItem.type.isLiveStream()) {
						// Enqueuing on the bound service and starting the service with AUTOPLAY
						// false both queue the download without playing it.
						if (cacheService != null) {
							cacheService.enqueueDownload(plItem.uri);
							return true;
						}

						Intent downloadIntent = new Intent("com.zalveto.bili.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.zalveto.bili.extra.FROM_URI", plItem.uri);
						downloadIntent.putExtra("com.zalveto.bili.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}

				break;
			}

			case 13: {
				// Cancel a queued or running download
				if (activePlaylist != null && cacheService != null) {
					AudioItem plItem = activePlaylist.getItem(trackIndex);

					if (plItem != null) {
						String uri = plItem.uri;

						// Needs the cache map loaded and a non-empty URI to look up the download's
						// status.
						if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
							CacheItem.Status status = cacheService.cacheMap.getStatus(uri);

							// Only a queued or running download is cancelled; the intent carries a
							// timestamp and the cache filename along with the URI.
							if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
								Intent cancelIntent = new Intent("com.zalveto.bili.FileDownloader.action.CANCEL",
										null, cacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.zalveto.bili.extra.FROM_URI", uri);
								// The timestamp records when the cancel was asked for.
								cancelIntent.putExtra("com.zalveto.bili.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.zalveto.bili.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
								cacheService.startService(cancelIntent);
								return true;
							}
						}
					}
				}

				break;
			}

			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15: {
				playTrack(trackIndex);
				break;
			}

			case 16: {
				// Pause and stop only act when the service plays this list and the chosen track is
				// its current one; otherwise the selection is still reported as handled.
				if (audioService != null && activePlaylist != null
						&& activePlaylist.matches(audioService.getPlaylist()) && activePlaylist.isCurrent(trackIndex)) {
					audioService.retryCount = 0;
					audioService.setPlayFromCache(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}

				break;
			}

			case 17: {
				if (audioService != null && activePlaylist != null
						&& activePlaylist.matches(audioService.getPlaylist()) && activePlaylist.isCurrent(trackIndex)) {
					audioService.retryCount = 0;
					audioService.setPlayFromCache(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}

				break;
			}

			case 18: {
				// Rewind the track to the start
				if (audioService != null && activePlaylist != null) {
					boolean rewound = false;

					// For the track now playing, the service seeks to 0 and the cached resume
					// position is reset; for any other track only the cached position is reset,
					// which needs the cache service.
					if (activePlaylist.matches(audioService.getPlaylist()) && activePlaylist.isCurrent(trackIndex)) {
						audioService.retryCount = 0;
						audioService.setPlayFromCache(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setPosition(activePlaylist.getUri(trackIndex), 0);
						}

						rewound = true;
					} else if (cacheService != null) {
						cacheService.setPosition(activePlaylist.getUri(trackIndex), 0);
						rewound = true;
					}

					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case 19: {
				// Delete the downloaded file
				if (activePlaylist != null) {
					AudioItem plItem = activePlaylist.getItem(trackIndex);

					if (plItem != null) {
						// Deleting through the bound service, or through a DELETE start intent
						// when not bound, both report the item as handled.
						if (cacheService != null) {
							cacheService.deleteCachedFile(plItem.uri);
							return true;
						}

						Intent deleteIntent = new Intent("com.zalveto.bili.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.zalveto.bili.extra.FROM_URI", plItem.uri);
						startService(deleteIntent);
						return true;
					}
				}

				break;
			}

			default: // Not a context menu item we handle
			{
				return super.onContextItemSelected(menuItem);
			}
		}

		// Every handled group that falls through the switch reports the selection as consumed.
		return true;
	}

	/**
	 * Handles creation of the activity.
	 *
	 * @param savedInstanceState The activity state from before being recreated.
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls, finds this screen's index, restores saved state, then starts or
		// skips playlist loading depending on whether the manager is busy.
		super.onCreate(savedInstanceState);

		// Kept for the receiver registrations in onStart and the removals in onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio465196_activity_title);

		// Add the onClickListeners to the transport buttons and indicators
		ViewStub controls = findViewById(R.id.music_controls);

		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated layout with its own id.
			controls.setInflatedId(View.NO_ID);

			View musicControls = controls.inflate();

			// If inflation yields nothing, the stub is hidden so no empty space is left.
			if (musicControls == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them often; the other buttons are only looked up once here.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton stopButton = findViewById(R.id.stop);

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, since the view is used without a null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); // Improves performance.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Finds this class in the activity class array, comparing against the package name plus
		// each entry; if no entry matches, the index stays -1.
		if (activityIndex == -1) {
			String[] allActivityClasses = getResources().getStringArray(R.array.activity_000_classes);
			String thisActivityName = getClass().getName();
			String packageName = getPackageName() + ".";

			activityIndex = -1;

			for (int i = 0, size = allActivityClasses.length; i < size; ++i) {
				if (thisActivityName.equals(packageName + allActivityClasses[i])) {
					activityIndex = i;
					break;
				}
			}
		}

		// A non-null bundle means this is a recreation, so the dialog, title and refresh-action
		// state below are restored from it.
		boolean haveBundle = (savedInstanceState != null);
		boolean gettingTrackInfo = false;

		if (haveBundle) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingTrackItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			// The genre field is stored under "TrackInfoYear", the same key onSaveInstanceState
			// writes, so the two keys must change together.
			trackInfoGenre = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			// The restored title is shown at once; updatePlayerUi keeps it while the service or
			// playlist is still missing.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if we were passed a track to play from another activity
		Intent intent = getIntent();

		if (intent != null) {
			// A missing extra gives -1, meaning no track was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// Reset on every creation so an old auto-play request is not replayed.
		needsAutoPlay = false;

		// First up, see if the playlist manager is already loading or expanding a playlist
		if (!Audio465196_PlaylistManager.isLoadingOrExpanding(this)) {
			// When the manager is idle, an expandable list is requested from storage and a fixed
			// list is built here from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this);

			if (playlistExpandable) {
				needRefreshAction = true;
				// While the track info dialog is open or being fetched, a max age of 0 is passed;
				// otherwise a day, for example 86,400,000 ms.
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// The fixed list is built from the same four resource arrays that expansion uses
				// and attached to the list at once.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio465196/playlist_892559_367906_465196";
				builder.source = Playlist.Builder.Source.RESOURCE_ARRAYS;

				Resources res = getResources();

				builder.setTracks(res.getStringArray(R.array.Audio465196_track_files),
						res.getStringArray(R.array.Audio465196_track_titles),
						res.getStringArray(R.array.Audio465196_track_descriptions),
						res.getStringArray(R.array.Audio465196_track_types));
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				activePlaylist = builder.build();
				refreshAdapter();
			}
		} else {
			// The manager is already busy, so its broadcast will deliver the list; without a
			// bundle the expandable flag and the refresh action are still set up here.
			if (!haveBundle) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already running gets its spinner shown.
			if (Audio465196_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Asks AdManager to refresh.
		AdManager.refresh();

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			// Records the rotation in lastRotation.
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the control color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Handles creation of a dialog to display.
	 *
	 * @param id The ID of the dialog to create.
	 */

	@Override
	protected Dialog onCreateDialog(int id) {
		// Creates the two managed dialogs: 2 shows track info and 3 shows progress while it loads;
		// onPrepareDialog fills them each time they are shown.
		Dialog dialog;

		switch (id) {
			case 2: // Track info dialog
			{
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int whichButton) {
								// Both closing paths clear showingTrackInfo so a recreation does
								// not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case 3: // Progress while loading the track info
			{
				// Indeterminate, since the fetch gives no progress figures.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the running fetch and removes the dialog so it is built
						// afresh next time; when the fetch has already finished, nothing is done
						// here.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			default: {
				// Other ids go to the superclass.
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Creates the options menu.
	 *
	 * @param menu The menu to create
	 * @return true if the menu was created
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the options menu, then removes share or refresh when they are turned off.
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When shown, share stays on the toolbar with its own icon; otherwise it is removed from
		// the menu.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept in refreshItem so the spinner can be set on it later; without a
		// refresh action it is removed and the field cleared.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			// Replays a spinner request made before the menu existed.
			if (startProgressWhenReady) {
				updateRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the inflated menu to the superclass overload with the flag set to false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Updates the ads.
	 */

	@Override
	public void onDelayedAdLoad() {
		// Each delayed ad load also asks AdManager to refresh.
		super.onDelayedAdLoad();

		AdManager.refresh();
	}

	/**
	 * Handles the activity being destroyed.
	 */

	@Override
	protected void onDestroy() {
		// Cancels a running fetch so it cannot report into a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		// Dropping the service reference makes any later callback see no service.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles an options menu item selection.
	 *
	 * @param item The selected item.
	 * @return true if the event was handled.
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles the options menu; handled records whether the item was dealt with here, and
		// unhandled items go to the superclass.
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// Going to the current track only shows a toast here.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh: {
				// The list position is saved before the list is rebuilt.
				savePosition();
				expandPlaylist();
				handled = true;
				break;
			}

			case R.id.share: {
				String shareText = "";
				String trackTitle;

				// A prepared service supplies its now-playing text, skipped if it is the no-track
				// text, plus the URI of a remote current item; otherwise the list's current item
				// is described through getNowPlayingText.
				if (audioService != null && audioService.isPrepared()) {
					trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					// The URI is appended after a space, or stands alone when no title text was
					// found.
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += currentItem.uri;
					}
				} else {
					// An index of -1 means no current item, so the text stays empty.
					if (activePlaylist != null && activePlaylist.getCurrentIndex() != -1) {
						shareText = getNowPlayingText(activePlaylist.getCurrentItem());
					}
				}

				// An empty text falls back to naming this screen, as the context menu share does.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;

				break;
			}

			case R.id.shuffle_mode_on: {
				// Neither shuffle item sets handled, so the return value comes from the
				// superclass.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off: {
				// The repeat items only count as handled when a playlist exists.
				if (activePlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single: {
				if (activePlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_all: {
				if (activePlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}

			case R.id.stop: {
				// Stop is reported as handled even when no service is bound.
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(i);
				}

				handled = true;
				break;
			}

			default: {
				break;
			}
		}

		// Unhandled items go to the superclass, and false is returned only when the superclass
		// also declines.
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Handles the activity being paused.
	 * <p/>
	 * Saves the list position.
	 */

	@Override
	protected void onPause() {
		// Saves the list scroll position and player state each time the screen is paused.
		super.onPause();

		savePosition();
		// Lowered on every pause.
		retainingInstance = false;
	}

	/**
	 * Fills dialog 2 from the track info fields, and for dialog 3 starts the fetch whose result
	 * later opens dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The superclass prepares the dialog first.
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Each optional field hides its heading, divider and text when empty. setTrackInfo
			// always blanks artist, album and genre, so those rows stay hidden.
			if (showingTrackInfo && trackInfoView != null) {
				String title;

				TextView titleTextView = trackInfoView.findViewById(R.id.title_text);

				// An empty or missing title shows the track_has_no_title text.
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}

					titleTextView.setText(title);
				}

				{
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
				}

				{
					View heading = trackInfoView.findViewById(R.id.album_heading);
					View line = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
				}

				{
					View heading = trackInfoView.findViewById(R.id.year_heading);
					View line = trackInfoView.findViewById(R.id.year_line);
					TextView genreTextView = trackInfoView.findViewById(R.id.year_text);

					if (trackInfoGenre != null && trackInfoGenre.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (genreTextView != null) {
							genreTextView.setText(trackInfoGenre);
							genreTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (genreTextView != null) {
							genreTextView.setVisibility(View.GONE);
						}
					}
				}

				{
					View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
				}

				{
					View heading = trackInfoView.findViewById(R.id.description_heading);
					View line = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied in a posted runnable, after the
							// scroll view has laid out the new text; scrolling earlier would be
							// limited by the old content height.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Starts the fetch matching the item's kind: stream metadata for live streams, file
			// details for assets, or TrackInfoLoader for other items.
			AudioItem item = pendingTrackItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose URL equals lastErrorUrl is not asked again; the dialog opens
					// at once with empty metadata.
					if (differsFromLastErrorUrl(item.uri)) {
						pendingTrackItem = item;
						StreamTrackListener listener = new StreamTrackListener(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(item.uri);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					// The listener reports back into this screen, which in the end calls
					// showTrackInfo or posts an error.
					pendingTrackItem = item;
					AssetTrackListener assetListener = new AssetTrackListener(this, item);

					// Assets are read through a file descriptor from the APK's assets.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(assetListener);
						trackInfoTask = assetTask;

						try {
							String filename = item.uri;
							String folderName = activePlaylist != null ? activePlaylist.folder : null;

							// Asset tracks live under the playlist's folder, for example "music" +
							// "/" + "a.mp3" gives "music/a.mp3". With no folder, or no playlist yet
							// while it loads, the bare file name is opened.
							if (folderName != null && !"".equals(folderName)) {
								filename = folderName + "/" + filename;
							}

							// openFd throws IOException when the path is missing from the assets.
							assetTask.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
							// On failure the fetch state is cleared and the error runnable is
							// posted to the UI thread.
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						// Other items are handed to TrackInfoLoader by URI.
						TrackInfoLoader loader = new TrackInfoLoader(assetListener);
						trackInfoTask = loader;
						loader.execute(item.uri);
					}
				}
			} else {
				// Dialog 3 with no pending item, as after a recreation where none was saved, posts
				// a NoItemRunnable.
				if (handler != null) {
					handler.post(new NoItemRunnable(this));
				}
			}
		}
	}

	/**
	 * Updates the options menu before it is shown.
	 *
	 * @param menu The menu to update
	 * @return true if the menu should be shown
	 */

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio items in the shuffle and repeat submenus to match the saved modes
		// before the menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat defaults to the off item; for example ALL_TRACKS checks repeat_mode_all.
				int resId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK: {
						resId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						resId = R.id.repeat_mode_all;
						break;
					}

					default: {
						break;
					}
				}

				item = subMenu.findItem(resId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes a storage permission request started by checkStoragePermission; codes 1, 2 and 3
	 * set the sound for the stashed track only if the first result is a grant.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty results array, as when the request is interrupted, counts as not granted.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared on every result, granted or not, so a later request starts clean.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On returning to a stopped screen, an expandable list is re-expanded or reloaded depending on
	 * the manager's last status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Fixed lists built from the resource arrays need no recheck.
		if (playlistExpandable) {
			AdManager.onRestart();

			// Recheck the playlist
			PlaylistStatus playlistStatus = Audio465196_PlaylistManager.getStatus(this);

			// EXPANDED leads to a fresh expansion, and SAVED to a load with a day as max age;
			// other statuses leave the list as it is.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (playlistStatus == PlaylistStatus.SAVED) {
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated with a retained instance; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the dialog, title and refresh state that onCreate reads back; the keys must match
	 * those reads exactly.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only written when a fetch was in progress; onCreate reads its absence as none.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastErrorUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is only read from the live view while the dialog is showing; otherwise
		// the last stored value is not written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollview = trackInfoView.findViewById(R.id.scrollview);

				if (scrollview != null) {
					trackInfoScrollY = scrollview.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		// The genre field goes under "TrackInfoYear", matching the read in onCreate.
		outState.putString("TrackInfoYear", trackInfoGenre);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Handles the activity being started.
	 * <p/>
	 * Binds to the media player service if necessary.
	 */

	@Override
	protected void onStart() {
		// Binds the audio and cache services and registers the three local receivers; onStop
		// undoes each step.
		super.onStart();

		// Re-read each time the screen starts.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding guards against a second bind while the first is still pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.zalveto.bili.audio.action.START",
					null,
					this,
					AudioService.class);

			intent.putExtra("com.zalveto.bili.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE starts the service if it is not running; the player connection then
			// fills audioService.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			// The flag takes bindService's return value, so a failed bind leaves it false and the
			// next onStart tries again.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered with the local broadcast manager only if not already
		// present, and onStop unregisters and nulls it, so registrations stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalveto.bili.broadcast.STATE_CHANGED");
			filter.addAction("com.zalveto.bili.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalveto.bili.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalveto.bili.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalveto.bili.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalveto.bili.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalveto.bili.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalveto.bili.Audio465196.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalveto.bili.Audio465196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalveto.bili.Audio465196.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalveto.bili.Audio465196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalveto.bili.Audio465196.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Called before the service connects, which shows the idle no-track state until
		// onServiceConnected calls it again.
		updatePlayerUi();
	}

	/**
	 * Handles the activity being stopped.
	 * <p/>
	 * Unbinds from the media player service if necessary.
	 */

	@Override
	protected void onStop() {
		// Saves an expandable playlist, cancels the cache pass, unbinds both services and
		// unregisters the receivers.
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio465196_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// cancel(true) may interrupt the background pass, which also checks isCancelled between
		// items.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding while binding is still pending also drops the pending connection.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next lookup finds them again.
		titleView = null;
		seekBar = null;

		// Any refresh spinner is cleared when the screen stops.
		hideRefreshAction();
	}

	/**
	 * Applies the toolbar swatch to the control strip; a background of -1 keeps the existing
	 * color.
	 */
	@Override
	protected void onToolbarSwatchReady(int preferredBackgroundColor, int preferredTextColor) {
		if (preferredBackgroundColor != -1) {
			toolbarColor = preferredBackgroundColor;

			// The control strip is looked up by R.id.music_controls and must be a LinearLayout.
			LinearLayout controlLayout = findViewById(R.id.music_controls);

			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

		// The text color, or -1 for the theme's, colors the controls.
		applyThemeColors(preferredTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio465196_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent screen can be reached, using "material" as
		// the key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The same class array that onCreate searches for activityIndex.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Request code 50 is the return from the system's write-settings screen opened by
	 * checkWriteSettingsPermission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// With permission now granted, the stashed request continues to the storage check;
				// with both stashed values unset, nothing happens.
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					checkStoragePermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				// Still not allowed, so the stashed request is dropped.
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Colors the player controls; -1 takes the color from the toolbar theme
	private void applyThemeColors(int foregroundColor) {
		// -1 asks for the toolbar theme's text color; a theme id of 0 leaves activeColor as it
		// was.
		if (foregroundColor == -1) {
			int toolbarTheme = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				foregroundColor = ThemeUtil.getTextColor(ThemeUtil.wrapTheme(this, toolbarTheme));
				activeColor = foregroundColor;
			}
		} else {
			activeColor = foregroundColor;
		}

		// Inactive starts equal to active, and is dimmed through ThemeUtil only when a toolbar
		// theme exists.
		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtil.getInactiveColor(ThemeUtil.wrapTheme(this, toolbarTheme), activeColor);
		}

		ImageView imageButton = findViewById(R.id.play);

		if (imageButton != null) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = findViewById(R.id.pause);

		if (imageButton != null) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageButton = findViewById(R.id.prev);

		if (imageButton != null) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = findViewById(R.id.next);

		if (imageButton != null) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = findViewById(R.id.indicator_shuffle);

		// Shuffle and repeat start with the inactive color; updateShuffleIcon and updateRepeatIcon
		// switch them to active when a mode is on.
		if (imageButton != null) {
			imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = findViewById(R.id.indicator_repeat);

		if (imageButton != null) {
			imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Saves the list position and player state
	private void savePosition() {
		// Stores the list's first fully visible row with the player state and current track in
		// this activity's own preferences.
		if (layoutManager != null) {
			// -1, when no row is fully visible, is saved as 0 so refreshAdapter scrolls to the
			// top.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (activePlaylist != null) {
						// Saved by enum name.
						editor.putString("playerState", activePlaylist.playerState.name());
						editor.putInt("currentTrack", activePlaylist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private void setCurrentTime(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Checks storage and the chosen item, then hands the item to SetRingtoneService with the
	 * playlist's folder and the sound type.
	 */
	private void setRingtone(final int trackIndex, final int ringtoneType) {
		boolean externalReallyAvailable = false;
		String state = Environment.getExternalStorageState();

		// Only a read-write mount counts; read-only storage reports that the sound cannot be set.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			externalReallyAvailable = true;
		}

		if (!externalReallyAvailable) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else {
			if (activePlaylist != null) {
				AudioItem item;

				// An index outside the list, such as a stashed -1, is treated as no item.
				if (activePlaylist.isValidIndex(trackIndex)) {
					item = activePlaylist.getItem(trackIndex);
				} else {
					item = null;
				}

				if (item != null) {
					// Live streams cannot become a sound, so a toast names the refused type.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						boolean canCall = hasTelephony();

						// Notification and alarm sounds can be set without telephony; only a
						// ringtone needs a phone.
						if (canCall || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(Audio465196.this, SetRingtoneService.class);
							intent.putExtra("com.zalveto.bili.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.zalveto.bili.SetRingtoneService.AUDIO_FOLDER", activePlaylist.folder);
							intent.putExtra("com.zalveto.bili.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	// Displays toast messages
	private void showToast(String message) {
		// Empty or null messages are ignored.
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick taps replace its text instead of queueing several
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Sets the shuffle icon
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// Shows the shuffle indicator: SHUFFLE uses the active color, any other mode the inactive
		// color with the standard shuffle icon.
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);

		if (shuffle != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				// SHUFFLE only changes the tint and keeps the current drawable.
				case SHUFFLE: {
					shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Reads the saved shuffle mode, with SEQUENTIAL as the default; the fallbacks to the playlist
	 * and the service only apply when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			// The stored text must be a ShuffleMode constant name, because valueOf throws
			// IllegalArgumentException on any other text.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (activePlaylist != null) {
				shuffleMode = activePlaylist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	// Sets the repeat icon
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// Sets the repeat drawable and tint: OFF is inactive, ONE_TRACK shows the single-track
		// icon, and ALL_TRACKS uses the active tint.
		ImageView repeat = findViewById(R.id.indicator_repeat);

		if (repeat != null) {
			Resources res = getResources();

			switch (repeatMode) {
				case OFF: {
					repeat.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK: {
					repeat.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS: {
					repeat.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));

					int colorPrimary = ThemeUtil.getAttrColor(this, R.attr.colorPrimary);
					repeat.setColorFilter(colorPrimary);
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					repeat.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Reads the saved repeat mode with OFF as the default, falling back to the playlist and then
	 * the service only without a preferences object.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			// As with shuffle, a stored name that matches no RepeatMode constant makes valueOf
			// throw.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (activePlaylist != null) {
				repeatMode = activePlaylist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	// Sets the shuffle mode
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Applies the mode to this list, reshuffling it when turned on, then to the service's
		// list, then saves it and updates the icon.
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				activePlaylist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		// The service's list gets the same mode so playback follows the new choice at once.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list copies this list's order when the lengths agree or it has no
				// items; for example 10 and 10 copies the order, while 10 against 12 reshuffles
				// the service's list on its own.
				boolean useActiveShuffle = false;
				if (activePlaylist != null && activePlaylist.shuffleOrder != null) {
					if (servicePlaylist.items == null
							|| servicePlaylist.items.size() == 0
							|| activePlaylist.shuffleOrder.size() == servicePlaylist.items.size()) {
						servicePlaylist.shuffleOrder = new ArrayList<>(activePlaylist.shuffleOrder);
						useActiveShuffle = true;
					}
				}

				if (!useActiveShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// Saved under "PLAYLIST_MODE", the key getShuffleMode reads.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Sets the repeat state
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service gets the new mode first, then this list, so both follow the same repeat
		// rule.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (activePlaylist != null) {
			activePlaylist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// Saved under "REPEAT_MODE", the key getRepeatMode reads.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both icons are redrawn from the saved modes.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Both buttons share clickListener, so it must tell OK from cancel by the which argument, as
	 * the permission listeners do.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener);

		// Negative button
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		// cancelListener covers closing the dialog without pressing a button.
		builder.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// Hands the playlist to the service, keeping the track that is playing
	private void syncServicePlaylist(Playlist playlist) {
		// Gives the service the new list and keeps playback on the track already playing, by
		// finding that track's index in the new list.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {

				// same stays true when this list is the service's own object, or when they agree
				// on name, id, path, folder, all three modes, owner, items and shuffle order.
				boolean same = true;

				if (activePlaylist != servicePlaylist) {
					if (activePlaylist != null) {
						if (!ObjectUtil.areEqual(servicePlaylist.name, activePlaylist.name)
								|| !ObjectUtil.areEqual(servicePlaylist.playlistId, activePlaylist.playlistId)
								|| !ObjectUtil.areEqual(servicePlaylist.path, activePlaylist.path)
								|| !ObjectUtil.areEqual(servicePlaylist.folder, activePlaylist.folder)
								|| !ObjectUtil.areEqual(servicePlaylist.shuffleMode, activePlaylist.shuffleMode)
								|| !ObjectUtil.areEqual(servicePlaylist.updateMode, activePlaylist.updateMode)
								|| !ObjectUtil.areEqual(servicePlaylist.repeatMode, activePlaylist.repeatMode)
								|| !ObjectUtil.areEqual(servicePlaylist.ownerName, activePlaylist.ownerName)
								|| !ObjectUtil.areEqual(servicePlaylist.items, activePlaylist.items)
								|| !ObjectUtil.areEqual(servicePlaylist.shuffleOrder, activePlaylist.shuffleOrder)) {
							same = false;
						}
					} else {
						same = false;
					}
				}

				if (!same) {
					// A list that does not match the service's is not handed over; the method
					// returns before setPlaylist.
					if (!servicePlaylist.matches(playlist)) {
						return;
					}

					// The service list's current index is used when its item is the service's
					// current item; otherwise the new list is searched for it.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;

						if (currentItem != null) {
							// The search tries equals first, then a case-insensitive URI match;
							// for example a playing item at URI ".../a.mp3" found third in the new
							// list sets index 2.
							if (playlist.items != null) {
								for (int n = 0, size = playlist.items.size(); n < size; n++) {
									if (currentItem.equals(playlist.items.get(n))) {
										index = n;
										break;
									}
								}
							}

							if (index == -1) {
								String uri = currentItem.uri;

								if (playlist.items != null && uri != null) {
									for (int n = 0, size = playlist.items.size(); n < size; n++) {
										if (uri.equalsIgnoreCase(playlist.items.get(n).uri)) {
											index = n;
											break;
										}
									}
								}
							}
						}
					}

					// A search that finds nothing leaves index -1, and the new list's current
					// index is left unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}

				// The list takes the service's state so the rows show the right playing state.
				playlist.playerState = audioService.getState();
			}

			// Retries are reset so the new list starts with a fresh count.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
		}
	}

	// Attaches the playlist to the list and starts any requested auto play
	private void refreshAdapter() {
		// Attaches the list to the RecyclerView, restores the saved scroll, and plays a requested
		// track if the service is free.
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this screen as all three listeners; later calls
		// only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, activePlaylist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(activePlaylist);
			}
		}

		// Restore scroll position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			// Scrolls back to the row stored by savePosition, or to 0 if none was stored.
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (activePlaylist != null && audioService != null) {
			// A requested track plays only when the service is stopped or paused on another list,
			// so a running track is not cut off; the request is cleared either way.
			if (autoPlayTrack >= 0) {
				boolean playlistIsCurrent = activePlaylist.matches(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistIsCurrent)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// Without a pending auto-play request there is nothing more to do, and
				// needsAutoPlay is left unchanged.
				if (!needsAutoPlay) {
					return;
				}

				boolean playlistIsCurrent = activePlaylist.matches(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistIsCurrent)) {
					playTrack(0);
				}
			}

			// Reached after an auto-play attempt, so the flag is cleared whether or not playback
			// started.
			needsAutoPlay = false;
		}
	}

	// Plays a track
	private void playTrack(int trackIndex) {
		// Sets the list's current index first so the adapter and the service agree on the chosen
		// track.
		if (activePlaylist != null) {
			activePlaylist.setCurrentIndex(trackIndex);
		}

		// recyclerView must already be set up by onCreate, since it is used without a null check.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		// The item is looked up through the adapter's list, so a track missing there does not
		// start playback.
		if (adapter != null && adapter.playlist != null) {
			item = adapter.playlist.getItem(trackIndex);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(activePlaylist);
			audioService.retryCount = 0;
			// Resets retries and turns off playing from cache before asking for the track.
			audioService.setPlayFromCache(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					Audio465196.this,
					audioService.getClass());
			intent.putExtra("com.zalveto.bili.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// The title view is looked up again on the next setTrackTitle.
			titleView = null;

			// When not bound, the play intent is reused to bind, and onServiceConnected updates
			// the controls; when bound, they are updated now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	private void setTotalTime(String timeText) {
		if (timeTotalView == null) {
			timeTotalView = findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(timeText);
		}
	}

	/**
	 * Puts the bar and the current time back to zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	// Updates the player controls from the service state
	private void updatePlayerUi() {
		// Looked up on each call because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			// With no service, or a service playing another playlist, the controls are reset to an
			// idle "no track" state. A status text restored after a recreation stays until the
			// service and the playlist are there to tell.
			if (audioService == null || !isPlayingCurrent()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

				if (statusText == null || (audioService != null && activePlaylist != null)) {
					setTrackTitle(getString(R.string.no_track));
				}

				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// The bar is enabled only for this list; its range and positions are set only once
				// the service has prepared the track.
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed when no view is cached, no status is set, or the
					// status is still the no-track text, so an error or custom title is kept
					// otherwise.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String timeString;
					int currentPosition = audioService.getCurrentPosition();

					// -1 from the service shows as position 0 and "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						timeString = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}

					setCurrentTime(timeString);

					int totalDuration = audioService.getDuration();

					// An unknown duration of -1 also shows as "0:00".
					if (totalDuration != -1) {
						timeString = TimeFormatter.format(totalDuration);
					} else {
						timeString = "0:00";
					}

					setTotalTime(timeString);

					// Starts the once-a-second position updater while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call, so only one is attached.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user seek the service, and only when it is playing
						// this list; the time label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrent()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});

				// The buttons follow the service's real playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void setTrackTitle(String titleText) {
		// statusText records the last title shown, for saving and for the no-track checks
		// elsewhere.
		statusText = titleText;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(titleText);
		}
	}

	/**
	 * Sets activePlaylist as the manager's current playlist, then asks the manager to save it to
	 * "Audio465196_playlist.json".
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zalveto.bili.Audio465196.PlaylistManager.action.SAVE",
				null,
				this,
				Audio465196_PlaylistManager.class);
		intent.putExtra("com.zalveto.bili.PlaylistManager.extra.FILENAME", "Audio465196_playlist.json");
		Audio465196_PlaylistManager.setCurrentPlaylist(activePlaylist);
		startService(intent);
	}

	private void startBlink() {
		if (blinkTimer != null) {
			// The running flag keeps a second start from posting a second tick.
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.tick, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}

	private void stopBlink() {
		// Without the time view nothing is stopped; with it, the tick is removed and the time is
		// left visible.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.handler.removeCallbacks(blinkTimer.tick);
			blinkTimer.running = false;
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Removes the spinner from the refresh item and drops any spinner request still waiting for
	 * the menu.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}

		startProgressWhenReady = false;
	}

	private void updateRefreshAction() {
		boolean handled = false;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			handled = true;
		}

		// When the menu item does not exist yet, the request is remembered so onCreateOptionsMenu
		// can show the spinner later.
		startProgressWhenReady = !handled;
	}
}
