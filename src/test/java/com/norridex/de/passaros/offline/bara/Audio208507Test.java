/*
 * Drives the Audio208507 screen under Robolectric, opened with the dashboard's intent, and checks
 * playback, the controls, menu actions and the playlist manager through the screen's views and the
 * bound AudioService. setUp must run first so that every bindService from the screen reaches the
 * two service instances made here. Each action helper ends with pump, which hands each
 * started-service intent to its service by hand and idles the main looper in between, so
 * assertions see the state after all queued work. The playlist manager's status and loaded
 * playlist are read and set through static calls, so a test that clears the playlist must expand
 * it again.
 */
package com.norridex.de.passaros.offline.bara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;


/** Audio208507's jobs, with the screen opened from the dashboard as the app does. */
@RunWith(RobolectricTestRunner.class)
public class Audio208507Test {
    Application app;
    AudioService service;
    Audio208507 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the device decodes each placeholder tone as a track of one second
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Robolectric does not start a service on bind; this maps the component to the binder of
        // this instance, and it is registered before AudioService is created so that service's own
        // bind to the cache can connect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        service = Robolectric.buildService(AudioService.class).create().get();
        // The screen binds to this same AudioService object, so the tests read its state directly.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Runs the services the screen started (AudioService, its playlist manager) until all is done. */
    void pump() {
        // Idling first runs work the caller posted, which may itself start services.
        ShadowLooper.idleMainLooper();
        // Each turn takes the next start request, dispatches it, then idles the looper, which may
        // queue more starts; the loop ends only when none is left, and intents for other classes
        // are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio208507_PlaylistManager.class.getName())) {
                // A fresh manager is built per intent and onHandleIntent is called on the test
                // thread, so its work ends before pump returns.
                Robolectric.buildService(Audio208507_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    Audio208507 open() {
        Intent intent = StartTest.pick(StartTest.startDashboard(), Audio208507.class.getName());
        // setup() takes the activity through create, start, resume and visible; the pump after it
        // lets the playlist work that opening triggers finish.
        screen = Robolectric.buildActivity(Audio208507.class, intent).setup().get();
        pump();
        return screen;
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    void tap(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        pump();
    }

    String trackTitle() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    void playRow(int row) {
        open();
        clickRow(row);
    }

    void clickRow(int row) {
        RecyclerView list = list();
        // A RecyclerView that was never measured and laid out has no view holders, so without
        // these two steps findViewHolderForAdapterPosition returns null; 480 by 800 px leaves room
        // for the three rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        pump();
    }

    @Test
    public void opensAndListsItsTracksWithThePlaylistExpanded() {
        open();
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertEquals("High call", adapter.getItem(0).title);
        assertEquals("Low call", adapter.getItem(2).title);
        assertEquals(PlaylistStatus.SAVED, Audio208507_PlaylistManager.readStatus(screen));
    }

    @Test
    public void tappedTrackPlaysAndTheNextFollowsAtItsEnd() {
        playRow(1);
        assertTrue(service.isPlaying());
        assertEquals("tone_b.wav", service.getCurrentItem().uri);
        assertEquals("Higher call", trackTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Idling 1.5 s passes the one-second track end, so completion fires; the following pump
        // delivers the start that plays row 2.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        pump();
        assertEquals("tone_c.wav", service.getCurrentItem().uri);
    }

    @Test
    public void pauseAndPlay() {
        playRow(0);
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("tone_a.wav", service.getCurrentItem().uri);
    }

    @Test
    public void nextAndPrevious() {
        playRow(0);
        tap(R.id.next);
        assertEquals("Higher call", trackTitle());
        tap(R.id.prev);
        assertEquals("tone_a.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void stopFromTheMenu() {
        playRow(0);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals("", trackTitle());
    }

    @Test
    public void seekBarMovesThePlayer() {
        playRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The maximum is the track length in milliseconds from the info provider.
        assertEquals(1000, seekBar.getMax());
        // Reporting the change as from the user makes the screen seek; 600 ms of a 1000 ms track
        // is expected to land between 600 and 699, leaving room for the clock to move during pump.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        pump();
        assertTrue(service.getPosition() >= 600 && service.getPosition() < 700);
        assertEquals(600, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatAreRememberedOnTheNextStart() {
        playRow(0);
        menu(R.id.shuffle_mode_on);
        // Starting from repeat off, one tap on the indicator is expected to give ONE_TRACK.
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // A second screen is then built against the same service instance, so the modes must come
        // back from what was stored.
        screen.finish();

        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called by hand so the menu's check marks reflect the current modes before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
    }

    @Test
    public void goToCurrentTrackAnswersWithAToast() {
        playRow(0);
        menu(R.id.goto_current_track);
        // The test expects the no-current-track toast even while row 0 is playing.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        playRow(1);
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Higher call", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAndSavesThroughThePlaylistManager() {
        open();
        // With the loaded playlist cleared, refresh has to expand again; clicking without pump
        // leaves the EXPAND start queued, so peek can read it and the spinner action view is still
        // set.
        Audio208507_PlaylistManager.setLoadedPlaylist(null);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals("com.norridex.de.passaros.offline.bara.Audio208507.PlaylistManager.action.EXPAND", expand.getAction());
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
        pump();
        assertEquals(PlaylistStatus.SAVED, Audio208507_PlaylistManager.readStatus(screen));
        assertEquals(3, list().getAdapter().getItemCount());
        assertNull("the spinner stops", shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void missingTrackIsReportedAndPlaybackStops() {
        open();
        AudioItem item = ((PlaylistAdapter) list().getAdapter()).getItem(1);
        // Changing the adapter's item in place points row 1 at a file that cannot be played; the
        // failure text uses the item's title.
        item.uri = "gone.wav";
        item.title = "Gone";
        clickRow(1);
        assertFalse(service.isPlaying());
        assertEquals("Unable to play Gone", trackTitle());
    }
}
