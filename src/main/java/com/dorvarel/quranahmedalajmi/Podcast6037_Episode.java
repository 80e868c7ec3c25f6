/*
 * Shows one podcast episode: its title, date, track position in the playlist and description,
 * above a control bar with play and pause buttons, a seek bar and a status line, plus download,
 * cancel, delete, stream, rewind, stop and share actions in an options menu and a context menu.
 * onStart binds AudioService for playback and AudioCacheService for cached files and saved
 * positions, and onStop unbinds them; either reference can be null at any moment, so nearly every
 * method checks it first. Three local broadcast receivers, registered in onStart and removed in
 * onStop, feed playback state, position, download progress and cache status back into the views.
 * The shown episode is trackIndex into playlist, and many checks compare that with the service's
 * playlist and currentTrackIndex to decide whether the player's state belongs to this episode.
 */
package com.dorvarel.quranahmedalajmi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Shows one episode of the podcast playlist with player controls and
 * download / cache actions for the episode.
 */
public class Podcast6037_Episode extends AndromoActivity {

    /**
     * Gates the download, cancel and delete options and the download context entries; nothing in
     * this class changes it.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * navigated to.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Created with the activity, so it posts to the main thread; only the delayed status restore
     * after a DELETED cache broadcast uses it.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the play and pause icons and text color for the time, status, track and date
     * labels; applyAccentColor replaces it, and it keeps its previous value when neither a color
     * nor a toolbar theme is available.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Background taken from the toolbar swatch and copied onto the control bar and episode header.
     */
    private int toolbarColor;
    /**
     * While false, onCreateOptionsMenu removes the share item, so the share case in
     * onOptionsItemSelected cannot be reached from the options menu.
     */
    private boolean shareEnabled = false;
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so it must be set before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Zero-based index of the shown episode, -1 when none; showTrack sets it only after finding an
     * item, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * Can be swapped for the audio service's own instance when both are the same playlist, so
     * current-index and item lookups agree with the player.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The requested flag is set when bindService is called and tells onStart not to bind twice and
     * onStop whether unbindService is due; the connected flag only becomes true inside
     * onServiceConnected.
     */
    private boolean audioServiceConnected, audioBindRequested;
    private boolean cacheServiceConnected, cacheBindRequested;
    /**
     * Read from PodcastPreferences in each onStart; the play button and the play context entry
     * pass it to playTrack, while the stream entry always uses STREAM.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so every update checks for
     * null.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * View references looked up lazily on first use; onStop drops statusText and seekBar so they
     * are looked up again after a restart.
     */
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    private TextView statusText, timeCurrent, timeTotal;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * Flips on each blink tick; starting from false, the first tick hides the time label and the
     * next shows it.
     */
    private boolean blinkVisible;
    /**
     * Position of this podcast's class name in the activity class arrays, found once in onCreate;
     * stays -1 when no entry matches.
     */
    int activityIndex = -1;
    /**
     * Non-null only between onStart and onStop; the null checks in onStart keep each receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Shared instances so updatePlayPauseButtons can switch the listener on the area around the
     * buttons without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Reconciles this screen's playlist with the one held by the audio service once the binding is
     * up.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder carries a reference to the service; if it no longer resolves, the
            // callback stops and audioServiceConnected stays false, so startAndBindService will
            // bind again.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.reference.get();
            if (audioService == null) {
                return;
            }
            audioServiceConnected = true;
            // Set seekbar progress etc based on activity state and audio service state
            updateSeekBar();

            // Three cases when the screen has a playlist: the service has none, the service has
            // the same one, or the service has a different one.
            if (playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with ours; player type 2 is the
                // same value playTrack puts in its PLAY intents and the receiver requires in
                // STATE_CHANGED broadcasts.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSame(svcPlaylist)) {
                    // Service has this same playlist, so use the service's instance
                    // so the track indexes are the same.
                    playlist = svcPlaylist;
                } else {
                    // Service has a different playlist. If it is active, leave it alone.
                    if (!(svcPlaylist.state == AudioService.State.Preparing ||
                            svcPlaylist.state == AudioService.State.Playing ||
                            svcPlaylist.state == AudioService.State.Paused)) {
                        // A different playlist is replaced only when its state is not Preparing,
                        // Playing or Paused, so a podcast still in use elsewhere keeps its place.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The goto item depends on audioService, which was null until now, so the menu is
                // rebuilt through onPrepareOptionsMenu.
                supportInvalidateOptionsMenu();
                // If user had paused this file, make sure that the proper states are set.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.isSameAs(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                // We were not given a playlist. If the audio service is playing a podcast
                // playlist that belongs to this activity class, then use that playlist.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() > 0) {
                    // Adopts the service's playlist only for player type 2 and only when its
                    // className equals this class name or this class name contains its
                    // classNameFragment; the shown track is then the service's current index.
                    if (audioService.getPlayerType() == 2) {
                        String currentActivityName = getClass().getName();
                        if (currentActivityName.equals(svcPlaylist.className) ||
                                currentActivityName.contains(svcPlaylist.classNameFragment)) {
                            playlist = svcPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Called when the service goes away unexpectedly; audioBindRequested stays true, so
            // onStop still calls unbindService.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Once the cache service is bound, selects its cache file and shows this episode's cached
     * status and saved position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.reference.get();
            // The flag is set before the null check, so an empty reference still counts as
            // connected and onStart will not bind again until onStop clears it.
            cacheServiceConnected = true;
            if (cacheService != null) {
                // setCurrentFile runs before mergeAndDelete, and onStart repeats the same pair in
                // the same order when the service is already bound.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast6037_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // When the audio service is on this exact track, the seek bar follows the
                        // player, so only a track that is not playing takes its position from the
                        // cache.
                        updateStatusForFile(item.uri);
                        boolean isCurrentFile = false;
                        if (audioService != null) {
                            Playlist svcPlaylist = audioService.getPlaylist();
                            if (playlist.isSame(svcPlaylist) && audioService.currentTrackIndex == trackIndex) {
                                isCurrentFile = true;
                            }
                        }
                        if (!isCurrentFile) {
                            // Get cached position for this item.
                            updateProgressFromCache(item.uri);
                        }
                    }
                    // Download, cancel and delete visibility all depend on cacheService, which was
                    // null until now.
                    updateMenuItems();
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceConnected = false;
            cacheService = null;
        }
    };

    /**
     * Tick action for the paused-state blink of the current-time label; the tick interval is set
     * inside BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // timeCurrent is only found by setCurrentTimeText, so ticks before the label was first
            // written do nothing.
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player position about once a second and copies it to the seek bar and time label.
     */
    private Runnable seekUpdater = new Runnable() {
        public void run() {
            if (seekBar == null) return;
            if (audioService == null) return;
            // Neither playing nor paused means nothing to show, and the chain ends here.
            if (audioService.isPlaying() == false && audioService.isPaused() == false) return;
            // Only the episode the service is actually on may move the seek bar; another episode
            // of the same playlist keeps its own saved position.
            boolean isMatchingTrack = false;
            if (playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (playlist.isSame(svcPlaylist)) {
                    if (audioService.currentTrackIndex == trackIndex) {
                        isMatchingTrack = true;
                    }
                }
            }
            if (isMatchingTrack) {
                int currentPosition = audioService.getCurrentPosition();
                // A position of 0 or less, as before playback starts, is shown as progress 0 and
                // "0:00".
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(FormatUtils.formatMillis(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }

            // Reposts itself only while playing, so pausing ends the loop after one last update;
            // updateSeekBar starts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekUpdater, 1000L);
            }
        }
    };

    /**
     * @return the activity title for analytics reporting
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Title string resource used for analytics reporting.
        return getString(R.string.Podcast6037_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes "material" as the style argument to the shared parent checker.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch has no background color, so the control bar and header keep their
        // layout colors; the text color is applied either way, and -1 there makes applyAccentColor
        // fall back to the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) ll.setBackgroundColor(toolbarColor);
            ll = (LinearLayout) findViewById(R.id.episode_header);
            if (ll != null) ll.setBackgroundColor(toolbarColor);
        }
        applyAccentColor(textColor);
    }

    /**
     * Fills the episode views for the item at trackIndex and then refreshes status, position,
     * duration, menu and buttons; a missing playlist or item returns before trackIndex changes, so
     * the previous episode stays shown.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        this.trackIndex = trackIndex;
        String title = item.title;
        String description = item.description;
        String dateString = "";
        // No artist is shown for podcast episodes.
        String artist = "";
        String date = item.date;
        // A date that DateParser can read is shown relative to now, abbreviated, such as "3 days
        // ago"; one it cannot read is shown as the raw string, and an empty or null date hides the
        // date label.
        if (date != null && date.length() > 0) {
            Date d = DateParser.parse(date);
            Date now = new Date();
            if (d != null) {
                CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(
                        d.getTime(),
                        now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);

                dateString = relativeDate.toString();
            } else {
                dateString = date;
            }
        }
        TextView view = (TextView) findViewById(R.id.title_text);
        if (view != null) view.setText(title);

        view = (TextView) findViewById(R.id.track_text);
        // trackIndex is zero-based, so index 4 in a 10-item playlist produces the 1-based text in
        // the next comment.
        if (this.trackIndex != -1 &&
                playlist != null) {
            // e.g. "5 of 10"
            String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (view != null) {
                view.setText(trackText);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) view.setVisibility(View.GONE);
        }

        view = (TextView) findViewById(R.id.date_text);
        if (dateString != null && dateString.length() > 0) {
            if (view != null) {
                view.setText(dateString);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) view.setVisibility(View.GONE);
        }

        view = (TextView) findViewById(R.id.description_text);
        if (view != null) {
            // A null description shows the no_description placeholder; an empty one is shown as
            // empty text.
            if (description != null) {
                view.setText(description);
            } else {
                view.setText(getString(R.string.no_description));
            }
        }

        view = (TextView) findViewById(R.id.artist_heading);
        View lineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        // artist is set to the empty string above, so this test is false here and the heading,
        // separator line and artist text are all hidden.
        if (artist.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }
        // Initialize Status text
        updateStatusForFile(item.uri);
        // If we are not downloading this file, hide the download progress bar.
        CacheItem.Status status = getCacheState(item.uri);
        // While the item is downloading the progress bar stays visible, since
        // FileDownloaderReceiver keeps updating it.
        if (status != CacheItem.Status.DOWNLOADING) {
            hideDownloadProgress();
        }
        // Only a saved position above 0 changes the seek bar; with none saved it keeps its current
        // progress.
        updateProgressFromCache(item.uri);
        // Set total track time
        if (item.duration > 0) {
            setTotalTimeText(FormatUtils.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Enable goto current track item only if valid
        updateGotoMenuItem();
        // Update download, cancel and delete menu items
        updateMenuItems();
        // Update button visibility and blinking if necessary
        refreshPlaybackState();
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityNames.getName(this, activityIndex)).append(")");
    }

    // Gets the seek bar assigned to this activity.
    private SeekBar getSeekBar() {
        // Looked up on first use; onStop clears the field so a restarted activity finds the view
        // again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    // Play the current file.
    private void playTrack(PlaybackMode currentMode) {

        // Picks how to play the shown episode: local or asset items play directly, cached remote
        // items play from the cache, uncached ones stream or download according to currentMode.
        if (playlist == null) return;
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }
        // Each play hands the service this playlist, replacing whatever it held, because the PLAY
        // intent addresses the track only by index.
        if (audioService != null) {
            // Initialize playlist, in case it is not set, or changed, in the audio service
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setFileCachingEnabled(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;
        // Local files and assets need neither cache nor network, so currentMode is ignored for
        // them.
        if (item.isLocalFile() || item.isAsset()) {
            // Item is not a remote file. Always use local player.
            Intent audioIntent = new Intent("com.dorvarel.quranahmedalajmi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.PLAYER_TYPE", 2);
            // The seek bar value in milliseconds becomes the start position, so a bar at 45000
            // starts playback 45 seconds in; it is also stored as the item's saved progress.
            int progressToSet = getSeekProgress();
            audioIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.SEEK_TO", progressToSet);
            if (cacheService != null) {
                cacheService.setProgress(item.uri, progressToSet);
            }
            setStatusFromState(CacheItem.Status.PLAYING);
            // Starting before binding keeps the service running after this activity unbinds in
            // onStop.
            startAndBindService(audioIntent);
            return;
        }
        // Live streams fall through every branch below, so nothing happens for them here.
        if (!item.type.isLiveStream() && item.isRemote()) {
            if (cacheService != null) {
                // A cached copy is played whatever the preferred mode is.
                if (cacheService.isAvailable(item.uri)) {
                    // The item is in the cache. Play locally.
                    Intent audioIntent = new Intent("com.dorvarel.quranahmedalajmi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.PLAYER_TYPE", 2);
                    int progressToSet = getSeekProgress();
                    audioIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.SEEK_TO", progressToSet);
                    cacheService.setProgress(item.uri, progressToSet);
                    CacheItem.Status status = CacheItem.Status.PLAYING;
                    if (audioService != null) {
                        // If the service is already streaming this same file, the status says
                        // STREAMING rather than PLAYING.
                        if (isCurrentFile(audioService.getCurrentItem().uri)) {
                            if (audioService.isStreaming()) {
                                status = CacheItem.Status.STREAMING;
                            }
                        }
                    }
                    setStatusFromState(status); // PLAYING or STREAMING
                    startAndBindService(audioIntent);
                    return;
                }
                // Item is not in the cache yet.
                if (currentMode == PlaybackMode.STREAM) {
                    Intent audioIntent = new Intent("com.dorvarel.quranahmedalajmi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.PLAYER_TYPE", 2);
                    int progressToSet = getSeekProgress();
                    audioIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.SEEK_TO", progressToSet);
                    cacheService.setProgress(item.uri, progressToSet);
                    CacheItem.Status status = CacheItem.Status.STREAMING;
                    if (audioService != null) {
                        if (isCurrentFile(audioService.getCurrentItem().uri)) {
                            if (audioService.isPlayingLocalFile()) {
                                status = CacheItem.Status.PLAYING;
                            }
                        }
                    }
                    setStatusFromState(status);
                    startAndBindService(audioIntent);
                    return;
                }
                // Current mode is download.
                if (isDownloadable(item.uri)) {
                    String uri = item.uri;
                    if (uri != null && uri.length() > 0) {
                        // Without external storage the download is not started and the user gets a
                        // toast.
                        if (StorageUtil.isExternalStorageAvailable()) {
                            cacheService.setProgress(item.uri, getSeekProgress());
                            boolean success = cacheService.download(uri, true);
                            if (!success) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            } else {
                // Error if cacheService is null, and item is a remote file
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Show either play or pause icons on the controller bar.
    // Only one icon can be shown at a time for a particular activity!
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Also swaps the click listener on the area around the buttons, so a tap there does
        // whatever the visible button does.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Current seek bar value in milliseconds, or 0 when the bar is absent.
     */
    private int getSeekProgress() {
        int progressToSet = 0;
        if (getSeekBar() != null) {
            progressToSet = seekBar.getProgress();
        }
        return progressToSet;
    }

    // Starts playing the current track in the preferred mode.
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playTrack(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Asks the cache service for the uri's status; QUEUED, DOWNLOADING, DOWNLOADED and PLAYING
     * rule out a new download, any other status allows it, such as NONE, STREAMING or PAUSED, and
     * an unbound service gives false.
     */
    private boolean isDownloadable(String uri) {
        if (cacheService == null) return false;
        CacheItem.Status status = cacheService.getStatus(uri);
        // If it is queued, in progress, downloaded, or played locally (and not streaming)
        // then it cannot be downloaded now.
        if (status == CacheItem.Status.QUEUED ||
                status == CacheItem.Status.DOWNLOADING ||
                status == CacheItem.Status.DOWNLOADED ||
                status == CacheItem.Status.PLAYING) {
            return false;
        }
        return true;
    }

    /**
     * pausePlayback only acts when the service is on this exact episode, so the button does
     * nothing for another track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Brings buttons, seek bar, blink and status into line with the service's current state, with
     * the same mapping as the STATE_CHANGED handler; returns at once while unbound.
     */
    private void refreshPlaybackState() {
        if (audioService == null) return;

        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);

        CacheItem.Status status;
        AudioService.State state = audioService.getState();
        // Playing and Stopped take a stored cache status when there is one, so a file already
        // downloaded shows DOWNLOADED instead of PLAYING or a blank STOPPED line.
        if (state == AudioService.State.Playing) {
            updateSeekBar();
            stopBlink();
            status = CacheItem.Status.PLAYING;
            status = resolveCacheState(getCurrentFile(), status);
        } else if (state == AudioService.State.Paused) {
            startBlink();
            status = CacheItem.Status.PAUSED;
        } else if (state == AudioService.State.Stopped) {
            resetSeekBar();
            stopBlink();
            status = CacheItem.Status.STOPPED;
            status = resolveCacheState(getCurrentFile(), status);
        } else if (state == AudioService.State.Preparing) {
            stopBlink();
            // If a non-local file is used, show Buffering...
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isRemote()) {
                        // Note that cacheService may be null here!
                        boolean isCached = false;
                        if (cacheService != null) {
                            if (cacheService.isAvailable(item.uri)) {
                                isCached = true;
                            }
                        }
                        if (isCached == false) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
            return;
        } else {
            return;
        }
        setStatusFromState(status);
    }

    /**
     * Reset slider position to beginning.
     */
    private void resetSeekBar() {
        // Moves the slider to 0 and the time label to "0:00", as after playback stops.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // Always looks the view up again, then lets the player drive the bar if this episode is
        // the service's current one, otherwise the cache's saved position.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if (audioService == null) return;

        boolean isCurrentTrack = false;
        if (playlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (playlist.isSame(svcPlaylist)) {
                if (audioService.currentTrackIndex == trackIndex) {
                    isCurrentTrack = true;
                }
            }
        }
        // Both the service and this episode must match, and the player must be prepared before
        // getDuration gives a usable maximum.
        if (audioService.isPrepared() && isCurrentTrack) {
            // This is the current track. Maximum is the duration of the current file from the player.
            seekBar.setMax(audioService.getDuration());
            int currentPosition = audioService.getCurrentPosition();
            String time;
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                time = FormatUtils.formatMillis(currentPosition);
            } else {
                seekBar.setProgress(0);
                time = "0:00";
            }
            setCurrentTimeText(time);
            int duration = audioService.getDuration();
            if (duration > 0) {
                time = FormatUtils.formatMillis(duration);
            } else {
                time = "0:00";
            }
            setTotalTimeText(time);
            // Kick off the seek progress updater if this player is playing
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekUpdater, 1000L);
            }
        } else {
            // This is not the current track. Maximum was set in showTrack().
            AudioItem item = null;
            if (playlist != null) item = playlist.getItem(trackIndex);
            if (cacheService != null && item != null) {
                int seekTo = cacheService.getProgress(item.uri);
                String time;
                if (seekTo > 0) {
                    seekBar.setProgress(seekTo);
                    time = FormatUtils.formatMillis(seekTo);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);
            } else {
                // With no cache service or item the slider goes to 0 but the time label keeps its
                // text.
                seekBar.setProgress(0);
            }
        }
        // Set the listener after setting the progress above. Otherwise it invokes the listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count; the service seeks only when it is on this episode, but
                // the dragged position is always saved in the cache, so a later play starts from
                // it through SEEK_TO.
                if (fromUser && audioService != null) {
                    boolean isCurrentTrack = false;
                    if (playlist != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        if (playlist.isSame(svcPlaylist)) {
                            if (audioService.currentTrackIndex == trackIndex) {
                                isCurrentTrack = true;
                            }
                        }
                    }
                    if (isCurrentTrack) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(FormatUtils.formatMillis(progress));
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }
        });
        // The pause button shows only when the service is playing this episode, not just any
        // track.
        boolean isPlaying = audioService.isPlaying() && isCurrentTrack;
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Set the text for the current time in controls.
     */
    private void setCurrentTimeText(String text) {
        // Looked up lazily; the blink timer and stopBlink use the same field.
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        // Looked up lazily like the current-time label.
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    // Blinks the current time, e.g. while paused.
    private void startBlink() {
        // Starts the blink timer; repeated ticks hide and show the time label.
        if (blinkTimer != null) blinkTimer.start();
    }

    private void stopBlink() {
        // Stopping also forces the label visible so it is not left hidden mid-blink; nothing
        // happens until the label has been looked up.
        if (blinkTimer != null) {
            if (timeCurrent != null) {
                blinkTimer.stop();
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    private void applyAccentColor(int color) {
        // -1 asks for the toolbar theme's text color; when no toolbar theme attribute resolves,
        // the previous accentColor stays.
        if (color == -1) {
            // No color given: use the text color of the toolbar theme, if there is one.
            int themeResId = ThemeColors.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeColors.getTextColor(ThemeColors.createThemedContext(this, themeResId));
            }
        } else {
            accentColor = color;
        }
        // Player interface
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(accentColor);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(accentColor);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(accentColor);
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(accentColor);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(accentColor);
    }

    /*
     * @param status existing status from service. Use it if there isn't anything in CacheService.
     */
    private CacheItem.Status resolveCacheState(String fileName, CacheItem.Status status) {
        // A cache status other than NONE wins; with an unbound service or NONE stored, the given
        // status is returned, so PLAYING for a downloaded file becomes DOWNLOADED while a
        // never-cached file stays PLAYING.
        CacheItem.Status cacheStatus = CacheItem.Status.NONE;
        if (cacheService != null) cacheStatus = cacheService.getStatus(fileName);

        if (cacheStatus != CacheItem.Status.NONE) {
            return cacheStatus;
        }
        return status;
    }

    private void startAndBindService(Intent intent) {
        // Binds only when not yet connected; when already connected onServiceConnected will not
        // run again, so the seek bar is refreshed here instead.
        startService(intent);
        if (audioServiceConnected == false) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private void setStatusFromState(CacheItem.Status status) {
        // STOPPED and READY blank the status line; every other status shows its display text.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.Status.STOPPED ||
                    status == CacheItem.Status.READY) {
                statusText.setText("");
            } else {
                String statusString = status.getDisplayText(this);
                statusText.setText(statusString);
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts: state change, position, track change and
     * error; NOW_PLAYING_TEXT_CHANGED is registered but has an empty branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the playback controls when the audio service reports a change.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvarel.quranahmedalajmi.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.STATE");
                int playerType = intent.getIntExtra("com.dorvarel.quranahmedalajmi.extra.PLAYER_TYPE", 0); // 0==none
                AudioItem currentItem = intent.getParcelableExtra("com.dorvarel.quranahmedalajmi.extra.CURRENT_ITEM");
                // Reacts to a state change only for player type 2 when the broadcast item is our
                // playlist's current item and that item is the shown episode; any other player or
                // track resets the controls to idle.
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // State.valueOf needs the extra to hold an exact constant name; a missing or
                    // unknown name throws.
                    AudioService.State playState = AudioService.State.valueOf(state);
                    updatePlayPauseButtons(playState == AudioService.State.Playing);
                    CacheItem.Status status;
                    if (playState == AudioService.State.Playing) {
                        updateSeekBar();
                        stopBlink();
                        status = CacheItem.Status.PLAYING;
                        status = resolveCacheState(getCurrentFile(), status);
                    } else if (playState == AudioService.State.Paused) {
                        startBlink();
                        status = CacheItem.Status.PAUSED;
                    } else if (playState == AudioService.State.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        status = CacheItem.Status.STOPPED;
                        status = resolveCacheState(getCurrentFile(), status);
                    } else if (playState == AudioService.State.Preparing) {
                        stopBlink();
                        // If a non-local file is used, show Buffering...
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote()) {
                                    // Note that cacheService may be null here!
                                    boolean isCached = false;
                                    if (cacheService != null) {
                                        if (cacheService.isAvailable(item.uri)) {
                                            isCached = true;
                                        }
                                    }
                                    if (isCached == false) {
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                        return;
                    } else {
                        return;
                    }
                    setStatusFromState(status);
                    // A track that started playing may change whether the goto item should be
                    // offered.
                    if (playState == AudioService.State.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    // Another episode or player is active, so this screen shows a stopped,
                    // unblinking control bar.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.dorvarel.quranahmedalajmi.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only to the shown file and are also saved in the cache,
                // so the position survives leaving the screen.
                String currentFile = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FILE");
                if (isCurrentFile(currentFile)) {
                    int currentPosition = intent.getIntExtra("com.dorvarel.quranahmedalajmi.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(FormatUtils.formatMillis(currentPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(currentFile, currentPosition);
                    }
                }
            } else if ("com.dorvarel.quranahmedalajmi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.dorvarel.quranahmedalajmi.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track; the same index is skipped, and showTrack
                // ignores an index the playlist has no item for.
                int newTrackIndex = intent.getIntExtra("com.dorvarel.quranahmedalajmi.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.dorvarel.quranahmedalajmi.broadcast.ERROR".equals(action)) {
                // Shows the error status only while bound to the audio service.
                if (audioService != null) {
                    setStatusFromState(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Cache status for a uri, or NONE while the cache service is unbound.
     */
    private CacheItem.Status getCacheState(String uri) {
        if (cacheService != null) {
            return cacheService.getStatus(uri);
        }
        return CacheItem.Status.NONE;
    }

    /**
     * Leaves the status line unchanged while the cache service is unbound.
     */
    private void updateStatusForFile(String uri) {
        if (cacheService != null) {
            CacheItem.Status status = cacheService.getStatus(uri);
            setStatusFromState(status);
        }
    }

    private void setStatusText(String text) {
        // Writes free text such as "buffering" or a download message, bypassing the status
        // mapping.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Uri of the shown item, or an empty string when there is no playlist or item.
     */
    private String getCurrentFile() {
        String currentFileName = "";
        AudioItem item = null;
        if (playlist != null) item = playlist.getItem(trackIndex);
        if (item != null) currentFileName = item.uri;
        return currentFileName;
    }

    /**
     * Rejects null and empty names, so broadcasts without a file never match even when no episode
     * is shown.
     */
    private boolean isCurrentFile(String fileName) {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
    }

    /**
     * Updates the shown episode from AudioCacheService broadcasts; every branch except LOADED acts
     * only when the broadcast uri is the shown episode's.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FILENAME");
                // LOADED counts for either the shared cache file or this podcast's own file, the
                // two names used in the connection setup.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast6037_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download of the shown file has started, so the cancel item may now apply.
                    if (fromUri.equals(getCurrentFile())) {
                        // This is the current track - enable menu item
                        updateMenuItems();
                    }
                }
            } else if ("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.dorvarel.quranahmedalajmi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // This is the current file. Update status, download menu item, and cache progress.
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusFromState(CacheItem.Status.DOWNLOADED);
                        if (fromUri != null && cacheService != null && playlist != null) {
                            // Store the current position from the audio service, if there is one.
                            int audioProgress = -1;
                            if (audioService != null) {
                                audioProgress = audioService.getCurrentPosition();
                            }
                            if (audioProgress != -1) {
                                cacheService.setProgressAndStatus(fromUri, audioProgress, CacheItem.Status.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows a deleted message for the shown file, then restores the normal status
                // after a delay.
                String fromUri = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The deleted file is the current track.
                    setStatusText(context.getString(R.string.status_deleted));
                    // Restore the playback or cache status after a while.
                    if (handler != null) {
                        // The delay is 4 × 1000 + 1000 / 2 = 4500 ms; by then the player or cache
                        // status is shown again and the menu refreshed.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // A playing or paused service sets the status; otherwise, or when
                                // unbound, the cache status of the shown file is used.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusFromState(CacheItem.Status.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusFromState(CacheItem.Status.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            CacheItem.Status status = cacheService.getStatus(getCurrentFile());
                                            setStatusFromState(status);
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        CacheItem.Status status = cacheService.getStatus(getCurrentFile());
                                        setStatusFromState(status);
                                    }
                                }
                                updateMenuItems();
                            }
                        }, DateUtils.SECOND_IN_MILLIS * 4 + (DateUtils.SECOND_IN_MILLIS / 2));
                    }
                    Toast.makeText(Podcast6037_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusFromState(CacheItem.Status.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.ERROR".equals(action)) {
                // This action carries the file under the FILE extra, not FROM_URI like the other
                // cache actions.
                String fromUri = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    CharSequence errorMessage = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.ERROR_MESSAGE");
                    // Use the generic error status if no message is set
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String message = context.getString(R.string.error_message, errorMessage);
                        setStatusText(message);
                    } else {
                        setStatusFromState(CacheItem.Status.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries a Status constant name; like the state change, an unknown
                // name throws in valueOf.
                String fromFile = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FILE");
                if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFile())) {
                    String state = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.STATUS");
                    if (state != null) {
                        CacheItem.Status status = CacheItem.Status.valueOf(state);
                        setStatusFromState(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Offers "go to current track" when bound, a track is shown, the service holds our playlist
     * and the playlist's current index is a different episode; the menu is rebuilt only when
     * visibility actually changes.
     */
    private void updateGotoMenuItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean shown = false;
            if (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack()) {
                shown = true;
            }
            if (visible != shown) {
                gotoTrackItem.setVisible(shown);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets download, cancel and delete visibility from the cache state of the shown file and
     * rebuilds the menu only when something changed; onPrepareOptionsMenu recomputes similar rules
     * on each rebuild.
     */
    private void updateMenuItems() {
        boolean needInvalidate = false;
        // Without a cache service or playlist none of the three actions can work, so all are
        // hidden.
        if (cacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needInvalidate = true;
            }
            if (needInvalidate) {
                supportInvalidateOptionsMenu();
            }
            return;
        }
        String fileName = getCurrentFile();
        // True for a remote item that is not available in the cache
        boolean notCached = false;
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            if (item.isRemote()) {
                if (cacheService.isAvailable(fileName) == false) {
                    notCached = true;
                } else {
                    notCached = false;
                }
            }
        }
        if (downloadItem != null) {
            boolean visible = downloadItem.isVisible();
            boolean shown = false;
            if (notCached && isDownloadable(fileName)) shown = true;
            if (visible != shown) {
                downloadItem.setVisible(shown);
                needInvalidate = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean visible = cancelDownloadItem.isVisible();
            boolean shown = false;
            // Here cancel needs DOWNLOADING, while onPrepareOptionsMenu and the context menu also
            // accept QUEUED.
            if (notCached && isDownloading(fileName)) shown = true;
            if (visible != shown) {
                cancelDownloadItem.setVisible(shown);
                needInvalidate = true;
            }
        }
        if (deleteItem != null) {
            boolean visible = deleteItem.isVisible();
            boolean shown = false;
            // Delete depends only on a cached copy existing, whether the item is remote or not.
            if (cacheService.isAvailable(getCurrentFile())) shown = true;
            if (visible != shown) {
                deleteItem.setVisible(shown);
                needInvalidate = true;
            }
        }
        if (needInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * True only for DOWNLOADING; QUEUED and an unbound service give false.
     */
    private boolean isDownloading(String fileName) {
        if (cacheService == null) return false;
        CacheItem.Status status = cacheService.getStatus(fileName);
        if (status == CacheItem.Status.DOWNLOADING) {
            return true;
        }
        return false;
    }

    /**
     * Pauses only when the service is on this exact episode; the cache status is set to PAUSED
     * before the PAUSE intent goes out.
     */
    private void pausePlayback() {
        boolean isCurrentTrack = false;
        if (audioService != null && playlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (playlist.isSame(svcPlaylist)) {
                if (audioService.currentTrackIndex == trackIndex) {
                    isCurrentTrack = true;
                }
            }
            if (isCurrentTrack) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFile(), CacheItem.Status.PAUSED);
                }
                Intent audioIntent = new Intent("com.dorvarel.quranahmedalajmi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(audioIntent);
            }
        }
    }

    @Override
    public void onStart() {
        // Gets the playlist, shows a track, binds both services and registers the receivers; runs
        // on every return to the screen, after onCreate on the first.
        super.onStart();

        // An existing playlist, possibly the service's own instance, is kept; only a missing one
        // is fetched from the manager.
        if (playlist == null) {
            playlist = Podcast6037_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int trackIndexFromIntent = -1;
            // A track already set, by saved state or an earlier start, wins over the intent's
            // TRACK_INDEX extra.
            if (this.trackIndex != -1) {
                trackIndexFromIntent = this.trackIndex;
                showTrack(trackIndexFromIntent);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndexFromIntent = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndexFromIntent != -1) {
                        showTrack(trackIndexFromIntent);
                    }
                }
            }
        }

        // Preferences are read again on each start, so a mode change in the preferences screen
        // applies on return.
        playerMode = PodcastPreferences.getPlaybackMode(this);
        // Binding with BIND_AUTO_CREATE creates the audio service if needed; it is not started
        // here, so it is only started once playTrack sends a PLAY intent.
        if (audioServiceConnected == false && audioBindRequested == false) {
            audioBindRequested = true;
            Intent audioIntent = new Intent("com.dorvarel.quranahmedalajmi.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.dorvarel.quranahmedalajmi.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and bound; BIND_IMPORTANT raises its priority while this
        // screen is bound.
        if (cacheServiceConnected == false && cacheBindRequested == false) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.dorvarel.quranahmedalajmi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceConnected && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast6037_cache.dat");
        }
        // onStop unregisters each receiver and sets it to null, so each start registers a fresh
        // one.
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
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.dorvarel.quranahmedalajmi.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.dorvarel.quranahmedalajmi.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.dorvarel.quranahmedalajmi.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.dorvarel.quranahmedalajmi.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.dorvarel.quranahmedalajmi.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        // Without a bound audio service this returns early; onServiceConnected calls it again once
        // the binding is up.
        updateSeekBar(); // Update seek bar and position label
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so a recreated activity returns to the same episode.
        outState.putInt("Track", trackIndex);
    }


    @Override
    public void onBackPressed() {
        // Closes this screen directly before the default back handling runs.
        finish();

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must happen before onStart, which registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast6037_activity_title);

        // The music controls are a ViewStub in the layout of this activity.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from episode_controls inflated into the stub; when inflation yields
        // nothing the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // The inflated view keeps the id from episode_controls.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Find music control buttons.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing the play button, the pause button or the area around them opens the
            // menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        // Also provide context menu when user touches empty space around buttons.
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Searches the visible activity classes first, then the hidden ones, and keeps the index
        // in the first array that matches.
        if (activityIndex == -1) {
            // Find the index of the podcast activity in the activity class arrays.
            int[] arrayIds = {R.array.activity_000_classes, R.array.hidden_activity_classes};
            int foundIndex = -1;
            search:
            for (int arrayId : arrayIds) {
                String[] classNames = getResources().getStringArray(arrayId);
                String prefix = getPackageName() + ".";
                for (int i = 0; i < classNames.length; i++) {
                    // An entry matches when the package name, a dot and the entry together equal
                    // the fixed class name, so the arrays hold class names without the package
                    // prefix.
                    if ("com.dorvarel.quranahmedalajmi.Podcast6037".equals(prefix + classNames[i])) {
                        foundIndex = i;
                        break search;
                    }
                }
            }
            activityIndex = foundIndex;
        }

        if (savedInstanceState != null) {
            // The restored index is also honored by onStart, which prefers a set trackIndex over
            // the intent extra.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                // Show the item clicked by the user (from our Intent extra)
                Intent intent = getIntent();
                if (intent != null) {
                    int itemClicked = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast6037_PlaylistManager.getCurrentPlaylist();
                    showTrack(itemClicked);
                }
            }
        }

        // onDelayedAdLoad repeats this call into the same layout.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys on this screen change the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Use the toolbar theme's text color until the toolbar colors are known.
        applyAccentColor(-1);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the goto, download, cancel and delete items so later updates can
        // show or hide them without a full rebuild.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled the share item is forced into the toolbar with its icon; otherwise
        // it is removed.
        if (shareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on every invalidate and recomputes visibility from scratch, so it overrides the
        // incremental updates of updateGotoMenuItem and updateMenuItems.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSame(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean enabled = false;
                // Goto is offered when the service holds our playlist and its current index is a
                // real track other than the shown one.
                if (isPlayingPlaylist) {
                    if (currentTrack != -1 && currentTrack != trackIndex) {
                        enabled = true;
                    }
                }
                gotoTrackItem.setVisible(enabled);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Download actions need downloads enabled, a bound cache service and a playlist; otherwise
        // all three are hidden.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String fileName = getCurrentFile();
            // True for a remote item that is not available in the cache
            boolean notCached = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isRemote()) {
                    if (cacheService.isAvailable(fileName) == false) {
                        notCached = true;
                    } else {
                        notCached = false;
                    }
                }
            }
            if (downloadItem != null) {
                boolean shown = false;
                if (notCached && isDownloadable(fileName)) shown = true;
                downloadItem.setVisible(shown);
            }
            if (cancelDownloadItem != null) {
                boolean shown = false;
                // Cancel is offered for queued downloads too, not only running ones.
                if (notCached && isQueuedOrDownloading(fileName)) shown = true;
                cancelDownloadItem.setVisible(shown);
            }
            if (deleteItem != null) {
                boolean shown = false;
                if (cacheService.isAvailable(getCurrentFile())) {
                    shown = true;
                }
                deleteItem.setVisible(shown);
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle options menu item selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.cancel_download:
                // Cancel, delete and download act on the shown file; delete and download fall back
                // to an intent for AudioCacheService when it is not bound.
                if (cacheService != null) cacheService.cancelDownload(getCurrentFile());
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.dorvarel.quranahmedalajmi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    // false here, where playTrack's download mode passes true.
                    cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.dorvarel.quranahmedalajmi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.dorvarel.quranahmedalajmi.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                int messageId;
                if (playlist != null) {
                    // Jumps to the playlist's current track; when there is none, or no playlist, a
                    // toast explains why.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.rewind:
                // Rewinds the service's current track to 0 and clears the saved progress of the
                // playlist's current item; the shown slider resets only when this episode is the
                // one the service is on.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            cacheService.setProgress(item.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.share:
                // Builds "title (artist, album, date) uri", leaving out missing parts; a title T
                // with only album B and no artist or date gives "T (B) " followed by the uri.
                String descriptionString = "";
                String titleString = getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String trackTitle = item.title;
                        String artist = item.artist;
                        String album = item.album;
                        String date = item.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += artist;
                                if (hasAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if (hasDate) {
                                    // The date is only added when DateParser can read it,
                                    // formatted as a short absolute date rather than the relative
                                    // text shown on screen.
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    trackTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            trackTitle += ")";
                        }
                        trackTitle += " ";
                        trackTitle += item.uri;
                        descriptionString = trackTitle;
                    }
                    // The episode text replaces the activity title
                    titleString = descriptionString;
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The episode text is wrapped in the listening_to string and sent as plain text to
                // any app that accepts ACTION_SEND.
                String shareBody = getString(R.string.listening_to, titleString);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);
                return true;
            case R.id.stop:
                // isPlaylistPlaying only checks that the service holds our playlist, so stop is
                // sent even while paused.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.dorvarel.quranahmedalajmi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * True for QUEUED or DOWNLOADING; false when unbound.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (cacheService == null) return false;
        CacheItem.Status status = cacheService.getStatus(fileName);
        if (status == CacheItem.Status.QUEUED ||
                status == CacheItem.Status.DOWNLOADING) {
            return true;
        }
        return false;
    }

    /**
     * Moves the slider to the saved position only when one above 0 exists, leaving it alone
     * otherwise.
     */
    private void updateProgressFromCache(String uri) {
        if (cacheService != null) {
            int seekTo = cacheService.getProgress(uri);
            if (seekTo > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekTo);
                    setCurrentTimeText(FormatUtils.formatMillis(seekTo));
                }
            }
        }
    }

    /**
     * True whenever the bound service holds a playlist isSame with ours, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is requested before the unbind below clears cacheService.
        AudioCacheService.requestSave(this, cacheService);

        // Unbinds only what was requested, and clears the service references and flags so the next
        // onStart binds again.
        if (audioBindRequested) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        // Leaves the time label visible if it was hidden mid-blink.
        stopBlink();

        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropping these view references makes the next use look them up again.
        statusText = null;
        seekBar = null;
    }

    /**
     * True when the service holds our playlist and is on the shown index, whatever its play state;
     * callers check isPlaying or isPaused themselves.
     */
    private boolean isCurrentTrackPlaying() {
        if (audioService != null && playlist != null) {
            if (playlist.isSame(audioService.getPlaylist())) {
                if (audioService.currentTrackIndex == trackIndex) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike isCurrentTrackPlaying, it consults no service, so it can be true while nothing is
     * playing.
     */
    private boolean isCurrentTrack() {
        // Return true if this track is the current track within our playlist.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The header title is always set; without a cache service or playlist no actions are
        // added.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        // True for a remote item that is not available in the cache
        boolean notCached = false;
        if (item != null) {
            if (item.isRemote()) {
                if (cacheService.isAvailable(getCurrentFile()) == false) {
                    notCached = true;
                }
            }
        }
        // Uncached remote episodes offer download-and-play and download (when allowed), cancel,
        // stream, pause and stop.
        if (notCached) {
            if (downloadsEnabled) {
                if (isDownloadable(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            // Streaming is offered unless the file is already streaming, downloading, downloaded,
            // playing or paused; NONE, QUEUED or CANCELLED, for example, allow it.
            boolean canStream = false;
            String uri = getCurrentFile();
            if (cacheService != null) {
                CacheItem.Status status = cacheService.getStatus(uri);
                canStream = true;
                if (status == CacheItem.Status.STREAMING ||
                        status == CacheItem.Status.DOWNLOADING ||
                        status == CacheItem.Status.DOWNLOADED ||
                        status == CacheItem.Status.PLAYING ||
                        status == CacheItem.Status.PAUSED) {
                    canStream = false;
                }
            }
            if (canStream) {
                addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            if (isCurrentTrackPlaying() == false || audioService.isPlaying() == false) {
                addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            }
        } else {
            // Cached or local episodes offer play unless this episode is the one playing, plus
            // pause and stop for the episode the service is on.
            if (isCurrentTrackPlaying() == false || audioService.isPlaying() == false) {
                addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Rewind appears only when the slider is past 0; the rewind itself acts on the service's
        // current track.
        if (seekBar != null) {
            if (seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }
        }
        // Delete appears whenever a cached copy of the shown file exists, in either branch above.
        if (cacheService.isAvailable(getCurrentFile())) {
            addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds an entry only when no item with that id is in the menu yet, with group 0 and order 0;
     * ids 11 to 19 are handled in onContextItemSelected.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int title) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(0, itemId, 0, title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        AudioItem item;
        switch (menuItem.getItemId()) {
            case 11: {
                if (playlist == null) return true;
                item = playlist.getItem(trackIndex);
                if (item == null) return true;
                // The request code is taken from RequestCodes.next for the pending intent built
                // below.
                int requestCode = RequestCodes.next();
                // Create pending intent for automatically playing after download completes.
                PendingIntent playIntent = Podcast6037.buildPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false, true, playIntent);
                } else {
                    intent = new Intent("com.dorvarel.quranahmedalajmi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.dorvarel.quranahmedalajmi.extra.AUTOPLAY", true);
                    intent.putExtra("com.dorvarel.quranahmedalajmi.extra.AUTOPLAY_INTENT", playIntent);
                    startService(intent);
                }
                break;
            }
            case 12: {
                // download
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                    return true;
                }
                intent = new Intent("com.dorvarel.quranahmedalajmi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.dorvarel.quranahmedalajmi.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            }
            case 13: {
                // cancel
                if (cacheService != null) cacheService.cancelDownload(getCurrentFile());
                return true;
            }
            case 14: {
                // stream
                playTrack(PlaybackMode.STREAM);
                break;
            }
            case 15: {
                // play
                playTrack(playerMode);
                break;
            }
            case 16: {
                // pause
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: {
                // Stop
                if (isPlaylistPlaying()) {
                    Intent audioIntent = new Intent("com.dorvarel.quranahmedalajmi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                return true;
            }
            case 18: {
                // Rewind
                if (isPlaylistPlaying()) {
                    // Same rewind as the options menu: the service's current track goes back to 0
                    // and its saved progress is cleared.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            case 19: {
                // Delete
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                    return true;
                }
                intent = new Intent("com.dorvarel.quranahmedalajmi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI", getCurrentFile());
                startService(intent);
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Only the download-and-play, stream and play cases break out of the switch to reach this
        // point; every other case returns earlier.
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Shows download progress, cancellation and errors for the shown file; DOWNLOADED is
     * registered for this receiver but has no branch here, so the cache receiver handles
     * completion.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvarel.quranahmedalajmi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.dorvarel.quranahmedalajmi.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.dorvarel.quranahmedalajmi.extra.TOTAL_BYTES", 0);
                    // With a known total both sizes go into the status text and the progress bar,
                    // which hides once progress reaches the total; 5 of 10 MB keeps it visible, 10
                    // of 10 MB hides it.
                    if (totalSize > 0) {
                        String messageString = FormatUtils.formatDownloadProgress(context, progress, totalSize,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(messageString);
                        // Both byte counts go through toProgressValue before use, since
                        // ProgressBar takes int values and byte counts are long.
                        int progressInt = FormatUtils.toProgressValue(progress);
                        int totalSizeInt = FormatUtils.toProgressValue(totalSize);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalSizeInt);
                            downloadProgress.setProgress(progressInt);
                            downloadProgress.setVisibility(progressInt < totalSizeInt ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Without a total size only the downloaded byte count is shown and the bar
                        // is left unchanged.
                        String messageString = FormatUtils.formatDownloadedBytes(context, progress,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusText(messageString);
                    }
                    updateMenuItems();
                }
            } else if ("com.dorvarel.quranahmedalajmi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusFromState(CacheItem.Status.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.dorvarel.quranahmedalajmi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        CharSequence errorMessage = intent.getStringExtra("com.dorvarel.quranahmedalajmi.extra.ERROR_MESSAGE");
                        // Use the generic error status if no message is set
                        if (errorMessage != null && errorMessage.length() > 0) {
                            String message = context.getString(R.string.error_message, errorMessage);
                            setStatusText(message);
                        } else {
                            setStatusFromState(CacheItem.Status.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Looked up lazily; the same field is reused by the download progress updates.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout used in onCreate.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The activity is reused with a new intent; setIntent makes later getIntent calls see it,
        // the manager's playlist replaces ours when it has one, and a valid TRACK_INDEX extra
        // switches the shown episode.
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast6037_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) playlist = newPlaylist;
            int itemClicked = intent.getIntExtra("TRACK_INDEX", -1);
            if (itemClicked != -1) {
                showTrack(itemClicked);
            }
        }
    }

}
