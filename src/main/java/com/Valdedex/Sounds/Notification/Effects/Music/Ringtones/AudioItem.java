package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist. Parcelable because the screen puts it in intents (SetRingtoneService)
 * and in its saved instance state while a track info lookup runs.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track lives: an asset file, a file on the web, or a live stream (which can be
     * neither downloaded nor set as a ringtone).
     */
    public enum Type {
        ASSET, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return (this == LIVE_STREAM);
        }

        /**
         * Reads a value of the *_track_types string array; a missing or unknown text falls back to
         * ASSET, so one bad resource entry does not break the whole playlist.
         */
        public static Type parse(String text) {
            if (text != null) {
                try {
                    return valueOf(text.trim().toUpperCase(Locale.US));
                } catch (IllegalArgumentException unknownType) {
                    // Falls through to ASSET.
                }
            }
            return ASSET;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String typeName = in.readString();
            if (typeName != null) {
                item.type = Type.valueOf(typeName);
            }
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    private static final AudioItem EMPTY = new AudioItem("", null, null, Type.ASSET);

    public String title, uri, description, album, artist, year;
    public Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    /**
     * One shared instance that matches no track, for callers that need an item but have none.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The same file can be named with a different query or fragment (a cache buster, a start
     * time), so the key drops both. Null gives "" so callers can compare without checks.
     */
    public static String getUriKey(String uri) {
        if (uri == null) {
            return "";
        }
        return uri.split("[#?]", 2)[0].trim();
    }

    /**
     * Whether two items name the same file, even when their other fields or the letter case of
     * their uris differ (a reloaded playlist may have changed them).
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && getUriKey(a.uri).equalsIgnoreCase(getUriKey(b.uri));
    }

    public boolean isAsset() {
        return (type == Type.ASSET);
    }

    public boolean isUrl() {
        return (type == Type.URL) || (type == Type.LIVE_STREAM);
    }

    /**
     * Only web addresses can go through the download cache.
     */
    public boolean isDownloadable() {
        return isUrl() && (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return EqualsUtil.equal(title, item.title) && EqualsUtil.equal(uri, item.uri) &&
                EqualsUtil.equal(description, item.description) && EqualsUtil.equal(album, item.album) &&
                EqualsUtil.equal(artist, item.artist) && EqualsUtil.equal(year, item.year) &&
                (type == item.type);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {title, uri, description, album, artist, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type != null ? type.name() : null);
    }
}
