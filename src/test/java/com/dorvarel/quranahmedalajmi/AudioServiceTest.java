/*
 * Drives AudioService through start intents and checks what it reports back, both through its
 * getters and through the local broadcasts it sends. setUp builds a fresh Host, a three-track
 * playlist named "test" and a Broadcasts receiver. It then binds the audio service and hands it
 * that playlist. send starts the service with an action, runs the queued start commands and idles
 * the main looper, so each assertion sees the service after the whole command has been handled.
 * states then reads the STATE_CHANGED broadcasts back in the order they arrived.
 */
package com.dorvarel.quranahmedalajmi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ACTION = "com.dorvarel.quranahmedalajmi.audio.action.";
    private static final String BROADCAST = "com.dorvarel.quranahmedalajmi.broadcast.";
    private static final String EXTRA = "com.dorvarel.quranahmedalajmi.extra.";

    private Context context;
    private Host.Broadcasts broadcasts;
    private AudioService audio;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = Host.app();
        // Registered before any command is sent, so every broadcast from the first PLAY onward is
        // recorded and lists can be indexed by arrival order.
        broadcasts = new Host.Broadcasts(BROADCAST + "STATE_CHANGED", BROADCAST + "TRACK_CHANGED",
                BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "POSITION_CHANGED", BROADCAST + "ERROR");
        String[] files = new String[3];
        for (int i = 0; i < 3; i++) {
            files[i] = Host.BASE + "episodes/episode" + (i + 1) + ".wav";
        }
        // The three URIs differ only in their episode number, so track index i is episode i+1 and
        // carries title "One", "Two" or "Three".
        playlist = new Playlist.PlaylistExpander("test", "Test")
                .addTracks(files, new String[]{"One", "Two", "Three"}, new String[0], new String[]{"file", "file", "file"})
                .build();
        playlist.className = "com.dorvarel.quranahmedalajmi.Podcast6037";
        // bindable must come before setPlaylist so the playlist goes to the same instance that
        // later start intents reach.
        audio = Host.bindable(AudioService.class, ACTION + "START");
        audio.setPlaylist(playlist);
    }

    /**
     * Actions that act on the current track are sent with trackIndex -1. PLAYER_TYPE 2 is expected
     * back unchanged in STATE_CHANGED.
     */
    private void send(String action, int trackIndex) throws Exception {
        context.startService(new Intent(ACTION + action, null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", trackIndex).putExtra(EXTRA + "PLAYER_TYPE", 2));
        Host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts.of(BROADCAST + "STATE_CHANGED")) {
            states.add(intent.getStringExtra(EXTRA + "STATE"));
        }
        return states;
    }

    @Test
    public void playsPausesResumesMovesSeeksAndStops() throws Exception {
        send("PLAY", 1);
        assertTrue(audio.isPlaying());
        assertEquals(AudioService.State.Playing, playlist.state);
        assertEquals("Two", audio.getNowPlayingText());
        assertTrue(audio.hasCurrentTrack() && audio.isStreaming());
        assertEquals(1, audio.currentTrackIndex);
        // Index 1 is the "Playing" broadcast, because the state list asserted below begins
        // Preparing, Playing.
        Intent playing = broadcasts.of(BROADCAST + "STATE_CHANGED").get(1);
        assertEquals(2, playing.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertTrue(playlist.getItem(1).isSameAs((AudioItem) playing.getParcelableExtra(EXTRA + "CURRENT_ITEM")));
        assertNotNull(shadowOf(audio).getLastForegroundNotification().contentIntent);

        send("PAUSE", -1);
        assertTrue(audio.isPaused());
        send("PLAY", 1);
        // A PLAY for the paused index 1 adds only "Playing", with no second "Preparing", so it
        // resumes the track rather than reloading it.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());

        send("NEXT", -1);
        assertEquals("Three", audio.getCurrentItem().title);
        send("PREVIOUS", -1);
        assertEquals(1, audio.currentTrackIndex);
        // One TRACK_CHANGED for each of PLAY, NEXT and PREVIOUS. The PLAY that resumed track 1
        // added none.
        assertEquals(3, broadcasts.of(BROADCAST + "TRACK_CHANGED").size());

        audio.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 is taken because this test expects an earlier POSITION_CHANGED before the seek.
        Intent position = broadcasts.of(BROADCAST + "POSITION_CHANGED").get(1);
        assertEquals(1500, position.getIntExtra(EXTRA + "SEEK_POSITION", 0));
        assertEquals(playlist.getItem(1).uri, position.getStringExtra(EXTRA + "FILE"));

        send("STOP", -1);
        assertTrue(audio.isStopped());
        assertFalse(audio.hasCurrentTrack());
        assertEquals(context.getString(R.string.no_track), audio.getNowPlayingText());
        assertEquals(-1, audio.getCurrentPosition());
    }

    @Test
    public void aFinishedTrackMovesOnAsTheModesSay() throws Exception {
        send("PLAY", 2);
        // Track 2 is the last of three. Idling 3000 + 100 ms lets the 3000 ms track reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 100));
        assertTrue("repeat off stops at the end", audio.isStopped());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, the end of track 2 wraps to index 0: (2 + 1) mod 3.
        send("PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 100));
        assertEquals(0, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());

        playlist.advanceMode = Playlist.AdvanceMode.MANUAL;
        // The advance mode is changed while track 0 plays. When it ends, playback stops and the
        // playlist index stays at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 100));
        assertTrue(audio.isStopped());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aCachedTrackPlaysFromItsFile() throws Exception {
        AudioCacheService cache = Host.bindable(AudioCacheService.class, "com.dorvarel.quranahmedalajmi.AudioCache.action.START");
        cache.setCurrentFile("audio_cache.dat");
        String uri = playlist.getItem(0).uri;
        // waitFor keeps running the looper until the cache reports track 0's URI as available, so
        // the PLAY below finds it.
        cache.download(uri, false);
        Host.waitFor(() -> cache.isAvailable(uri));

        audio.setFileCachingEnabled(true);
        send("PLAY", 0);
        assertTrue(audio.isPlayingLocalFile());
        assertFalse(audio.isStreaming());

        audio.setFileCachingEnabled(false);
        // Playing track 1 first means the later PLAY of track 0 starts that track again, now with
        // caching off, instead of resuming it.
        send("PLAY", 1);
        send("PLAY", 0);
        assertTrue(audio.isStreaming());
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsManagerToLoadIt() throws Exception {
        Playlist saved = new Playlist.PlaylistExpander("Podcast6037/podcast_playlist_0", null)
                .addTracks(new String[]{Host.BASE + "episodes/episode1.wav"}, new String[]{"Saved"}, new String[0], new String[]{"file"})
                .build();
        // The saved playlist's id differs from the bound playlist's id "test", so the PLAY below
        // names a playlist the service does not hold.
        new Playlist.PlaylistLoader(saved).save(context, "Podcast6037_playlist.json");
        Intent load = Podcast6037_PlaylistManager.createLoadIntent(context, "Podcast6037_playlist.json");
        Intent play = new Intent(ACTION + "PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "TITLE", "Saved")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, load, 0));

        // Sent as a PendingIntent, the PLAY only queues a start. waitFor then runs it and any load
        // it triggers until playback begins.
        PendingIntent.getService(context, 8, play, 0).send();
        Host.waitFor(() -> audio.isPlaying());
        assertEquals(saved.id, audio.getPlaylist().id);
        assertEquals("Saved", audio.getNowPlayingText());
        assertEquals("Saved", broadcasts.of(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").get(0).getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
    }

    @Test
    public void unknownTracksAndMediaErrorsAreReported() throws Exception {
        // Index 7 is past the last index 2, so no item exists. The service stays stopped and
        // reports the string resource error.
        send("PLAY", 7);
        assertTrue(audio.isStopped());
        assertEquals(context.getString(R.string.error_could_not_get_selected_item),
                broadcasts.of(BROADCAST + "ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertNull(audio.getCurrentItem().title);

        // The shadow MediaPlayer throws this IOException when given track 0's URI as a data
        // source. Its message becomes the second ERROR broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(0).uri), new java.io.IOException("unreachable"));
        send("PLAY", 0);
        assertTrue(audio.isStopped());
        assertEquals("unreachable", broadcasts.of(BROADCAST + "ERROR").get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
