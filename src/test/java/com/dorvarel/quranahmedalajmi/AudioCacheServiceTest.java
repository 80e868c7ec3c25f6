/*
 * Robolectric tests that drive AudioCacheService both by start intents and through a bound
 * instance. They check results through the local broadcasts that Host.Broadcasts records and by
 * calling the service directly. Host.waitFor blocks until a condition holds, which lets the tests
 * wait on work the service does in the background. The cases cover the status sequence of a
 * download, autoplay after a download, reuse of a cached file, cancel, delete (also after the
 * service is destroyed), HTTP and content-type errors, and saving a cache file and merging it into
 * another instance.
 */
package com.dorvarel.quranahmedalajmi;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the service's actions and broadcasts.
     */
    private static final String CACHE = "com.dorvarel.quranahmedalajmi.AudioCache.";
    private static final String EXTRA = "com.dorvarel.quranahmedalajmi.extra.";
    /**
     * The downloaded bytes are compared with stubs/files/episodes/episode1.wav, so the file served
     * at this address must match it.
     */
    private static final String EPISODE = Host.BASE + "episodes/episode1.wav";

    private Context context;
    private Host.Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        context = Host.app();
        // Only these seven actions are recorded, so has and of see nothing else.
        broadcasts = new Host.Broadcasts(CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR",
                CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED");
    }

    /**
     * Keeps, in arrival order, the statuses broadcast for one key, ignoring those of other files.
     */
    private List<String> statusesOf(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts.of(CACHE + "broadcast.STATUS_CHANGE")) {
            if (key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private AudioCacheService downloadThroughStartIntent(String uri) throws Exception {
        context.startService(new Intent(CACHE + "action.DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        // Waits for either outcome, so the error test returns as soon as the ERROR broadcast
        // arrives.
        Host.waitFor(() -> broadcasts.has(CACHE + "broadcast.DOWNLOADED") || broadcasts.has(CACHE + "broadcast.ERROR"));
        // Returns the running instance, so tests can call its methods directly.
        return Host.service(AudioCacheService.class);
    }

    @Test
    public void downloadStartIntentPutsTheFileInTheCache() throws Exception {
        AudioCacheService cache = downloadThroughStartIntent(EPISODE);

        // The exact order of statuses a successful download goes through.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(EPISODE));
        assertEquals(EPISODE, broadcasts.of(CACHE + "broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(cache.isAvailable(EPISODE));
        File file = new File(cache.getFilePath(EPISODE));
        // The file sits directly in the cache directory, with no subfolder.
        assertEquals(new File(cache.getDirectory()), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/episodes/episode1.wav")), Files.readAllBytes(file.toPath()));

        cache.setProgress(EPISODE, 1234);
        assertEquals(1234, cache.getProgress(EPISODE));
        // A key with no stored progress gives -1.
        assertEquals(-1, cache.getProgress(Host.BASE + "episodes/episode2.wav"));

        cache.setCurrentFile("audio_cache.dat");
        // Switching to a cache file keeps the entries already known.
        assertTrue("a download made before a cache file is chosen is kept", cache.isAvailable(EPISODE));
    }

    @Test
    public void boundServicePlaysAfterDownloadAndReusesTheCachedFile() throws Exception {
        AudioCacheService cache = Host.bindable(AudioCacheService.class, CACHE + "action.START");
        Intent play = new Intent().setClassName(context, "com.dorvarel.quranahmedalajmi.Podcast6037");
        // The activity the test expects to be started once the download finishes, checked through
        // the next started activity.
        PendingIntent autoplay = PendingIntent.getActivity(context, 1, play, 0);

        assertTrue(cache.startDownload(EPISODE, false, true, autoplay));
        Host.waitFor(() -> broadcasts.has(CACHE + "broadcast.DOWNLOADED"));
        assertEquals("com.dorvarel.quranahmedalajmi.Podcast6037", shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        // A second request for a downloaded file answers ALREADY_IN_CACHE without a second
        // DOWNLOADED broadcast.
        assertTrue(cache.download(EPISODE, false));
        Host.waitFor(() -> broadcasts.has(CACHE + "broadcast.ALREADY_IN_CACHE"));
        assertEquals(CacheItem.Status.READY, cache.getStatus(EPISODE));
        assertEquals(1, broadcasts.of(CACHE + "broadcast.DOWNLOADED").size());
        // After the downloads the service has left the foreground.
        assertTrue("no download notification is left", shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The test waits for DOWNLOADING and then cancels, so this address must still be
        // downloading when cancelDownload is called.
        final String live = Host.BASE + "live";
        final AudioCacheService cache = Host.bindable(AudioCacheService.class, CACHE + "action.START");
        cache.download(live, false);
        Host.waitFor(() -> cache.getStatus(live) == CacheItem.Status.DOWNLOADING);

        cache.cancelDownload(live);
        Host.waitFor(() -> cache.getStatus(live) == CacheItem.Status.CANCELLED);
        assertFalse(cache.isAvailable(live));
        assertFalse(new File(cache.getFilePath(live)).exists());
        // Neither the final file nor its .part file may be left behind.
        assertFalse(new File(cache.getFilePath(live) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        AudioCacheService cache = downloadThroughStartIntent(EPISODE);
        File file = new File(cache.getFilePath(EPISODE));

        assertTrue(cache.deleteCachedFile(EPISODE));
        Host.waitFor(() -> broadcasts.has(CACHE + "broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isAvailable(EPISODE));
        // Deleting sets the status back to READY, not ERROR, and a second delete returns false.
        assertEquals(CacheItem.Status.READY, cache.getStatus(EPISODE));
        assertFalse("nothing left to delete", cache.deleteCachedFile(EPISODE));

        // Cleared so the next wait sees only the second download's broadcasts.
        broadcasts.received.clear();
        downloadThroughStartIntent(EPISODE);
        assertTrue(cache.deleteCachedFile(EPISODE));
        // Destroyed right after the delete starts, to show the deletion still finishes without the
        // service.
        Host.destroy(AudioCacheService.class);
        Host.waitFor(() -> broadcasts.has(CACHE + "broadcast.DELETED"));
        assertFalse("a delete still ends after the service is gone", file.exists());
    }

    @Test
    public void serverErrorsAndUnacceptableContentEndInError() throws Exception {
        String missing = Host.BASE + "episodes/missing.wav";
        AudioCacheService cache = downloadThroughStartIntent(missing);
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(missing));
        Intent error = broadcasts.of(CACHE + "broadcast.ERROR").get(0);
        assertEquals(missing, error.getStringExtra(EXTRA + "FILE"));
        // The error message carries the HTTP status code.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

        String page = Host.BASE + "7.html";
        broadcasts.received.clear();
        downloadThroughStartIntent(page);
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(page));
        // The page's text/html content type is refused, and that type appears in the message.
        assertTrue(broadcasts.of(CACHE + "broadcast.ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(cache.isAvailable(page));
    }

    @Test
    public void savedCacheIsLoadedAndMergedByANewInstance() throws Exception {
        AudioCacheService first = Host.bindable(AudioCacheService.class, CACHE + "action.START");
        first.setCurrentFile("Podcast6037_cache.dat");
        // The first setCurrentFile finds no stored file and answers with ERROR.
        Host.waitFor(() -> broadcasts.has(CACHE + "broadcast.ERROR")); // nothing stored yet
        first.download(EPISODE, false);
        Host.waitFor(() -> broadcasts.has(CACHE + "broadcast.DOWNLOADED"));
        first.setProgress(EPISODE, 4321);
        // The SAVE_CACHE start intent writes the current cache file, including the progress set
        // just before.
        context.startService(new Intent(CACHE + "action.SAVE_CACHE", null, context, AudioCacheService.class));
        Host.waitFor(() -> broadcasts.has(CACHE + "broadcast.SAVED"));
        assertTrue(context.getFileStreamPath("Podcast6037_cache.dat").exists());

        Host.destroy(AudioCacheService.class);
        // Clears the in-memory copy of the saved cache, so the second instance has to read it from
        // the file.
        AudioCacheService.putCache("Podcast6037_cache.dat", null);
        broadcasts.received.clear();
        final AudioCacheService second = Host.bindable(AudioCacheService.class, CACHE + "action.START");
        second.setCurrentFile("audio_cache.dat");
        // Progress set before the merge checks that merged entries are added to the current ones,
        // not replacing them.
        second.setProgress(Host.BASE + "episodes/episode2.wav", 99);
        second.mergeAndDelete("Podcast6037_cache.dat");
        Host.waitFor(() -> broadcasts.has(CACHE + "broadcast.LOADED"));

        assertEquals("Podcast6037_cache.dat", broadcasts.of(CACHE + "broadcast.LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(second.isAvailable(EPISODE));
        assertEquals(4321, second.getProgress(EPISODE));
        assertEquals(99, second.getProgress(Host.BASE + "episodes/episode2.wav"));
        // The merged file is deleted in the background, hence the wait.
        Host.waitFor(() -> !context.getFileStreamPath("Podcast6037_cache.dat").exists());
        // The merged entries stay under the current file name.
        assertNotNull(AudioCacheService.getCache("audio_cache.dat"));
    }
}
