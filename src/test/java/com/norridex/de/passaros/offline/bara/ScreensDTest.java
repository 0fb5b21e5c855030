package com.norridex.de.passaros.offline.bara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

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

/** Audio208523, 24 and 14 opened from the dashboard: each lists its tracks and plays the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class ScreensDTest {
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
    void pump() {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                try {
                    Class<? extends Service> manager = Class.forName(name).asSubclass(Service.class);
                    Object created = Robolectric.buildService(manager, intent).create().get();
                    manager.getDeclaredMethod("onHandleIntent", Intent.class).invoke(created, intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    Activity opensListsAndPlaysATappedTrack(Class<? extends Activity> screenClass) {
        Intent intent = StartTest.pick(StartTest.startDashboard(), screenClass.getName());
        Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        pump();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        pump();
        assertTrue(service.isPlaying());
        assertEquals("tone_b.wav", service.getCurrentItem().uri);
        return screen;
    }

    @Test
    public void audio208523() {
        opensListsAndPlaysATappedTrack(Audio208523.class);
    }

    @Test
    public void audio208524() {
        opensListsAndPlaysATappedTrack(Audio208524.class);
    }

    /** "Track info" on an asset row: the screen's own helper files read its tags into the dialog. */
    void assetTagsShowInTrackInfo(Class<? extends Activity> screenClass) throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wren");
        Activity screen = opensListsAndPlaysATappedTrack(screenClass);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        TextView artist = null;
        for (int i = 0; i < 200 && artist == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            artist = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
        }
        assertEquals("Wren", artist.getText().toString());
        assertEquals("High call", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void audio208523TrackInfo() throws Exception {
        assetTagsShowInTrackInfo(Audio208523.class);
    }

    @Test
    public void audio208524TrackInfo() throws Exception {
        assetTagsShowInTrackInfo(Audio208524.class);
    }

    @Test
    public void audio208514TrackInfo() throws Exception {
        assetTagsShowInTrackInfo(Audio208514.class);
    }

    /** Audio208524's blink controller counts the other way round: the time blinks while paused only. */
    @Test
    public void audio208524BlinksTheTimeWhilePausedOnly() {
        Activity screen = opensListsAndPlaysATappedTrack(Audio208524.class);
        View time = screen.findViewById(R.id.time_current);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        screen.findViewById(R.id.pause).performClick();
        pump();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
    }

    @Test
    public void audio208514() {
        opensListsAndPlaysATappedTrack(Audio208514.class);
    }
}
