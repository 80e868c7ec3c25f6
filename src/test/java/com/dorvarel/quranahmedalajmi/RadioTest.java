/*
 * Runs the Radio84264 screen under Robolectric with the audio service bound, and checks its
 * station list, player buttons, row context menus and options menu. The static helpers list, row
 * and contextItem are shared with PodcastTest. row lays the list out at a fixed size so view
 * holders exist, and contextItem builds a row's context menu and picks an item by its title.
 * Broadcasts recorded from the radio playlist manager tell whether a screen expanded its list from
 * resources or loaded the saved file.
 */
package com.dorvarel.quranahmedalajmi;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    private AudioService audio;
    private Host.Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        audio = Host.bindServices();
        // Only PLAYLIST_LOADED and PLAYLIST_EXPANDED are recorded, because these are the two
        // outcomes the first test tells apart.
        broadcasts = new Host.Broadcasts("com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.broadcast.PLAYLIST_LOADED",
                "com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    }

    private Radio84264 open() throws Exception {
        final Radio84264 radio = Robolectric.buildActivity(Radio84264.class).setup().get();
        // Four rows together with status SAVED mean that both the first expansion and its save
        // have finished.
        Host.waitFor(() -> list(radio).getAdapter() != null && list(radio).getAdapter().getItemCount() == 4
                && Radio84264_PlaylistManager.getStatus(radio) == LoadStatus.SAVED);
        return radio;
    }

    static RecyclerView list(android.app.Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    static View row(android.app.Activity activity, int position) {
        RecyclerView list = list(activity);
        // A RecyclerView creates view holders only once it has been measured and laid out, so the
        // list gets an exact 720 by 1280 size first. Without that,
        // findViewHolderForAdapterPosition gives null and reading itemView fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void opensWithTheStationListAndLoadsItOnRestart() throws Exception {
        Radio84264 radio = open();
        assertEquals("Radio", ((Toolbar) radio.findViewById(R.id.toolbar)).getTitle());
        // The first open expands the list from resources. A second activity then receives
        // PLAYLIST_LOADED and no PLAYLIST_EXPANDED, which is why the recorder is cleared between
        // the two.
        assertTrue(broadcasts.has("com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        assertEquals("Live recitation", ((TextView) row(radio, 0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Off-air station", ((TextView) row(radio, 2).findViewById(R.id.row_title)).getText().toString());

        broadcasts.received.clear();
        Radio84264 again = Robolectric.buildActivity(Radio84264.class).setup().get();
        Host.waitFor(() -> broadcasts.has("com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        Host.waitFor(() -> list(again).getAdapter() != null && list(again).getAdapter().getItemCount() == 4);
        Host.waitFor(() -> Radio84264_PlaylistManager.getStatus(again) == LoadStatus.SAVED);
        assertFalse(broadcasts.has("com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
    }

    @Test
    public void tappingAStationPlaysItAndTheButtonsFollow() throws Exception {
        Radio84264 radio = open();
        // Tapping row 1 plays that station; the pause button then shows in place of play, and the
        // title and time views show the current track.
        row(radio, 1).performClick();
        Host.waitFor(audio::isPlaying);
        assertEquals("Episode one on air", audio.getCurrentItem().title);
        View play = radio.findViewById(R.id.play);
        View pause = radio.findViewById(R.id.pause);
        Host.waitFor(() -> pause.getVisibility() == View.VISIBLE && play.getVisibility() == View.GONE);
        assertEquals("Episode one on air", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) radio.findViewById(R.id.time_current)).getText().toString());

        pause.performClick();
        Host.waitFor(() -> audio.isPaused() && play.getVisibility() == View.VISIBLE);
        // While paused, the current-time view changes its visibility, so after 500 ms of main
        // looper time it differs from before. After stop it is visible again and the title is
        // empty.
        View time = radio.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue("the time blinks while paused", time.getVisibility() != before);

        play.performClick();
        Host.waitFor(audio::isPlaying);
        radio.findViewById(R.id.stop).performClick();
        Host.waitFor(() -> audio.isStopped() && play.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
    }

    /** The row's context menu as the platform builds it, and the item with this title. */
    static MenuItem contextItem(android.app.Activity activity, View row, int titleId) {
        // Returns null when no item has the title, which tests use to assert that an item is
        // absent. Titles are compared as strings against the resource text.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void rowMenuShowsTrackInfoAndShares() throws Exception {
        final Radio84264 radio = open();
        // Track info for row 0 shows the title and description joined by two line separators,
        // followed by the server figures.
        radio.onContextItemSelected(contextItem(radio, row(radio, 0), R.string.audio_context_menu_track_info));
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        String lf = System.getProperty("line.separator");
        assertEquals("Live recitation" + lf + lf + "Surah Al-Kahf", text(info, R.id.title_text));
        // Reads the whole page at Host.BASE + "7.html", strips the tags with the regex and parses
        // the result with TrackMetadata. The expected listener counts are therefore taken from the
        // page rather than written into the test.
        TrackMetadata server = TrackMetadata.parse(new java.util.Scanner(new java.net.URL(Host.BASE + "7.html").openStream())
                .useDelimiter("\\A").next().replaceAll("<[^>]*>", ""));
        String figures = text(info, R.id.shoutcast_text);
        assertTrue(figures, figures.contains(radio.getString(R.string.metadata_current_listeners, server.currentListeners, server.uniqueListeners)));
        // The figures text starts with Online and ends with the bitrate line.
        assertTrue(figures, figures.startsWith("Online") && figures.endsWith("Bitrate: 64 kbps"));
        info.dismiss();

        // Robolectric prepares a managed dialog only when it creates it (Android does so on every
        // show), so the dialog is dropped for the next lookup to build it anew.
        radio.removeDialog(2);
        // For row 2 the dialog shows only the title and hides the server figures view.
        radio.onContextItemSelected(contextItem(radio, row(radio, 2), R.string.audio_context_menu_track_info));
        // Waits for a dialog other than info so the assertions do not read the one just dismissed.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != info && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog offAir = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Off-air station", text(offAir, R.id.title_text));
        assertEquals(View.GONE, offAir.findViewById(R.id.shoutcast_text).getVisibility());

        // Share starts an ACTION_SEND intent whose text is the track title followed by its uri.
        radio.onContextItemSelected(contextItem(radio, row(radio, 0), R.string.audio_context_menu_share));
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Live recitation " + Host.BASE + "live", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuSetsModesStopsRefreshesAndShares() throws Exception {
        final Radio84264 radio = open();
        // Repeat and shuffle choices are applied to the service's playlist, and the play mode is
        // also stored under PLAYLIST_MODE in the AudioActivity preferences.
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals(Playlist.PlayMode.SHUFFLE, audio.getPlaylist().playMode);
        assertEquals("SHUFFLE", radio.getSharedPreferences("com.dorvarel.quranahmedalajmi.AudioActivity", 0).getString("PLAYLIST_MODE", null));

        shadowOf(radio).clickMenuItem(R.id.goto_current_track);
        assertEquals(radio.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // With nothing playing, the share text names only the app; once row 3 plays, it names the
        // playing track and its uri.
        shadowOf(radio).clickMenuItem(R.id.share);
        assertEquals("Listening to " + radio.getString(R.string.app_name),
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        row(radio, 3).performClick();
        Host.waitFor(audio::isPlaying);
        shadowOf(radio).clickMenuItem(R.id.share);
        assertEquals("Listening to Live recitation " + Host.BASE + "live",
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(radio).clickMenuItem(R.id.stop);
        Host.waitFor(audio::isStopped);

        // By the time PLAYLIST_EXPANDED arrives after a refresh the spinner is off, and the
        // refreshed playlist still has SHUFFLE.
        MenuItem refresh = ((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        broadcasts.received.clear();
        shadowOf(radio).clickMenuItem(R.id.refresh);
        assertTrue("spinner on", refresh.isActionViewExpanded());
        Host.waitFor(() -> broadcasts.has("com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        assertFalse("spinner off", refresh.isActionViewExpanded());
        assertEquals("shuffle stays on after a refresh", Playlist.PlayMode.SHUFFLE, audio.getPlaylist().playMode);
    }
}
