/*
 * Drives each audio screen under Robolectric the way a user reaches it: a dashboard click yields
 * the start intent, the activity is built with it, and the services it started are run by hand so
 * the playlist loads and playback begins. setUp registers real AudioCacheService and AudioService
 * instances for bindService, so screens bind to the same AudioService object the assertions read.
 * Robolectric only records startService calls, so pump must follow any action that may start a
 * service. opensListsAndPlays is the shared path that every screen test takes. The tag and blink
 * tests build on it, the tag tests also using a track-info dialog helper.
 */
package com.norridex.de.passaros.offline.bara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audio screens besides Audio208507, each opened from the dashboard as the app does. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    Application app;
    /**
     * The one AudioService that screens reach by binding and pump reaches through onStartCommand,
     * so isPlaying and getCurrentItem reflect what the screen asked for.
     */
    AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source the media player shadow sees reports a 1000 ms track with no
        // preparation delay, so playback can start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registering the binder makes bindService for this component hand back this instance's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Runs the services the screen started (AudioService, its playlist manager) until all is done. */
    void pump() throws Exception {
        // Runs queued main-looper work first, since a screen may start services from posted
        // callbacks.
        ShadowLooper.idleMainLooper();
        // Drains the started-service queue one intent at a time, idling the looper after each so
        // that services started in turn by the one just run are picked up too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == AudioService.class) {
                // AudioService is not rebuilt; the intent goes to the bound instance so the
                // playback state stays in one object.
                service.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(cls)) {
                // Any other IntentService, such as the playlist manager, is built fresh and its
                // protected onHandleIntent is called by reflection on the test thread; started
                // services of any other kind are passed over.
                IntentService manager = Robolectric.buildService(cls.asSubclass(IntentService.class), intent).create().get();
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            }
        }
    }

    /** Opens the screen from the dashboard, checks its list and taps its second track. */
    Activity opensListsAndPlays(Class<? extends Activity> screenClass) throws Exception {
        // The intent comes from clicking the dashboard entry, so any extras the dashboard adds
        // reach the screen.
        Intent intent = StartTest.pick(StartTest.startDashboard(), screenClass.getName());
        Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        pump();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Every screen's playlist must hold exactly three tracks.
        assertEquals(3, list.getAdapter().getItemCount());
        // RecyclerView creates view holders only during layout, so the list is measured and laid
        // out at a fixed 480x800 before findViewHolderForAdapterPosition can return row 1.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Tapping row 1, the second track, must leave the service playing tone_b.wav once the
        // started services have run.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        pump();
        assertTrue(service.isPlaying());
        assertEquals("tone_b.wav", service.getCurrentItem().uri);
        return screen;
    }

    /**
     * One test per screen, each going through the same open, list and play path.
     */
    @Test public void audio208508() throws Exception { opensListsAndPlays(Audio208508.class); }
    @Test public void audio208509() throws Exception { opensListsAndPlays(Audio208509.class); }
    @Test public void audio208510() throws Exception { opensListsAndPlays(Audio208510.class); }
    @Test public void audio208511() throws Exception { opensListsAndPlays(Audio208511.class); }
    @Test public void audio208512() throws Exception { opensListsAndPlays(Audio208512.class); }
    @Test public void audio208513() throws Exception { opensListsAndPlays(Audio208513.class); }
    @Test public void audio208514() throws Exception { opensListsAndPlays(Audio208514.class); }
    @Test public void audio208516() throws Exception { opensListsAndPlays(Audio208516.class); }
    @Test public void audio208518() throws Exception { opensListsAndPlays(Audio208518.class); }
    @Test public void audio208520() throws Exception { opensListsAndPlays(Audio208520.class); }
    @Test public void audio208523() throws Exception { opensListsAndPlays(Audio208523.class); }
    @Test public void audio208524() throws Exception { opensListsAndPlays(Audio208524.class); }
    @Test public void audio208527() throws Exception { opensListsAndPlays(Audio208527.class); }
    @Test public void audio208528() throws Exception { opensListsAndPlays(Audio208528.class); }
    @Test public void audio208529() throws Exception { opensListsAndPlays(Audio208529.class); }
    @Test public void audio208531() throws Exception { opensListsAndPlays(Audio208531.class); }
    @Test public void audio208532() throws Exception { opensListsAndPlays(Audio208532.class); }
    @Test public void audio208533() throws Exception { opensListsAndPlays(Audio208533.class); }
    @Test public void audio208534() throws Exception { opensListsAndPlays(Audio208534.class); }
    @Test public void audio208535() throws Exception { opensListsAndPlays(Audio208535.class); }
    @Test public void audio208536() throws Exception { opensListsAndPlays(Audio208536.class); }
    @Test public void audio208537() throws Exception { opensListsAndPlays(Audio208537.class); }
    @Test public void audio208538() throws Exception { opensListsAndPlays(Audio208538.class); }

    /** Long-presses the first row, picks "track info" and returns the dialog's text view with the given id. */
    TextView trackInfoOfFirstRow(Activity screen, int viewId) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // Lets the long-press's context-menu dialog show before its list is read.
        ShadowLooper.idleMainLooper();
        // Takes menu item 0 as track info; if the menu order changes, this picks a different
        // action.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        TextView view = null;
        // The info view may only appear after background work and a main-looper callback, so this
        // polls up to 200 times at 10 ms, about two seconds; if it never appears null is returned
        // and the caller fails on getText.
        for (int i = 0; i < 200 && view == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            view = (TextView) ShadowDialog.getLatestDialog().findViewById(viewId);
        }
        return view;
    }

    /** These screens read an asset's tags into the dialog through their own helper files. */
    @Test
    public void trackInfoThroughTheScreensHelperFilesShowsTheTags() throws Exception {
        // Every file descriptor the screen opens maps to the data source "tone", so the metadata
        // added next is found whatever asset is opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wren");
        // These six screens must show the artist tag while the title stays the list's own "High
        // call".
        for (Class<? extends Activity> screenClass : java.util.Arrays.asList(Audio208509.class, Audio208510.class,
                Audio208511.class, Audio208514.class, Audio208523.class, Audio208524.class)) {
            Activity screen = opensListsAndPlays(screenClass);
            // The screen's class name is the failure message, so a failing run names the screen.
            assertEquals(screenClass.getName(), "Wren", trackInfoOfFirstRow(screen, R.id.artist_text).getText().toString());
            assertEquals("High call", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        }
    }

    /** Audio208520 alone shows a track's own title tag in place of the list's title. */
    @Test
    public void audio208520TrackInfoTakesTheTitleTag() throws Exception {
        // Only a title tag is given here, so the dialog must show it in place of the list title
        // while the description still comes from the item.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Wren song");
        Activity screen = opensListsAndPlays(Audio208520.class);
        assertEquals("Wren song", trackInfoOfFirstRow(screen, R.id.title_text).getText().toString());
        assertEquals("A short high tone.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
    }

    /** Audio208524's blink controller counts the other way round: the time blinks while paused only. */
    @Test
    public void audio208524BlinksTheTimeWhilePausedOnly() throws Exception {
        Activity screen = opensListsAndPlays(Audio208524.class);
        View time = screen.findViewById(R.id.time_current);
        // Advancing the clock 600 ms while playing must leave the time visible.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        screen.findViewById(R.id.pause).performClick();
        pump();
        // The same 600 ms after pausing must leave the time hidden.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
    }
}
