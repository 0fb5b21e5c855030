package com.norridex.de.passaros.offline.bara;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a path under the playlist's asset folder ("a.mp3" in
 * folder "birds" opens asset "birds/a.mp3"), an absolute file path, or an http(s) URL.
 */
public class AudioItem implements Parcelable {
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public PlayerType type;

    public AudioItem(String uri, String title, String description, PlayerType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : PlayerType.AUDIO;
    }

    protected AudioItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), PlayerType.fromName(in.readString()));
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /** An item with no track, as the service reports when nothing is loaded. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", PlayerType.AUDIO);
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A track shipped in the app's assets, under the playlist's folder. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !isRemote() && !uri.startsWith("/") && !uri.contains("://");
    }

    /** A remote track that is not a live stream can be kept offline. */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    /** Whether a shared text names this track's address (only public web addresses). */
    public boolean showsUri() {
        return isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    /** Two items are the same track when both exist and have the same uri and type. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.type == b.type && (a.uri == null ? b.uri == null : a.uri.equals(b.uri));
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
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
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
