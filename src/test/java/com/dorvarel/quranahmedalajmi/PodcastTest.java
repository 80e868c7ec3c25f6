/*
 * Runs the Podcast6037 screen under Robolectric with the audio and cache services bound. It checks
 * the episode list, each row's context menu and the options menu against what AudioService and
 * AudioCacheService report. open builds the activity and waits for three rows and a saved
 * playlist. select finds a row's menu item by its title and passes it to onContextItemSelected.
 * Row views, the list and context menus come from RadioTest's static helpers.
 */
package com.dorvarel.quranahmedalajmi;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

    /**
     * Episode uris as the list orders them: row 0 plays episode 3 and row 1 plays episode 2.
     */
    static final String EPISODE_3 = Host.BASE + "episodes/episode3.wav";
    static final String EPISODE_2 = Host.BASE + "episodes/episode2.wav";

    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Host is reset before the services are bound. bindServices hands back the AudioService,
        // and the cache service is fetched afterwards through Host.service.
        audio = Host.bindServices();
        cache = Host.service(AudioCacheService.class);
    }

    /** The podcast screen as the launcher opens it, once its episodes are listed and saved. */
    static Podcast6037 open() throws Exception {
        // setup runs the activity through its start-up lifecycle. The wait then covers the
        // asynchronous expand and save, so callers always get three rows and a saved playlist.
        final Podcast6037 podcast = Robolectric.buildActivity(Podcast6037.class).setup().get();
        Host.waitFor(() -> RadioTest.list(podcast).getAdapter() != null && RadioTest.list(podcast).getAdapter().getItemCount() == 3
                && Podcast6037_PlaylistManager.isSaved(podcast));
        return podcast;
    }

    /**
     * Reads a text view inside the row at position; RadioTest.row lays the list out first so that
     * the row exists.
     */
    private static String rowText(Podcast6037 podcast, int position, int id) {
        return ((TextView) RadioTest.row(podcast, position).findViewById(id)).getText().toString();
    }

    private static void select(Podcast6037 podcast, int position, int titleId) {
        MenuItem item = RadioTest.contextItem(podcast, RadioTest.row(podcast, position), titleId);
        // Fails with the item's title as the message when the row menu lacks that item, since some
        // items appear only in certain playback or cache states.
        assertNotNull(podcast.getString(titleId), item);
        podcast.onContextItemSelected(item);
    }

    @Test
    public void listsTheFeedsEpisodesWithTheirCacheStatus() throws Exception {
        Podcast6037 podcast = open();
        assertEquals("Podcast", ((Toolbar) podcast.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Episode 3: Al-Mulk", rowText(podcast, 0, R.id.row_title));
        assertEquals("The first recitation of the series.", rowText(podcast, 2, R.id.row_description));
        // An episode not yet cached shows an empty status. After a download through the row menu,
        // the status reads Downloaded once the cache reports the file.
        assertEquals("", rowText(podcast, 1, R.id.row_status));

        select(podcast, 1, R.string.audio_context_menu_download);
        Host.waitFor(() -> cache.isAvailable(EPISODE_2));
        Host.waitFor(() -> rowText(podcast, 1, R.id.row_status).equals("Downloaded"));
    }

    @Test
    public void rowMenuDownloadsAndPlaysThenControlsAndDeletes() throws Exception {
        Podcast6037 podcast = open();
        // Delete is missing before the episode is cached, and Play is missing while the episode
        // plays; the menu offers only actions that fit the current state.
        assertNull(RadioTest.contextItem(podcast, RadioTest.row(podcast, 1), R.string.audio_context_menu_delete));
        select(podcast, 1, R.string.audio_context_menu_download_and_play);
        Host.waitFor(audio::isPlaying);
        assertEquals(EPISODE_2, audio.getCurrentItem().uri);
        assertTrue("plays the downloaded file", audio.isPlayingLocalFile());

        assertNull(RadioTest.contextItem(podcast, RadioTest.row(podcast, 1), R.string.audio_context_menu_play));
        select(podcast, 1, R.string.audio_context_menu_pause);
        Host.waitFor(audio::isPaused);
        select(podcast, 1, R.string.audio_context_menu_play);
        Host.waitFor(audio::isPlaying);
        // The main looper is advanced 1000 ms so that playback moves past the start; after rewind
        // the position is below 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        select(podcast, 1, R.string.audio_context_menu_rewind);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.getCurrentPosition() < 1000);
        select(podcast, 1, R.string.audio_context_menu_stop);
        Host.waitFor(audio::isStopped);

        // Deleting the cached file is confirmed two ways: the cache no longer has it, and the
        // downloaded_file_deleted toast is shown.
        select(podcast, 1, R.string.audio_context_menu_delete);
        Host.waitFor(() -> !cache.isAvailable(EPISODE_2));
        Host.waitFor(() -> podcast.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rowMenuStreamsCancelsAndATapOpensTheEpisode() throws Exception {
        Podcast6037 podcast = open();
        select(podcast, 2, R.string.audio_context_menu_stream);
        Host.waitFor(audio::isPlaying);
        assertTrue(audio.isStreaming());

        select(podcast, 0, R.string.audio_context_menu_download);
        // Cancel download is offered only while downloading, so the test waits for DOWNLOADING
        // first. Afterwards the status is CANCELLED and the file is not available.
        Host.waitFor(() -> cache.getStatus(EPISODE_3) == CacheItem.Status.DOWNLOADING);
        select(podcast, 0, R.string.audio_context_menu_cancel_download);
        Host.waitFor(() -> cache.getStatus(EPISODE_3) == CacheItem.Status.CANCELLED);
        assertFalse(cache.isAvailable(EPISODE_3));

        // Tapping a row opens Podcast6037_Episode with the row position as TRACK_INDEX.
        RadioTest.row(podcast, 0).performClick();
        Intent episode = shadowOf(podcast).getNextStartedActivity();
        assertEquals(Podcast6037_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void optionsMenuShowsTheCurrentTrackSetsRepeatRefreshesAndStops() throws Exception {
        Podcast6037 podcast = open();
        // With nothing playing, goto_current_track only shows the no_current_track toast. Once row
        // 2 is streaming, the same item opens the episode screen with TRACK_INDEX 2.
        shadowOf(podcast).clickMenuItem(R.id.goto_current_track);
        assertEquals(podcast.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(podcast).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(podcast).getNextStartedActivity().getComponent().getClassName());

        select(podcast, 2, R.string.audio_context_menu_stream);
        Host.waitFor(audio::isPlaying);
        shadowOf(podcast).clickMenuItem(R.id.goto_current_track);
        assertEquals(2, shadowOf(podcast).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        shadowOf(podcast).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        shadowOf(podcast).clickMenuItem(R.id.stop);
        Host.waitFor(audio::isStopped);

        // The refresh item's action view acts as the spinner: it is expanded as soon as refresh is
        // clicked and collapses when the manager finishes, leaving the status SAVED.
        MenuItem refresh = ((Toolbar) podcast.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(podcast).clickMenuItem(R.id.refresh);
        assertTrue("spinner on", refresh.isActionViewExpanded());
        Host.waitFor(() -> !refresh.isActionViewExpanded());
        assertEquals(LoadStatus.SAVED, Podcast6037_PlaylistManager.getStatus(podcast));
    }
}
