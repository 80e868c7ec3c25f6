/*
 * Checks Playlist navigation and lookup on a three-track list built by PlaylistExpander, with no
 * service involved. It covers how moveToNext and moveToPrevious treat the ends under each
 * RepeatMode and Trigger, that SHUFFLE never picks the current track again, and that out-of-range
 * indexes give null or are ignored.
 */
package com.dorvarel.quranahmedalajmi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Two file tracks and one live track, with empty title and description arrays, so indexes 0 to
     * 2 are the valid range.
     */
    private static Playlist threeTracks() {
        return new Playlist.PlaylistExpander("three", null)
                .addTracks(new String[]{"http://a/1.mp3", "http://a/2.mp3", "http://a/3.mp3"},
                        new String[0], new String[0], new String[]{"file", "file", "live"})
                .build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist playlist = threeTracks();
        // With no current track, a manual next selects index 0. A previous at index 0 stays there
        // but still returns true.
        assertTrue(playlist.moveToNext(Playlist.Trigger.MANUAL));
        assertEquals("no current track starts at the first", 0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());

        // At the last index under the default repeat mode, an automatic next returns false and
        // keeps index 2. ONE_TRACK makes an automatic next stay on 2 while a manual next still
        // returns false. ALL_TRACKS wraps 2 to 0, and previous wraps 0 back to 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.moveToNext(Playlist.Trigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveToNext(Playlist.Trigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse("the user still moves on", playlist.moveToNext(Playlist.Trigger.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveToNext(Playlist.Trigger.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleNeverRepeatsTheCurrentTrack() {
        Playlist playlist = threeTracks();
        playlist.playMode = Playlist.PlayMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // Fifty automatic moves each land on a valid index that differs from the one before it.
        for (int i = 0; i < 50; i++) {
            int before = playlist.getCurrentIndex();
            assertTrue(playlist.moveToNext(Playlist.Trigger.AUTOMATIC));
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }
    }

    @Test
    public void invalidIndexesGiveNoTrack() {
        Playlist playlist = threeTracks();
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(3));
        assertNull(playlist.getItemUri(3));
        playlist.setCurrentIndex(1);
        // Setting index 5 on a three-track list is ignored, so the current index stays 1.
        playlist.setCurrentIndex(5);
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(playlist.isCurrentIndex(-1));
        assertEquals(2, playlist.indexOfUri("http://a/3.mp3"));
        assertEquals(-1, playlist.indexOfItem(AudioItem.empty()));
        // Two empty playlists are not the same, and the live track at index 2 is not downloadable.
        assertFalse(new Playlist().isSame(new Playlist()));
        assertFalse(playlist.getItem(2).isDownloadable());
    }
}
