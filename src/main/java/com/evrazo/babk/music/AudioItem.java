/*
 * Describes one playlist entry by its address, its text fields and its Kind, and decides from the
 * address alone where the entry plays from. isRemote, isAsset and isCacheable all test the
 * trimmed, lower-cased URI, so they ignore case. isSame compares addresses only, while equals
 * compares every field. Items travel as Parcelables, written and read field by field in one fixed
 * order.
 */
package com.evrazo.babk.music;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a local file or a remote address.
 */
public class AudioItem implements Parcelable {
    public enum Kind {
        AUDIO,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        // track types of the resource arrays: "audio", "live_stream"
        static Kind fromType(String trackType) {
            // Any string other than exactly live_stream, including null, maps to AUDIO.
            return "live_stream".equals(trackType) ? LIVE_STREAM : AUDIO;
        }
    }

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Kind kind;

    public AudioItem(String uri, String title, String description, Kind kind) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.kind = kind;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        // The read order must match writeToParcel exactly. kind travels as its constant name,
        // which valueOf turns back into the constant.
        kind = Kind.valueOf(in.readString());
    }

    public static AudioItem empty() {
        // artist, album and year stay null here.
        return new AudioItem("", "", "", Kind.AUDIO);
    }

    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    // both present and pointing at the same address (case ignored)
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public boolean isRemote() {
        String u = normalizeUri(uri).toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    // a file of the app's assets: not remote, not an absolute path, not a content: or file: URI
    public boolean isAsset() {
        String u = normalizeUri(uri).toLowerCase();
        return !isRemote() && !u.startsWith("/") && !u.startsWith("content:") && !u.startsWith("file:");
    }

    public boolean isCacheable() {
        // A live stream is never cacheable, even over http.
        return isRemote() && !kind.isLiveStream();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        // Two items with the same URI but different titles are not equal here, though isSame
        // treats them as the same track.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
                && kind == other.kind;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps the two consistent.
        return java.util.Arrays.hashCode(new Object[] { uri, title, artist, album, year, description, kind });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(kind.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
