/*
 * Plays one playlist at a time through a single MediaPlayer, driven by start intents and by calls
 * from bound screens. A PLAY for a playlist the service does not hold is parked while the
 * PendingIntent in the intent makes the playlist's manager load it. The manager then calls
 * onPlaylistLoaded, which finishes the play on the main thread. Each track is prepared
 * asynchronously from an asset, a cached file or its uri. Every change of state, track, text,
 * position or error goes out as a local broadcast. The static instance links the managers' static
 * calls to the running service.
 */
package com.dorvarel.quranahmedalajmi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens send it PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS start intents while bound to it, and it reports every change in local
 * broadcasts. While playing it shows a notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from setDataSource until onPrepared. Only Playing and Paused have a usable
     * player, which is what isPrepared checks.
     */
    public enum State {Preparing, Playing, Paused, Stopped}

    /**
     * Start actions, broadcast actions and extra names are these prefixes plus a word, e.g.
     * BROADCAST + "ERROR".
     */
    private static final String ACTION = "com.dorvarel.quranahmedalajmi.audio.action.";
    private static final String BROADCAST = "com.dorvarel.quranahmedalajmi.broadcast.";
    private static final String EXTRA = "com.dorvarel.quranahmedalajmi.extra.";
    private static final String CHANNEL = "audio_player";
    /**
     * Distinct from the cache services' 2 and 3, so the notifications do not replace one another.
     */
    private static final int NOTIFICATION_ID = 4;
    /** The cache file the screens make current in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running instance, for the playlist managers' static calls. */
    private static AudioService instance;

    /**
     * Changed only by a PLAY intent's PLAYER_TYPE extra, and echoed in every STATE_CHANGED
     * broadcast.
     */
    public int playerType;
    /**
     * Index of the track loaded into player, -1 before the first play. It is kept apart from the
     * playlist's current index, which NEXT, PREVIOUS and setPlaylist move first.
     */
    public int currentTrackIndex = -1;

    /**
     * Main-looper handler that moves the managers' worker-thread callbacks onto the thread that
     * uses the player and these fields.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * AudioItem.empty() marks "no track" and is compared by reference in hasCurrentTrack.
     */
    private AudioItem currentItem = AudioItem.empty();
    private State state = State.Stopped;
    /**
     * True when the current track plays from its remote uri because no cached file was used.
     */
    private boolean streaming;
    private boolean autoPlay;
    private boolean fileCaching = true;
    /**
     * Start position in milliseconds for the track being prepared, applied in onPrepared.
     */
    private int seekOnPrepare;
    /** A PLAY whose playlist is being loaded: its id, track index and start position. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private int pendingSeek;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static callbacks reach the service through this field.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26. On older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind, built around this service, so screens can call its public
        // methods.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so a newer instance created meanwhile is not lost.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // The type changes only when the extra is present, so a PLAY without it keeps the
            // previous type.
            if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
                playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            }
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A PLAY with no PLAYLIST_ID, or with the id already held, plays straight away from
            // the current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // This playlist is not here: have its manager load it, and play once it is.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingSeek = seekTo;
                String title = intent.getStringExtra(EXTRA + "TITLE");
                if (title != null) {
                    // Sent at once, so screens can show the title while the playlist loads.
                    broadcastNowPlayingText(title);
                }
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                // Without a load intent, the play stays pending until a manager calls
                // onPlaylistLoaded with that id.
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load clears the pending id, so a later onPlaylistLoaded for
                        // it is ignored.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index, seekTo);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // When moveToNext or moveToPrevious returns false, nothing changes here.
            if (playlist != null && playlist.moveToNext(Playlist.Trigger.MANUAL)) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex(), 0);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Hands a loaded playlist to the play waiting for it. Called on the manager's worker thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The instance is read once, so later changes to the static field do not affect this call.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the playlist the latest PLAY is waiting for is taken. A load for an
                    // older request that arrives late is dropped, because pendingPlaylistId has
                    // moved on.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        // Example: a PLAY for id A with track 3 and seek 5000 parks (A, 3, 5000).
                        // When A arrives, it becomes the playlist and play(3, 5000) runs.
                        service.play(service.pendingIndex, service.pendingSeek);
                    }
                }
            });
        }
    }

    /**
     * Puts a newly expanded playlist, on the track being played, in place of the one with its id
     * that the service holds. Called on the manager's worker thread.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a playlist matching the one held replaces it. Its current index is
                    // first pointed at currentItem, so the playing track stays current.
                    if (expanded.isSame(service.playlist)) {
                        expanded.setCurrentIndex(expanded.indexOfItem(service.currentItem));
                        service.setPlaylist(expanded);
                    }
                }
            });
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public int getPlayerType() {
        return playerType;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // currentTrackIndex follows the new playlist's current index. That is why
        // onPlaylistExpanded points that index at the playing item before calling here.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.state = state;
            currentTrackIndex = playlist.getCurrentIndex();
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /**
     * The current track comes over the network rather than from a file.
     */
    public boolean isStreaming() {
        // False once stopped, whatever the last track was.
        return state != State.Stopped && streaming;
    }

    public boolean isPlayingLocalFile() {
        return state == State.Playing && !streaming;
    }

    public boolean hasCurrentTrack() {
        return state != State.Stopped && currentItem != AudioItem.empty();
    }

    public String getNowPlayingText() {
        if (!hasCurrentTrack()) {
            return getString(R.string.no_track);
        }
        // Falls back to the uri when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * In milliseconds; -1 when nothing is prepared.
     */
    public int getCurrentPosition() {
        // The player is queried only in Playing or Paused. Otherwise the result is -1 here and 0
        // for the duration.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // Broadcasts the requested position without waiting for the seek to finish.
            broadcastPosition(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, not kept for the next one.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * With caching on, a remote track that AudioCacheService holds plays from its file.
     */
    public void setFileCachingEnabled(boolean enabled) {
        fileCaching = enabled;
    }

    /**
     * Index -1 means the playlist's current track, or the first when there is none. A paused or
     * playing current track goes on from where it is.
     */
    private void play(int index, int seekTo) {
        // Reports an error instead of playing when there is no playlist or it is empty.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) {
            // Example: -1 with the playlist's current index at -1 gives 0, the first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The playlist's current index moves before any player work, and stays moved even if
        // preparing then fails.
        playlist.setCurrentIndex(index);
        // Resume case: a prepared player on the same index and uri is started again rather than
        // rebuilt. A seek is applied only when positive, so 0 keeps the paused position.
        if (isPrepared() && index == currentTrackIndex && item.isSameAs(currentItem)) {
            if (seekTo > 0) {
                seekTo(seekTo);
            }
            start();
            return;
        }
        // Every other case releases the old player first, so only one MediaPlayer exists at a
        // time.
        releasePlayer();
        currentTrackIndex = index;
        currentItem = item;
        // The seek waits for onPrepared, since the new player is not yet prepared.
        seekOnPrepare = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cached = cachedPath(item);
            // True only for a remote track with no usable cached file.
            streaming = cached == null && item.isRemote();
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets are opened inside the playlist's folder when it has one. MediaPlayer
                // allows the descriptor to be closed as soon as setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(cached != null ? cached : item.uri);
            }
            // State moves to Preparing and TRACK_CHANGED is sent before prepareAsync, so screens
            // learn of the new track before onPrepared or onError.
            setState(State.Preparing);
            broadcastTrackChanged();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(State.Stopped);
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private String cachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // A cached file is used only when caching is on, the audio_cache.dat map is registered,
        // the item is remote and its download is flagged finished.
        if (fileCaching && cache != null && item.isRemote() && cache.isAvailable(item.uri)) {
            String path = cache.getFilePath(item.uri);
            // The file must also still exist; otherwise the track plays from its uri.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void start() {
        // Called only from onPrepared and the resume case, both of which have a prepared player.
        player.start();
        setState(State.Playing);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL)
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true);
        // className is the playlist's screen. When it is empty, tapping the notification opens
        // nothing.
        if (playlist.className.length() > 0) {
            Intent open = new Intent().setClassName(this, playlist.className).putExtra("fromNotification", true);
            notification.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        // Calling startForeground on every start replaces the notification, so it shows the
        // current title.
        startForeground(NOTIFICATION_ID, notification.build());
    }

    private void pause() {
        // Only a playing track pauses; in any other state the call does nothing.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            broadcastPosition(player.getCurrentPosition());
            // Leaves the foreground but keeps the notification shown.
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        // Stopping twice sends the state and text broadcasts only once.
        if (state != State.Stopped) {
            setState(State.Stopped);
            // After the state change hasCurrentTrack is false, so the text sent is the no_track
            // string.
            broadcastNowPlayingText(getNowPlayingText());
        }
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The seek comes before start, so playback begins at the requested point.
        if (seekOnPrepare > 0) {
            mediaPlayer.seekTo(seekOnPrepare);
        }
        start();
        broadcastNowPlayingText(getNowPlayingText());
    }

    /**
     * With automatic advance the next track follows as the modes say; else playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advanceMode == Playlist.AdvanceMode.AUTOMATIC
                && playlist.moveToNext(Playlist.Trigger.AUTOMATIC)) {
            int next = playlist.getCurrentIndex();
            // When the next index is the one just finished, as when a track repeats, clearing
            // currentItem keeps play off the resume path, so it prepares the track again.
            if (next == currentTrackIndex) {
                currentItem = AudioItem.empty();
            }
            play(next, 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        releasePlayer();
        setState(State.Stopped);
        broadcastError(getString(R.string.error_message, what + "/" + extra));
        stopForeground(true);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the service's state, so code holding the playlist can read it.
            playlist.state = newState;
        }
        Intent bcast = broadcast("STATE_CHANGED");
        bcast.putExtra(EXTRA + "STATE", newState.name());
        bcast.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // The current item travels parcelled in the broadcast; after a stop it is still the last
        // track.
        bcast.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        broadcastManager.sendBroadcast(bcast);
    }

    private void broadcastTrackChanged() {
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", currentTrackIndex));
    }

    private void broadcastNowPlayingText(String text) {
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    private void broadcastPosition(int position) {
        broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position)
                .putExtra(EXTRA + "FILE", currentItem.uri));
    }

    private void broadcastError(String message) {
        broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private static Intent broadcast(String event) {
        // Every broadcast carries CATEGORY_DEFAULT, matching receivers whose filters list it.
        return new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
