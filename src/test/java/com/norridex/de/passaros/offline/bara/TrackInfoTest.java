/*
 * Tests the track-info dialog that Audio208507 opens from a row's context menu, and the two info
 * tasks on their own. A screen opened from the dashboard is stored in a reused Audio208507Test, so
 * that object's list and pump helpers work on this test's activity. Asset tags come from
 * Robolectric's metadata retriever. For streams a local HttpServer serves the status page, and
 * rows become stations by editing their AudioItem in place. trackInfo waits on the screen's
 * trackInfoTask when there is one, so results are read only after the task's callback has run on
 * the main thread.
 */
package com.norridex.de.passaros.offline.bara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The context menu's track info on Audio208507, and the info tasks' own failure paths. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Reused for its setup, list() and pump(); open() replaces its screen with this test's
     * activity.
     */
    private final Audio208507Test app = new Audio208507Test();
    private ActivityController<Audio208507> controller;
    /**
     * Set only by serve and stopped after each test, so its port is freed.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        app.setUp();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio208507.class,
                StartTest.pick(StartTest.startDashboard(), Audio208507.class.getName())).setup();
        // The controller is kept so the rotation test can recreate this same activity.
        app.screen = controller.get();
        app.pump();
    }

    /** Waits for the task the test started, then lets its callback run on the main thread. */
    private static void await(AsyncTask<?, ?, ?> task) throws Exception {
        // get() blocks until the task's background work ends; idling then runs what it posted to
        // the main thread.
        task.get();
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the row, picks "track info", waits for what the screen asked for. */
    private Dialog trackInfo(int row) throws Exception {
        app.list().findViewHolderForAdapterPosition(row).itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String item = app.screen.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < menu.getCount(); i++) {
            if (item.equals(menu.getAdapter().getItem(i).toString())) {
                shadowOf(menu).performItemClick(i);
            }
        }
        ShadowLooper.idleMainLooper();
        // When the screen starts no task, as for a station already known to give no status, the
        // dialog is expected to be up already.
        if (app.screen.trackInfoTask != null) {
            await(app.screen.trackInfoTask);
        }
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a dialog section, null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden section reads as null, so a test can assert that a tag is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Serves the given status page and returns the address of the stream it belongs to. */
    private String serve(int status, String page) throws Exception {
        // Port 0 lets the system choose a free port, read back when the address is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The given status is sent with the body, so the 404 case still delivers a page.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The returned stream address does not contain the /7.html path that the handler serves.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Turns the row into a station whose status page this test's server gives. */
    private AudioItem station(int row, int status, String page) throws Exception {
        // The adapter's own AudioItem is changed in place, so the screen sees the new uri and type
        // without reloading.
        AudioItem item = ((PlaylistAdapter) app.list().getAdapter()).getItem(row);
        item.uri = serve(status, page);
        item.type = PlayerType.STREAM;
        return item;
    }

    @Test
    public void assetTrackShowsItsTagsAndKeepsThemOnRotation() throws Exception {
        // The device decodes the descriptor the screen opened; here every descriptor is "tone".
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        // Only an artist tag is given, so the album section must come back hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wren");
        open();
        Dialog dialog = trackInfo(0);
        assertEquals("High call", text(dialog, R.id.title_text));
        assertEquals("Wren", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("A short high tone.", text(dialog, R.id.description_text));

        // recreate() destroys and rebuilds the activity; afterwards the dialog must be showing
        // again with the artist restored.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Wren", text(dialog, R.id.artist_text));
    }

    @Test
    public void streamShowsTheStationsStatus() throws Exception {
        open();
        // Going by the expected text, the comma list gives 5 listeners, 12 peak, 100 maximum, 4
        // unique and 128 kbit/s, followed by the song title, whose &amp; must be unescaped.
        station(1, 200, "<html><body>5,1,12,100,4,128,Dawn chorus, part 2 &amp; 3</body></html>");
        Dialog dialog = trackInfo(1);
        // The expected lines are joined with the platform line separator.
        String n = System.getProperty("line.separator");
        assertEquals("Higher call" + n + n + "Dawn chorus, part 2 & 3", text(dialog, R.id.title_text));
        assertEquals("Station is on the air" + n + "Listeners: 5 (4 unique)" + n + "Peak listeners: 12"
                + n + "Maximum listeners: 100" + n + "Bitrate: 128 kbit/s", text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void stationWithoutStatusShowsTheItemAndIsNotAskedAgain() throws Exception {
        open();
        // On a 404 the dialog falls back to the item's title and description, and the stream's
        // address is kept in lastBadHtml.
        AudioItem item = station(1, 404, "gone");
        Dialog dialog = trackInfo(1);
        assertEquals("Higher call", text(dialog, R.id.title_text));
        assertEquals("A short higher tone.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(item.uri, app.screen.lastBadHtml);
        dialog.dismiss();

        // A second request for the same stream must start no task and show the item's dialog
        // directly.
        dialog = trackInfo(1);
        assertNull(app.screen.trackInfoTask);
        assertTrue(dialog.isShowing());
        assertEquals("Higher call", text(dialog, R.id.title_text));
    }

    @Test
    public void assetThatCantBeOpenedShowsTheItem() throws Exception {
        open();
        ((PlaylistAdapter) app.list().getAdapter()).getItem(0).uri = "gone.wav";
        Dialog dialog = trackInfo(0);
        assertEquals("High call", text(dialog, R.id.title_text));
        assertEquals("A short high tone.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void fileTracksGiveTheirTagsAndUnreadableOnesNone() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/robin.mp3",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden");
        // This path is set to throw, and the task must turn that into a null result rather than
        // fail.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"),
                new IllegalArgumentException("not a media file"));
        List<TrackInfo> infos = new ArrayList<>();
        // Both tasks report into one list and each is awaited before the next starts, so index 0
        // is robin's result and index 1 the broken file's.
        await(new FileTrackInfoTask(infos::add).execute("/sdcard/Music/robin.mp3"));
        await(new FileTrackInfoTask(infos::add).execute("/sdcard/broken.mp3"));
        assertEquals("Garden", infos.get(0).album);
        assertNull(infos.get(1));
    }

    @Test
    public void unreadableStatusPageIsReportedWithTheStream() throws Exception {
        // A 200 page without the status list must first reach onError with the stream address and
        // -3, then onResult with null.
        String stream = serve(200, "<html><body>not a status</body></html>");
        List<Object> calls = new ArrayList<>();
        await(new HtmlTask(new HtmlTask.ItemCallback() {
            @Override
            public void onResult(TrackResult result) {
                calls.add(result);
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url + " " + code);
            }
        }).execute(stream));
        assertEquals(stream + " -3", calls.get(0));
        assertNull(calls.get(1));
    }
}
