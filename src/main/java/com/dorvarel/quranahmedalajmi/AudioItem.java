/*
 * A parcelable track record passed between the playlist code, AudioService and its broadcasts. Its
 * type and uri decide how it is played: from an asset, from a remote http(s) uri or from a local
 * path. They also decide whether it can be downloaded or shared. Identity is by uri alone: two
 * items match when they have equal, non-empty uris.
 */
package com.dorvarel.quranahmedalajmi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. duration is in seconds; date is the text the feed gave.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds named by the words of the *_track_types arrays. A podcast feed and an m3u list
     * are expanded into their tracks.
     */
    public enum Type {
        FILE, ASSET, LIVE, PODCAST, M3U;

        static Type of(String word) {
            // A null or empty word means FILE. Otherwise the word is trimmed and upper-cased, so "
            // podcast " gives PODCAST, and an unknown word makes valueOf throw
            // IllegalArgumentException.
            return word != null && word.length() > 0 ? valueOf(word.trim().toUpperCase()) : FILE;
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }

        boolean isExpandable() {
            return this == PODCAST || this == M3U;
        }
    }

    /**
     * Its uri is empty, so isSameAs is false for it even against itself. areSame(EMPTY, EMPTY) is
     * still true, by reference.
     */
    private static final AudioItem EMPTY = new AudioItem("", null, null, Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String date;
    public int duration;
    public Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item of no track: it matches no item of a playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocalFile() {
        return !isAsset() && !isRemote();
    }

    public boolean isDownloadable() {
        // A remote LIVE item is never downloadable.
        return isRemote() && !type.isLiveStream();
    }

    /**
     * Only a remote track's uri means something to whoever a share reaches.
     */
    public boolean shouldShareUri() {
        return isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        // Titles and types are ignored, and an item with a null or empty uri matches nothing.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match CREATOR's read order exactly. A new field has to go in the
        // same place in both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(date);
        out.writeInt(duration);
        // type must not be null here, since name() is called on it.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor takes the first three strings in write order. type is passed as null
            // and set last from its name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
