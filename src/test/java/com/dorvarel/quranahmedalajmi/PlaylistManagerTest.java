/*
 * Drives the radio and podcast playlist manager services through their action intents under
 * Robolectric, and checks what they broadcast, the status they report and the playlist they hold.
 * Each test starts a service with startService and blocks on Host.waitFor until the matching
 * broadcast shows up in the recorder. It then reads the static current playlist and status back
 * from the manager class. Expanding needs a template set as the current playlist first, so the
 * expand helper does that before it builds the intent. The last test runs PlaylistExpander
 * directly on a worker thread to exercise cancel and failure without any service.
 */
package com.dorvarel.quranahmedalajmi;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * EXTRA prefixes every intent extra key, and RADIO and PODCAST prefix each manager's actions
     * and broadcasts; for example, RADIO plus "action.EXPAND" names the radio expand action.
     */
    private static final String EXTRA = "com.dorvarel.quranahmedalajmi.PlaylistManager.extra.";
    private static final String RADIO = "com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.";
    private static final String PODCAST = "com.dorvarel.quranahmedalajmi.Podcast6037.PlaylistManager.";

    private android.app.Application context;
    /**
     * Records only the manager broadcasts named in setUp. Tests query it with has and of, and
     * clear its received list before waiting on a broadcast that an earlier step may already have
     * sent.
     */
    private Host.Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        // Host is reset before the context is fetched and the recorder is built, so each test
        // starts from the state Host.reset leaves rather than from an earlier test's files or
        // playlists.
        Host.reset();
        context = Host.app();
        // A broadcast that is not listed here is never recorded, so a waitFor on any other action
        // name would not see it.
        broadcasts = new Host.Broadcasts(RADIO + "broadcast.PLAYLIST_LOADED", RADIO + "broadcast.PLAYLIST_NOT_LOADED",
                RADIO + "broadcast.PLAYLIST_EXPANDED", RADIO + "broadcast.PLAYLIST_SAVED", RADIO + "broadcast.ERROR",
                PODCAST + "broadcast.PLAYLIST_EXPANDED", PODCAST + "broadcast.PLAYLIST_SAVED", PODCAST + "broadcast.ERROR");
    }

    /** What the Radio screen sends to refresh its list. */
    private Intent radioExpandIntent() {
        // The template's name becomes the expanded playlist's id and its activityClassName becomes
        // the playlist's className, as the first test checks. The template must be current before
        // the EXPAND intent is sent.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        template.name = "Radio84264/radio_playlist_2";
        template.activityClassName = "com.dorvarel.quranahmedalajmi.Radio84264";
        Radio84264_PlaylistManager.setCurrentPlaylist(template.build());
        // The four resource array ids give the tracks' files, titles, descriptions and types.
        // SAVE_AFTER_EXPANDING makes the manager also write the named file, which is why tests
        // wait for PLAYLIST_SAVED.
        return new Intent(RADIO + "action.EXPAND", null, context, Radio84264_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio84264_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio84264_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio84264_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio84264_track_types)
                .putExtra(EXTRA + "FILENAME", "Radio84264_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Builds a LOAD intent for either manager. The file name is chosen by whether the prefix
     * contains "Radio", and maxAge goes out as MAX_AGE_MILLISECS, the age past which a saved file
     * is reported STALE.
     */
    private Intent load(String prefix, Class<?> manager, long maxAge) {
        return new Intent(prefix + "action.LOAD", null, context, manager)
                .putExtra(EXTRA + "FILENAME", prefix.contains("Radio") ? "Radio84264_playlist.json" : "Podcast6037_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void radioListIsExpandedSavedAndLoadedBack() throws Exception {
        // The audio service is obtained before expanding so the test can later check, with ==
        // rather than equals, that the service holds the very object the manager expanded.
        AudioService audio = Host.service(AudioService.class);
        Intent expand = radioExpandIntent();
        // The player starts out with the template playlist, so finding the expanded object in it
        // afterwards shows that the manager replaced it.
        audio.setPlaylist(Radio84264_PlaylistManager.getCurrentPlaylist());
        context.startService(expand);
        // PLAYLIST_SAVED is awaited rather than PLAYLIST_EXPANDED because saving follows
        // expanding; once it arrives, both broadcasts and the SAVED status are in place.
        Host.waitFor(() -> broadcasts.has(RADIO + "broadcast.PLAYLIST_SAVED"));

        assertTrue(broadcasts.has(RADIO + "broadcast.PLAYLIST_EXPANDED"));
        assertEquals(LoadStatus.SAVED, Radio84264_PlaylistManager.getStatus(context));
        Playlist expanded = Radio84264_PlaylistManager.getCurrentPlaylist();
        assertEquals("Radio84264/radio_playlist_2", expanded.id);
        // Four items come from the Radio84264 arrays: item 0 is a live stream, and item 1 is a
        // file whose uri is resolved against Host.BASE.
        assertEquals(4, expanded.size());
        assertEquals("Live recitation", expanded.getItem(0).title);
        assertTrue(expanded.getItem(0).type.isLiveStream());
        assertEquals(Host.BASE + "episodes/episode1.wav", expanded.getItem(1).uri);
        assertFalse(expanded.getItem(1).type.isLiveStream());
        assertEquals("The evening recitation, live", expanded.getItem(3).description);
        assertTrue("the player takes the expanded list", audio.getPlaylist() == expanded);
        assertEquals("its screen stays named", "com.dorvarel.quranahmedalajmi.Radio84264", expanded.className);

        // Loading the file just saved, with a max age of 86400000 ms, gives status FRESH and a new
        // Playlist object that isSame as the expanded one and matches it item by item on uri and
        // type.
        context.startService(load(RADIO, Radio84264_PlaylistManager.class, 86400000L));
        Host.waitFor(() -> broadcasts.has(RADIO + "broadcast.PLAYLIST_LOADED"));
        assertEquals(LoadStatus.FRESH, Radio84264_PlaylistManager.getStatus(context));
        Playlist loaded = Radio84264_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded != expanded && loaded.isSame(expanded));
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < loaded.size(); i++) {
            assertEquals(expanded.getItem(i).uri, loaded.getItem(i).uri);
            assertEquals(expanded.getItem(i).type, loaded.getItem(i).type);
        }
        // Once both broadcasts have arrived, neither busy flag is still set.
        assertFalse(Radio84264_PlaylistManager.isLoadingOrExpanding(context));
        assertFalse(Radio84264_PlaylistManager.isSavingOrExpanding(context));
    }

    @Test
    public void podcastFeedBecomesItsEpisodes() throws Exception {
        // The podcast template has no activityClassName. After expansion the list holds three
        // episodes, each carrying the title, description, date, duration and uri read below.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        template.name = "Podcast6037/podcast_playlist_0";
        Podcast6037_PlaylistManager.setCurrentPlaylist(template.build());
        context.startService(new Intent(PODCAST + "action.EXPAND", null, context, Podcast6037_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast6037_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast6037_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast6037_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast6037_track_types)
                .putExtra(EXTRA + "FILENAME", "Podcast6037_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        Host.waitFor(() -> broadcasts.has(PODCAST + "broadcast.PLAYLIST_SAVED"));

        assertTrue(Podcast6037_PlaylistManager.isSaved(context));
        Playlist episodes = Podcast6037_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, episodes.size());
        AudioItem first = episodes.getItem(0);
        assertEquals("Episode 3: Al-Mulk", first.title);
        assertEquals("The third recitation of the series.", first.description);
        assertEquals("Mon, 07 Dec 2026 08:00:00 GMT", first.date);
        // The first episode has a duration of 65 and the third a duration of 90; both are taken
        // from the feed entries.
        assertEquals(65, first.duration);
        assertEquals(Host.BASE + "episodes/episode3.wav", first.uri);
        assertTrue(first.isDownloadable());
        assertEquals(90, episodes.getItem(2).duration);
    }

    @Test
    public void missingAndStaleFilesAreNotLoaded() throws Exception {
        // With no saved file yet, the first load answers PLAYLIST_NOT_LOADED with STATUS
        // NOT_FOUND.
        context.startService(load(RADIO, Radio84264_PlaylistManager.class, 86400000L));
        Host.waitFor(() -> broadcasts.has(RADIO + "broadcast.PLAYLIST_NOT_LOADED"));
        assertEquals("NOT_FOUND", broadcasts.of(RADIO + "broadcast.PLAYLIST_NOT_LOADED").get(0).getStringExtra(EXTRA + "STATUS"));

        // A playlist saved with a timestamp twice the max age in the past is reported STALE. The
        // recorder is cleared first so the earlier NOT_FOUND broadcast is not read as the answer.
        Playlist old = new Playlist.PlaylistExpander("Radio84264/radio_playlist_2", null).build();
        old.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        new Playlist.PlaylistLoader(old).save(context, "Radio84264_playlist.json");
        broadcasts.received.clear();
        context.startService(load(RADIO, Radio84264_PlaylistManager.class, 86400000L));
        Host.waitFor(() -> broadcasts.has(RADIO + "broadcast.PLAYLIST_NOT_LOADED"));
        assertEquals("STALE", broadcasts.of(RADIO + "broadcast.PLAYLIST_NOT_LOADED").get(0).getStringExtra(EXTRA + "STATUS"));

        broadcasts.received.clear();
        // With a max age of 0, the same old file loads and PLAYLIST_LOADED is sent.
        context.startService(load(RADIO, Radio84264_PlaylistManager.class, 0L));
        Host.waitFor(() -> broadcasts.has(RADIO + "broadcast.PLAYLIST_LOADED"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndCancelStopsExpanding() throws Exception {
        // SAVE writes whatever playlist is current. Loading the file back with a bare
        // PlaylistLoader shows that the saved timestamp equals the current playlist's timestamp.
        Playlist current = new Playlist.PlaylistExpander("Radio84264/radio_playlist_2", "Radio").build();
        Radio84264_PlaylistManager.setCurrentPlaylist(current);
        context.startService(new Intent(RADIO + "action.SAVE", null, context, Radio84264_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Radio84264_playlist.json"));
        Host.waitFor(() -> broadcasts.has(RADIO + "broadcast.PLAYLIST_SAVED"));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Radio84264_playlist.json");
        assertEquals(current.timestamp, loader.timestamp);

        // CANCEL is sent before EXPAND. The expansion that follows still ends in an ERROR
        // broadcast with STATUS CANCELLED_EXPANDING, and PLAYLIST_EXPANDED is never sent.
        context.startService(new Intent(RADIO + "action.CANCEL", null, context, Radio84264_PlaylistManager.class));
        context.startService(radioExpandIntent());
        Host.waitFor(() -> broadcasts.has(RADIO + "broadcast.ERROR"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.of(RADIO + "broadcast.ERROR").get(0).getStringExtra(EXTRA + "STATUS"));
        assertFalse(broadcasts.has(RADIO + "broadcast.PLAYLIST_EXPANDED"));
    }

    @Test
    public void anExpansionIsCancelledMidwayAndAFailingFeedGivesNoPlaylist() throws Exception {
        // build runs on a worker thread. The test waits until isRunning is true so that cancel
        // lands mid-build, then joins the thread for at most 5000 ms.
        final Playlist.PlaylistExpander endless = new Playlist.PlaylistExpander("endless", null)
                .addTracks(new String[]{Host.BASE + "live"}, new String[0], new String[0], new String[]{"m3u"});
        // built starts as a non-null Playlist, so the later assertNull proves that build itself
        // returned null after the cancel.
        final Playlist[] built = {new Playlist()};
        Thread worker = new Thread(() -> built[0] = endless.build());
        worker.start();
        Host.waitFor(endless::isRunning);
        endless.cancel();
        worker.join(5000);
        assertTrue(endless.isCancelled());
        assertNull(built[0]);

        // A podcast feed that cannot be fetched also makes build return null. isCancelled stays
        // false here, which is what tells a failure apart from a cancel.
        Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("missing", null)
                .addTracks(new String[]{Host.BASE + "missing.xml"}, new String[0], new String[0], new String[]{"podcast"});
        assertNull(failing.build());
        assertFalse(failing.isCancelled());
    }
}
