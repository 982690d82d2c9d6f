package com.zalveto.bili;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: its uri (an asset file name under the playlist's folder, or a URL),
 * title, description, optional album, artist and year, and its type.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track; the names come from the track-types resource array.
     */
    public enum Type {
        AUDIO, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * "audio", "live_stream" or "playlist" (any case); anything else is AUDIO.
         */
        public static Type fromName(String name) {
            if (name != null) {
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim()))
                        return type;
                }
            }
            return AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.AUDIO);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = (type != null) ? type : Type.AUDIO;
    }

    /**
     * A shared item with no uri or title; do not change it.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        if (uri == null)
            return false;
        String lower = uri.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * An asset uri is a bare file name, without a scheme.
     */
    public boolean isAsset() {
        return uri != null && Uri.parse(uri.trim()).getScheme() == null;
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    /**
     * The uri trimmed, with its scheme and host in lower case ("HTTP://Example.COM/A.mp3" gives
     * "http://example.com/A.mp3"). Null stays null.
     */
    public static String normalizeUri(String uri) {
        if (uri == null)
            return null;
        String trimmed = uri.trim();
        int schemeEnd = trimmed.indexOf("://");
        if (schemeEnd <= 0)
            return trimmed;
        int authorityStart = schemeEnd + 3;
        int authorityEnd = trimmed.length();
        for (int i = authorityStart; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                authorityEnd = i;
                break;
            }
        }
        // Only the host part of the authority is lowered, not any user info before '@'
        int hostStart = trimmed.lastIndexOf('@', authorityEnd - 1) + 1;
        if (hostStart < authorityStart)
            hostStart = authorityStart;
        return trimmed.substring(0, schemeEnd).toLowerCase(Locale.US)
                + trimmed.substring(schemeEnd, hostStart)
                + trimmed.substring(hostStart, authorityEnd).toLowerCase(Locale.US)
                + trimmed.substring(authorityEnd);
    }

    /**
     * Whether both items are there and name the same uri, ignoring case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description) && TextUtils.equals(album, other.album)
                && TextUtils.equals(artist, other.artist) && TextUtils.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (Object field : new Object[]{uri, title, description, album, artist, year, type}) {
            hash = 31 * hash + (field != null ? field.hashCode() : 0);
        }
        return hash;
    }

    @Override
    public String toString() {
        return "AudioItem{" + type + " " + uri + " \"" + title + "\"}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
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
