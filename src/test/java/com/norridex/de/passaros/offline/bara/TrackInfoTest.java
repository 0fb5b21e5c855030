package com.norridex.de.passaros.offline.bara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Waits for the task the test started, then lets its callback run on the main thread. */
    private static void await(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void assetAndFileTracksGiveTheirTags() throws Exception {
        // The device decodes the descriptor the screen opened; here every descriptor is "tone".
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wren");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        List<TrackInfo> infos = new ArrayList<>();
        await(new AssetTrackInfoTask(infos::add).execute(RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone_a.wav")));
        assertEquals("Wren", infos.get(0).artist);
        assertEquals("2019", infos.get(0).year);
        assertNull(infos.get(0).album);

        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/robin.mp3",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden");
        await(new FileTrackInfoTask(infos::add).execute("/sdcard/Music/robin.mp3"));
        assertEquals("Garden", infos.get(1).album);
    }

    @Test
    public void unreadableTrackGivesNoTags() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"),
                new IllegalArgumentException("not a media file"));
        List<TrackInfo> infos = new ArrayList<>();
        await(new FileTrackInfoTask(infos::add).execute("/sdcard/broken.mp3"));
        assertEquals(1, infos.size());
        assertNull(infos.get(0));
    }

    private String serve(int status, String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private static final class Calls implements HtmlTask.ItemCallback {
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onResult(TrackResult result) {
            calls.add(result);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    }

    @Test
    public void streamStatusPageGivesTheStationsStatus() throws Exception {
        String stream = serve(200, "<html><body>5,1,12,100,4,128,Dawn chorus, part 2 &amp; 3</body></html>");
        Calls callback = new Calls();
        await(new HtmlTask(callback).execute(stream));
        TrackResult result = (TrackResult) callback.calls.get(0);
        assertEquals(1, callback.calls.size());
        assertEquals(5, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(12, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(4, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Dawn chorus, part 2 & 3", result.getSongTitle());
    }

    @Test
    public void failedFetchAndBadPageReportTheStream() throws Exception {
        String stream = serve(404, "gone");
        Calls callback = new Calls();
        await(new HtmlTask(callback).execute(stream));
        assertEquals(stream + " -1", callback.calls.get(0));
        assertNull(callback.calls.get(1));
        stopServer();

        stream = serve(200, "<html><body>not a status</body></html>");
        callback = new Calls();
        await(new HtmlTask(callback).execute(stream));
        assertEquals(stream + " -3", callback.calls.get(0));
        assertNull(callback.calls.get(1));
    }
}
