package com.norridex.de.passaros.offline.bara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Screens 10, 12 and 13, each opened from the dashboard as the app does: it lists and plays. */
@RunWith(RobolectricTestRunner.class)
public class ScreensBTest {
    Application app;
    AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Runs the services the screen started (AudioService, its playlist manager) until all is done. */
    void pump(Class<? extends IntentService> manager) throws Exception {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(manager.getName())) {
                IntentService s = Robolectric.buildService(manager, intent).create().get();
                java.lang.reflect.Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(s, intent);
            }
        }
    }

    <A extends Activity> A open(Class<A> screenClass, Class<? extends IntentService> manager) throws Exception {
        Intent intent = StartTest.pick(StartTest.startDashboard(), screenClass.getName());
        A screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        pump(manager);
        return screen;
    }

    /** Opens the screen from the dashboard, checks its list and plays its second track. */
    void opensListsAndPlays(Class<? extends Activity> screenClass, Class<? extends IntentService> manager) throws Exception {
        Activity screen = open(screenClass, manager);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        pump(manager);
        assertTrue(service.isPlaying());
        assertEquals("tone_b.wav", service.getCurrentItem().uri);
    }

    @Test
    public void audio208513OpensListsAndPlays() throws Exception {
        opensListsAndPlays(Audio208513.class, Audio208513_PlaylistManager.class);
    }

    @Test
    public void audio208512OpensListsAndPlays() throws Exception {
        opensListsAndPlays(Audio208512.class, Audio208512_PlaylistManager.class);
    }

    @Test
    public void audio208510OpensListsAndPlays() throws Exception {
        opensListsAndPlays(Audio208510.class, Audio208510_PlaylistManager.class);
    }

    /** Audio208510 (written anew) hands an asset's tags to its helper Audio208510$17 for the dialog. */
    @Test
    public void audio208510ShowsATracksTagsThroughItsHelper() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wren");
        Audio208510 screen = open(Audio208510.class, Audio208510_PlaylistManager.class);
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        screen.trackInfoTask.get();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Wren", screen.trackInfoArtist);
        assertEquals("High call", screen.trackInfoTitle);
    }
}
