/*
 * Drives one MediaPlayer at a time through the Stopped, Preparing, Playing and Paused states.
 * Every new track goes through playCurrent, which releases the old player, opens the new source
 * and prepares it asynchronously. onPrepared then starts playback, and onCompletion advances the
 * playlist or stops. Callbacks are checked against the player field, so a player that has been
 * replaced is ignored. Each state change is mirrored into the playlist and broadcast only within
 * this app's package.
 */
package com.norridex.de.passaros.offline.bara;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer. Screens bind to it (action START), hand it their
 * playlist and start it with the play, pause, next, previous and stop actions; it reports through
 * the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR
 * broadcasts. Asset tracks are opened under the playlist's folder, remote ones from the offline
 * cache's file when it holds one, others by path or URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.norridex.de.passaros.offline.bara.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";

    /** Index of the track that setAutoPlay(true) starts. */
    public int startIndex;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private CacheInfo cache;
    /**
     * Set once AudioCacheService is bound. Until then, and after it disconnects, cache is null and
     * remote tracks play from their URL.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its referenced service to CacheInfo; a
            // binder of any other kind throws ClassCastException.
            cache = (CacheInfo) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Binding starts here and is undone in onDestroy, so the cache link lasts as long as this
        // service.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this service; clients read its
        // serviceReference, as cacheConnection does for the cache.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing, and the service still returns
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing TRACK_INDEX gives -1, which play() treats as the current track.
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Playback only restarts when advance or previous returns true; otherwise the player
            // is left as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver these commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** With true, starts the track at {@link #startIndex} of the playlist at once. */
    public void setAutoPlay(boolean autoPlay) {
        // Nothing happens with false or without a playlist. An out-of-range startIndex is
        // corrected inside play().
        if (autoPlay && playlist != null) {
            play(startIndex);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** The track loaded or being loaded; null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing a live stream. */
    public boolean isStreaming() {
        // A paused or still-preparing stream does not count.
        return isPlaying() && currentItem != null && currentItem.type.isLiveStream();
    }

    /** A track is prepared (playing or paused), so duration and position are known. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** In ms; -1 when no track is prepared or the length is unknown (streams). */
    public int getDuration() {
        // hasTrack keeps these calls away from a player that is still preparing or has been
        // released.
        return hasTrack() ? player.getDuration() : -1;
    }

    /** In ms; -1 when no track is prepared. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
        }
    }

    /** The title of the track loaded (its address when it has none); "" when stopped. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * Plays the playlist's track at index; an invalid index means the current track (else the
     * first). The track already loaded resumes when paused and goes on when playing.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // With 5 tracks, index -1 and current index 2 plays track 2; if the current index is
            // also invalid, track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // Same uri and type as the loaded track: Paused resumes, while Playing or Preparing
        // returns untouched, so a second play does not restart the track.
        if (player != null && AudioItem.areSame(currentItem, item)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            if (state != PlaybackState.Stopped) {
                return;
            }
        }
        // The index is stored first because playCurrent reads the item from the playlist, not from
        // this argument.
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        // The old player is released and nulled before anything else, so its late callbacks fail
        // the mp == player checks.
        releasePlayer();
        currentItem = item;
        // A null item from the playlist ends in Stopped, with no TRACK_CHANGED broadcast.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Without a folder, the uri is used as the asset path itself.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed once setDataSource returns, on success and on
                    // failure alike.
                    fd.close();
                }
            } else {
                // Only remote items consult the cache. A "" or null answer, or no bound cache,
                // plays the original address.
                String cached = cache != null && item.isRemote() ? cache.getCachedFile(item.uri) : "";
                player.setDataSource(cached != null && cached.length() > 0 ? cached : item.uri);
            }
            // Preparing, TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED are all sent before
            // prepareAsync, so the Playing broadcast from onPrepared comes after them.
            setState(PlaybackState.Preparing);
            sendBroadcast(newBroadcast("TRACK_CHANGED").putExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex()));
            sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open or set the source, such as a missing asset, stops playback and
            // broadcasts ERROR.
            fail(item);
        }
    }

    private void pause() {
        // Pause only acts while Playing; a track that is still preparing keeps preparing and
        // starts when ready.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    /**
     * Stopped is broadcast first with a null CURRENT_ITEM. ERROR then names the failed track by
     * its title, or its uri when the title is null.
     */
    private void fail(AudioItem item) {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendBroadcast(newBroadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, item.title != null ? item.title : item.uri)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Every call broadcasts STATE_CHANGED, even when the state has not changed, and the playlist
     * keeps a copy in playerState.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        sendBroadcast(newBroadcast("STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0)
                .putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only the current player's callbacks act; callbacks from a replaced player are ignored.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // A natural end advances with AUTOMATIC, while ACTION_NEXT uses MANUAL. If advance returns
        // false, stop() clears currentItem and ends in Stopped.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player && currentItem != null) {
            fail(currentItem);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == player && hasTrack()) {
            // The position sent is read back from the player after the seek, not the value that
            // was requested.
            sendBroadcast(newBroadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition()));
        }
    }
}
