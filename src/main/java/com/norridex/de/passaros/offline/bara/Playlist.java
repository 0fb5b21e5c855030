package com.norridex.de.passaros.offline.bara;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, shuffle order and repeat mode. The
 * tracks of asset items lie under the asset folder {@link #folder}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How a playlist came to be: AUTOMATIC = built from the screen's track arrays. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL = the user asked for another track; AUTOMATIC = the last track ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** Asset folder of the tracks that the screens' arrays name. */
    public static final String ASSET_FOLDER = "audio";

    public String id;
    public String name;
    public String description;
    public String version;
    public long lastModified;
    public String folder = ASSET_FOLDER;
    public String ownerClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public List<AudioItem> items = new ArrayList<AudioItem>();

    private int currentIndex = -1;
    /** Play order while shuffled: the item indices in the order they are played. */
    private List<Integer> order;
    private static final Random random = new Random();

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id (the key the screen builds it under). */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The very same playlist object. */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Called before the screens compare their playlist with the service's; nothing to prepare. */
    public static void prepare() {
    }

    /** Makes a new random play order, starting with the current track if there is one. */
    public void shuffle() {
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.size() != items.size()) {
                shuffle();
            }
            return order;
        }
        List<Integer> sequential = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /**
     * Moves to the next track in play order. At the end of a track with ONE_TRACK the track
     * stays; past the last track the list starts over with ALL_TRACKS and ends otherwise.
     * @return false when there is no next track (the current index is left as it was)
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        int position = playOrder.indexOf(currentIndex) + 1;
        if (position >= playOrder.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /** Moves to the previous track in play order; from the first one only with ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> playOrder = playOrder();
        int position = playOrder.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS && isValidIndex(currentIndex)) {
                return false;
            }
            position = playOrder.size() - 1;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /**
     * True when a track type entry names a playlist, which the manager expands into its tracks.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PlayerType.fromName(types[i]) == PlayerType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist: from the screen's track arrays ({@link #withResources}) or, in the
     * playlist manager, by {@link #expand}ing them: each playlist entry (an .m3u or .pls file
     * under the asset folder or at an http(s) address) is replaced by its tracks.
     */
    public static class PlaylistExpander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String key;
        public String name;
        public String description;
        public String version;
        public long lastModified;
        public String folder = ASSET_FOLDER;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items = new ArrayList<AudioItem>();
        private Context context;
        private volatile State state = State.PENDING;
        private boolean failed;

        public PlaylistExpander(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public PlaylistExpander(String key, String name) {
            this.context = AppInfo.application();
            this.key = key;
            this.name = name;
        }

        /** Takes the tracks the four arrays name as they are (playlist entries unexpanded). */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            items = toItems(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
            return this;
        }

        private static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            List<AudioItem> list = new ArrayList<AudioItem>();
            for (int i = 0; i < files.length; i++) {
                list.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        PlayerType.fromName(i < types.length ? types[i] : null)));
            }
            return list;
        }

        /**
         * Replaces each playlist entry of the arrays by its tracks. A playlist that can't be read
         * is left out; when nothing playable is left the expansion has failed and build gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            List<AudioItem> expanded = new ArrayList<AudioItem>();
            for (AudioItem entry : toItems(files, titles, descriptions, types)) {
                if (state == State.CANCELLED) {
                    return this;
                }
                if (entry.type != PlayerType.PLAYLIST) {
                    expanded.add(entry);
                    continue;
                }
                try {
                    expanded.addAll(parse(readEntry(entry), entry));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (state == State.CANCELLED) {
                return this;
            }
            items = expanded;
            failed = expanded.isEmpty();
            lastModified = System.currentTimeMillis();
            state = State.DONE;
            return this;
        }

        private String readEntry(AudioItem entry) throws IOException {
            InputStream in;
            HttpURLConnection connection = null;
            if (entry.isRemote()) {
                connection = (HttpURLConnection) new URL(entry.uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try {
                    in = connection.getInputStream();
                } catch (IOException e) {
                    connection.disconnect();
                    throw e;
                }
            } else if (context != null) {
                in = context.getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + entry.uri : entry.uri);
            } else {
                throw new IOException("no context to open " + entry.uri);
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Reads an M3U (#EXTINF:seconds,title before each address) or a PLS (FileN, TitleN,
         * LengthN). A length of -1 marks a live stream. Entries without a title take the
         * playlist's title; all take its description.
         */
        static List<AudioItem> parse(String text, AudioItem entry) {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            BufferedReader reader = new BufferedReader(new java.io.StringReader(text));
            boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
            String title = null;
            boolean live = false;
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (pls) {
                        int eq = line.indexOf('=');
                        if (eq < 0) {
                            continue;
                        }
                        String field = line.substring(0, eq).toLowerCase();
                        String value = line.substring(eq + 1).trim();
                        int n = field.startsWith("file") ? parseNumber(field.substring(4))
                                : field.startsWith("title") ? parseNumber(field.substring(5))
                                : field.startsWith("length") ? parseNumber(field.substring(6)) : 0;
                        if (n < 1) {
                            continue;
                        }
                        while (tracks.size() < n) {
                            tracks.add(new AudioItem(null, entry.title, entry.description, PlayerType.AUDIO));
                        }
                        AudioItem track = tracks.get(n - 1);
                        if (field.startsWith("file")) {
                            track.uri = value;
                        } else if (field.startsWith("title")) {
                            track.title = value;
                        } else if (value.equals("-1")) {
                            track.type = PlayerType.STREAM;
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
                        live = seconds.trim().equals("-1");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        tracks.add(new AudioItem(line, title != null && title.length() > 0 ? title : entry.title,
                                entry.description, live ? PlayerType.STREAM : PlayerType.AUDIO));
                        title = null;
                        live = false;
                    }
                }
            } catch (IOException e) {
                // a StringReader does not fail
            }
            List<AudioItem> result = new ArrayList<AudioItem>();
            for (AudioItem track : tracks) {
                if (track.uri != null && track.uri.length() > 0) {
                    result.add(track);
                }
            }
            return result;
        }

        private static int parseNumber(String s) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** The playlist built; null after a failed expansion. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.name = name;
            playlist.description = description;
            playlist.version = version;
            playlist.lastModified = lastModified;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<AudioItem>(items);
            playlist.category = category;
            playlist.info = info;
            playlist.creator = creator;
            playlist.image = image;
            playlist.author = author;
            playlist.comment = comment;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            playlist.genre = genre;
            playlist.language = language;
            playlist.format = format;
            return playlist;
        }

        /** Details of the playlist that the managers carry over when they expand it. */
        public String category, info, creator, image, author, comment;
        public String genre, language, format;
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files directory, with the time it
     * was written ({@link #timestamp}).
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.IDLE;
        /** When the file was written (ms since the epoch). */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; unreadable content leaves
         * the loader failed.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.READING;
            String text;
            FileInputStream in;
            try {
                in = new FileInputStream(new File(context.getFilesDir(), fileName));
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1 && state != LoadState.CANCELLED; ) {
                    out.write(buffer, 0, n);
                }
                text = out.toString("UTF-8");
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } finally {
                in.close();
            }
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                state = LoadState.DONE;
            } catch (JSONException e) {
                json = null;
                state = LoadState.FAILED;
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.WRITING;
            try {
                JSONObject out = new JSONObject();
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("description", playlist.description);
                out.put("version", playlist.version);
                out.put("lastModified", playlist.lastModified);
                out.put("folder", playlist.folder);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("type", item.type.name());
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    array.put(o);
                }
                out.put("items", array);
                File file = new File(context.getFilesDir(), fileName);
                File temp = new File(context.getFilesDir(), fileName + ".tmp");
                FileOutputStream stream = new FileOutputStream(temp);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("cannot write " + file);
                }
                state = LoadState.DONE;
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isRunning() {
            return state == LoadState.READING || state == LoadState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /** The playlist read by load; null if none was read. */
        public Playlist toPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.description = json.optString("description", null);
            p.version = json.optString("version", null);
            p.lastModified = json.optLong("lastModified");
            p.folder = json.optString("folder", ASSET_FOLDER);
            p.ownerClassName = json.optString("ownerClassName", null);
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), PlayerType.fromName(o.optString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }
    }

    /** Details of the playlist that the managers carry over when they expand it. */
    public String category, info, creator, image, author, comment;
    /** Kept from the source playlist when it is expanded (Audio208527, Audio208529). */
    public String genre, language, format;
}
