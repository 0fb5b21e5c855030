/*
 * Runs a music-player screen that lists a playlist in a RecyclerView, drives playback through a
 * bound AudioService, and keeps the seek bar, time labels, play/pause buttons and shuffle/repeat
 * indicators in step with the service's broadcasts. The playlist is either built at once from
 * resource arrays or loaded and expanded by the Audio208531_PlaylistManager service, whose results
 * come back as broadcasts that swap in the new list and hand it to the audio service. Lifecycle
 * order matters: onCreate builds views and the first playlist, onStart binds the service and
 * registers three receivers, and onStop saves, unbinds and unregisters them. Shuffle and repeat
 * modes live in a shared preferences file that every getter reads first. A per-track context menu
 * drives ringtone, share, track-info, download and cache actions, with a two-step write-settings
 * then storage permission flow for ringtones.
 */
package com.norridex.de.passaros.offline.bara;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * row-menu listener, so PlaylistAdapter calls back into onItemClick and onCreateTrackMenu with a
 * track index.
 */
public class Audio208531 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean initialFlag = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text written to the track title, kept even when the view is missing; it is saved under
     * "StatusText" and compared with the no_track string before the title is cleared.
     */
    private String statusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * serviceBound is set only in onServiceConnected, while serviceBindPending is set as soon as
     * bindService is called; onStop unbinds when either is true and clears both, so a bind that
     * has not connected yet is still released.
     */
    private boolean serviceBound;
    private boolean serviceBindPending;
    /**
     * One Toast is reused by showToast, so a new shuffle or repeat message replaces the text of
     * the one already on screen instead of queuing behind it.
     */
    private Toast toast;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Both colours get placeholder values in the instance initializer and are replaced by
     * applyThemeColors in onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor;
    private int inactiveColor;
    private int toolbarColor;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * These switches are all set true in the initializer; the first four decide which entries
     * onCreateTrackMenu adds and which onContextItemSelected acts on, and allowShareAction decides
     * whether the share item stays in the options menu.
     */
    private boolean allowRingtoneMenu;
    private boolean allowNotificationMenu;
    private boolean allowAlarmMenu;
    private boolean allowShareMenu;
    private boolean allowShareAction;

    /**
     * When true, the next service connection or adapter refresh starts track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it gates loading in onCreate, refreshing in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Records that the refresh spinner was requested while no refresh menu item existed yet, so
     * onCreateOptionsMenu can show it later; saved under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set from playlistExpandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * The list this screen shows; it may be a different object from the service's list even when
     * isSameAs reports them as the same playlist.
     */
    private Playlist playlist;
	
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheInfo expandTask;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * Starts as STREAM and is overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;

    private boolean cacheServiceBound;
    /**
     * Receives the audio service once bindService succeeds and reconciles the screen's playlist
     * with whatever the service is already holding.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        	// The binder carries a reference to the service object itself, so calls below go
        	// straight to the service instance rather than through intents.
        	Audio208531.this.audioService = ((AudioService) ((ServiceBinder) iBinder).serviceReference.get());
        	Audio208531.this.serviceBound = true;
        	// Runs after audioService is set because updateSeekBar only enables the bar when a
        	// service is present and playing this playlist.
        	Audio208531.this.updateSeekBar();
            // Reopening the screen while playback is paused restarts the blinking time label,
            // matching what the Paused broadcast does.
            if (Audio208531.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio208531.this.blinkHelper != null) {
                    Audio208531.this.blinkHelper.start();
                }
            }
            // If the service already holds a non-empty playlist that isSameAs ours, the screen
            // adopts the service's object so the current index and player state shown are the
            // service's; if the service holds nothing, ours is pushed to it; a non-empty but
            // different service list is left alone.
            if ((Audio208531.this.playlist != null) && (Audio208531.this.audioService != null)) {
                Playlist playlist = audioService.getPlaylist();
                if ((playlist != null) && (playlist.size() != 0)) {
                    if (Audio208531.this.playlist.isSameAs(playlist)) {
                        Audio208531.this.playlist = playlist;
                        // startIndex 0 with autoplay off means handing over the list does not by
                        // itself start playback.
                        Audio208531.this.audioService.startIndex = 0;
                        Audio208531.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio208531.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    Audio208531.this.audioService.setPlaylist(Audio208531.this.playlist);
                    Audio208531.this.audioService.startIndex = 0;
                    Audio208531.this.audioService.setAutoPlay(false);
                }
                // Deferred auto-play waits for the connection because playTrackAt needs
                // audioService to send the play intent.
                if (Audio208531.this.autoPlayPending) {
                    Audio208531.this.playTrackAt(0);
                    Audio208531.this.autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored preferences, which take priority over the
            // modes carried by either playlist.
            Audio208531.this.updateShuffleIndicator(Audio208531.this.getShuffleMode());
            Audio208531.this.updateRepeatIndicator(Audio208531.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
        	// Only the flag is cleared; the audioService reference stays until onDestroy nulls it.
        	Audio208531.this.serviceBound = false;
        }
    };
    
    /**
     * Handles the cache service connection; once connected, the cache service is pointed at this
     * screen's own cache file so download states belong to this playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        	Audio208531.this.audioCacheService = ((AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get());
        	Audio208531.this.cacheServiceBound = true;
        	Audio208531.this.audioCacheService.selectFile("Audio208531_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
        	Audio208531.this.cacheServiceBound = false;
        	// Dropping expandTask on disconnect keeps a stale cache reference from being used
        	// after the service goes away.
        	expandTask = null;
        }
    };
    
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Flipped on each blink tick; it decides whether the next tick shows or hides the current-time
     * label.
     */
    private boolean blinkOn = false;
    /**
     * Started while playback is paused and stopped when playback plays, prepares or stops, and in
     * onDestroy.
     */
    private BlinkTimer blinkHelper;
    private Runnable progressUpdater;

    /**
     * -1 until onCreate fills it from AppInfo.getDefaultColor; it is later passed to
     * AppInfo.getAppName for the share text.
     */
    int themeId = -1;
    /**
     * A pending ringtone request: the code is 1 for ringtone, 2 for notification and 3 for alarm,
     * and the argument is the track index; both are -1 when nothing is pending and are reset after
     * every outcome.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;
    
    {
        // The instance initializer runs before onCreate, so these defaults and both runnables
        // exist before any view or service callback can use them.
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
        serviceBindPending = false;
        playerType = PlayerType.STREAM;
        allowRingtoneMenu = true;
        allowNotificationMenu = true;
        allowAlarmMenu = true;
        allowShareMenu = true;
        allowShareAction = true;
        // toggles the current time label on and off while playback is paused
    	blinkHelper = new BlinkTimer(new Runnable(){
            @Override
            public final void run(){
                if(currentTimeView != null){
		            // blinkOn starts false, so the first tick hides the label and flips the flag
		            // to true, the second shows it again, and so on.
		            if(blinkOn){
			            currentTimeView.setVisibility(View.VISIBLE);
		            }
		            else{
			            currentTimeView.setVisibility(View.INVISIBLE);
		            }
		            blinkOn = !blinkOn;
	            }
            }
	    });
	    // Reschedules itself one second later through the seek bar for as long as the service
	    // reports playing, so the chain ends on its own once playback pauses or stops.
	    progressUpdater = new Runnable(){
            @Override
            public final void run(){
                if((audioService != null) && (seekBar != null)){
	                int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none to report; the label then falls
                    // back to "0:00".
                    if(seekPosition != -1){
                        seekBar.setProgress(seekPosition);
	                    setCurrentTimeText(TimeFormatter.format(seekPosition));
	                }
                    else{
	                    seekBar.setProgress(seekPosition);
	                    setCurrentTimeText("0:00");
	                }
                    if(audioService.isPlaying()){
	                    seekBar.postDelayed(progressUpdater, 1000L);
	                }
                }
            }
        };
    }

    // -----------------------------------------------------------------------
    @Override
    protected String getActivityTitleForAnalytics(){
        // The title string resource is used both as the toolbar title and as the analytics title.
        return getString(R.string.Audio208531_activity_title);
    }
    // -----------------------------------------------------------------------
    @Override
    protected String getActivityTypeForAnalytics(){
        return "Audio";
    }
    // -----------------------------------------------------------------------
    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }
    // -----------------------------------------------------------------------
    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }
    // -----------------------------------------------------------------------
    @Override
    protected boolean isParentReachable(){
        return parentChecker.isReachable(this, "material");
    }
    // -----------------------------------------------------------------------
    @Override
    protected boolean isDetailActivity(){
        return false;
    }
    // -----------------------------------------------------------------------
    @Override
    public String[] getParentClassNamesArray(){
        // The parent classes come from a string array resource, so the navigation parent can
        // change without code changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    // -----------------------------------------------------------------------
    @Override
    protected void setContentView(){
        // The layout must contain the recycler, seek bar, time labels and music_controls stub that
        // onCreate and later methods look up by id.
        setContentView(R.layout.audio_main);
    }
    // -----------------------------------------------------------------------
    @Override
    protected void onUserLeaveHint(){
        // NOP
    }
    // -----------------------------------------------------------------------
    private void requestStoragePermissionAndSet(int requestCode, int requestArg){
        // The code and argument are stored first because the permission callbacks and the
        // rationale dialog read them from the fields, not from parameters.
        permissionRequestCode = requestCode;
        permissionRequestArg = requestArg;
        // With storage already granted, the ringtone type is chosen from the request code and
        // applied at once, and the pending request is cleared; a code outside 1 to 3 does nothing.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
            switch(requestCode){
                case 1:{
                    setAsRingtoneOrSound(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:{
                    setAsRingtoneOrSound(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:{
                    setAsRingtoneOrSound(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
        else{
            // When the system says a rationale is due, the user sees an explanation first, and
            // only the positive button goes on to the system permission prompt.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        switch(which){
                            case DialogInterface.BUTTON_POSITIVE:{
                                // The stored request code is reused, so onRequestPermissionsResult
                                // receives the same 1, 2 or 3 and knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio208531.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:{
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                            }
                            default:{
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog){
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                });
            }
            else{
                // No rationale needed, so the system prompt is shown directly; the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
    }
    // -----------------------------------------------------------------------
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved JSON playlist if it is no older than
        // maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208531.PlaylistManager.action.LOAD", null, this, Audio208531_PlaylistManager.class);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208531_playlist.json");
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    // -----------------------------------------------------------------------
    private static String buildEventName(){
        // Lower-casing "Audio" gives the event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    // -----------------------------------------------------------------------
    private void setTrackTitleText(String title){
        // The view is looked up only once and cached; onStop and playTrackAt null the cache so the
        // next call finds the current view again.
        statusText = title;
        if(trackTitleView == null){
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null){
	        trackTitleView.setText(title);
        }
    }
    // -----------------------------------------------------------------------
    private void setCurrentTimeText(String time){
        if(currentTimeView == null){
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null){
	        currentTimeView.setText(time);
        }
    }
    // -----------------------------------------------------------------------
    private void updateSeekBar(){
    	// The seek bar is looked up on every call because onStop drops the cached reference.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if(seekBar != null){
    		// The bar is only usable when the service is bound and playing this very playlist;
    		// otherwise it is disabled so a drag cannot seek another list.
    		if((audioService != null) && isPlayingCurrentPlaylist()){
			    seekBar.setEnabled(true);
                if(audioService.hasTrack()){
	                seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when its view reference was dropped, which
                    // playTrackAt does after starting a new track.
                    if(trackTitleView == null){
	                    setTrackTitleText(audioService.getNowPlayingText());
	                }
			        // Position and duration are in the same units as the bar's maximum, so
			        // setProgress can take the position directly.
			        int seekPosition = audioService.getPosition();
                    if(seekPosition != -1){
                        seekBar.setProgress(seekPosition);
	                    setCurrentTimeText(TimeFormatter.format(seekPosition));
	                }
                    else{
	                    seekBar.setProgress(0);
	                    setCurrentTimeText("0:00");
	                }
                    int duration = audioService.getDuration();
                    if(duration != -1){
		                setTotalTimeText(TimeFormatter.format(duration));
	                }
                    else{
	                    setTotalTimeText("0:00");
	                }
				    // Starts the one-second progress chain only while playing; a paused track
				    // keeps a fixed position.
				    if(audioService.isPlaying()){
					    seekBar.postDelayed(progressUpdater, 1000L);
				    }
			    }
                else{
				    seekBar.setProgress(0);
			    }
                // The listener is replaced on each call; only user drags act, so progress set by
                // code or by position broadcasts cannot loop back into a seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar){
                        // NOP
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar){
                        // NOP
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                        if(fromUser){
                            if(audioService != null){
                                // The label follows the drag even when nothing is sent to the
                                // service, but the service only seeks when it is playing this
                                // playlist.
                                if(isPlayingCurrentPlaylist()){
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // Reached only when the service is present, so isPlaying can be called without a
                // null check.
                updatePlayPauseButtons(audioService.isPlaying());
		    }
            else{
			    seekBar.setEnabled(false);
		    }
	    }
    }
    // -----------------------------------------------------------------------
    private void setTotalTimeText(String time){
        if(totalTimeView == null){
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null){
	        totalTimeView.setText(time);
        }
    }
    // -----------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle bundle){
        super.onRestoreInstanceState(bundle);
    }
    // ---------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Every key written here is read back in onCreate under exactly the same spelling,
        // including "LastBad7Html", so renaming one side loses that value after rotation.
        if(trackInfoItem != null){
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if((showingTrackInfo) && (trackInfoView != null)){
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null){
                // The dialog's scroll offset is stored in the field too, so onPrepareDialog can
                // restore it after the dialog is rebuilt.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    // ---------------------------------------------------------------
    @Override
    public void onCreate(Bundle bundle){
        // Builds the controls and list, restores saved dialog and menu state, then obtains the
        // first playlist either directly from resources or through the playlist manager service.
        super.onCreate(bundle);
	    setToolbarTitle(R.string.Audio208531_activity_title);
        // The music controls live in a ViewStub and are inflated here so that the play, pause and
        // other buttons exist before listeners are attached below.
        ViewStub mediaControlStub = (ViewStub) findViewById(R.id.music_controls);
        if(mediaControlStub != null){
		    mediaControlStub.setLayoutResource(R.layout.music_controls);
		    // The inflated controls keep the id given in their own layout.
		    mediaControlStub.setInflatedId(View.NO_ID);
            View view = mediaControlStub.inflate();
            if(view ==  null){
			    mediaControlStub.setVisibility(View.GONE);
		    }
	    }
        // The lookups for play and pause are cached in fields because updatePlayPauseButtons
        // toggles their visibility often; the other buttons only need a click listener.
        if(playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null){
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null){
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if(imageButton != null){
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if(imageButton != null){
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imageButton != null){
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(imageButton != null){
            imageButton.setOnClickListener(this);
        }
        // Unlike the other lookups this one is not null-checked, so the layout must contain the
        // recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(themeId == -1){
            themeId = AppInfo.getDefaultColor(this);
        }
        boolean gettingInfo = false;
        // Present only when the screen is recreated; a non-null trackInfoItem means a track-info
        // fetch was running and gettingInfo forces a fresh playlist load below.
        if(bundle != null){
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null){
                gettingInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null){
	            setTrackTitleText(statusText);
	        }
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;
        // If the manager is already busy, its result will arrive by broadcast; starting another
        // load here would duplicate the work.
        if(!Audio208531_PlaylistManager.isLoadingOrExpanding(this)){
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio208531_track_types, R.array.Audio208531_track_files);
            if(playlistExpandable){
                needRefreshAction = true;
                // A maximum age of 1000 * 60 * 60 * 24 = 86,400,000 ms accepts a saved playlist up
                // to one day old, while 0 forces a reload when a track-info dialog is being
                // restored.
                loadPlaylist((showingTrackInfo || gettingInfo) ? 0L : 1000L * 60L * 60L * 24L);
            }
            else{
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio208531/playlist_684916_633959_208531";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio208531_track_files, R.array.Audio208531_track_titles, R.array.Audio208531_track_descriptions, R.array.Audio208531_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a fresh start while the manager is busy, the flags are still computed so the
            // refresh item appears; after recreation the saved values are kept.
            if(bundle == null){
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio208531_track_types, R.array.Audio208531_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the refresh spinner, or marks it for showing
            // once the menu exists.
            if(Audio208531_PlaylistManager.isExpanding(this)){
                showRefreshAction();
            }
        }
	    // Hardware volume keys then change music volume on this screen even when nothing is
	    // playing.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null){
            lastRotation = display.getRotation();
        }
        // -1 means no toolbar swatch yet, so applyThemeColors takes its colours from the toolbar
        // theme attribute.
        applyThemeColors(-1);
    }
    // -----------------------------------------------------------------------
    private void refreshPlaylistAdapter(){
        // The adapter is created once and afterwards only given the new playlist, so the
        // RecyclerView keeps its adapter across reloads.
        if(recyclerView != null){
            if(recyclerView.getAdapter() == null){
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio208531));
            }
            else{
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if(adapter != null){
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null){
                // Restores the scroll position that savePlaylistState stored under "listIndex" in
                // this activity's own preferences; 0 when nothing was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if(layoutManager != null){
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Deferred auto-play starts track 0 only if the service is stopped, or paused on a
            // different list, so a paused track of this same list is not restarted.
            if((autoPlayPending) && (playlist != null) && (audioService != null)){
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if((audioService.isStopped()) || ((audioService.isPaused()) && (!sameList))){
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }
    // -----------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu topicsOptionsMenu){
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, topicsOptionsMenu);
        // The share item is forced onto the toolbar with its icon when sharing is allowed and
        // removed from the menu otherwise.
        if(allowShareAction){
            MenuItem shareMenuItem = topicsOptionsMenu.findItem(R.id.share);
            if(shareMenuItem != null){
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null){
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else{
            topicsOptionsMenu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is shown now that the item can be found.
        if(needRefreshAction){
            refreshMenuItem = topicsOptionsMenu.findItem(R.id.refresh);
            if(refreshSpinning){
                showRefreshAction();
            }
        }
        else{
            refreshMenuItem = null;
            topicsOptionsMenu.removeItem(R.id.refresh);
        }
        // The inflater is passed on together with the menu, and the final false is handed to the
        // base implementation's three-argument overload.
        return super.onCreateOptionsMenu(mi, topicsOptionsMenu, false);
    }
    // ---------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Checks the radio item in each submenu that matches the stored mode, so the menu reflects
        // choices made through the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null){
            SubMenu subm = shuffleItem.getSubMenu();
            if(subm != null){
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subm.findItem(id);
                if(item != null){
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null){
            SubMenu subm = repeatItem.getSubMenu();
            if(subm != null){
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch(repeatMode){
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem item = subm.findItem(id);
                if(item != null){
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    // -----------------------------------------------------------------------
    @Override
    protected void onStart(){
        // Binds the audio service and registers the service, ringtone and playlist-manager
        // receivers; onStop undoes each of these, so they only run while the screen is started.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The pending flag stops a second bind while the first has not connected yet.
        if((!serviceBound) && (!serviceBindPending)){
            serviceBindPending = true;
            Intent intent = new Intent("com.norridex.de.passaros.offline.bara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null; onStop nulls the fields after
        // unregistering, so every onStart registers one fresh set.
        if(audioServiceReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null){
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if(setRingtoneReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null){
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
	    if(playlistManagerReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.norridex.de.passaros.offline.bara.Audio208531.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208531.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208531.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null){
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
	    }
        // Refreshes the seek bar right away in case the service was already bound; otherwise
        // onServiceConnected does it.
        updateSeekBar();
    }
    // ---------------------------------------------------------------
    @Override
    public void onClick(final View item){
        // Playback buttons either command the service by intent or, when the service is not
        // playing this list, move the screen's own playlist index.
        if(item != null){
            int id = item.getId();
            if(id == R.id.play){
                if(audioService != null){
                    // Pressing play hands the service this playlist and starts it at the
                    // playlist's current index; with no playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;			
                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause){
                if(audioService != null){
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.stop){
                if(audioService != null){
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.prev){
                // When the service plays this list, it moves to the previous track itself;
                // otherwise only the local index moves and the rows are redrawn so the highlight
                // follows.
                if(isPlayingCurrentPlaylist()){
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null){
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                }
                else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next){
                if(isPlayingCurrentPlaylist()){
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null){
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                }
                else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle){
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL){
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else{
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat){
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, for
                // example ONE_TRACK pressed once becomes ALL_TRACKS.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode){
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:{
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:{
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }
    // ---------------------------------------------------------------
    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }
    // ---------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        // Code 50 is the return from the system write-settings screen; if the permission is now
        // granted and a request is pending, the flow continues to the storage step, otherwise the
        // pending request is dropped.
        switch(requestCode){
            case 50:{
                if(canWriteSettings()){
                    if((permissionRequestCode != -1) && (permissionRequestArg != -1)){
                        requestStoragePermissionAndSet(permissionRequestCode, permissionRequestArg);
                    }
                }
                else{
                    permissionRequestCode = -1;
                    permissionRequestArg = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    // ---------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        // Codes 1 to 3 are the ringtone, notification and alarm requests made with the stored
        // code; the track index comes from permissionRequestArg because the result carries none.
        switch(requestCode){
            case 1:{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAsRingtoneOrSound(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAsRingtoneOrSound(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAsRingtoneOrSound(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed to the base class.
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }
    // ---------------------------------------------------------------
    @Override
    protected void onPause(){
        // Saves the scroll position, player state and current track each time the screen leaves
        // the foreground.
        super.onPause();
        savePlaylistState();
		retainingInstance = false;
    }
    // ---------------------------------------------------------------
    @Override
    protected void onRestart(){
        super.onRestart();
        // Coming back to an expandable playlist: a finished expansion is redone, and a saved list
        // is reloaded if it is at most one day (86,400,000 ms) old.
        if(playlistExpandable){
            AdHelper.refresh();
            PlaylistStatus status = Audio208531_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED){
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED){
                loadPlaylist(86400000L);
            }
        }
    }
    // ---------------------------------------------------------------
    @Override
    public Object onRetainCustomNonConfigurationInstance(){
	    // Marks that the screen is being recreated for a configuration change rather than closed.
	    retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
    }
    // ---------------------------------------------------------------
    @Override
    protected void onStop(){
        super.onStop();
        // Saves the playlist on stop unless the manager is already saving or expanding, which
        // would produce its own saved copy.
        if(playlistExpandable){
            if(!Audio208531_PlaylistManager.isSavingOrExpanding(this)){
                savePlaylist();
            }
        }
        // Cancelling with true may interrupt the background check; the field is dropped so
        // onPostExecute is not expected.
        if(cacheCheckTask != null){
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        // Unbinds whenever a bind was started, even one still pending, and resets both flags so
        // the next onStart binds again.
        if(serviceBound || serviceBindPending){
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
	    if(audioServiceReceiver != null){
		    unregisterReceiver(audioServiceReceiver);
		    audioServiceReceiver = null;
	    }
        if(setRingtoneReceiver != null){
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
	    if(playlistManagerReceiver != null){
		    unregisterReceiver(playlistManagerReceiver);
		    playlistManagerReceiver = null;
	    }
	    // Dropping these view references makes the next setTrackTitleText and updateSeekBar look
	    // the views up again.
	    trackTitleView = null;
	    seekBar = null;
	    // Clears the spinner and its pending flag, since manager broadcasts are not received while
	    // stopped.
	    hideRefreshAction();
    }
    // ---------------------------------------------------------------
    private void updatePlayPauseButtons(boolean playing){
    	// Pause is shown only while the service plays this very playlist; playing another list
    	// still shows the play button here.
    	boolean show = playing && isPlayingCurrentPlaylist();
        if(playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null){
            if(show){
                playButton.setVisibility(View.GONE);
            }
            else{
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null){
            if(show){
                pauseButton.setVisibility(View.VISIBLE);
            }
            else{
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    // ---------------------------------------------------------------
    private boolean isPlayingCurrentPlaylist(){
        // True only when a service is bound, a playlist exists and the service's list isSameAs
        // this one.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }
    // ---------------------------------------------------------------
    private void showToast(String message){
        // Empty or null messages are ignored, so callers can pass null to change a mode silently.
        if((message != null) && (message.length() > 0)){
            if(toast == null){
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null){
                toast.setText(message);
                toast.show();
            }
        }
    }
    // ---------------------------------------------------------------
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message){
        // Applies the mode to the service and the local playlist, redraws the indicator, and
        // stores the enum name so getRepeatMode returns it later; commit writes synchronously.
        if(audioService != null){
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null){
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if((message != null) && (message.length() > 0)){
            showToast(message);
        }
    }
    // ---------------------------------------------------------------
    private Playlist.RepeatMode getRepeatMode(){
        // The stored name wins; the default name OFF is used when nothing was saved, and valueOf
        // turns it back into the enum constant.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", MODE_PRIVATE);
        if(prefs != null){
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // This fallback runs only when no preferences object is returned, preferring the local
        // playlist, then the service, then OFF.
        if(repeatMode == null){
            if(playlist != null){
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null){
                repeatMode = audioService.getRepeatMode();
            }
            else{
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    // ---------------------------------------------------------------
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode){
        // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
        // active colour; OFF and anything else use the plain icon in the inactive colour.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null){
            switch(repeatMode){
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    // ---------------------------------------------------------------
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message){
        // The local playlist is shuffled in place whenever SHUFFLE is chosen.
        if(playlist != null){
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE){
                playlist.shuffle();
            }
        }
        // The service's list is reshuffled only when its order differs from the local one; when
        // both are the same object, as after onServiceConnected adopts it, the shuffle above
        // already covers it and it is not shuffled twice.
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(svcPlaylist != null){
            svcPlaylist.shuffleMode = shuffleMode;
            if((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!svcPlaylist.hasSameOrder(playlist)))){
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored under "PLAYLIST_MODE" in the same preferences file as the repeat mode.
        SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if((message != null) && (message.length() > 0)){
            showToast(message);
        }
    }
    // ---------------------------------------------------------------
    private Playlist.ShuffleMode getShuffleMode(){
        // Reads the stored name with SEQUENTIAL as the default and falls back to the playlist,
        // then the service, only when no preferences object is returned.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", MODE_PRIVATE);
        if(prefs != null){
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null){
            if(playlist != null){
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null){
                shuffleMode = audioService.getShuffleMode();
            }
            else{
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    // ---------------------------------------------------------------
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode){
        // SHUFFLE only changes the tint and keeps the current drawable, while other modes reset
        // the shuffle icon and use the inactive colour.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imageButton != null){
            switch(shuffleMode){
                case SHUFFLE:{
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:{
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:{
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    // ---------------------------------------------------------------
    private boolean hasTelephony(){
        // A missing telephony manager counts as having telephony; only a reported phone type of
        // NONE, such as a Wi-Fi-only tablet, returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    // ---------------------------------------------------------------
    private void playTrackAt(int trackIndex){
        // The index is set on the playlist first so the service starts from it and the adapter
        // highlights it.
        if(playlist != null){
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track is fetched through the adapter; with no adapter or no item at that index
        // nothing is sent to the service.
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if((trackItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the title view makes updateSeekBar set the title from the service's
            // now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the seek bar once it connects.
            if(!serviceBound){
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else{
                updateSeekBar();
            }
        }
    }
    // ---------------------------------------------------------------
    private void savePlaylistState(){
        // The first fully visible row is stored; -1, when no row is fully visible, is saved as 0
        // so refreshPlaylistAdapter scrolls to the top.
        if(layoutManager != null){
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1){
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null){
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null){
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null){
                        // Player state is stored by enum name together with the current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    // ---------------------------------------------------------------
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog should be visible; it is saved and restored and cleared when the
     * dialog is closed or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * Set when track info is requested and cleared once a result or error is shown; a non-null
     * value saved across rotation makes onCreate force a fresh load.
     */
    AudioItem trackInfoItem;
    /**
     * The background fetch in progress, kept so the progress dialog's cancel and onDestroy can
     * cancel it.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * The page address compared by isNewBadHtml; volatile so a value written on one thread is seen
     * by the others.
     */
    volatile String lastBadHtml;
    // ---------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id){
        // Dialog 2 shows the track details and dialog 3 is the progress spinner shown while they
        // are fetched.
        Dialog dialog;
        switch(id){
            case 2:{
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // it after the dialog is built.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).a().a(trackInfoView)
                        .a(new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which){
                            // Clearing the flag on close keeps onSaveInstanceState from restoring
                            // the dialog after rotation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog){
                            showingTrackInfo = false;
                        }
                    })
                    .b();
                break;
            }
            case 3:{
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog so the next
                // request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog){
                        if(pendingTrackInfoTask != null){
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:{
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }
    // ---------------------------------------------------------------
    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        // For dialog 2, fills each section from the trackInfo fields; for dialog 3, starts the
        // fetch that will replace the spinner with dialog 2.
        super.onPrepareDialog(id, dialog);
        if(id == 2){
            // Each section below follows one rule: heading, divider and text are shown only when
            // the field is non-empty, otherwise all three are GONE.
            if((showingTrackInfo) && (trackInfoView != null)){
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(titleTextView != null){
                    // An empty or missing title falls back to the track_has_no_title string.
                    if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)){
                        titleTextView.setText(trackInfoTitle);
                    }
                    else{
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist section is visible only with a non-empty artist; showTrackInfo blanks
                // this field, so those results hide it.
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)){
                    if(artistHeadingView != null){
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(artistLineView != null){
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if(artistTextView != null){
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    if(artistHeadingView != null){
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if(artistLineView != null){
                        artistLineView.setVisibility(View.GONE);
                    }
                    if(artistTextView != null){
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                // Same visibility rule for the album section.
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)){
                    if(albumHeadingView != null){
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(albumLineView != null){
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if(albumTextView != null){
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    if(albumHeadingView != null){
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if(albumLineView != null){
                        albumLineView.setVisibility(View.GONE);
                    }
                    if(albumTextView != null){
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                // Same visibility rule for the year section.
                if((trackInfoYear != null) && (trackInfoYear.length() > 0)){
                    if(yearHeadingView != null){
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(yearLineView != null){
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if(yearTextView != null){
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    if(yearHeadingView != null){
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if(yearLineView != null){
                        yearLineView.setVisibility(View.GONE);
                    }
                    if(yearTextView != null){
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The shoutcast section carries the server status text built in showTrackInfo and
                // is hidden when that text is empty.
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)){
                    if(shoutcastHeadingView != null){
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLineView != null){
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastTextView != null){
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    if(shoutcastHeadingView != null){
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if(shoutcastLineView != null){
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if(shoutcastTextView != null){
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Only the description section restores the scroll offset, because it is the part
                // that can make the content taller than the scroll view.
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)){
                    if(descriptionHeadingView != null){
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLineView != null){
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if(descriptionTextView != null){
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null){
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable(){
                                @Override
                                public final void run(){
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else{
                    if(descriptionHeadingView != null){
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if(descriptionLineView != null){
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if(descriptionTextView != null){
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == 3){
            // The item to look up comes from the field set by the context menu before
            // showDialog(3).
            final AudioItem item = trackInfoItem;
            if(item != null){
                // For live streams a status page is fetched only if this address differs from
                // lastBadHtml; otherwise an empty result is shown straight away.
                if(item.type.isLiveStream()){
                    if(isNewBadHtml(item.uri)){
                        trackInfoItem = item;
                        AudioItemResultListener listener = new AudioItemResultListener(this, item);
                        HtmlTask htmlFetchTask = new HtmlTask(listener);
                        pendingTrackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[] { item.uri });
                    }
                    else{
                        showTrackInfo(item, TrackResult.empty());
                    }
                }
                else{
                    trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener(this, item);
                    // Bundled assets are opened through the asset manager, prefixed with the
                    // playlist folder when one is set, for example folder "audio" and uri "a.mp3"
                    // give "audio/a.mp3".
                    if(item.isAsset()){
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(listener);
                        pendingTrackInfoTask = assetInfoTask;
                        try{
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if((folder != null) && (!"".equals(folder))){
                                path = folder + "/" + path;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch(IOException e){
                            e.printStackTrace();
                            pendingTrackInfoTask = null;
                            trackInfoItem = null;
                            if(handler != null){
                                handler.post(new TrackInfoUpdater(this, item));
                            }
                        }
                    }
                    else{
                        // Items that are neither live streams nor assets are read by
                        // FileTrackInfoTask from their uri.
                        FileTrackInfoTask remoteInfoTask = new FileTrackInfoTask(listener);
                        pendingTrackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if(handler != null){
                handler.post(new TrackInfoErrorNotifier(this));
            }
        }
    }
    // ---------------------------------------------------------------
    private boolean isNewBadHtml(String pageUrl){
        // True for any non-null address that differs from lastBadHtml, including when lastBadHtml
        // is still null.
        boolean result = false;
        if((pageUrl != null) && (!pageUrl.equals(lastBadHtml))){
            result = true;
        }
        return result;
    }
    // ---------------------------------------------------------------
    void showTrackInfo(final AudioItem item, final TrackResult trackInfo){
        // Clearing the pending fields first means a later rotation does not restart the fetch.
        trackInfoItem = null;
        pendingTrackInfoTask = null;
        if(handler != null){
	        // All view and dialog work is posted to the main-thread handler, since this is called
	        // from background task callbacks.
	        handler.post(new Runnable(){
                @Override
                public final void run() {
                    removeDialog(3);
                    String sep = System.getProperty("line.separator");
                    // The comparison is by reference against the shared empty result, so only a
                    // real server answer builds the status block.
                    if((trackInfo != null) && (trackInfo != TrackResult.empty())){
                        if(trackInfo.getSongTitle().length() > 0){
                            // With a song title, the item title and song title are joined by two
                            // line separators, for example "Station", blank line, "Song".
                            trackInfoTitle = item.title + sep + sep + trackInfo.getSongTitle();
                        }
                        else{
                            trackInfoTitle = item.title;
                        }
                        StringBuilder stringBuilder = new StringBuilder();
	                    // A non-zero online value shows the online string; the listener counts and
	                    // bitrate are formatted into their own string resources, one per line.
	                    stringBuilder.append(trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        stringBuilder.append(sep);
                        stringBuilder.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
                        stringBuilder.append(sep);
                        stringBuilder.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                        stringBuilder.append(sep);
                        stringBuilder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        stringBuilder.append(sep);
                        stringBuilder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
	                    trackInfoShoutcast = stringBuilder.toString();
                    }
                    else{
	                    trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked for every result, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
	                trackInfoDescription = item.description;
                    // The scroll offset is reset so a new result opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) builds the dialog once and then calls onPrepareDialog, which
                    // copies these fields into the view.
                    showDialog(2);
                    isNewBadHtml(item.uri);
	             }
	        });
        }
    }
    // ---------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if(!"com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET".equals(action)){
                "com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    // ---------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if(isPlayingCurrentPlaylist()){
                if("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
                    intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                    // The state arrives as the enum constant's name and is turned back with
                    // valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Stopped resets the bar and label to zero, stops blinking with the label
                        // left visible, and clears the title unless it already reads no_track.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
				            updatePlayPauseButtons(false);
                            if ((blinkHelper != null) && (currentTimeView != null)) {
                                blinkHelper.stop();
					            currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitleText("");
                            }
                            break;
				        }
                        // Playing refreshes the bar, which also starts the one-second progress
                        // chain.
                        case Playing:{
					        updateSeekBar();
				            updatePlayPauseButtons(true);
                            if ((blinkHelper != null) && (currentTimeView != null)) {
                                blinkHelper.stop();
					            currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused starts the blinking current-time label.
                        case Paused: {
				            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
				        }
                        // While preparing, the pause button is shown and the bar reset, so the
                        // controls already reflect the track about to play.
                        case Preparing:{
					        if (audioService != null) {
						        setTrackTitleText(audioService.getNowPlayingText());
                            }
					        updatePlayPauseButtons(true);
                            if ((blinkHelper != null) && (currentTimeView != null)) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if(seekBar != null){
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
				        }
			            default:{
				        }
			        }
			        // Rows are redrawn after any state change so their playing or paused markers
			        // follow the service.
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if(adapter != null){
				        adapter.notifyDataSetChanged();
			        }
                }
                else if("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED".equals(action)){
			        if(seekBar != null){
                        int seekPosition = intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);
					    seekBar.setProgress(seekPosition);
					    setCurrentTimeText(TimeFormatter.format(seekPosition));
			        }
                }
                else if("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
			        String text = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");
                    if((text != null) && (text.length() != 0)){
                        if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))){
                            text = "";
                        }
				    }
                    else{
				        text = getString(R.string.no_track);
			        }
					setTrackTitleText(text);
                }
                else if((!"com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED".equals(action)) && ("com.norridex.de.passaros.offline.bara.broadcast.ERROR".equals(action))){
                    String errorMessage = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");
                    if(errorMessage != null){
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }
    // ---------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
        }
    }
    // ---------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if("com.norridex.de.passaros.offline.bara.Audio208531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // Computed before the list is replaced: the service counts as using this list when
                // it has none or one isSameAs the old playlist.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                // The stored modes are read first and applied to the new list, so preferences win
                // over whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio208531_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null){
                    Audio208531.this.playlist = newPlaylist;
		            Audio208531.this.playlist.repeatMode = repeatMode;
		            Audio208531.this.playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and state into the new list and hands
                    // that list to the service.
                    syncPlaylistFromManager(playlist);
		            refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is saved back through the manager.
                    savePlaylist();
                    if(wasPlaying){
                        Audio208531.this.audioService.setPlaylist(Audio208531.this.playlist);
		                audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if((audioService != null) && (isPlayingCurrentPlaylist())){
                        if(audioService.getState() == AudioService.PlaybackState.Paused){
                            if(blinkHelper != null){
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
		    else if("com.norridex.de.passaros.offline.bara.Audio208531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
		        expandPlaylist();
            }
            else if("com.norridex.de.passaros.offline.bara.Audio208531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio208531_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null){
                    Audio208531.this.playlist = newPlaylist;
		            Audio208531.this.playlist.repeatMode = repeatMode;
		            Audio208531.this.playlist.shuffleMode = shuffleMode;
		            syncPlaylistFromManager(playlist);
		            refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
                    if(wasPlaying){
		                audioService.setPlaylist(Audio208531.this.playlist);
		                audioService.startIndex = 0;
		            }
		        }
		        hideRefreshAction();
            }
		    else if(!"com.norridex.de.passaros.offline.bara.Audio208531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.norridex.de.passaros.offline.bara.Audio208531.PlaylistManager.broadcast.ERROR".equals(action)){
			    String statusString = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS");
			    if(statusString != null){
			    	PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status){
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default:{
							break;
						}
					}
			    }
            }
        }
    }
    // ---------------------------------------------------------------
    private void savePlaylist(){
        // The playlist is published to the manager's static slot before the service starts,
        // because the service saves whatever list is current in that slot.
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208531.PlaylistManager.action.SAVE", null, this, Audio208531_PlaylistManager.class);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208531_playlist.json");
        Audio208531_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    // ---------------------------------------------------------------
    // carries the service's current track position and state over to a freshly loaded playlist
    private void syncPlaylistFromManager(Playlist sourcePlaylist){
        if((audioService != null) && (sourcePlaylist != null)){
            Playlist svcPlaylist = audioService.getPlaylist();
            if(svcPlaylist != null){
                // Playlist.prepare() runs before the comparisons below.
                Playlist.prepare();
                // When the service's list is not equal to ours but isSameAs the new one, the
                // current track is carried over; a service list for a different playlist returns
                // early and keeps its own list.
                if(!svcPlaylist.isEqualTo((Object) playlist)){
                    if(!svcPlaylist.isSameAs(sourcePlaylist)){
                        return;
                    }
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service is playing; otherwise that item is searched in the new list first as
                    // an item, then by its uri, and -1 means not found.
                    if((trackIndex == -1) || (!AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem()))){
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null){
                            trackIndex = sourcePlaylist.indexOf(currentItem);
                            if(trackIndex == -1){
                                trackIndex = sourcePlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else{
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or beyond the new list's size is not applied, so the new list
                    // keeps its own current index.
                    if(sourcePlaylist.isValidIndex(trackIndex)){
                        sourcePlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state, so rows show playing or paused
                // correctly.
                sourcePlaylist.playerState = audioService.getState();
            }
            // The service always ends up with the new list, even when it held none before.
            audioService.setPlaylist(sourcePlaylist);
            audioService.startIndex = 0;
        }
    }
    // ---------------------------------------------------------------
    private boolean canWriteSettings(){
        // Before API level 23 no runtime grant exists for system settings, so true is returned.
        boolean result = true;
        if(Build.VERSION.SDK_INT >= 23){
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    // ---------------------------------------------------------------
    private void requestWriteSettingsPermission(int requestCode, int requestArg){
        // The positive button opens the system screen for this package with request code 50, and
        // onActivityResult continues the flow; any other answer or a cancel drops the pending
        // request.
        permissionRequestCode = requestCode;
        permissionRequestArg = requestArg;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                switch(which){
                    case DialogInterface.BUTTON_POSITIVE:{
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norridex.de.passaros.offline.bara"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:{
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                        break;
                    }
                    default:{
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog){
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        });
    }
    // ---------------------------------------------------------------
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener){
        // The dialog is built and shown at once; the cancel listener handles dismissal by back or
        // outside touch so the pending request is cleared.
        new AlertDialog.Builder(this).b(message).a(listener).b(listener).setOnCancelListener(cancelListener).b().show();
    }
    // ---------------------------------------------------------------
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor){
        // A primary colour of -1 means none was found, so the controls keep their background; the
        // secondary colour is passed on either way.
        if(primaryColor != -1){
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null){
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }
    // ---------------------------------------------------------------
    private void applyThemeColors(int secondaryColor){
        // With -1, the active colour comes from the toolbar theme when that attribute resolves;
        // otherwise the given swatch colour is used.
        ImageView imageView;
        if(secondaryColor == -1){
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeResId != 0){
                activeColor = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, toolbarThemeResId));
            }
        }
        else{
            activeColor = secondaryColor;
        }
        // The inactive colour starts equal to the active one and is replaced by a colour derived
        // from the toolbar theme when that attribute resolves.
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeResId != 0){
            inactiveColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveThemeValue(this, toolbarThemeResId), activeColor);
        }
        // Play, pause, prev, next and both time labels use the active colour; the shuffle and
        // repeat indicators start in the inactive colour until their update methods run.
        imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null){
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null){
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null){
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null){
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if(imageView != null){
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if(imageView != null){
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(imageView != null){
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null){
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null){
            textView.setTextColor(activeColor);
        }
    }
    // ---------------------------------------------------------------
    private void setAsRingtoneOrSound(int itemIndex, final int ringtoneType){
        // Writing a ringtone file needs mounted external storage; the item must exist and be a
        // file, not a live stream.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null){
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if(audioItem != null){
                    if(audioItem.type.isLiveStream()){
                        Toast.makeText(Audio208531.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else{
                        // A ringtone cannot be set on a device without telephony, while
                        // notification and alarm sounds still can.
                        if((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)){
                            Toast.makeText(Audio208531.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else{
                            // The work is handed to SetRingtoneService with the item, its folder
                            // and the type; it reports back with RINGTONE_SET or ERROR broadcasts.
                            Intent intent = new Intent(Audio208531.this, SetRingtoneService.class);
                            intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(Audio208531.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else{
                Toast.makeText(Audio208531.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else{
            Toast.makeText(Audio208531.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    // ---------------------------------------------------------------
    private String getRingtoneTypeName(int ringtoneType){
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        String name;
        switch(ringtoneType){
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return name;
    }
    // ---------------------------------------------------------------
    private void expandPlaylist(){
        // Publishes an empty playlist carrying the stored modes, then asks the manager to fill it
        // from the resource arrays and save the result; the application context is used so the
        // request does not hold on to this screen.
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208531.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio208531_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio208531/playlist_684916_633959_208531";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio208531_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208531_track_files);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208531_track_titles);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208531_track_descriptions);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208531_track_types);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208531_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED handler does not call savePlaylist
        // itself.
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    // ---------------------------------------------------------------
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int trackIndex){
        // Each menu entry uses its group id as the action and the track index as its item id;
        // onContextItemSelected decodes both, so the group numbers here must match the cases
        // there.
        if((playlist != null) && (playlist.isValidIndex(trackIndex))){
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem != null){
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else{
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setAsRingtoneOrSound.
            if((allowRingtoneMenu) && (hasTelephony())){
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if(allowNotificationMenu){
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if(allowAlarmMenu){
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(allowShareMenu){
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
    // ---------------------------------------------------------------------------------------------------
    @Override
    public final void onItemClick(int trackIndex){
        // Negative indexes are ignored; any other index starts that track.
        if(trackIndex >= 0){
            playTrackAt(trackIndex);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }
    // ---------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item){
        // The item id carries the track index set in onCreateTrackMenu, and the group id selects
        // the action.
        boolean result;
        int trackIndex = item.getItemId();
        if(trackIndex != -1){
            switch(item.getGroupId()){
                // For ringtone, notification and alarm, the write-settings grant is checked first
                // and the storage permission second; each step resumes the next through the stored
                // request code and index.
                case 1: {
                    if(allowRingtoneMenu){
                        if(canWriteSettings()){
                            requestStoragePermissionAndSet(1, trackIndex);
                        }
                        else{
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if(allowNotificationMenu){
                        if(canWriteSettings()){
                            requestStoragePermissionAndSet(2, trackIndex);
                        }
                        else{
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if(allowAlarmMenu){
                        if(canWriteSettings()){
                            requestStoragePermissionAndSet(3, trackIndex);
                        }
                        else{
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }
                // Shares the track text from buildTrackTitle as plain text, falling back to the
                // app name only when that text is empty.
                case 4: {
                    if(allowShareMenu){
                        Intent intent = null;
                        if(playlist != null){
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if(audioItem != null){
                                String text = buildTrackTitle(audioItem);
                                if(text.length() == 0){
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else{
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else{
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null){
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Setting trackInfoItem before showDialog(3) lets onPrepareDialog start the right
                // fetch.
                case 6: {
                    if(playlist != null){
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null){
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Group 11 downloads the track and plays it afterwards, through the bound cache
                // service if present or by an intent to the cache service otherwise; live streams
                // and items that are not downloadable are skipped.
                case 11: {
                    if(playlist != null){
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())){
                            if(audioCacheService != null){
                                audioCacheService.startDownload(audioItem.uri, false, true);
                            }
                            else{
                                Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, Audio208531.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Group 12 downloads in the same way but without playing afterwards.
                case 12: {
                    if(playlist != null){
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())){
                            if(audioCacheService != null){
                                audioCacheService.startDownload(audioItem.uri, false, false);
                            }
                            else{
                                Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, Audio208531.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Pause and stop act only when the service plays this list and the given track is
                // its current one.
                case 16: {
                    if(audioService != null){
                        if((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))){
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: {
                    if(audioService != null){
                        if((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))){
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15: {
                    this.playTrackAt(trackIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Group 18 rewinds to 0: the current track of this list is sought to the start,
                // and any track's saved cache progress is reset when the cache service is bound;
                // rows are redrawn only when something changed.
                case 18: {
                    if(audioService != null){
                        boolean changeUI = false;
                        if(playlist != null){
                            if((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))){
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if(audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }
                                changeUI = true;
                            }
                            else if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                changeUI = true;
                            }
                            if(changeUI){
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null){
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if((playlist != null) && (audioCacheService != null)){
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null){
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Deleting goes through the bound cache service when available, otherwise through
                // a DELETE intent.
                case 19: {
                    if(playlist != null){
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null){
                            if(audioCacheService != null){
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else{
                                Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE", null, Audio208531.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups return the base result directly, skipping the true set below.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            result = true;
        }
        else{
            result = super.onContextItemSelected(item);
        }
        return result;
    }
    // ---------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Items that leave result false, such as the shuffle choices, are also passed to the base
        // class at the end.
        boolean result = false;
        switch(item.getItemId()){
            // Refresh saves the scroll position first, then re-expands the playlist and shows the
            // spinner.
            case R.id.refresh:{
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            // The message prefers the service's now-playing text plus the item's uri when it shows
            // one, then the current playlist item, then the app name.
            case R.id.share:{
                String sharedMessage = "";
                if((audioService != null) && (audioService.hasTrack())){
                    String trackTitle = audioService.getNowPlayingText();
                    if((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))){
                        sharedMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if((trackItem != null) && (trackItem.showsUri())){
                        if(sharedMessage.length() > 0){
                            sharedMessage = sharedMessage + " ";
                        }
                        sharedMessage = sharedMessage + trackItem.uri;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1)){
                    sharedMessage = buildTrackTitle(playlist.getCurrentItem());
                }
                if(sharedMessage.length() == 0){
                    sharedMessage = getString(R.string.listening_to, AppInfo.getAppName(Audio208531.this, themeId));
                }
	            Intent intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            intent.putExtra(Intent.EXTRA_TEXT, sharedMessage);
	            startActivity(intent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_on:{
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:{
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat choices are applied only when a playlist exists.
            case R.id.repeat_mode_off:{
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single:{
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all:{
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.goto_current_track:{
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop:{
                if(audioService != null){
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }
        }
        if(!result){
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    // ---------------------------------------------------------------
    @Override
    protected void onDestroy(){
        // Cancels any track-info fetch and stops the blinking so neither reaches views of a
        // destroyed screen.
        super.onDestroy();
        if(pendingTrackInfoTask != null){
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        trackInfoItem = null;
        if(blinkHelper != null){
            blinkHelper.stop();
        }
        audioService = null;
    }
    // ---------------------------------------------------------------
    @Override
    protected void onResume(){
        super.onResume();
    }
    // ---------------------------------------------------------------
    private String buildTrackTitle(AudioItem audioItem){
        // Appends the non-empty parts of artist, album and year in brackets, for example title
        // "Song", artist "Band", album "Live" gives "Song (Band, Live)", then the uri if the item
        // shows it; the whole text is wrapped in the listening_to string.
        String text;
        if((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)){
            text = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            if(hasArtist || hasAlbum || hasYear){
                text += " (";
                if(hasArtist){
                    text += artist;
                    if(hasAlbum){
                        text += ", " + album;
                    }
                    if(hasYear){
                        text += ", " + year;
                    }
                }
                else if(hasAlbum){
                    text += album;
                    if(hasYear){
                        text += ", " + year;
                    }
                }
                else if(hasYear){
                    text += year;
                }
                text += ")";
            }
            if(audioItem.showsUri()){
                if(text.length() > 0){
                    text += " ";
                }
                text += audioItem.uri;
            }
        }
        else if((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)){
            text = audioItem.uri;
        }
        else{
            text = "";
        }
        return getString(R.string.listening_to, text);
    }
    // ---------------------------------------------------------------
    private void showRefreshAction(){
        // If the refresh item exists the spinner view replaces it now; otherwise refreshSpinning
        // remembers the request for onCreateOptionsMenu.
        if(refreshMenuItem != null){
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else{
            refreshSpinning = true;
        }
    }
    // ---------------------------------------------------------------
    void hideRefreshAction(){
        // Restores the normal refresh icon and clears any spinner request still waiting.
        if(refreshMenuItem != null){
            refreshMenuItem.setActionView(null);
        }
        refreshSpinning = false;
    }
    // ---------------------------------------------------------------
    final class CacheCheckTask extends AsyncTask<Void, Void, Boolean>{
        Audio208531 activity;
        // ---------------------------------------------------------------
        @Override
        protected final Boolean doInBackground(Void[] dummy){
            boolean result = false;
            // Nothing is checked without both a playlist and a bound cache service.
            if((activity.playlist != null) && (activity.audioCacheService != null)){
                boolean cacheEnabled = CachePreferences.isCacheAvailable();
                boolean offlineMode = CachePreferences.isAutoDownloadEnabled();
                if(activity.audioService != null){
                    boolean isPlayingCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as the current
                    // one, so no row counts as current.
                    AudioItem currentItem = isPlayingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for(int i = 0; i < size; i++){
                        // The loop stops early once the task is cancelled, as onStop does.
                        if(isCancelled()){
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null){
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if(activity.audioCacheService.contains(uri)){
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.downloaded){
                                    File cacheFile = null;
                                    // A track marked downloaded is reset when caching is off or
                                    // its local file no longer exists.
                                    if((cacheEnabled) && (activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)){
                                        cacheFile = new File(activity.audioCacheService.getLocalPath(uri));
                                    }
                                    if(!((cacheEnabled) && (cacheFile != null) && (cacheFile.exists()))){
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // In offline mode, queued downloadable non-stream items are
                                // started; a PLAYING or STREAMING mark on a track that is not
                                // currently playing is turned into STOPPED.
                                if((offlineMode) && (cacheState == CacheItem.CacheState.QUEUED)){
                                    if((item.isDownloadable()) && (!item.type.isLiveStream())){
                                         activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)){
                                    if(!((isPlayingCurrentList) && (isCurrent))){
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track of this list gets STREAMING, PLAYING or PAUSED
                            // from the service's live state.
                            if((isPlayingCurrentList) && (isCurrent)){
                                if(activity.audioService.isPlaying()){
                                    if(activity.audioService.isStreaming()){
                                         activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                         result = true;
                                    }
                                    else{
                                         activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                         result = true;
                                    }
                                }
                                else if(activity.audioService.isPaused()){
                                     activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                     result = true;
                                }
                            }
                        }
                    }
                }
                else{
                    int size = activity.playlist.size();
                    for(int i = 0; i < size; i++){
                        if(isCancelled()){
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null){
                            String uri = item.uri;
                            if(activity.audioCacheService.contains(uri)){
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.downloaded){
                                    File cacheFile = null;
                                    if((cacheEnabled) && (activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)){
                                        cacheFile = new File(activity.audioCacheService.getLocalPath(uri));
                                    }
                                    if(!((cacheEnabled) && (cacheFile != null) && (cacheFile.exists()))){
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null){
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(result);
        }
        // ---------------------------------------------------------------
        @Override
        protected final void onPostExecute(Boolean result){
            // Rows are redrawn only when the check changed something and the task was not
            // cancelled.
            if(!isCancelled()){
                if(result){
                    if(activity.recyclerView != null){
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if(adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        // ---------------------------------------------------------------
        @Override
        protected final void onCancelled(){
        }
    }
}
