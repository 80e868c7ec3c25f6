/*
 * Exercises the episode screen from the user's side, with the audio and cache services bound
 * through Host. openEpisode reaches the screen the way a tap does: it clicks a row on the podcast
 * screen and builds the activity from the intent that click started. The first test checks the
 * details shown, then streams, seeks, pauses and stops. The second switches the playback
 * preference to DOWNLOAD and follows a download through play, delete, a cancelled download and the
 * preferences entry. Waits go through Host.waitFor, because playback and downloads finish only
 * after later looper turns.
 */
package com.dorvarel.quranahmedalajmi;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {

    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Any code that checks external storage sees it as mounted, so download and cache paths do
        // not bail out.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = Host.bindServices();
        cache = Host.service(AudioCacheService.class);
    }

    /** The episode screen as a tap on the podcast screen's row opens it. */
    private static Podcast6037_Episode openEpisode(int position) throws Exception {
        Podcast6037 podcast = PodcastTest.open();
        RadioTest.row(podcast, position).performClick();
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        Podcast6037_Episode episode = Robolectric.buildActivity(Podcast6037_Episode.class, intent).setup().get();
        // Idling lets the screen finish work posted during setup, such as binding to the services,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return episode;
    }

    private static String text(Podcast6037_Episode episode, int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private static MenuItem option(Podcast6037_Episode episode, int id) {
        return ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void showsTheEpisodeAndStreamsPausesAndSeeks() throws Exception {
        Podcast6037_Episode episode = openEpisode(1);
        assertEquals("Episode 2: Ya-Sin", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        // The expected date is built with the same DateUtils call and flags, so the check does not
        // depend on the current time.
        assertEquals(DateUtils.getRelativeTimeSpanString(DateParser.parse("Mon, 30 Nov 2026 08:00:00 GMT").getTime(),
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(),
                text(episode, R.id.date_text));
        assertEquals("The second recitation of the series.", text(episode, R.id.description_text));
        assertEquals("0:42", text(episode, R.id.time_total));

        episode.findViewById(R.id.play).performClick();
        // The click only queues a start intent, and waitFor runs it until the service is playing.
        Host.waitFor(audio::isPlaying);
        assertTrue(audio.isStreaming());
        assertEquals(PodcastTest.EPISODE_2, audio.getCurrentItem().uri);
        // The pause control becomes visible only after the screen receives the service's state
        // change, so this needs its own wait.
        Host.waitFor(() -> episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals("Playing", text(episode, R.id.status_text));

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // fromUser true makes the listener treat the change as a user drag. The 1500 ms target
        // then shows up both in the player position and in the progress the cache records for the
        // episode.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.getCurrentPosition() >= 1500);
        assertEquals(1500, cache.getProgress(PodcastTest.EPISODE_2));

        episode.findViewById(R.id.pause).performClick();
        Host.waitFor(() -> audio.isPaused() && episode.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals("Paused", text(episode, R.id.status_text));

        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        // The context menu is built from the play control after the pause, so the items checked
        // reflect the paused state and a seek bar past 0.
        episode.findViewById(R.id.play).createContextMenu(menu);
        assertNotNull(menu.findItem(11));
        assertNull("no streaming while paused", menu.findItem(14));
        assertNotNull("the bar is past the start", menu.findItem(18));
        // Choosing item 17 is expected to stop playback.
        episode.onContextItemSelected(menu.findItem(17));
        Host.waitFor(audio::isStopped);
    }

    @Test
    public void downloadModeDownloadsWithProgressThenPlaysDeletesAndCancels() throws Exception {
        PreferenceActivity preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ((ListPreference) preferences.findPreference("playback_mode")).setValue("DOWNLOAD");
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getPlaybackMode(preferences));

        Podcast6037_Episode episode = openEpisode(0);
        final View progress = episode.findViewById(R.id.download_progress);
        episode.findViewById(R.id.play).performClick();
        Host.waitFor(() -> progress.getVisibility() == View.VISIBLE);
        // The status shows a byte count while the download runs, matched loosely because the sizes
        // depend on the server's response.
        Host.waitFor(() -> text(episode, R.id.status_text).matches("Downloading .* of .*"));
        // Availability in the cache comes before the screen's "Downloaded" status, so the two are
        // awaited in that order.
        Host.waitFor(() -> cache.isAvailable(PodcastTest.EPISODE_3));
        Host.waitFor(() -> "Downloaded".equals(text(episode, R.id.status_text)));
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue("delete is offered for the download", option(episode, R.id.delete).isVisible());
        assertFalse(option(episode, R.id.download).isVisible());

        episode.findViewById(R.id.play).performClick();
        Host.waitFor(audio::isPlaying);
        // In DOWNLOAD mode, the second tap plays the cached file instead of streaming.
        assertTrue(audio.isPlayingLocalFile());
        shadowOf(episode).clickMenuItem(R.id.stop);
        Host.waitFor(audio::isStopped);

        shadowOf(episode).clickMenuItem(R.id.delete);
        Host.waitFor(() -> "Deleted".equals(text(episode, R.id.status_text)));
        assertFalse(cache.isAvailable(PodcastTest.EPISODE_3));

        shadowOf(episode).clickMenuItem(R.id.download);
        // Cancelling is only offered while the new download is in progress, so the test waits for
        // the option before clicking it.
        Host.waitFor(() -> option(episode, R.id.cancel_download).isVisible());
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        Host.waitFor(() -> "Cancelled".equals(text(episode, R.id.status_text)));
        assertFalse(cache.isAvailable(PodcastTest.EPISODE_3));

        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }
}
