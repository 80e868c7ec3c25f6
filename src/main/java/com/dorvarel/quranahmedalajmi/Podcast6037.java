/*
 * Shows a podcast playlist in a RecyclerView and drives its playback, downloads, ringtone settings
 * and track info dialogs through two bound services. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers, and onStop unbinds and
 * unregisters them, so the cache service and receivers exist only between those two calls. The
 * playlist is either built at once from resource arrays or loaded or expanded by
 * Podcast6037_PlaylistManager and delivered through PlaylistManagerReceiver, which hands it to the
 * audio service and the adapter. A background CacheSyncTask matches each track's cache status and
 * flag to the playback state and to the files on disk. Context menu choices become service intents
 * or direct service calls.
 */
package com.dorvarel.quranahmedalajmi;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Passes itself to PlaylistAdapter as the track click listener and the context menu listener, and
 * handles the player buttons through onClick.
 */
public class Podcast6037 extends AndromoActivity
		implements View.OnClickListener, TrackViewHolder.OnTrackClickListener, TrackViewHolder.OnTrackMenuListener {
	/**
	 * Track menu ids are used as menu group ids, while each menu item id carries the track
	 * position. The three SET_* values also serve as the permission request codes that come back
	 * in onRequestPermissionsResult.
	 */
	private static final int TRACK_MENU_SET_RINGTONE = 0x01;
	private static final int TRACK_MENU_SET_NOTIFICATION = 0x02;
	private static final int TRACK_MENU_SET_ALARM = 0x03;
	private static final int TRACK_MENU_SHARE = 0x04;
	private static final int TRACK_MENU_SHOW_INFO = 0x06;
	private static final int TRACK_MENU_DOWNLOAD_AND_PLAY = 0x0b;
	private static final int TRACK_MENU_DOWNLOAD = 0x0c;
	private static final int TRACK_MENU_CANCEL_DOWNLOAD = 0x0d;
	private static final int TRACK_MENU_STREAM = 0x0e;
	private static final int TRACK_MENU_PLAY = 0x0f;
	private static final int TRACK_MENU_PAUSE = 0x10;
	private static final int TRACK_MENU_STOP = 0x11;
	private static final int TRACK_MENU_REWIND = 0x12;
	private static final int TRACK_MENU_DELETE_DOWNLOADED = 0x13;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 0x02;
	private static final int DIALOG_GET_TRACK_INFO = 0x03;

	private static final String ACTION_PLAY = "com.dorvarel.quranahmedalajmi.audio.action.PLAY";

	/**
	 * Keys for the saved instance state bundle. KEY_GETTING_TRACK_INFO holds the parcelable track
	 * whose metadata was still being fetched, and it reopens the fetch after recreation.
	 */
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TITLE_TEXT = "TrackInfoTitle";
	private static final String KEY_ARTIST_TEXT = "TrackInfoArtist";
	private static final String KEY_ALBUM_TEXT = "TrackInfoAlbum";
	private static final String KEY_YEAR_TEXT = "TrackInfoYear";
	private static final String KEY_SHOUTCAST_TEXT = "TrackInfoShoutcast";
	private static final String KEY_DESCRIPTION_TEXT = "TrackInfoDescription";
	private static final String KEY_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
	private static final String KEY_REFRESH_NEEDED = "NeedRefreshAction";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * EXTRA_AUTOPLAY_TRACK is read from the launching intent. EXTRA_PLAYLIST_EXPANDABLE also
	 * serves as a saved state key for playlistExpandable.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * CACHE_FILE is set as the cache service's current file and CACHE_FILE_BACKUP is merged into
	 * it and deleted, both on connect and on a later start. A LOADED broadcast naming either file
	 * restarts the cache sync.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String CACHE_FILE_BACKUP = "Podcast6037_cache.dat";

	/**
	 * Time text shown when the service reports a position of -1.
	 */
	private static final String PLAYER_TIME = "0:00";

	private static final String PLAYLIST_FILENAME = "Podcast6037_playlist.json";

	/**
	 * Kept apart from the track menu codes 1 to 3, so onActivityResult can tell the settings
	 * screen result from the runtime permission codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Static, so the value is shared by every instance of this activity.
	 */
	private static boolean downloadMenuEnabled = true;
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * cacheStarted is set when onStart requests the bind and cacheBound when the connection
	 * arrives. onStop clears both, and they keep onStart from binding twice.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Track info dialog contents. setTrackInfo fills them, onSaveInstanceState stores them, and
	 * onPrepareDialog shows or hides one dialog section per field.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose metadata is being fetched and the task doing it. showTrackInfo clears both, and
	 * cancelling the progress dialog cancels the task.
	 */
	AudioItem pendingTrack;
	MetadataTask pendingTask;
	/**
	 * Volatile because it is compared from metadata callbacks. Live stream metadata is fetched
	 * only when the stream uri differs from this value. It is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * True when the first track should play once the service and playlist are ready. It is
	 * consumed in onServiceConnected or setupAdapter.
	 */
	private boolean autoPlayPending;
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean refreshAnimating;
	private boolean refreshNeeded;
	boolean trackInfoShowing;
	private Playlist playlist;
	private CacheServiceApi adapterSource;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int toolbarColor;
	/**
	 * -1 means no swatch yet; onCreate then takes ShareLink.defaultColor.
	 */
	int swatchColor = -1;
	/**
	 * Ringtone request parked while a settings or permission dialog is open; -1 in either field
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private Toast toast = null;
	private int listTextColor = 0xDFFFFFFF;
	private int listBackgroundColor = 0xDFFFFFFF;
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareVisible = false;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from EXTRA_AUTOPLAY_TRACK; -1 means none. It is reset to -1 once used, so a
	 * reconnect does not start it again.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through its reference field, and the null check below
			// covers a reference that yields null.
			audioService = (AudioService) ((ServiceBinder) binder).reference.get();
			audioBound = true;
			hasPlayerControls();

			// When the service already holds a non-empty playlist that isSame as ours, its
			// instance replaces ours, so current index and state are read from the one being
			// played. A different non-empty service playlist is left playing, and ours stays
			// separate. An empty or missing one is replaced by ours.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				final boolean serviceHasPlaylist = servicePlaylist != null && servicePlaylist.size() != 0;
				if (serviceHasPlaylist) {
					boolean samePlaylist = playlist.isSame(servicePlaylist);
					if (samePlaylist) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setFileCachingEnabled(isFileCachingEnabled());
						isFileCachingEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setFileCachingEnabled(isFileCachingEnabled());
				}
				isFileCachingEnabled();

				// Run the sync now that audioService is set, so it takes the branch that compares
				// each track with the one playing.
				startCacheSync();
				// An explicit track from the launching intent wins over the pending first-track
				// play. Both are cleared after use so a later reconnect does not replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the menu, since goto_current_track visibility in onPrepareOptionsMenu
			// depends on audioService.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; the audioService field keeps its value until
			// onDestroy.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
			cacheBound = true;
			// The current file is set before merging, so the backup entries are merged into
			// CACHE_FILE.
			cacheService.setCurrentFile(CACHE_FILE);
			cacheService.mergeAndDelete(CACHE_FILE_BACKUP);
			isFileCachingEnabled();
			// File caching is switched on in the audio service only when that service is playing
			// this same playlist.
			if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())) {
				audioService.setFileCachingEnabled(true);
			}
			// The adapter reads download status from the cache service, so it is attached here and
			// detached on disconnect and in onStop.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(cacheService);
			}

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the flag and detaches the cache from the adapter. The cacheService field
			// itself is nulled only in onStop.
			cacheBound = false;
			adapterSource = null;
			isFileCachingEnabled();
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	/**
	 * Each tick shows or hides the current time text and flips blinkVisible, so successive ticks
	 * alternate between visible and invisible.
	 */
	private BlinkTimer blinkTimer =
			new BlinkTimer(new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						int visibility = View.INVISIBLE;
						if (blinkVisible) {
							visibility = View.VISIBLE;
						}
						currentTimeView.setVisibility(visibility);
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Polls the service position into the seek bar and time text and reposts itself every 1000 ms
	 * only while the service is playing, so it stops by itself on pause or stop. A position of -1
	 * shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(FormatUtils.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						setTimeText(PLAYER_TIME);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				hasPlayerControls();
			}
		}
	};

	/**
	 * Matches cache entries to disk files and to playback on a background thread. It returns true
	 * when any flag or status was changed, and onPostExecute then refreshes the list.
	 */
	class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean changed = false;
			// Read once: onStop may null the field while this runs.
			final AudioCacheService cacheService = Podcast6037.this.cacheService;
			if (playlist != null && cacheService != null) {
				final boolean autoClear = NetworkUtil.isWifi();
				final boolean autoDownload = NetworkUtil.isDownloadAllowed();
				if (audioService != null) {
					final boolean playingPlaylist = playlist.isSame(audioService.getPlaylist());
					// When the service plays another playlist an empty item is used, so isSameAs
					// is false for every track and none counts as now playing.
					final AudioItem nowPlaying = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					final int trackCount = playlist.size();
					for (int i = 0; i < trackCount; i++) {
						// Checked once per track, so cancel(true) from onStop ends the loop
						// between items.
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String fromUri = item.uri;
							final boolean isNowPlaying = item.isSameAs(nowPlaying);

							if (cacheService.isCached(fromUri)) {
								CacheItem cacheItem = cacheService.getItem(fromUri);
								// A flagged entry stays flagged only when autoClear is true and
								// its file exists; otherwise it is unflagged. An unflagged
								// DOWNLOADED entry becomes flagged in that same case and otherwise
								// drops to NONE. For example, with autoClear false a DOWNLOADED
								// entry becomes NONE and changed turns true.
								if (cacheItem.flagged) {
									// If flagged but no longer exists in downloaded files, unflag
									if (!(autoClear && fileExists(cacheItem.fileName))) {
										cacheService.setFlagged(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (autoClear && fileExists(cacheItem.fileName)) {
										cacheService.setFlagged(fromUri, true);
									} else {
										cacheService.setStatus(fromUri, CacheItem.Status.NONE);
									}
									changed = true;
								}

								CacheItem.Status status = cacheItem.status;
								// A QUEUED entry is downloaded when the network allows it and the
								// item is downloadable and not a live stream. A PLAYING or
								// STREAMING entry that is not the current track becomes STOPPED.
								if (autoDownload && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!playingPlaylist || !isNowPlaying)) {
									// If playback has stopped, update status
									cacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// The current track gets STREAMING or PLAYING from the service, or
							// PAUSED when paused. A stopped service leaves its status as it is.
							// This runs even when the track has no cache entry.
							if (playingPlaylist && isNowPlaying) {
								boolean isPlaying = audioService.isPlaying();
								if (isPlaying) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
									} else {
										cacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
									}
									changed = true;
								} else {
									final boolean isPaused = audioService.isPaused();
									if (isPaused) {
										cacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// With no audio service only the flag and downloaded checks run; playback
					// statuses are not touched. Each continue skips a track without marking a
					// change.
					final int trackCount = playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String fromUri = item.uri;
							if (cacheService.isCached(fromUri)) {
								CacheItem cacheItem = cacheService.getItem(fromUri);
								if (cacheItem.flagged) {
									// If flagged but no longer exists in downloaded files, unflag
									if (autoClear && fileExists(cacheItem.fileName)) {
										continue;
									}
									cacheService.setFlagged(fromUri, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (autoClear && fileExists(cacheItem.fileName)) {
										cacheService.setFlagged(fromUri, true);
									} else {
										cacheService.setStatus(fromUri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean refreshList) {
			// Nothing is refreshed after a cancel or when no entry changed, so an idle sync costs
			// no redraw.
			if (!isCancelled() && refreshList) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	// Fixed build-time settings
	private static boolean hasPlayerControls() {
		return false;
	}

	private static boolean showsNowPlayingText() {
		return false;
	}

	private static boolean isFileCachingEnabled() {
		return true;
	}

	private static boolean isPlaylistAutoPlayEnabled() {
		return false;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * False when the cache service is gone or the name is null or empty. Otherwise the cache
	 * service resolves the name to a path that is checked on disk.
	 */
	private boolean fileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Each call starts a new task and keeps only the newest in cacheSyncTask, which is the one
	 * onStop cancels.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * Takes the play mode from this playlist first, then from the service, then SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.PlayMode getPlayOrder() {
		Playlist.PlayMode playOrder;
		if (playlist != null) {
			playOrder = playlist.playMode;
		} else if (audioService != null) {
			playOrder = audioService.getPlayMode();
		} else {
			playOrder = Playlist.PlayMode.SEQUENTIAL;
		}
		return playOrder;
	}

	/* Dynamically update the context menu links */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// An invalid position leaves the menu empty. Every item added below uses the action as
		// group id and the position as item id, which onContextItemSelected reads back.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Without the cache service only Share can be added. The first branch covers remote
		// downloadable tracks not yet stored locally; the else branch covers local or already
		// stored ones.
		if (cacheService != null) {
			if (item != null && item.isDownloadable() && item.isRemote()
					&& !cacheService.isAvailable(item.uri)) {
				if (downloadMenuEnabled) {
					// Download options appear unless the status is QUEUED, DOWNLOADING, DOWNLOADED
					// or PLAYING, and Download and Play is hidden while STREAMING. For example, a
					// STREAMING track gets only Download.
					boolean isDownloadMenuOptionVisible = false;
					String fileUri = item.uri;
					CacheItem.Status status;
					if (cacheService != null) {
						status = cacheService.getStatus(fileUri);
						if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING
								&& status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING) {
							isDownloadMenuOptionVisible = true;
						}
					}
					if (isDownloadMenuOptionVisible) {
						if (cacheService.getStatus(item.uri) != CacheItem.Status.STREAMING) {
							menu.add(TRACK_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(TRACK_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
					}
				}
				String fileUri = item.uri;
				if (cacheService != null && cacheService.getStatus(fileUri) == CacheItem.Status.DOWNLOADING) {
					menu.add(TRACK_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				}
				// Stream appears unless the status is STREAMING, DOWNLOADING, DOWNLOADED or
				// PLAYING.
				boolean isStreamMenuOptionVisible = false;
				fileUri = item.uri;
				if (cacheService != null) {
					CacheItem.Status status = cacheService.getStatus(fileUri);
					if (status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING
							&& status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING) {
						isStreamMenuOptionVisible = true;
					}
				}
				if (isStreamMenuOptionVisible) {
					menu.add(TRACK_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
				}
				// Playback controls apply only when the service plays this playlist and this row
				// is its current track.
				final boolean showAudioControls = audioService != null
						&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (showAudioControls && audioService.isPlaying()) {
					menu.add(TRACK_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
				}
				// Stop needs playing or paused, and Rewind needs a position above 0. Any other row
				// gets Rewind when the cache holds a saved progress above 0.
				if (showAudioControls && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(TRACK_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(TRACK_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(item.uri) > 0) {
					menu.add(TRACK_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				final boolean showAudioControls = audioService != null
						&& playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				// This branch reads the state stored on the playlist, not the service. Pause is
				// offered in Playing or Preparing and Stop in any state but Stopped.
				final AudioService.State state = playlist.state;
				// May not show Play if playback state is Playing
				if (!showAudioControls || state != AudioService.State.Playing) {
					menu.add(TRACK_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
				}
				if (showAudioControls) {
					if (state == AudioService.State.Playing || state == AudioService.State.Preparing) {
						menu.add(TRACK_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.State.Stopped) {
						menu.add(TRACK_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(TRACK_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(item.uri) > 0) {
					menu.add(TRACK_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}

				// If downloaded, add a delete option
				if (item != null && cacheService.isAvailable(item.uri)) {
					menu.add(TRACK_MENU_DELETE_DOWNLOADED, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Share is added last, after both branches, so it appears whatever the cache status.
		if (shareAllowed) {
			menu.add(TRACK_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onTrackClick(int position) {
		// A negative position is ignored. The episode screen gets only the index, so the playlist
		// itself is handed over through the static setCurrentPlaylist before the interstitial runs
		// the intent.
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast6037_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast6037_PlaylistManager.setCurrentPlaylist(playlist);
		final InterstitialAction pendingAction = new InterstitialAction(this, intent);
		AdHelper.showInterstitial(this, pendingAction);
	}

	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int position, String title,
			int requestCode) {
		// With flags 0, getService returns an existing PendingIntent for an equal intent and
		// request code, and extras do not count toward equality. Callers therefore pass a fresh
		// RequestCodes.next() so each track keeps its own extras.
		Intent intent = buildPlayIntent(context, playlist, position, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * The title extra is added only when it is non-empty. The nested playlist-load PendingIntent
	 * gets its own id from RequestCodes.next() for the same reason.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int position, String title) {
		// PLAYER_TYPE 2 matches the playerType this activity assigns elsewhere. The nested load
		// intent lets the service rebuild the playlist from PLAYLIST_FILENAME when it has none in
		// memory.
		Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
		intent.putExtra("com.dorvarel.quranahmedalajmi.extra.TRACK_INDEX", position);
		intent.putExtra("com.dorvarel.quranahmedalajmi.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			intent.putExtra("com.dorvarel.quranahmedalajmi.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.dorvarel.quranahmedalajmi.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast6037_PlaylistManager.getPreferencesPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.dorvarel.quranahmedalajmi.extra.TITLE", title);
		}
		Intent loadIntent = Podcast6037_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.dorvarel.quranahmedalajmi.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

		return intent;
	}

	/**
	 * Builds "title (artist, album, date) uri" and leaves out empty parts. For example, title "T",
	 * artist "A", album "B" and no date give "T (A, B) uri". With no title only the uri is used,
	 * and with neither the empty string is passed to listening_to.
	 */
	private String describeTrack(AudioItem trackInfo) {
		String listeningTo = "";
		if (trackInfo != null) {
			String title = trackInfo.title;
			if (title != null && title.length() > 0) {
				listeningTo = title;

				String artist = trackInfo.artist;
				String album = trackInfo.album;
				String date = trackInfo.date;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasDate = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (date != null && date.length() > 0) {
					hasDate = true;
				}
				if (hasArtist || hasAlbum || hasDate) {
					listeningTo += " (";
					if (hasArtist) {
						listeningTo += artist;
						if (hasAlbum) {
							listeningTo += ", " + album;
						}
						if (hasDate) {
							// The date string is parsed and shown abbreviated in the device
							// locale, the same way in all three branches.
							Date d = DateParser.parse(date);
							listeningTo += ", " + DateUtils.formatDateTime(Podcast6037.this, d.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						listeningTo += album;
						if (hasDate) {
							Date d = DateParser.parse(date);
							listeningTo += ", " + DateUtils.formatDateTime(Podcast6037.this, d.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						Date d = DateParser.parse(date);
						listeningTo += DateUtils.formatDateTime(Podcast6037.this, d.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					listeningTo += ")";
				}
				if (listeningTo.length() > 0) {
					listeningTo += " ";
				}
				listeningTo += trackInfo.uri;
			} else {
				String uri = trackInfo.uri;
				if (uri != null && uri.length() > 0) {
					listeningTo = trackInfo.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Receivers are registered through this manager in onStart, so it must exist before the
		// first onStart.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast6037_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (swatchColor == -1) {
			swatchColor = ShareLink.defaultColor(this);
		}

		boolean showTrackInfo = false;
		// Restores the dialog text, refresh flags and status. A restored pendingTrack also counts
		// as showing track info, so the playlist below loads with a max age of 0.
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			trackInfoShowing = showTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrack != null) {
				showTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(KEY_TITLE_TEXT);
			trackInfoAlbum = savedInstanceState.getString(KEY_ALBUM_TEXT);
			trackInfoArtist = savedInstanceState.getString(KEY_ARTIST_TEXT);
			trackInfoYear = savedInstanceState.getString(KEY_YEAR_TEXT);
			trackInfoShoutcast = savedInstanceState.getString(KEY_SHOUTCAST_TEXT);
			trackInfoDescription = savedInstanceState.getString(KEY_DESCRIPTION_TEXT);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean(KEY_REFRESH_IN_PROGRESS);
			refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);

			playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, which means no autoplay.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
		}
		autoPlayPending = false;

		// If the playlist manager is idle, an expandable playlist is loaded in the background and
		// arrives through PlaylistManagerReceiver. A fixed playlist is built here from the
		// resource arrays and shown at once.
		final boolean managerBusy = Podcast6037_PlaylistManager.isLoadingOrExpanding(this);
		if (!managerBusy) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Podcast6037_track_types, R.array.Podcast6037_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// One day, or 0 while the track info dialog is showing or being restored.
				final long maxAge = (trackInfoShowing || showTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				// A fixed playlist is built here from the four resource arrays with manual advance
				// and repeat off, and shown at once through setupAdapter.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast6037/podcast_playlist_0";
				expander.addTracks(this, R.array.Podcast6037_track_files,
						R.array.Podcast6037_track_titles, R.array.Podcast6037_track_descriptions,
						R.array.Podcast6037_track_types);
				expander.advanceMode = Playlist.AdvanceMode.MANUAL;
				expander.playMode = getPlayOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.activityClassName = "com.dorvarel.quranahmedalajmi.Podcast6037_Episode";
				playlist = expander.build();
				setupAdapter();
			}
		} else {
			// While the manager is busy, the refresh flags are recomputed only on a fresh start.
			// After recreation they come from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Podcast6037_track_types, R.array.Podcast6037_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Podcast6037_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation.
		final WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = manager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Both buttons share one listener, which switches on the button id; back or outside taps go to
	 * the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Below API 23 no separate permission exists to write system settings, so it counts as
	 * granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	private void setStatusText(String text) {
		// The title view is looked up lazily and cached. onStop and playTrack null it, so the next
		// call looks it up again.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The index is set first even when no service is bound, so the row is marked current
			// before playback can start.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		// Needs a bound service and a valid adapter item; otherwise nothing starts. The service
		// gets this playlist and caching before the play intent.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setFileCachingEnabled(true);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.TRACK_INDEX", position);
			if (cacheService != null) {
				// A saved progress of 0 or more resumes from there; a negative value means none
				// and sends no SEEK_TO extra.
				final int seekTo = cacheService.getProgress(item.uri);
				if (seekTo >= 0) {
					startIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.SEEK_TO", seekTo);
				}
			}
			startService(startIntent);
			titleView = null;
			// startService alone does not bind, so a bind is requested when none is active, and
			// onServiceConnected finishes setup.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager loads PLAYLIST_FILENAME and replies with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED. maxAgeMillis is passed through; onCreate sends 0 while the track
		// info dialog is involved.
		Intent intent = new Intent("com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.action.LOAD", null, this,
				Podcast6037_PlaylistManager.class);
		intent.putExtra("com.dorvarel.quranahmedalajmi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dorvarel.quranahmedalajmi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast6037_PlaylistManager.class);
		// An expander with the playlist settings but no tracks becomes the manager's current
		// playlist. The manager fills it from the resource ids below, saves it, and replies with
		// PLAYLIST_EXPANDED or ERROR.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast6037/podcast_playlist_0";
		expander.advanceMode = Playlist.AdvanceMode.MANUAL;
		expander.playMode = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "com.dorvarel.quranahmedalajmi.Podcast6037_Episode";
		Podcast6037_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dorvarel.quranahmedalajmi.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast6037_track_files);
		intent.putExtra("com.dorvarel.quranahmedalajmi.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast6037_track_titles);
		intent.putExtra("com.dorvarel.quranahmedalajmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast6037_track_descriptions);
		intent.putExtra("com.dorvarel.quranahmedalajmi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast6037_track_types);
		intent.putExtra("com.dorvarel.quranahmedalajmi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dorvarel.quranahmedalajmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation runs until PlaylistManagerReceiver sees EXPANDED or an ERROR_EXPANDING
		// status.
		startRefreshAnimation();
	}

	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once. Later calls only swap in the new playlist and, when bound,
		// the cache source, so listeners and scroll state carry over.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
				if (cacheService != null) {
					playlistAdapter.setCacheSource(cacheService);
				}
			}
		}
		restoreScrollPosition();

		// Autoplay runs here only when the service is already bound; otherwise onServiceConnected
		// does it. A track starts only if the service is stopped, or paused on a different
		// playlist. autoPlayTrack is cleared either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayPending) {
				return;
			} else {
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	private void restoreScrollPosition() {
		// Restores the index saved by savePlaybackState, defaulting to the top of the list.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible and is stored as 0. commit writes synchronously, so
			// the value exists before the activity goes on.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, only the flag is set; onCreateOptionsMenu sees it and starts
		// the animation once the item exists.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		} else {
			// Start once the refresh action is available
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.action.SAVE", null, this,
				Podcast6037_PlaylistManager.class);
		intent.putExtra("com.dorvarel.quranahmedalajmi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves the playlist handed over here, not one carried in the intent.
		Podcast6037_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the track being played. The
	 * current index is used if its item still matches the service's item; otherwise that item is
	 * found by identity, then by uri. For example, a service at index 3 whose item now sits at 5
	 * moves the new playlist to 5.
	 */
	private void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInit();
				// An identical service playlist needs no index search; only the state is copied
				// below.
				if (!servicePlaylist.isIdentical(playlist)) {
					// A service playing some other playlist is left alone, and the method returns
					// before setPlaylist.
					if (!servicePlaylist.isSame(newPlaylist)) {
						return;
					}
					int savedPosition = servicePlaylist.getCurrentIndex();
					if (savedPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(savedPosition),
							audioService.getCurrentItem())) {
						AudioItem storedTrack = audioService.getCurrentItem();
						if (storedTrack != null) {
							savedPosition = newPlaylist.indexOfItem(storedTrack);
							if (savedPosition == -1) {
								savedPosition = newPlaylist.indexOfUri(storedTrack.uri);
							}
						} else {
							savedPosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(savedPosition)) {
						newPlaylist.setCurrentIndex(savedPosition);
					}
				}
				// The state is copied whenever the service has a playlist, so context menu checks
				// on playlist.state match the service.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The jump-to-current button shows only when the service plays this playlist and it has a
		// current index.
		final MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
		if (currentTrackItem != null) {
			boolean enableCurrentTrackButton = false;
			if (playlist != null && audioService != null) {
				boolean playlistVisible = playlist.isSame(audioService.getPlaylist());
				final int trackIndex = playlist.getCurrentIndex();
				if (playlistVisible && trackIndex != -1) {
					enableCurrentTrackButton = true;
				}
			}
			currentTrackItem.setVisible(enableCurrentTrackButton);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// Share is pinned to the action bar when shareVisible and removed otherwise.
		if (shareVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Refresh exists only for expandable playlists. A pending animation recorded by
		// startRefreshAnimation starts now that the item is available.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Opens the current episode only while the service plays this playlist. Otherwise a toast
		// is shown, and the item still counts as handled.
		case R.id.goto_current_track:
			handled = true;
			if (playlist != null && audioService != null) {
				final boolean playingThisPlaylist = playlist.isSame(audioService.getPlaylist());
				final int currentTrackIndex = playlist.getCurrentIndex();
				if (playingThisPlaylist && currentTrackIndex != -1) {
					Intent intent = new Intent(this, Podcast6037_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrackIndex);
					Podcast6037_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.preferences:
			Intent startSettings = new Intent(this, PodcastPreferences.class);
			startActivity(startSettings);
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before the expand replaces the list.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share:
			String description = "";
			// The service's now-playing text is used unless empty or equal to no_track, with the
			// track uri added. Without a current track the playlist's current item is described
			// instead, and the share link text is the last fallback.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String songTitle = audioService.getNowPlayingText();
				if (songTitle != null && songTitle.length() > 0
						&& !songTitle.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, songTitle);
				}
				AudioItem trackInfo = audioService.getCurrentItem();
				if (trackInfo != null) {
					if (description.length() > 0) {
						description += " ";
					}
					description += trackInfo.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = describeTrack(playlist.getCurrentItem());
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to, ShareLink.text(this, swatchColor));
			}
			Intent startShare = new Intent(Intent.ACTION_SEND);
			startShare.setType("text/plain");
			startShare.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(startShare);
			handled = true;
			break;

		case R.id.shuffle_mode_off: {
			Playlist.PlayMode playOrder = Playlist.PlayMode.SEQUENTIAL;
			break;
		}

		case R.id.shuffle_mode_on: {
			Playlist.PlayMode playOrder = Playlist.PlayMode.SHUFFLE;
			break;
		}

		case R.id.stop:
			// Stop is sent only when bound, but the item always counts as handled.
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private void showTrackInfo(final AudioItem track, final TrackMetadata trackInfo) {
		// Clears the pending fetch at once and posts the dialog switch through the handler, so a
		// callback from any thread changes dialogs on the thread that created the handler.
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					setTrackInfo(track, trackInfo);
					trackInfoScrollY = 0;

					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(track.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem track, TrackMetadata trackInfo) {
		String shoutCast;
		// TrackMetadata.empty() is compared by reference, and that instance means no metadata.
		// Real metadata adds its title under the track title, for example "T" plus two line breaks
		// plus "Song", and builds the listener lines.
		if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
			String lineEnding = System.getProperty("line.separator");

			trackInfoTitle = trackInfo.getTitle().length() > 0
					? track.title + lineEnding + lineEnding + trackInfo.getTitle() : track.title;
			// A status other than 0 reads as online.
			shoutCast = getString(trackInfo.status != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineEnding +
					getString(R.string.metadata_current_listeners,
							trackInfo.currentListeners, trackInfo.uniqueListeners) + lineEnding +
					getString(R.string.metadata_peak_listeners,
							trackInfo.peakListeners) + lineEnding +
					getString(R.string.metadata_max_listeners,
							trackInfo.maxListeners) + lineEnding +
					getString(R.string.metadata_bitrate,
							trackInfo.bitrate);
		} else {
			trackInfoTitle = track.title;
			shoutCast = "";
		}
		trackInfoShoutcast = shoutCast;
		// Artist, album and year are set empty, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Returns true if the given value is not null and differs from the last bad HTML recorded.
	 */
	private boolean isNewBadHtml(String rawHtml) {
		return rawHtml != null && !rawHtml.equals(lastBadHtml);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position and player state each time the activity leaves the foreground.
		// configRetained goes back to false here and becomes true only in
		// onRetainCustomNonConfigurationInstance.
		savePlaybackState();
		configRetained = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrack != null) {
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, trackInfoShowing);
		// The scroll offset is read from the live dialog view only while it is showing. Otherwise
		// no value is stored, and onCreate falls back to 0.
		if (trackInfoShowing && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(KEY_TITLE_TEXT, trackInfoTitle);
		savedInstanceState.putString(KEY_ALBUM_TEXT, trackInfoAlbum);
		savedInstanceState.putString(KEY_ARTIST_TEXT, trackInfoArtist);
		savedInstanceState.putString(KEY_YEAR_TEXT, trackInfoYear);
		savedInstanceState.putString(KEY_SHOUTCAST_TEXT, trackInfoShoutcast);
		savedInstanceState.putString(KEY_DESCRIPTION_TEXT, trackInfoDescription);
		savedInstanceState.putBoolean(KEY_REFRESH_IN_PROGRESS, refreshAnimating);
		savedInstanceState.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);
		savedInstanceState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reads the playback mode preference on every start, because it may change in the
		// preferences screen.
		playerType = PodcastPreferences.getPlaybackMode(this);

		// Binding with BIND_AUTO_CREATE creates AudioService if needed. audioBindRequested keeps
		// onStart from binding twice before the connection arrives.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.dorvarel.quranahmedalajmi.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.dorvarel.quranahmedalajmi.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent intent = new Intent("com.dorvarel.quranahmedalajmi.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is started and then bound, so it keeps running after onStop
			// unbinds it.
			startService(intent);

			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile(CACHE_FILE);
			cacheService.mergeAndDelete(CACHE_FILE_BACKUP);
		}

		// Receivers are registered only when null, and onStop unregisters and nulls them, so each
		// start has exactly one of each.
		if (cacheReceiver == null) {
			IntentFilter fileFilter = new IntentFilter("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.DOWNLOADED");
			fileFilter.addAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.STATUS_CHANGE");
			fileFilter.addAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.ALREADY_IN_CACHE");
			fileFilter.addAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.DELETED");
			fileFilter.addAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.LOADED");
			fileFilter.addAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.CANCELLED");
			fileFilter.addAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.ERROR");
			fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, fileFilter);
			}
		}

		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.dorvarel.quranahmedalajmi.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.dorvarel.quranahmedalajmi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.dorvarel.quranahmedalajmi.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.dorvarel.quranahmedalajmi.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.dorvarel.quranahmedalajmi.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter =
					new IntentFilter("com.dorvarel.quranahmedalajmi.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dorvarel.quranahmedalajmi.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
					"com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
					"com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist not yet saved by the manager is saved before the activity stops.
		if (playlistExpandable && !Podcast6037_PlaylistManager.isSaved(this)) {
			savePlaylist();
		}
		// The sync is cancelled before cacheService is nulled below; the task also reads the field
		// once into a local.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}
		// Called before cacheService is nulled, so it gets the bound instance, or null when the
		// bind never completed.
		AudioCacheService.requestSave(this, cacheService);
		if (cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancels any metadata fetch so its callback does not post a dialog for a destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int iconColor) {
		// A swatch of -1 means none and leaves toolbarColor unchanged.
		if (swatch != -1) {
			toolbarColor = swatch;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			// Play hands this playlist to the service and starts its current index, or 0 when
			// there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and Next go to the service when it plays this playlist. Otherwise only
				// the local current index moves and the list redraws.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.Trigger.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlayOrder() == Playlist.PlayMode.SEQUENTIAL) {
					Playlist.PlayMode playOrder = Playlist.PlayMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.PlayMode playOrder = Playlist.PlayMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
				// a toast for each.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast6037_activity_title);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed. EXPANDED re-expands it, and SAVED reloads it
		// with a one-day age. Any other status leaves it as it is.
		if (playlistExpandable) {
			// Resets the ad helper before the playlist refresh that follows on restart.
			AdHelper.reset();
			LoadStatus status = Podcast6037_PlaylistManager.getStatus(this);
			if (status == LoadStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == LoadStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The mode is applied to the service and to this playlist. It is stored by enum name under
	 * REPEAT_MODE in the preferences file "com.dorvarel.quranahmedalajmi.SoundBoardActivity". One
	 * Toast is reused, so repeated taps replace its text instead of queueing new toasts. A null or
	 * empty description shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.dorvarel.quranahmedalajmi.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (description != null && description.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(description);
				toast.show();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track position and the group id the action, as set in
		// onCreateTrackContextMenu. An item id of -1 goes straight to the base class.
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int menuId = menuItem.getGroupId();
		switch (menuId) {
		case TRACK_MENU_SHOW_INFO:
			if (playlist == null) {
				break;
			}
			AudioItem trackInfo = playlist.getItem(itemId);
			if (trackInfo != null) {
				pendingTrack = trackInfo;
				showDialog(DIALOG_GET_TRACK_INFO);
			}
			break;
		case TRACK_MENU_SET_RINGTONE:
			// Setting a sound needs permission to write system settings first, then storage
			// permission inside saveRingtoneWithPermission; a missing settings permission detours
			// through the system settings screen.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					saveRingtoneWithPermission(TRACK_MENU_SET_RINGTONE, itemId);
					break;
				} else {
					requestWriteSettingsPermission(TRACK_MENU_SET_RINGTONE, itemId);
				}
			}
			break;
		case TRACK_MENU_SET_NOTIFICATION:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					saveRingtoneWithPermission(TRACK_MENU_SET_NOTIFICATION, itemId);
					break;
				} else {
					requestWriteSettingsPermission(TRACK_MENU_SET_NOTIFICATION, itemId);
				}
			}
			break;
		case TRACK_MENU_SET_ALARM:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					saveRingtoneWithPermission(TRACK_MENU_SET_ALARM, itemId);
					break;
				} else {
					requestWriteSettingsPermission(TRACK_MENU_SET_ALARM, itemId);
				}
			}
			break;
		case TRACK_MENU_SHARE:
			if (shareAllowed) {
				Intent shareIntent = null;
				int errorResId = 0;
				// A null item or playlist gives an error toast instead of a share chooser.
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						String description = describeTrack(item);
						if (description.length() == 0) {
							description = getString(R.string.listening_to, ShareLink.text(this, swatchColor));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, description);
					} else {
						errorResId = R.string.error_could_not_get_selected_item;
					}
				} else {
					errorResId = R.string.error_no_playlist;
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				} else if (errorResId != 0) {
					Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case TRACK_MENU_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				/* If downloadable, download then play the selected track */
				final AudioItem item = playlist.getItem(itemId);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// A fresh request code keeps this PendingIntent apart from those of other
					// tracks. The cache service plays the track through it when the download
					// completes. Without a bound service the same request goes out as a DOWNLOAD
					// intent with AUTOPLAY.
					final int playIntentId = RequestCodes.next();
					final PendingIntent pendingIntent =
							buildPlayPendingIntent(this, playlist, itemId, item.title, playIntentId);
					if (pendingIntent != null) {
						if (cacheService != null) {
							cacheService.startDownload(item.uri, false, true, pendingIntent);
						} else {
							Intent dlIntent = new Intent("com.dorvarel.quranahmedalajmi.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							dlIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI", item.uri);
							dlIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.AUTOPLAY", true);
							dlIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(dlIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case TRACK_MENU_DOWNLOAD:
			if (playlist != null) {
				/* If downloadable, download the selected track */
				final AudioItem item = playlist.getItem(itemId);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// Download without autoplay, either directly or through a DOWNLOAD intent when
					// the cache service is not bound.
					if (cacheService != null) {
						cacheService.download(item.uri, false);
					} else {
						Intent dlIntent = new Intent("com.dorvarel.quranahmedalajmi.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						dlIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI", item.uri);
						dlIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.AUTOPLAY", false);
						startService(dlIntent);
					}
				}
			}
			break;
		case TRACK_MENU_CANCEL_DOWNLOAD:
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		// Stream and Play share playTrack; the cache status chooses whether it streams or plays a
		// local file.
		case TRACK_MENU_STREAM:
			/* Fall through */
		case TRACK_MENU_PLAY:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case TRACK_MENU_PAUSE: {
			// Pause and Stop act only on the current track of the playlist the service is playing.
			if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 2;
				audioService.setFileCachingEnabled(true);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		}
		case TRACK_MENU_STOP: {
			if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 2;
				audioService.setFileCachingEnabled(true);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		}
		case TRACK_MENU_REWIND: {
			if (audioService != null && playlist != null) {
				boolean processed = false;
				// On the current track the player seeks to 0 and the saved progress is cleared. On
				// any other track only the saved progress is reset, so it starts from 0 when next
				// played.
				if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setFileCachingEnabled(true);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(itemId), 0);
					}
					processed = true;
				} else if (cacheService != null) {
					// Reset the saved position of the cached file
					cacheService.setProgress(playlist.getItemUri(itemId), 0);
					processed = true;
				}
				if (processed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case TRACK_MENU_DELETE_DOWNLOADED: {
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					// Without a bound cache service the delete goes through a DELETE intent; the
					// DELETED broadcast then shows a toast.
					if (cacheService == null) {
						Intent deleteIntent = new Intent("com.dorvarel.quranahmedalajmi.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI", item.uri);
						startService(deleteIntent);
					} else {
						cacheService.deleteCachedFile(item.uri);
					}
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Asks the user to allow modifying system settings.
	 *
	 * @param requestCode id of the request that is used to match request and response
	 * @param itemId index of the selected track
	 */
	private void requestWriteSettingsPermission(int requestCode, final int itemId) {
		// The request is parked so onActivityResult can finish it after the settings screen.
		// Negative or cancel clears it.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Opens the write settings page for this app's package; the result returns
					// with REQUEST_WRITE_SETTINGS_PERMISSION.
					intent.setData(Uri.parse("package:com.dorvarel.quranahmedalajmi"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemId = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		};
		showPermissionDialog(message, cl, ocl);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			// The settings screen's result code is not used; canWriteSettings is checked again,
			// and the parked request runs only when both fields are set.
			if (!canWriteSettings()) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			} else {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					saveRingtoneWithPermission(pendingRequestCode, pendingItemId);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets the selected track as a ringtone, notification or alarm sound once storage permission is granted,
	 * requesting the permission first (with a rationale if needed).
	 *
	 * @param requestCode id of the request that is used to match request and response
	 * @param itemId index of the selected track
	 */
	private void saveRingtoneWithPermission(int requestCode, int itemId) {
		// Parks the request before any dialog or permission prompt, so the asynchronous answers
		// can read it. The storage permission request uses the track menu code as its request
		// code.
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		int permissionCheck =
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean granted = permissionCheck == PackageManager.PERMISSION_GRANTED;
		if (!granted) {
			// Permission is not granted
			boolean shouldShowRationale =
					ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (!shouldShowRationale) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			} else {
				// The user denied the request previously: display a rationale.
				DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast6037.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, cl, ocl);
			}
		} else {
			// Permission granted
			switch (requestCode) {
			case TRACK_MENU_SET_RINGTONE:
				setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				break;

			case TRACK_MENU_SET_NOTIFICATION:
				setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case TRACK_MENU_SET_ALARM:
				setRingtone(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared after a direct set, so a later result cannot reuse the request.
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case TRACK_MENU_SET_RINGTONE: {
			// The position comes from pendingItemId, which is cleared after every result, granted
			// or not.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case TRACK_MENU_SET_NOTIFICATION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case TRACK_MENU_SET_ALARM: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setRingtone(int itemId, int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and telephony for the ringtone type. Each failure shows its own toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						boolean hasTelephony = hasTelephony();
						if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// SetRingtoneService gets the item and the playlist folder, and
							// reports through broadcasts that SetRingtoneReceiver listens for.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dorvarel.quranahmedalajmi.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dorvarel.quranahmedalajmi.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.dorvarel.quranahmedalajmi.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so only a device reporting
		// PHONE_TYPE_NONE is refused a ringtone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getRingtoneLabel(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		default:
			// Only the three RingtoneManager types used by this activity have labels.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private static String getEventName() {
		// Builds "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	private void setTimeText(String timeText) {
		// The time view is looked up lazily and cached, like titleView.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
		case DIALOG_TRACK_INFO: {
			LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView for onPrepareDialog and for reading the
			// scroll offset in onSaveInstanceState. OK and cancel both clear trackInfoShowing, so
			// a recreated activity does not reopen the dialog.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							trackInfoShowing = false;
						}
					})
					.create();
			break;
		}

		case DIALOG_GET_TRACK_INFO: {
			final ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch and removes the dialog, so
					// the next showDialog builds and prepares it again.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			break;
		}

		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
		case DIALOG_TRACK_INFO: {
			// Each section is shown only when its text is non-empty; a missing heading, line or
			// text view is skipped.
			if (trackInfoShowing) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								// Restore the scroll position once laid out
								sv.post(new Runnable() {
									@Override
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		}

		case DIALOG_GET_TRACK_INFO: {
			// The fetch starts here, so it runs each time the progress dialog is shown, including
			// after recreation with a restored pendingTrack.
			final AudioItem track = pendingTrack;
			if (track != null) {
				if (track.type.isLiveStream()) {
					// A live stream is queried only when its uri differs from lastBadHtml;
					// otherwise the dialog opens with empty metadata.
					if (isNewBadHtml(track.uri)) {
						pendingTrack = track;
						MetadataTask.Callback taskCallback = new MetadataTask.Callback() {
							@Override
							public void onMetadataReceived(TrackMetadata metadata) {
								showTrackInfo(track, metadata);
							}
						};
						StreamMetadataTask task = new StreamMetadataTask(taskCallback);
						pendingTask = task;
						task.execute(track.uri);
					} else {
						showTrackInfo(track, TrackMetadata.empty());
					}
				} else {
					pendingTrack = track;
					MetadataTask.Callback taskCallback = new MetadataTask.Callback() {
						@Override
						public void onMetadataReceived(TrackMetadata metadata) {
							showTrackInfo(track, metadata);
						}
					};
					// An asset path is the playlist folder plus "/" plus the uri, or the bare uri
					// when the folder is null or empty. For example, folder "audio" and uri
					// "a.mp3" give "audio/a.mp3". An IOException shows the dialog with empty
					// metadata.
					if (track.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(taskCallback);
						pendingTask = task;
						try {
							String uri = track.uri;
							String assetFolder = playlist.folder;
							String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uri : uri;
							task.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(track, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(taskCallback);
						pendingTask = task;
						task.execute(track.uri);
					}
				}
			} else {
				// With no track to fetch, the dialog is removed in a posted step, after this
				// prepare call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
			}
			break;
		}

		default:
			break;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about any other playlist are ignored.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.dorvarel.quranahmedalajmi.broadcast.STATE_CHANGED".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvarel.quranahmedalajmi.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.dorvarel.quranahmedalajmi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(FormatUtils.formatMillis(seekPos));
				} else {
					hasPlayerControls();
				}
			} else if ("com.dorvarel.quranahmedalajmi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
			} else if ("com.dorvarel.quranahmedalajmi.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.dorvarel.quranahmedalajmi.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.ERROR_MESSAGE");
				if (text != null) {
					setStatusText(text);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when a service exists and it either has no playlist or plays one that
				// isSame as ours. For example, a service playing some other playlist gives false,
				// and that playlist stays.
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist));

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				// The play order is read before the playlist is replaced, so it carries over from
				// the old playlist, the service, or SEQUENTIAL.
				Playlist.PlayMode playOrder = getPlayOrder();

				Playlist savedPlaylist = Podcast6037_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playOrder;
					// Sync first, so the new playlist gets the playing track's index and state
					// before the adapter shows it and the manager saves it.
					syncWithService(playlist);
					setupAdapter();
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isPlaylistAutoPlayEnabled();
					hasPlayerControls();
					isFileCachingEnabled();
					supportInvalidateOptionsMenu();
				}
			} else if ("com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No stored playlist could be loaded, so it is rebuilt from the resources.
				expandPlaylist();
			} else if ("com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist));

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.PlayMode playOrder = getPlayOrder();

				Playlist savedPlaylist = Podcast6037_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playOrder;
					syncWithService(playlist);
					// Unlike LOADED, no save is requested here, because expandPlaylist already
					// asks the manager to save after expanding.
					setupAdapter();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isFileCachingEnabled();
					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
			} else if ("com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to update
			} else if ("com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.dorvarel.quranahmedalajmi.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The STATUS extra must be a LoadStatus constant name, since valueOf throws
					// IllegalArgumentException for any other string. Only ERROR_EXPANDING stops
					// the animation.
					LoadStatus status = LoadStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dorvarel.quranahmedalajmi.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dorvarel.quranahmedalajmi.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isFileCachingEnabled();
			String action = intent.getAction();
			// Any status change redraws the whole list, since one cache entry can change a row's
			// icons.
			if ("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.dorvarel.quranahmedalajmi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileUri = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fileUri);
					}
				}
			} else if ("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUri = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					// The toast appears only when the deleted uri belongs to this playlist.
					if (playlist != null && playlist.indexOfUri(fileUri) != -1) {
						Toast.makeText(Podcast6037.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FILENAME");
				// A cache file reloaded from disk can change every entry, so the sync reruns and
				// the list redraws.
				if (filename != null
						&& (filename.equals(CACHE_FILE)
						|| filename.equals(CACHE_FILE_BACKUP))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to update
			} else if ("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.ERROR_MESSAGE");
				// Error toasts need a non-empty message.
				if (text != null && text.length() > 0) {
					Toast.makeText(Podcast6037.this, text, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		// onCreate looks up R.id.recycler right after super.onCreate, so this layout must contain
		// it.
		setContentView(R.layout.audio_main);
	}

}
