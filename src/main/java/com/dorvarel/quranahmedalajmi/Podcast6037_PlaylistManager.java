/*
 * Loads, expands and saves playlists on the IntentService worker and reports every outcome as a
 * local broadcast. onStartCommand sees each intent first on the main thread and acts on
 * ACTION_CANCEL at once by flagging the current loader and expander; onHandleIntent then
 * dispatches load, expand or save one at a time. Each step passes through setStatus, which updates
 * the status field and commits it to preferences, and broadcastError reads that field. Successful
 * loads and expansions replace the static currentPlaylist, which a later expand or save reads.
 * AudioService is told about each new playlist before receivers get the broadcast.
 */
package com.dorvarel.quranahmedalajmi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Podcast6037 screens' playlist manager: Radio84264_PlaylistManager's twin, with its own
 * actions, broadcasts and preferences. Runs on the IntentService worker thread, one intent at a
 * time. The status is persisted in preferences so other components can read it through the static
 * helpers without binding to the service.
 */
public class Podcast6037_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent compares these with equals, so an intent with any other action does nothing.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.action.CANCEL";

	/**
	 * Every outgoing broadcast uses one of these actions plus CATEGORY_DEFAULT and is sent only
	 * through localBroadcastManager, so only this app's receivers see them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra keys serve both directions: FILENAME and the resource ids arrive on incoming
	 * intents, while STATUS and PLAYLIST_ID go out on broadcasts, and FILENAME does both.
	 */
	private static final String EXTRA_FILENAME = "com.dorvarel.quranahmedalajmi.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvarel.quranahmedalajmi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dorvarel.quranahmedalajmi.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dorvarel.quranahmedalajmi.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dorvarel.quranahmedalajmi.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dorvarel.quranahmedalajmi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvarel.quranahmedalajmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvarel.quranahmedalajmi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvarel.quranahmedalajmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status is the only value this class writes to this preferences file, under
	 * PREF_NAME__STATUS.
	 */
	private static final String PREFERENCES_NAME = "com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager";

	private static final String PREFERENCES_PREFIX = "com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.";

	private static final String PREF_NAME__STATUS = "STATUS";

	/**
	 * Static so the playlist outlives each short-lived service instance. Replaced only after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate; every broadcast dereferences it, so nothing may broadcast before
	 * onCreate has run.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Volatile because the worker thread writes these, while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Once set, this stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Changed only through setStatus, which keeps it equal to the stored value, so a broadcast
	 * carries the same status that getStatus returns.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	public Podcast6037_PlaylistManager() {
		super("Podcast6037_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check. Without this extra, the default of one day
	 * applies.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		Intent loadIntent = new Intent (ACTION_LOAD_PLAYLIST, null, context, Podcast6037_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Because this is always 0, loads started from this intent are never rejected as STALE,
		// whatever the file's timestamp.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. Only the
	 * first three change the status here.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
		// Stays null unless the file was read and either passed the age check or had the check
		// turned off.
		Playlist playlist = null;

		// The loader goes into the field before loading so that onStartCommand and onDestroy can
		// mark it cancelled while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file is not counted in the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = now - loader.timestamp;
					// For example, a file stamped 2 h ago with a one-day limit is fresh. A
					// timestamp in the future gives a negative age and also counts as stale.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(LoadStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// AudioService hears about the playlist before the broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// This must come before the IOException catch: FileNotFoundException is a
				// subclass, so swapping the two would report a missing file as ERROR_LOADING.
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static LoadStatus getStatus (ContextWrapper context) {
		// With no stored value the result is UNKNOWN. This reads preferences rather than the
		// instance field, so it works from any component without a running service.
		LoadStatus status = LoadStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_NAME__STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name is no longer an enum
				// constant, so renaming constants breaks values already saved.
				status = LoadStatus.valueOf(prefs.getString(PREF_NAME__STATUS, LoadStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getPreferencesPrefix() {
		return PREFERENCES_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// This swaps the shared playlist without a status change or broadcast, and the next expand
		// or save uses it.
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
	 * the file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(LoadStatus.SAVING);
			// Status is already SAVING, so onDestroy will not cancel this loader mid-write.
			loader = new Playlist.PlaylistLoader (playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is committed before the broadcast, so a receiver that calls isSaved
					// from the broadcast gets true.
					setStatus(LoadStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Call this before broadcastError, which reads the status field into the error extras.
	 */
	private void setStatus (LoadStatus status) {
		// The field is set before the commit, so broadcastError on the worker thread sees the new
		// value even before the stored copy is written.
		this.status = status;
		saveStatus (PREF_NAME__STATUS, status);
	}

	private void broadcastSaved (String filename) {
		Intent saveIntent = new Intent();
		saveIntent.setAction (BROADCAST_PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra (EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(saveIntent);
	}

	private void saveStatus (String prefName, LoadStatus lastStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored, which getStatus turns back into a constant with
				// valueOf.
				editor.putString(prefName, lastStatus.name());
				// commit writes synchronously, so the static getters see the new status at once.
				// It blocks only the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError (String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction (BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS is the only thing that separates the failure kinds, because every failure
		// shares the ERROR action.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		// Null values are left out, so load errors carry only a filename and expand errors carry
		// only a playlist id.
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding (ContextWrapper context) {
		return getStatus (context) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper context) {
		LoadStatus status = getStatus (context);
		// Both states count as busy, so this is true from the moment either handler sets its
		// status until it sets a result.
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSaved (ContextWrapper context) {
		return getStatus (context) == LoadStatus.SAVED;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a local broadcast manager instance
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish even when the service is destroyed.
		if (status != LoadStatus.SAVING) {
			// Only a loader that is still loading or saving is marked; one that has finished is
			// left unchanged.
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		// Cancelling first means the worker sees the flags when its current call checks them.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole load, failures included.
				setStatus(LoadStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				final int defaultMaxAgeDays = 1;
				final long millisecsPerDay = DateUtils.DAY_IN_MILLIS;
				// 1 × DateUtils.DAY_IN_MILLIS gives 86,400,000 ms, the limit used when the intent
				// has no EXTRA_MAX_AGE_MILLISECS.
				final long defaultMaxAgeMillisecs = defaultMaxAgeDays * millisecsPerDay;
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);
				// An empty name is sent out unchanged in EXTRA_FILENAME, while a null name leaves
				// the extra out.
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over any result the loader produced.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
					else if (playlist == null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast (loadedIntent);		// Broadcast that the playlist could not be loaded.
					}
					else {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so receivers calling getCurrentPlaylist get
							// the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							// The id lets receivers match this broadcast to the playlist now
							// returned by getCurrentPlaylist.
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(loadedIntent);        // Broadcast the PlaylistLoader's loaded playlist.
						}
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Handle action expand playlist.
				setStatus(LoadStatus.EXPANDING);
				Playlist playlist = null;
				if (currentPlaylist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
				else {
					// Kept because currentPlaylist is replaced later in this branch.
					String currentPlaylistId = currentPlaylist.id;
					// All four ids are required. A missing extra gives 0, and getStringArray
					// rejects that with Resources.NotFoundException.
					final int res__files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int res__titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int res__descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int res__trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveResult = false;
					// Only an empty name skips saving. A null name still reads the flag and then
					// fails in savePlaylist with ERROR_SAVING.
					if (!"".equals(expandedPlaylistFilename)) {
						saveResult = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// This catches a cancel that arrived before the expander was built. The check
					// after the build catches one that arrives during it, through expander.cancel.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the current id and title and copies the
							// remaining metadata below.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								// A missing or wrong resource id throws
								// Resources.NotFoundException here. Nothing in this method catches
								// it, so status stays EXPANDING and no broadcast is sent.
								String[] files = resources.getStringArray(res__files);
								String[] titles = resources.getStringArray(res__titles);
								String[] descriptions = resources.getStringArray(res__descriptions);
								String[] trackTypes = resources.getStringArray(res__trackTypes);
								expander.artwork = currentPlaylist.artwork;
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;
								expander.activityClassName = currentPlaylist.className;
								// The expander produces a new playlist; currentPlaylist itself is
								// not changed until the success branch below.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (playlist == null) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else {
						setStatus(LoadStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced and before receivers hear about it.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the shared playlist is swapped before the broadcast
							// so receivers read the expanded version.
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(expandedIntent);	// Broadcast the PlaylistLoader's expanded playlist.
						}
						// Runs after the expanded broadcast, so the status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveResult) {
							savePlaylist(playlist, expandedPlaylistFilename);
						}
					}
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Handle action save playlist.
				setStatus(LoadStatus.SAVING);
				// Saves whatever playlist is current. If none has been loaded, the save fails with
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				// A null or empty filename sends the save to ERROR_SAVING without touching any
				// file.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist (playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while another
	 * intent is still being handled on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Only cancel is handled here. Every other action waits for its turn on the worker
			// queue.
			if (ACTION_CANCEL.equals(action)) {
				// Handle cancel.
				cancelled = true;
				// The state is written straight onto the loader, the same way onDestroy does,
				// because only expander has a cancel method here.
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// stopSelf with no start id stops the service even if intents are still queued.
				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

}
