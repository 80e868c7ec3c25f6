/*
 * Models a playlist and two helpers. Playlist keeps the ordered tracks and the current index, and
 * moveToNext and moveToPrevious apply the repeat and play modes to move that index.
 * PlaylistExpander collects entries from resource or plain arrays, then build() turns each one
 * into tracks, downloading RSS feeds and m3u lists over HTTP; cancel() from another thread stops
 * it by disconnecting. PlaylistLoader writes a Playlist as JSON to an app-private file and reads
 * it back, restoring the timestamp, modes, tracks and current index. Each helper keeps a volatile
 * state field that callers poll.
 */
package com.dorvarel.quranahmedalajmi;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index (-1 for none) and the modes that say which track comes
 * next. Built by a PlaylistExpander, stored as JSON by a PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlayMode {SEQUENTIAL, SHUFFLE}

    /**
     * AUTOMATIC moves on to the next track when one ends; MANUAL stops there.
     */
    public enum AdvanceMode {AUTOMATIC, MANUAL}

    /**
     * What asks for the next track: the user, or the end of a track.
     */
    public enum Trigger {MANUAL, AUTOMATIC}

    /**
     * Created lazily by ensureInit and shared by all playlists; only shuffle uses it.
     */
    private static Random random;

    public String id;
    public String title;
    public String artwork;
    public String author;
    public String description;
    public String category;
    public String folder;
    public String className = "";
    public String classNameFragment = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    /**
     * Not written by PlaylistLoader, so a loaded playlist always starts as Stopped.
     */
    public AudioService.State state = AudioService.State.Stopped;
    /** When the tracks were expanded, in milliseconds. */
    long timestamp;

    /**
     * Filled only by PlaylistExpander.build() and PlaylistLoader; this class itself never adds or
     * removes tracks.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Kept at -1 or a valid index, because setCurrentIndex rejects anything else and the move
     * methods stay inside the list.
     */
    private int currentIndex = -1;

    static void ensureInit() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    /**
     * An index that is neither valid nor -1 is ignored.
     */
    public void setCurrentIndex(int index) {
        // For example, with 3 tracks, 2 and -1 are accepted, but 3 or -2 leave the index as it
        // was.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Comparison is by AudioItem.isSameAs, and the first match wins when several tracks
            // match.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A throwaway FILE item carrying only the uri serves as the probe; a null uri gives -1
        // without searching.
        return uri == null ? -1 : indexOfItem(new AudioItem(uri, null, null, AudioItem.Type.FILE));
    }

    /**
     * Steps back one track; the first track goes round to the last only when repeating all.
     * Returns false when there is no track to go to.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track (-1), this lands on the last track when repeating all, otherwise
        // on the first. At index 0 without repeat-all it stays at 0 and still returns true.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
        return true;
    }

    /**
     * Picks the next track: the same one again when a track ends while repeating one track, a
     * random other one in shuffle, else the following one, going round only when repeating all.
     * Returns false when there is no next track; the index then stays.
     */
    public boolean moveToNext(Trigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // Only the end of a track replays it; a user's request still moves on. There must be a
        // current track to replay.
        if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        if (playMode == PlayMode.SHUFFLE && items.size() > 1) {
            ensureInit();
            // Picks one of size - 1 slots and shifts picks at or after the current index up by
            // one, so the current track is not picked again. With 4 tracks and current 1, a pick
            // of 0 stays 0, while picks 1 and 2 become 2 and 3. With no current track the pick is
            // used as is. Shuffle always returns true, whatever the repeat mode.
            int next = random.nextInt(items.size() - 1);
            currentIndex = next >= currentIndex && currentIndex != -1 ? next + 1 : next;
            return true;
        }
        // From -1 this goes to track 0. At the last track it wraps to 0 only when repeating all.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Both playlists carry the same id.
     */
    public boolean isSame(Playlist other) {
        // A playlist without an id is never the same as any other, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdentical(Object other) {
        // Reference equality only; a playlist with the same content is not identical.
        return this == other;
    }

    /**
     * True when an entry of the arrays is a remote feed or station list to expand.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter array. An entry counts only when its type is expandable and its
        // file starts with "http", which also matches "https".
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.of(types[i]).isExpandable() && files[i].startsWith("http")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the entries of the *_track arrays. Building reads each podcast feed
     * and m3u list over the network, so it runs off the main thread when there are any.
     */
    public static class PlaylistExpander {

        /**
         * PENDING until build() begins, RUNNING while it fetches, DONE when it ends or fails, and
         * CANCELLED once cancel() is called.
         */
        private enum ExpanderState {PENDING, RUNNING, DONE, CANCELLED}

        public String name;
        public String title;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String artwork;
        public String author;
        public String description;
        public String category;

        /**
         * Each entry is {file, title, description, type}; titles, descriptions and types that are
         * missing or empty are stored as null.
         */
        private final List<String[]> entries = new ArrayList<>();
        private volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * The connection fetch() is using, kept so that cancel() on another thread can disconnect
         * it; null between fetches.
         */
        private volatile HttpURLConnection connection;

        /**
         * For a screen's playlist; the context is not kept.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // The files array sets the count; a shorter titles, descriptions or types array
                // gives null for the remaining entries.
                entries.add(new String[]{files[i], entry(titles, i), entry(descriptions, i), entry(types, i)});
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            // An empty string counts as absent, so a blank resource item becomes null.
            return index < array.length && array[index].length() > 0 ? array[index] : null;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
            // Reading the field once into a local means fetch() clearing it cannot turn the check
            // and the disconnect into a null call.
            HttpURLConnection running = connection;
            if (running != null) {
                // Disconnecting makes a blocked connect or read in fetch() fail now instead of
                // waiting for the server.
                running.disconnect();
            }
        }

        /**
         * Null when cancelled or when a feed or list could not be read.
         */
        public Playlist build() {
            // A cancel before build() starts returns at once, with no network work.
            if (state == ExpanderState.CANCELLED) {
                return null;
            }
            state = ExpanderState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.title = title;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            playlist.advanceMode = advanceMode;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            if (activityClassName != null) {
                playlist.className = activityClassName;
            }
            // Stamped when building starts, and later saved and restored by PlaylistLoader.
            playlist.timestamp = System.currentTimeMillis();
            try {
                for (String[] entry : entries) {
                    AudioItem.Type type = AudioItem.Type.of(entry[3]);
                    // Only an expandable type with an http(s) file is fetched: PODCAST is read as
                    // an RSS feed and any other expandable type as an m3u list. Everything else
                    // becomes one track taken as given.
                    if (type.isExpandable() && entry[0].startsWith("http")) {
                        String text = fetch(entry[0]);
                        if (type == AudioItem.Type.PODCAST) {
                            readFeed(text, playlist.items);
                        } else {
                            readM3u(text, playlist.items);
                        }
                    } else {
                        playlist.items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // One failed fetch or parse drops the whole playlist, not just that entry. A
                // cancelled build keeps the state CANCELLED and prints nothing.
                if (state != ExpanderState.CANCELLED) {
                    e.printStackTrace();
                    state = ExpanderState.DONE;
                }
                return null;
            }
            // A cancel that came after the last fetch still discards the result.
            if (state == ExpanderState.CANCELLED) {
                return null;
            }
            state = ExpanderState.DONE;
            return playlist;
        }

        private String fetch(String url) throws IOException {
            // Stored in the field before anything else, so cancel() can disconnect it from this
            // point on.
            connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Checked once the connection is set, so that a cancel() from then on reaches it.
                if (state == ExpanderState.CANCELLED) {
                    throw new IOException("Cancelled");
                }
                // Any reply other than 200 fails the whole build, with the code and url in the
                // message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                try (InputStream in = connection.getInputStream()) {
                    return Streams.readText(in);
                }
            } catch (RuntimeException e) {
                // cancel() disconnects from another thread, which can break the reading this way.
                if (state == ExpanderState.CANCELLED) {
                    throw new IOException("Cancelled", e);
                }
                throw e;
            } finally {
                // Disconnected and cleared in every case, so a cancel() after this fetch finds
                // nothing to disconnect.
                connection.disconnect();
                connection = null;
            }
        }

        /**
         * Each RSS item with an enclosure becomes an episode.
         */
        private static void readFeed(String text, List<AudioItem> items) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName() gives local names, so "itunes:duration" is matched as
            // "duration".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(text));
            AudioItem episode = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (tag.equals("item")) {
                        // "item" starts a new episode. Tags outside an item, such as the channel's
                        // own title, are ignored because episode is null there.
                        episode = new AudioItem(null, null, null, AudioItem.Type.FILE);
                    } else if (episode != null && tag.equals("enclosure")) {
                        // The url attribute is read with no namespace; a second enclosure in the
                        // same item replaces the first one's url.
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if (episode != null && tag.equals("title")) {
                        // nextText() throws XmlPullParserException if the element holds child
                        // elements, which fails the whole build.
                        episode.title = parser.nextText().trim();
                    } else if (episode != null && tag.equals("description")) {
                        episode.description = parser.nextText().trim();
                    } else if (episode != null && tag.equals("pubDate")) {
                        episode.date = parser.nextText().trim();
                    } else if (episode != null && tag.equals("duration")) {
                        episode.duration = parseDuration(parser.nextText().trim());
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                    // An item without an enclosure url is dropped.
                    if (episode != null && episode.uri != null) {
                        items.add(episode);
                    }
                    episode = null;
                }
            }
        }

        /**
         * "90", "1:30" and "0:01:30" are all 90 seconds; anything else is 0.
         */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    // Each part multiplies the total so far by 60 and adds itself: "0:01:30" gives
                    // 0, then 0*60+1 = 1, then 1*60+30 = 90. An empty string or a non-numeric part
                    // returns 0; "-1" gives -1.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /**
         * Each url line becomes a track titled by the #EXTINF line before it; a length of -1
         * marks a live stream.
         */
        private static void readM3u(String text, List<AudioItem> items) throws IOException {
            BufferedReader reader = new BufferedReader(new StringReader(text));
            // Holds the last #EXTINF line, without its prefix, until the next url line uses it.
            String info = null;
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    // substring(8) removes the eight characters of "#EXTINF:".
                    info = line.substring(8);
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    int comma = info != null ? info.indexOf(',') : -1;
                    // The length is the text before the first comma; with no #EXTINF, or a comma
                    // at position 0, it is -1. For example, "#EXTINF:-1,Radio" gives a LIVE track
                    // titled "Radio", and "#EXTINF:125,Talk" gives a 125-second FILE track titled
                    // "Talk".
                    int length = comma > 0 ? parseDuration(info.substring(0, comma)) : -1;
                    AudioItem item = new AudioItem(line, comma >= 0 ? info.substring(comma + 1).trim() : null, null,
                            length < 0 ? AudioItem.Type.LIVE : AudioItem.Type.FILE);
                    // Live tracks store 0 instead of -1.
                    item.duration = Math.max(length, 0);
                    items.add(item);
                    // Reset so that a later url without its own #EXTINF gets no title and is
                    // treated as live.
                    info = null;
                }
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files.
     */
    public static class PlaylistLoader {

        public enum LoaderState {IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED}

        /**
         * Volatile because another thread may set CANCELLED, which load() checks after reading the
         * file.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded playlist's tracks were expanded. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public Playlist getPlaylist(Context context) {
            // Returns the playlist given to the constructor or the last one loaded; null before
            // either.
            return playlist;
        }

        /**
         * FileNotFoundException when nothing is stored under name.
         */
        public void load(Context context, String name) throws IOException {
            state = LoaderState.LOADING;
            // Reads the named file from the app's private files directory.
            try (InputStream in = context.openFileInput(name)) {
                String text = Streams.readText(in);
                // A cancel during reading keeps the previous playlist and leaves the state
                // CANCELLED.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                playlist = fromJson(new JSONObject(text));
                timestamp = playlist.timestamp;
                state = LoaderState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist " + name, e);
            } catch (IOException e) {
                // FileNotFoundException is an IOException, so a missing file also ends as FAILED.
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public void save(Context context, String name) throws IOException {
            state = LoaderState.SAVING;
            // MODE_PRIVATE replaces any earlier file with the same name instead of appending to
            // it.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                // Written as UTF-8 bytes.
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                state = LoaderState.SAVED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", playlist.timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("artwork", playlist.artwork);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("category", playlist.category);
            json.put("folder", playlist.folder);
            json.put("className", playlist.className);
            json.put("classNameFragment", playlist.classNameFragment);
            // Modes are saved by enum name, which fromJson reads back with valueOf, so renaming a
            // constant makes older files unreadable.
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("playMode", playlist.playMode.name());
            json.put("advanceMode", playlist.advanceMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // JSONObject.put with a null value stores nothing, so null fields are simply
                // absent and fromJson's optString(..., null) reads them back as null.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("date", item.date).put("duration", item.duration)
                        .put("type", item.type.name()));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // timestamp, the three modes and items are required; every other playlist field is
            // optional.
            playlist.timestamp = json.getLong("timestamp");
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.author = json.optString("author", null);
            playlist.description = json.optString("description", null);
            playlist.category = json.optString("category", null);
            playlist.folder = json.optString("folder", null);
            playlist.className = json.optString("className", "");
            playlist.classNameFragment = json.optString("classNameFragment", "");
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playMode = PlayMode.valueOf(json.getString("playMode"));
            playlist.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                // Each item needs a uri and a type, and optInt gives a missing duration as 0.
                AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                item.date = entry.optString("date", null);
                item.duration = entry.optInt("duration");
                playlist.items.add(item);
            }
            // Set only after the items are added, so the range check sees the loaded tracks; an
            // out-of-range index leaves -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
