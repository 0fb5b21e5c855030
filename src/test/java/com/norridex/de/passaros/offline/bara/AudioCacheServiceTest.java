/*
 * Runs AudioCacheService and the services it starts end to end against a local HTTP server, which
 * serves a 50,000-byte pattern, a 404 under /missing, text/html for .html paths, and under /slow
 * holds the body after 20,000 bytes until the release latch opens. A receiver records each cache
 * broadcast by its last name segment, with status changes replaced by their status extra and
 * repeats in a row collapsed, so a test compares short sequences such as QUEUED, DOWNLOADING,
 * DOWNLOADED. Robolectric does not run started services, so deliverStarts creates each service
 * once and feeds it its intents, and await keeps doing that and idling the main looper while
 * downloads run on other threads.
 */
package com.norridex.de.passaros.offline.bara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The offline cache, driven by the intents a screen sends to AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.norridex.de.passaros.offline.bara.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per class name, reused for every later start, so service state carries over
     * between requests as it would on a device.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Counts server requests, which shows a second download was answered without the network.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled with (byte) i, so values wrap every 256 bytes (index 200 holds -56, index 256 holds 0
     * again); a truncated or shifted copy fails assertArrayEquals.
     */
    private final byte[] track = new byte[50000];
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < track.length; i++) track[i] = (byte) i;
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The full length is declared up front and the body written in two parts, so a
                // /slow request stalls partway through with the client still waiting for the rest.
                exchange.sendResponseHeaders(200, track.length);
                OutputStream out = exchange.getResponseBody();
                out.write(track, 0, 20000);
                out.flush();
                if (path.startsWith("/slow")) {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        // The handler may throw only IOException, so the interruption is wrapped.
                        throw new java.io.IOException(e);
                    }
                }
                out.write(track, 20000, track.length - 20000);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE", "STATUS_CHANGE"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        filter.addAction(P + "AudioCache.broadcast.LOADED");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, e.g. a DOWNLOADED action becomes
                // "DOWNLOADED".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // A status change is recorded by its status extra, e.g. "QUEUED", so state changes
                // read like the other broadcasts.
                name = name.equals("STATUS_CHANGE") ? intent.getStringExtra(P + "extra.STATUS") : name;
                // a state change and its broadcast (and each progress step) count once
                if (broadcasts.isEmpty() || !broadcasts.get(broadcasts.size() - 1).equals(name)) broadcasts.add(name);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opens the latch so a /slow handler still blocked can finish before the server is
        // stopped.
        release.countDown();
        server.stop(0);
    }

    /** Hands each service start the app asked for to its service, as the system would. */
    private void deliverStarts() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                // The service class is found from the intent's component name and created only
                // once.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, 1);
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // The deadline is wall-clock time because downloads run on real threads, not on the shadow
        // looper.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Starts are delivered before idling, and again each turn, since callbacks run on the
            // looper can request new starts.
            deliverStarts();
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            assertTrue("timed out; broadcasts " + broadcasts, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private AudioCacheService cache() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName());
    }

    private void send(String action, String uri) throws Exception {
        // Explicit intent to AudioCacheService; a null uri is still put as an extra.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        app.startService(intent);
        deliverStarts();
    }

    private void awaitState(String uri, CacheItem.CacheState state) throws Exception {
        // getItem is expected to return an item for any uri sent before, so awaitState is called
        // only after send.
        await(() -> cache().getItem(uri).state == state);
    }

    @Test
    public void downloadsFromTheContextMenuThenDeletes() throws Exception {
        String uri = base + "birds/song.mp3";
        send("DOWNLOAD", uri);
        awaitState(uri, CacheItem.CacheState.DOWNLOADED);
        // The exact sequence; repeats such as each progress step are already collapsed by the
        // receiver.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), broadcasts);
        String path = cache().getCachedFile(uri);
        assertTrue(cache().getItem(uri).downloaded);
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));

        // The file is there: a second download request is answered from the cache.
        server.stop(0);
        send("DOWNLOAD", uri);
        awaitState(uri, CacheItem.CacheState.READY);
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertEquals(1, hits.get());

        send("DELETE", uri);
        await(() -> broadcasts.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(uri));
        // An uncached uri is expected to map to "".
        assertEquals("", cache().getCachedFile(uri));
    }

    @Test
    public void indexSurvivesRestart() throws Exception {
        String uri = base + "birds/song.mp3";
        // START with no uri just creates the service; selectFile names the index file, and LOADED
        // marks that it has been read.
        send("START", null);
        cache().selectFile("Audio208507_cache.dat");
        await(() -> broadcasts.contains("LOADED"));
        send("DOWNLOAD", uri);
        awaitState(uri, CacheItem.CacheState.DOWNLOADED);
        String path = cache().getLocalPath(uri);

        // Destroying the service is expected to write the index, with SAVED awaited; clearing
        // services makes the next send build a new instance, whose index is empty until it loads.
        cache().onDestroy();
        services.clear();
        await(() -> broadcasts.contains("SAVED"));
        broadcasts.clear();
        send("START", null);
        assertFalse(cache().contains(uri));
        cache().selectFile("Audio208507_cache.dat");
        await(() -> broadcasts.contains("LOADED"));
        assertTrue(cache().isCached(uri));
        assertEquals(path, cache().getCachedFile(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getStatus(uri));
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        String missing = base + "missing.mp3";
        String page = base + "page.html";
        send("DOWNLOAD", missing);
        // A 404 and an HTML page both end in ERROR, and the page leaves no file at its local path.
        send("DOWNLOAD", page);
        awaitState(missing, CacheItem.CacheState.ERROR);
        awaitState(page, CacheItem.CacheState.ERROR);
        assertFalse(cache().isCached(page));
        assertFalse(new File(cache().getLocalPath(page)).exists());
        assertTrue(broadcasts.contains("ERROR"));
    }

    @Test
    public void cancelledDownloadEndsCancelled() throws Exception {
        String uri = base + "slow.mp3";
        send("DOWNLOAD", uri);
        // DOWNLOADING is reached while the server holds the body after 20,000 bytes, so the cancel
        // arrives mid-transfer.
        awaitState(uri, CacheItem.CacheState.DOWNLOADING);
        cache().cancelDownload(uri);
        // Delivers any start the cancel requested before the latch lets the stream go on.
        deliverStarts();
        release.countDown();
        awaitState(uri, CacheItem.CacheState.CANCELLED);
        assertFalse(cache().isCached(uri));
        assertFalse(new File(cache().getLocalPath(uri)).exists());
        // Neither the final file nor its ".part" partial file may remain.
        assertFalse(new File(cache().getLocalPath(uri) + ".part").exists());
    }

    @Test
    public void withoutStorageNothingIsQueued() throws Exception {
        // Set before the first request, so the download is refused: status stays NONE and
        // FileDownloader is never created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        String uri = base + "birds/song.mp3";
        send("DOWNLOAD", uri);
        assertEquals(CacheItem.CacheState.NONE, cache().getStatus(uri));
        assertFalse(services.containsKey(FileDownloader.class.getName()));
    }

    @Test
    public void downloadedTrackPlaysFromItsFileOffline() throws Exception {
        String uri = base + "birds/song.mp3";
        send("DOWNLOAD", uri);
        awaitState(uri, CacheItem.CacheState.DOWNLOADED);
        // With the server stopped, only the cached file can supply the audio.
        server.stop(0);
        // only the cached file is a source the device can play
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache().getCachedFile(uri)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Binds AudioService to the running cache instance rather than a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache().onBind(null));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).clearStartedServices(); // its bind to the cache, which starts nothing
        services.put(AudioService.class.getName(), player);
        Playlist playlist = new Playlist();
        playlist.items.add(new AudioItem(uri, "Song", "", PlayerType.AUDIO));
        player.setPlaylist(playlist);

        // Registered in services above, so await's deliverStarts hands this play request to the
        // player.
        app.startService(new Intent(player.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0));
        await(player::isPlaying);
        assertEquals(uri, player.getCurrentItem().uri);
    }
}
