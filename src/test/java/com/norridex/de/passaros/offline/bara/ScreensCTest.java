package com.norridex.de.passaros.offline.bara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

/** Audio208516, 18 and 20 opened from the dashboard: each lists its tracks and plays the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class ScreensCTest {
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
            } else if (name.equals(Audio208516_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio208516_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Audio208518_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio208518_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Audio208520_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio208520_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    /** Opens the screen from the dashboard and lays out its list. */
    <T extends Activity> T open(Class<T> screenClass) {
        Intent intent = StartTest.pick(StartTest.startDashboard(), screenClass.getName());
        T screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        pump();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return screen;
    }

    /** Opens the screen from the dashboard, checks its list and taps its second track. */
    void opensListsAndPlays(Class<? extends Activity> screenClass) {
        RecyclerView list = (RecyclerView) open(screenClass).findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        pump();
        assertTrue(service.isPlaying());
        assertEquals("tone_b.wav", service.getCurrentItem().uri);
    }

    @Test
    public void audio208516() {
        opensListsAndPlays(Audio208516.class);
    }

    @Test
    public void audio208518() {
        opensListsAndPlays(Audio208518.class);
    }

    @Test
    public void audio208520() {
        opensListsAndPlays(Audio208520.class);
    }

    /** Audio208520 alone shows a track's own title tag in place of the list's title. */
    @Test
    public void audio208520TrackInfoTakesTheTitleTag() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Wren song");
        Audio208520 screen = open(Audio208520.class);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(menu).performItemClick(0);
        ShadowLooper.idleMainLooper();
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.get();
            ShadowLooper.idleMainLooper();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Wren song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short high tone.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
