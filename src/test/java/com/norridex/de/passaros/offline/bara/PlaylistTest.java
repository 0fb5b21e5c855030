/*
 * Checks Playlist's order rules, the age and error handling of Audio208507_PlaylistManager's save
 * and load, its expand and cancel paths, and PlaylistExpander on a remote .pls file. Manager
 * actions run synchronously: handle builds a service for one action intent and calls
 * onHandleIntent on the test thread, and results are read back through the manager's static loaded
 * playlist and readStatus. Steps within a test depend on their order, since each leaves the loaded
 * playlist, the status and the saved file for the next.
 */
package com.norridex.de.passaros.offline.bara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/** The rules the audio screens rest on: play order, the saved playlist's age, the manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Extras use the shared PlaylistManager prefix, while actions carry this screen's prefix.
     */
    static final String PM = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.";
    static final String ACTION = "com.norridex.de.passaros.offline.bara.Audio208507.PlaylistManager.action.";

    /**
     * Each track's uri is also its title; the current index starts at 0.
     */
    static Playlist threeTracks() {
        Playlist p = new Playlist();
        p.id = "k";
        for (String uri : new String[]{"a.wav", "b.wav", "c.wav"}) {
            p.items.add(new AudioItem(uri, uri, "", PlayerType.AUDIO));
        }
        p.setCurrentIndex(0);
        return p;
    }

    @Test
    public void repeatAndShuffleDecideTheNextTrack() {
        Playlist p = threeTracks();
        assertTrue(p.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertTrue(p.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        // With repeat off, advancing from the last index returns false.
        assertFalse("repeat off ends after the last track", p.advance(Playlist.AdvanceReason.AUTOMATIC));

        p.setCurrentIndex(1);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.AUTOMATIC));
        // ONE_TRACK keeps index 1 on an automatic advance; a manual one still moves to 2.
        assertEquals("a track that ends plays again", 1, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("next moves on even so", 2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward 2 to 0, and previous wraps back 0 to 2.
        assertTrue(p.advance(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        p.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(p.getCurrentIndex());
        // Runs until advance returns false with repeat off; a repeated index fails Set.add, so
        // three distinct indexes means each track played once.
        while (p.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            assertTrue("each track once", played.add(p.getCurrentIndex()));
        }
        assertEquals(3, played.size());
    }

    /**
     * A null extras intent sends the bare action.
     */
    static Audio208507_PlaylistManager handle(String action, Intent extras) {
        Intent intent = new Intent(ACTION + action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        Audio208507_PlaylistManager manager = Robolectric.buildService(Audio208507_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        return manager;
    }

    static PlaylistStatus load(long maxAge) {
        // The max age is in milliseconds; 86400000 is 24 h.
        handle("LOAD", new Intent().putExtra(PM + "FILENAME", "t.json").putExtra(PM + "MAX_AGE_MILLISECS", maxAge));
        return Audio208507_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savedPlaylistLoadsOnlyWhileYoungEnough() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No t.json exists yet.
        assertEquals(PlaylistStatus.NOT_FOUND, load(86400000L));

        Audio208507_PlaylistManager.setLoadedPlaylist(threeTracks());
        handle("SAVE", new Intent().putExtra(PM + "FILENAME", "t.json"));
        assertEquals(PlaylistStatus.SAVED, Audio208507_PlaylistManager.readStatus(app));
        // Clearing the playlist first means FRESH can only come from reading the file.
        Audio208507_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(PlaylistStatus.FRESH, load(86400000L));
        assertEquals("b.wav", Audio208507_PlaylistManager.getLoadedPlaylist().getUri(1));

        File file = new File(app.getFilesDir(), "t.json");
        // Moves the saved timestamp back 25 h (90,000,000 ms, past the 86,400,000 limit); the text
        // replace relies on "timestamp": being followed by the value with no space.
        long written = new org.json.JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getLong("timestamp");
        String aged = new String(Files.readAllBytes(file.toPath()), "UTF-8")
                .replace("\"timestamp\":" + written, "\"timestamp\":" + (written - 25L * 3600 * 1000));
        Files.write(file.toPath(), aged.getBytes("UTF-8"));
        assertEquals("25 h old is stale", PlaylistStatus.STALE, load(86400000L));
        // A max age of 0 turns off the age check, so the same file loads as FRESH.
        assertEquals("max age 0 takes any age", PlaylistStatus.FRESH, load(0));

        Files.write(file.toPath(), "not json".getBytes("UTF-8"));
        // Unparseable content is reported as ERROR_LOADING, and the manager is not left marked
        // busy.
        assertEquals("a failed read is an error", PlaylistStatus.ERROR_LOADING, load(0));
        assertFalse(Audio208507_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void expandTurnsPlaylistEntriesIntoTracksAndSaves() {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        // The built playlist keeps this key as its id, which the expand must carry over.
        template.key = "Audio208507/list";
        Audio208507_PlaylistManager.setLoadedPlaylist(template.build());
        // The four resource arrays give each track's file, title, description and type;
        // SAVE_AFTER_EXPANDING makes the run end in SAVED and write e.json.
        handle("EXPAND", new Intent().putExtra(PM + "FILES_RES_ID", R.array.Audio208507_track_files)
                .putExtra(PM + "TITLES_RES_ID", R.array.Audio208507_track_titles)
                .putExtra(PM + "DESCRIPTIONS_RES_ID", R.array.Audio208507_track_descriptions)
                .putExtra(PM + "TRACK_TYPES_RES_ID", R.array.Audio208507_track_types)
                .putExtra(PM + "FILENAME", "e.json").putExtra(PM + "SAVE_AFTER_EXPANDING", true));
        assertEquals(PlaylistStatus.SAVED, Audio208507_PlaylistManager.readStatus(app));
        Playlist expanded = Audio208507_PlaylistManager.getLoadedPlaylist();
        assertEquals("Audio208507/list", expanded.id);
        assertEquals(3, expanded.size());
        assertEquals("tone_c.wav", expanded.getUri(2));
        assertEquals("Low call", expanded.getItem(2).title);
        assertTrue(new File(app.getFilesDir(), "e.json").exists());

        Audio208507_PlaylistManager.setLoadedPlaylist(null);
        // No loaded playlist and no extras end in ERROR_EXPANDING.
        handle("EXPAND", null);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio208507_PlaylistManager.readStatus(app));

        Audio208507_PlaylistManager.setLoadedPlaylist(template.build());
        // CANCEL goes through startCommand on this instance, then EXPAND runs on the same
        // instance, which ends CANCELLED_EXPANDING with exactly one more ERROR broadcast than
        // counted before.
        Audio208507_PlaylistManager manager = Robolectric.buildService(Audio208507_PlaylistManager.class,
                new Intent(ACTION + "CANCEL")).create().startCommand(0, 1).get();
        int errors = errorBroadcasts(app);
        manager.onHandleIntent(new Intent(ACTION + "EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio208507_PlaylistManager.readStatus(app));
        assertEquals("a cancelled expand reports once", errors + 1, errorBroadcasts(app));
    }

    static int errorBroadcasts(Application app) {
        int count = 0;
        // Counts every matching broadcast the app has sent so far, so callers compare counts taken
        // before and after.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.norridex.de.passaros.offline.bara.Audio208507.PlaylistManager.broadcast.ERROR".equals(sent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void remotePlaylistBecomesItsTracksAndAnUnreachableOneFails() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio.pls", exchange -> {
            // Two entries: a titled one of length -1 is expected as a live stream, and an untitled
            // one of length 30 takes the caller's title "Radio" and is downloadable.
            byte[] body = "[playlist]\nFile1=http://127.0.0.1/live\nTitle1=Dawn radio\nLength1=-1\nFile2=http://127.0.0.1/song.mp3\nLength2=30\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The four arrays run in parallel: uri, title, description and type per entry.
            Playlist p = new Playlist.PlaylistExpander("k", "n").expand(new String[]{base + "/radio.pls"},
                    new String[]{"Radio"}, new String[]{"d"}, new String[]{"playlist"}).build();
            assertEquals(2, p.size());
            assertEquals("Dawn radio", p.getItem(0).title);
            assertTrue(p.getItem(0).type.isLiveStream());
            assertEquals("Radio", p.getItem(1).title);
            assertTrue(p.getItem(1).isDownloadable());

            // The server has only /radio.pls, so this path gets a 404, and build returns null when
            // no entry is left.
            assertNull("nothing playable left", new Playlist.PlaylistExpander("k", "n").expand(new String[]{base + "/missing.pls"},
                    new String[]{"x"}, new String[]{""}, new String[]{"playlist"}).build());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
