package com.norridex.de.passaros.offline.bara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio208508, 09 and 11 opened from the dashboard: each lists its tracks and plays the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class ScreensATest {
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
            } else if (name.equals(Audio208508_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio208508_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Audio208509_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio208509_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Audio208511_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio208511_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    /** Opens the screen from the dashboard, checks its expanded list and taps the second track. */
    <A extends Activity> A open(Class<A> screenClass) {
        Intent intent = StartTest.pick(StartTest.startDashboard(), screenClass.getName());
        A screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        pump();
        return screen;
    }

    void openAndPlaySecondTrack(Class<? extends Activity> screenClass) {
        Activity screen = open(screenClass);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        pump();
        assertTrue(service.isPlaying());
        assertEquals("tone_b.wav", service.getCurrentItem().uri);
    }

    @Test
    public void audio208508ListsAndPlays() {
        openAndPlaySecondTrack(Audio208508.class);
    }

    @Test
    public void audio208509ListsAndPlays() {
        openAndPlaySecondTrack(Audio208509.class);
    }

    @Test
    public void audio208511ListsAndPlays() {
        openAndPlaySecondTrack(Audio208511.class);
    }

    /** Track info of an asset track: 09 and 11 get it through their helper files, not inline. */
    @Test
    public void trackInfoOf09And11ShowsTheTrack() throws Exception {
        Audio208509 screen09 = open(Audio208509.class);
        showTrackInfoOfFirstTrack(screen09);
        assertEquals("High call", screen09.trackInfoTitle);
        Audio208511 screen11 = open(Audio208511.class);
        showTrackInfoOfFirstTrack(screen11);
        assertEquals("High call", screen11.trackInfoTitle);
    }

    void showTrackInfoOfFirstTrack(Activity screen) throws Exception {
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        TrackInfoTask<?, ?> task = screen instanceof Audio208509 ? ((Audio208509) screen).trackInfoTask : ((Audio208511) screen).trackInfoTask;
        task.get();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
