package com.dorvarel.quranahmedalajmi;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
        broadcasts = new Host.Broadcasts("com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.broadcast.PLAYLIST_LOADED",
                "com.dorvarel.quranahmedalajmi.Radio84264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        for (String uri : new String[]{"live", "episodes/episode1.wav"}) {
            AudioServiceTest.registerMedia(Host.BASE + uri);
        }
    }

    private Radio84264 open() throws Exception {
        final Radio84264 radio = Robolectric.buildActivity(Radio84264.class).setup().get();
        Host.waitFor(() -> list(radio).getAdapter() != null && list(radio).getAdapter().getItemCount() == 4
                && Radio84264_PlaylistManager.getStatus(radio) == LoadStatus.SAVED);
        return radio;
    }

    static RecyclerView list(android.app.Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    static View row(android.app.Activity activity, int position) {
        RecyclerView list = list(activity);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void opensWithTheStationListAndLoadsItOnRestart() throws Exception {
        Radio84264 radio = open();
        assertEquals("Radio", ((Toolbar) radio.findViewById(R.id.toolbar)).getTitle());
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
}
