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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio208537 and 38 opened from the dashboard: each lists its tracks and plays the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class ScreensHTest {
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
            } else if (name.equals(Audio208537_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio208537_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Audio208538_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio208538_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    /** Opens the screen from the dashboard, checks its expanded list and taps the second track. */
    void openAndPlaySecondTrack(Class<? extends Activity> screenClass) {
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
    }

    @Test
    public void audio208537ListsAndPlays() {
        openAndPlaySecondTrack(Audio208537.class);
    }

    @Test
    public void audio208538ListsAndPlays() {
        openAndPlaySecondTrack(Audio208538.class);
    }
}
