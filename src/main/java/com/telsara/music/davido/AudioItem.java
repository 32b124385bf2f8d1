/*
 * One playable track, which can be passed between components as a Parcelable. Its Type decides how
 * it is opened: an ASSET uri is a path inside the app's assets, and the other types play from the
 * uri itself. equals compares uri, title, description and type, while areSame compares only the
 * normalized uris and ignores case.
 */
package com.telsara.music.davido;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file packaged in the playlist's asset folder, a remote file, or a
 * live stream.
 */
class AudioItem implements Parcelable {

    enum Type {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    boolean isRemote() {
        return type != Type.ASSET;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    boolean isCachable() {
        return type == Type.REMOTE_FILE;
    }

    /**
     * The uri without surrounding blanks and trailing slashes; null gives "".
     */
    static String normalizeUri(String uri) {
        // Example: " song.mp3// " becomes "song.mp3".
        String normalized = uri == null ? "" : uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * True when both are null or both play the same uri.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // So "Song.mp3/" and "song.mp3" count as the same track here, though equals tells those
        // two items apart.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) o;
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(description, item.description) && type == item.type;
    }

    @Override
    public int hashCode() {
        // Hashing only the uri keeps equal items at equal hashes, since equals also requires the
        // same uri.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written as its enum name, last, and createFromParcel reads the fields back
        // in this same order.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type comes last in the parcel, so the constructor gets null and the type is set
            // once it is read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
