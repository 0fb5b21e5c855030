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
 * Audio screen 10, written in the shape of its sibling screens (its main class was missing): it
 * lists and plays its playlist, and hands its track-info results to its helpers
 * Audio208510_TrackResultCallback (a stream's status), _TrackInfoHandler (a file's or asset's
 * tags), _ShowDialogRunnable (an asset that can't be opened) and _ErrorRunnable (nothing to fetch).
 */
public class Audio208510 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private String statusText;
    private int toolbarColor;								// swatch color for music controls
    int themeColor = -1;

    private AudioService audioService;
    private boolean serviceBound;
    private AudioServiceReceiver audioReceiver;
    private static boolean isFirstRun = true;
    private Audio208510.CacheSyncTask cacheSyncTask;
    private int permissionRequestCode = -1;
    private int pendingSoundType = -1;
    private PlayerType playerType = PlayerType.STREAM;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    volatile String lastErrorHtml;
    private Toast toast = null;
    private boolean playlistExpandable;
    private boolean needsPlaylistRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private boolean serviceStarting = false;

    private SetRingtoneReceiver ringtoneReceiver;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    boolean showingTrackInfo;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private Playlist playlist;
    private CacheInfo cacheHolder;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    
    
    @Override 
	protected boolean isToolbarEnabled() {
        return true;
	}
    
    
    @Override 
	protected boolean getHandleCustomWindowColor() {
        return false;
	}


    @Override 
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}


	@Override 
	protected boolean isDetailActivity() {
		return false;
	}


	@Override 
	protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
	}


	@Override 
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}


    @Override 
	protected String getActivityTypeForAnalytics() {
        return "Audio";
	}


	@Override 
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio208510_activity_title);
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // toolbar title
        setToolbarTitle(R.string.Audio208510_activity_title);
        
        // build music controls
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls); 
        // Inflating replaces the stub, and setInflatedId(View.NO_ID) leaves the inflated layout's own id
        // in place.
        if (viewStub != null) {
	        viewStub.setLayoutResource(R.layout.music_controls);
	        viewStub.setInflatedId(View.NO_ID);
	        if (viewStub.inflate() == null) {
	        	viewStub.setVisibility(View.GONE);
	        }
        }
        
        // locate and save play/pause buttons
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

    	// link to buttons
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        
        // link to play mode indicators
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
        	shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
        	repeatIndicator.setOnClickListener(this);
        }

        // setup RV for use with a LinearLayoutManager
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // restore saved values
        boolean isGettingTrackInfo = false;
        // -1 marks the theme color as not yet loaded.
        if (themeColor == -1) {
        	themeColor = AppInfo.getDefaultColor(this);
        }
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	// The key "LastBad7Html" must match the one written in onSaveInstanceState exactly, or
        	// the value is lost on restore.
        	lastErrorHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	// A saved pending item means a track info fetch was under way. It decides the max age
        	// passed to loadPlaylist below.
        	if (pendingTrackItem != null) {
        		isGettingTrackInfo = true;
        	}
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // don't always restart
        needsPlaylistRefresh = false;

        // check and load playlist
        if (!Audio208510_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio208510_track_types, R.array.Audio208510_track_files);
            if (playlistExpandable) {
                // force refresh of playlist
                needRefreshAction = true;
                // A day is 24 * 60 * 60 * 1000 = 86,400,000 ms. When a track info dialog is open
                // or being fetched, 0 is passed as the maximum age instead.
                loadPlaylist(showingTrackInfo || isGettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
		    	Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		    	// This key must stay identical to the one in expandPlaylist, because both build
		    	// the same playlist.
		    	playlistExpander.key = "Audio208510/playlist_684916_633959_208510";
		    	Playlist.PlaylistExpander expanderWithResources = playlistExpander.withResources(this, R.array.Audio208510_track_files, R.array.Audio208510_track_titles, R.array.Audio208510_track_descriptions, R.array.Audio208510_track_types);
		    	expanderWithResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
		    	expanderWithResources.shuffleMode = loadPlaylistMode();
		    	expanderWithResources.repeatMode = loadRepeatMode();
		    	expanderWithResources.ownerClassName = this.getClass().getName();
		    	playlist = expanderWithResources.build();
		    	updateTrackList();
            }
        } else {
        	// get playlist expandable information
            if (savedInstanceState == null) {
                // With saved state, these flags were already restored above. They are recomputed
                // only on a fresh start.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio208510_track_types, R.array.Audio208510_track_files);
                needRefreshAction = playlistExpandable;
            }
        	
        	// wait until action to start spinning it
            if (Audio208510_PlaylistManager.isExpanding(this)) {
            	startRefreshAnimation();
            }
        }

        // notify system of channel
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // add ad layout
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);
        
        // get display rotation
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null){
        	displayRotation = display.getRotation();
        }

        // apply colors
        applyToolbarColors(-1);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key is written only for a pending fetch, and a missing key restores as null.
        if (pendingTrackItem != null) {
        	outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is on screen.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // check player preference
        playerType = PodcastPreferences.getPlayerType(this);

        // bind audio service
        if (!serviceBound && !serviceStarting) {
        	// serviceStarting blocks a second bindService while the first bind is still pending.
        	// It is reset only in onStop after unbinding.
        	serviceStarting = true;
            Intent intent = new Intent("com.norridex.de.passaros.offline.bara.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent on every start request from this activity.
            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // setup service receiver
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED");
            filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED");
            filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED");
            filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        // setup set ringtone receiver
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // setup playlist receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
            	this.registerReceiver(playlistReceiver, filter);
            }
        }

    	// refresh player
    	refreshPlayerUi();
    }

    
    /**
     * The seek bar is looked up on every call because onStop clears the field.
     */
    private void refreshPlayerUi() {
        // setup seekbar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
	    	// Progress is shown only when the service plays this activity's playlist. Otherwise
	    	// the bar is disabled.
	    	if (audioService != null && isPlayingCurrentPlaylist()) {
	    		// enabled
	            seekBar.setEnabled(true);
	
	    		// set max position
	            if (audioService.hasTrack()) {
		    		// set max
		            seekBar.setMax(audioService.getDuration());

				    // set title
				    if (trackTitleView == null) {
			            // The title is taken from the service only when the cached title view was
			            // cleared, for example by onStop or playTrack.
			            setTrackTitle(audioService.getNowPlayingText());
				    }
				    
				    // progress
					int position = audioService.getPosition();
					// A position or duration of -1 means not known yet and shows as "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						// position is -1
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}	    		
	    				    		
					int duration = audioService.getDuration(); 
					if (duration != -1) {
				        setTotalTimeText(TimeFormatter.format(duration));					
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {				    		
			    		// The first progress tick is scheduled 1000 ms out. After that the updater
			    		// reschedules itself only while the service is playing.
			    		seekBar.postDelayed(progressUpdater, 1000);
					}
	            } else {
	            	// not prepared
		            seekBar.setProgress(0);
	            }
	    		
	            // set listener on seek bar
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	                @Override
	                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                    // Only user drags seek. setProgress calls from the updater and broadcasts
	                    // arrive with fromUser false and do not feed back into the player. The
	                    // time text follows the drag even when the service plays another list.
	                    if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
	    			        setCurrentTimeText(TimeFormatter.format(progress));
	    				}
	    			}

	    			@Override
					public void onStartTrackingTouch(SeekBar seekbar) {}

	    			@Override
					public void onStopTrackingTouch(SeekBar seekbar) {}
	            });
				// update ui
		    	updatePlayPauseButtons(audioService.isPlaying());
	    	} else {
	    		// disable seekbar
	    		seekBar.setEnabled(false);
	    	}
        }
    }
    
    
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;
            
            // sync ui
            refreshPlayerUi();

            // After a reconnect to a paused player, the time display blinks as it does on a live
            // pause.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
            	startBlinking();
            }

		    if (playlist != null && audioService != null) {
	    		Playlist servicePlaylist = audioService.getPlaylist();
	    		// The service gets our list only when it has none or an empty one. Playback is not
	    		// started automatically.
	    		if ((servicePlaylist == null || servicePlaylist.size() == 0)) {
	    			audioService.setPlaylist(playlist);
	    			audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
		    	} else if (playlist.isSameAs(servicePlaylist)) {
        			// same list, use service version
		    		playlist = servicePlaylist;
	    			audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
		    		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		    		if (adapter != null) {
		    			// make sure adapter is using the same list
		    			adapter.setPlaylist(servicePlaylist);
		    		}
		    	}
	    		// This starts playback from the first track once, then clears the flag so a later
	    		// reconnect does not restart.
	    		if (needsPlaylistRefresh) {
	        		// start playback
	    			playTrack(0);
	    			needsPlaylistRefresh = false;
	    		}
		    }
		    
		    updateModeIndicators();
        }


		@Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {
    	@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			// The cache service is pointed at this activity's own cache file as soon as it binds.
			cacheService.selectFile("Audio208510_cache.dat");
	    }

	    @Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheHolder = null;
	    }
    };


	@Override
    protected void onResume() {
        super.onResume();
    }

		
	/**
	 * This marks that the instance is kept across a configuration change. onPause clears it.
	 */
	@Override 
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	
	@Override
	protected void onPause() {
        super.onPause();
        // The list position and track are saved on every pause.
        saveListState();
        retainingInstance = false;
	}
	

	@Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving, so two saves of the
        // same file are not queued.
        if (playlistExpandable && !Audio208510_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }

        // stop sync task if running
        if (cacheSyncTask != null) {
        	// The sync task reads fields of this activity from a background thread, so it is
        	// cancelled before the services go away.
        	cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // remove service connection
        if (serviceBound || serviceStarting) {
            // Both flags are reset so the next onStart binds again.
            this.unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Each receiver is nulled after unregistering because onStart registers only when the
        // field is null. Unregistering twice would throw.
        if (audioReceiver != null) {
            this.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
        	this.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }

        // These cached views are dropped so refreshPlayerUi and resetSeekBar look them up again.
        // While trackTitleView is null, refreshPlayerUi also resets the title.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
	}


	@Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinkController != null) {
            blinkController.stop();
        }

    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}

    	pendingTrackItem = null;
    	
        audioService = null;
    }

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (this.shareActionEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null){
	        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (shareItem != null) {
		        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
	        }
        } else {
        	menu.removeItem(R.id.share);
        }
                
        // The refresh action is offered only for expandable playlists. A spinner requested before
        // the menu existed starts here.
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (startProgressWhenReady) {        		
                startRefreshAnimation();
        	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
		
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
		
        
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				// Only SEQUENTIAL checks "off". Every other mode checks "on".
				int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = submenu.findItem(menuId);
		        if (shuffleItem != null) {
		        	shuffleItem.setChecked(true);
		        }
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					repeatId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				}
				MenuItem repeatItem = submenu.findItem(repeatId);
		        if (repeatItem != null) {
		        	repeatItem.setChecked(true);
		        }
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean processed = false;
        // handle item selection
        switch (item.getItemId()) {
	        case R.id.stop:
	            // stop playback if on current playlist
	        	if (audioService != null) {
		            this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        	}
	        	processed = true;
	            break;

	        case R.id.refresh:
	        	// save and expand
	        	saveListState();
	            expandPlaylist();
	            getEventName();
	            getActivityTitleForAnalytics();
	        	processed = true;
	        	break;

	        case R.id.share:
	        	// share current track name
	        	String listeningText = "";
	        	if (audioService != null && audioService.hasTrack()){
				    String playingText = audioService.getNowPlayingText();
				    // The no_track placeholder is never shared as a title.
				    if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track))) {
				        listeningText = getString(R.string.listening_to, playingText);
				    }
	        		AudioItem audioItem = audioService.getCurrentItem();
	        		if (audioItem != null) {
	            		if (audioItem != null && audioItem.showsUri()) {
	            			if (listeningText.length() > 0) {
	            				listeningText += " ";
	            			}
	            			listeningText += audioItem.uri;
	            		}
	        		}
	        	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			        listeningText = buildListeningText(playlist.getCurrentItem());
	        	}
	    		// When nothing could be described, the share text names the app instead.
	    		if (listeningText.length() == 0) {
	    			listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
	    		}
	    		Intent sendIntent = new Intent(Intent.ACTION_SEND);
	    		sendIntent.setType("text/plain");
	    		sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
	    		startActivity(sendIntent);
	        	processed = true;
	        	break;

			// Neither shuffle case sets processed, so the superclass also receives these
			// selections.
			case R.id.shuffle_mode_on:
		    	setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
	        	break;
			
			case R.id.shuffle_mode_off:
	        	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            	break;
			
			case R.id.repeat_mode_off:
				if (playlist != null) {
		        	setRepeatMode(Playlist.RepeatMode.OFF, null);
		        	processed = true;
                }
		        break;
			
			case R.id.repeat_mode_single:
				if (playlist != null) {
		        	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		        	processed = true;
                }
	            break;
			
			case R.id.repeat_mode_all:
				if (playlist != null) {
		        	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		        	processed = true;
                }
	        	break;
			
        	case R.id.goto_current_track:
        		// display no current track popup
	            Toast t = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
	            t.show();
	        	processed = true;
	            break;
        }
        // Handled items return true. Anything unhandled is passed to the superclass.
        return processed || super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu stores the playlist position as the item id. A -1 id means no
        // position, so it goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

    	// The group id picks the action. Groups 1, 2, 3, 4 and 6 are the ones added in
    	// onCreateContextMenu. Unknown groups return through default to the superclass.
    	switch (item.getGroupId()) {
	        case 1 /* ringtone */:
	        	if (ringtoneMenuEnabled) {
		        	// Setting a sound needs system settings write access first and storage access
		        	// second. The settings path comes back through onActivityResult with request
		        	// code 50.
		        	if (canWriteSettings()) {
		        		requestWriteStorageAndSet(1 /* ringtone */, position);
		        	} else {
		            	requestWriteSettingsPermission(1 /* ringtone */, position);
		        	}
	        	}
	            break;

	        case 2 /* notification_sound */:
	        	if (notificationMenuEnabled) {
		        	if (canWriteSettings()) {
			        	requestWriteStorageAndSet(2 /* notification_sound */, position);
		        	} else {
		            	requestWriteSettingsPermission(2 /* notification_sound */, position);
		        	}
	        	}
            	break;

	        case 3 /* alarm_sound */:
	        	if (alarmMenuEnabled) {
		        	if (canWriteSettings()) {
			        	requestWriteStorageAndSet(3 /* alarm_sound */, position);
		        	} else {
		            	requestWriteSettingsPermission(3 /* alarm_sound */, position);
		        	}
	        	}
            	break;

	        case 4 /* share */:
	        	if (shareMenuEnabled) {
		        	Intent shareIntent = null;
			        if (playlist != null) {
			        	AudioItem item1 = playlist.getItem(position);
			        	if (item1 != null) {
			        		String listeningText = buildListeningText(item1);
				    		if (listeningText.length() == 0) {
				    			// change to use app title
				    			listeningText = this.getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				    		}
				    		shareIntent = new Intent(Intent.ACTION_SEND);
				    		shareIntent.setType("text/plain");
				    		shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
			        	} else {
				            Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				            t.show();
			        	}
			        } else {
			            Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			            t.show();
			        }
			        if (shareIntent != null) {
			        	startActivity(shareIntent);
			        }
	        	}
            	break;

	        case 6 /* track_info */:
	        	// show progress dialog
		    	if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(position);
		        	if (audioItem != null) {
		        		audioItem.type.isLiveStream();
	    	            pendingTrackItem = audioItem;
	        			showDialog(3);
		        	}   			
		    	}
	        	break;
    		
	        case 11 /* download */:
		    	if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(position);
		    		// Only cacheable, non-stream items can be downloaded. Group 11 asks for
		    		// autoplay and group 12 does not. The third argument and the AUTOPLAY extra
		    		// carry the same flag.
		    		if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A bound cache service is called directly. Without one, the request goes
						// out as an intent that starts the service.
						if (cacheService != null) {
		    				cacheService.startDownload(audioItem.uri, false, true);
		    			} else {
		    				// add to queue
				            Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audioItem.uri);
				            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", true);				    				
				            startService(intent);
		    			}
			        	getEventName();
			        	getActivityTitleForAnalytics();
					}
		    	}
	            break;

	        case 12 /* download */:
		    	if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(position);
		    		if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
		    				cacheService.startDownload(audioItem.uri, false, false);
		    			} else {
		    				// add to queue
				            Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audioItem.uri);
				            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);				    				
				            startService(intent);
		    			}
					}
		    	}
	            break;

	        case 13 /* cancel */:
		    	if (playlist != null && cacheService != null) {
		    		AudioItem audioItem = playlist.getItem(position);
		    		if (audioItem != null) {
		    			cacheService.cancelDownload(audioItem.uri);
		    		}
	            }
	        	break;

	        case 14 /* play */:
		    	playTrack(position);
	            getEventName();
	            getActivityTitleForAnalytics();
	            break;
	            
	        case 15 /* play */:
		    	playTrack(position);
	            getEventName();
	            getActivityTitleForAnalytics();
	            break;

	        case 16 /* pause */:
		        if (audioService != null && playlist != null) {
			    	// pause if same item is playing
		        	boolean isSameSong = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
		            // Pause and stop act only when the service plays this list and the chosen row
		            // is its current item. Otherwise the menu choice does nothing.
		            if (isSameSong) {
		            	audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
	                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		            }
		        }
	        	break;
	        	
	        case 17 /* stop */:
		        if (audioService != null && playlist != null) {
			    	// stop if same item is playing
		        	boolean isSameSong = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
		            if (isSameSong) {
		            	audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
		            	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		            }
		        }
            	break;
	            
	        case 18 /* reset */:
		        if (audioService != null && playlist != null) {
		        	boolean notify = false;
		        	// A reset rewinds the playing item and sets its stored cache progress to 0.
		        	// For any other item it only clears the cache progress, and that needs a bound
		        	// cache service.
		        	boolean isSameSong = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
		            if (isSameSong) {
		            	// rewind the playing song
	                    audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
		                audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
		                notify = true;
		            } else if (cacheService != null) {
		            	cacheService.setProgress(playlist.getUri(position), 0);
                        notify = true;
		            }
		            if (notify) {
		            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            	if (adapter != null) {
		            		adapter.notifyDataSetChanged();
		            	}
		            }
	            }	            
            	break;
	            
	        case 19 /* delete */:
		    	if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(position);
		    		if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
		    			} else {
		    				// add to queue
				            Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audioItem.uri);
				            startService(intent);
		    			}
		    		}
		    	}
	            break;

            default:
                return super.onContextItemSelected(item);
        }
    	return true;
    }


    /**
	 * Sets the playlist item at the given position as ringtone, notification or alarm sound.
	 * 
     * @param position
     * @param soundType
     */
    private void setItemAsSound(final int position, final int soundType) {
		// Every sound type needs mounted external storage. Otherwise only a toast is shown.
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			AudioItem selectedItem = null;
        	if (playlist != null) {
        		// An out-of-range position leaves selectedItem null and ends in the "could not get
        		// item" toast.
        		if (playlist.isValidIndex(position)) {
        			selectedItem = playlist.getItem(position);
        		}
            	if (selectedItem != null) {
            		// Live streams cannot become a ringtone, notification or alarm sound.
            		if (selectedItem.type.isLiveStream()) {
                        // ringtone does not support streams
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        // Only the ringtone type is refused on devices without telephony.
                        // Notification and alarm still go through.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // set as ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
            		}
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else {
			// unable to set, no external storage
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
    }

    
    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
    	String soundTypeName = null;
        switch (soundType) {
	        case RingtoneManager.TYPE_RINGTONE:
	        	soundTypeName = getString(R.string.ringtone);
	            break;

	        case RingtoneManager.TYPE_NOTIFICATION:
	        	soundTypeName = getString(R.string.notification_sound);
	            break;
	            
	        case RingtoneManager.TYPE_ALARM:
	        	soundTypeName = getString(R.string.alarm_sound);
	            break;
	            
	        default:
	        	throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    
    /**
	 * Builds the "listening to" share text for an item.
	 * 
     * @param selectedItem
     * @return
     */
    private String buildListeningText(AudioItem selectedItem) {
        // For title "Dawn", artist "A" and year "1999" this builds "Dawn (A, 1999)", with the uri
        // appended after a space when the item shows it. With no title it falls back to the uri,
        // or to "" when there is none. The result is always wrapped in the listening_to string.
        String listeningText;
        if (selectedItem != null) {
        	listeningText = selectedItem.title;
        	if (listeningText != null && listeningText.length() > 0) {
        		String artist = selectedItem.artist;
        		String album = selectedItem.album;
        		String year = selectedItem.year;
        		boolean hasArtist = (artist != null && artist.length() > 0);
        		boolean hasAlbum = (album != null && album.length() > 0);
        		boolean hasYear = (year != null && year.length() > 0);
        		if (hasArtist || hasAlbum || hasYear) {
	        		listeningText += " (";
	        		if (hasArtist) {
	        			listeningText += artist;
		                if (hasAlbum) {
		                	listeningText += ", " + album;
		                }
		                if (hasYear) {
		                	listeningText += ", " + year;
		                }
	        		} else if (hasAlbum) {
	        			listeningText += album;
		                if (hasYear) {
		                	listeningText += ", " + year;
		                }
	        		} else if (hasYear) {
	        			listeningText += year;
	        		}
	        		listeningText += ")";
        		}
        		if (selectedItem != null && selectedItem.showsUri()) {
        			if (listeningText.length() > 0) {
        				listeningText += " ";
        			}
        			listeningText += selectedItem.uri;
        		}
        	} else {
        		String uri = selectedItem.uri;
        		listeningText = (uri != null && uri.length() > 0 ? selectedItem.uri : "");
        	}
        } else {
        	listeningText = "";
        }
        return this.getString(R.string.listening_to, listeningText);
    }
    
    
    /**
     * The first fully visible row is saved, or 0 when none is. Player state and current track are
     * saved only when a playlist exists.
     */
    private void saveListState() {
    	if (layoutManager != null) {
	    	int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (visiblePosition == -1) {
	    		visiblePosition = 0;
	    	}
		    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		    if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// save list position
					editor.putInt("listIndex", visiblePosition);
					
					if (playlist != null) {
				        // save player state
					    editor.putString("playerState", playlist.playerState.name());
				
						// save selected track
				        editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
	
					// commit writes synchronously, so the position is stored before the activity
					// goes away.
					editor.commit();
				}
		    }
    	}
    }

    
    private void updateModeIndicators() {
    	updateShuffleIndicator(loadPlaylistMode());
    	updateRepeatIndicator(loadRepeatMode());
    }

    
    /**
     * The title is kept in statusText so it can be saved and restored with the instance state.
     */
    private void setTrackTitle(String title) {
    	// save
    	statusText = title;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
    }

    
    private void setCurrentTimeText(String currentTime) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(currentTime);
    	}
    }


    private void setTotalTimeText(String totalTime) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(totalTime);
    	}
    }

    
    @Override
	protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            // get status
            PlaylistStatus playlistStatus = Audio208510_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // On return to the activity, a saved list may be reused when it is at most
                // 86,400,000 ms (one day) old. An expanded but unsaved list is expanded again.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    
    /**
     * The manager expands the track resources in the background and saves the result. An empty
     * expander list is registered first as the loaded playlist.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio208510_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio208510/playlist_684916_633959_208510";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = loadPlaylistMode();
        playlistExpander.repeatMode = loadRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
    	
        Audio208510_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208510_track_files);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208510_track_titles);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208510_track_descriptions);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208510_track_types);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208510_playlist.json");
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        startRefreshAnimation();
    }

    
    private void savePlaylist() {
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.action.SAVE", null, this, Audio208510_PlaylistManager.class);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208510_playlist.json");
    	// The playlist must be handed to the manager before the save request starts, because the
    	// manager saves whatever is registered.
    	Audio208510_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    
	private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
	
	
    // hands the new playlist to the service, keeping the current track selected
    private void setPlaylistTo(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. If the service has no list yet,
        // the new list is simply handed over from index 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The service is on a different list object from this activity. Its state carries
                // over only when that list is the same as the new one. Otherwise the method
                // returns without handing the new list to the service at all.
                if (!servicePlaylist.isEqualTo((Object)playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // This finds the service's current track in the new list. It trusts the
                    // service list's own index only when the item at that index is the service's
                    // current item. Otherwise it searches the new list, first by item and then by
                    // uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 after both lookups leaves the new list's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the activity does not show a
                // running track as stopped after a reload.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    
    /** The track-info fetch is over: no task runs and no item waits for its info. */
    void clearTrackInfo() {
    	trackInfoTask = null;
    	pendingTrackItem = null;
    }

    /** Redraws the list's rows. */
    void refreshPlaylistAdapter() {
    	if (recyclerView != null && recyclerView.getAdapter() != null) {
    		recyclerView.getAdapter().notifyDataSetChanged();
    	}
    }

    /** The info dialog opens at its top. */
    void resetTrackInfoFields() {
    	trackInfoScrollY = 0;
    }

    /**
     * The task and the pending item are cleared first. The result handlers check both, so a late
     * or second result is ignored. The UI work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult result) {
    	clearTrackInfo();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
        	    	// TrackResult.empty() is compared by identity, so only that exact instance
        	    	// counts as no result.
        	    	if (result == null || result == TrackResult.empty()) {
        	    		trackInfoTitle = audioItem.title;
        	    		trackInfoShoutcast = "";
        	    	} else {
                        // The stream title goes below the item title after two line separators.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

	        	    	// live stream
	                    trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
	                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
	                            getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
	                            getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
	                            getString(R.string.metadata_bitrate, result.bitrate);
	        	    }
	                trackInfoArtist = "";
	                trackInfoAlbum = "";
	                trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
	                    
	                trackInfoScrollY = 0;
	                showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    
    /**
     * owner must be set before execute. doInBackground reads the owner's fields from a worker
     * thread and returns a Boolean that tells onPostExecute whether rows changed.
     */
    final class CacheSyncTask extends AsyncTask {
    	Audio208510 owner;
    	
        @Override
        protected final void onCancelled(){}
        
        @Override 
		protected final Object doInBackground(Object args[]) {
        	boolean changed = false;
        	if (owner.playlist != null && owner.cacheService != null) {
                // As written, a downloaded mark is kept only when wifi is true and the local file
                // exists. Otherwise it is cleared.
                final boolean wifi = NetworkUtils.isWifi();
                final boolean mobile = NetworkUtils.isMobile();
            	if (owner.audioService != null) {
            		final boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
        			// An empty item stands in when the service plays another list, so matches()
        			// never sees null.
        			AudioItem currentItem = AudioItem.empty();
            		if (samePlaylist) {
            			currentItem = owner.audioService.getCurrentItem();
            		}
	                final int playlistSize = owner.playlist.size();
	                for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
	                	AudioItem audioItem = owner.playlist.getItem(index);
		                if (audioItem != null) {
			                String uri = audioItem.uri;
			                boolean isCurrentItem = audioItem.isSameAs(currentItem);
			                if (owner.cacheService.contains(uri)) {
			                    CacheItem cacheItem = owner.cacheService.getItem(uri);
			                    if (cacheItem.downloaded) {
			                        boolean foundMedia = false;
			                        if (wifi && (owner.cacheService != null && uri != null && uri.length() > 0 && new File(owner.cacheService.getLocalPath(uri)).exists())) {
			                            foundMedia = true;
			                        }
			                        if (!foundMedia) {
			                            owner.cacheService.setDownloaded(uri, false);
			                            changed = true;
			                        }
			                    }
				                CacheItem.CacheState cacheState = cacheItem.state;
				                // On a mobile connection, queued downloads of cacheable,
				                // non-stream items are started.
				                if (mobile && cacheState == CacheItem.CacheState.QUEUED) {
		    		            	if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
		    							owner.cacheService.startDownload(audioItem.uri, false, false);
									}
				                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
				                	// A playing or streaming state left on any item other than the
				                	// service's current one is reset to STOPPED.
				                	if (!samePlaylist || !isCurrentItem) {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
				                	}
				                }
			                }
			                
			                // The current item's cache state follows the service: STREAMING or
			                // PLAYING while playing, PAUSED while paused.
			                if (samePlaylist && isCurrentItem) {
			                    if (owner.audioService.isPlaying()) {
			                        if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
				                        changed = true;
			                       } else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
				                        changed = true;
			                        }
			                    } else if (owner.audioService.isPaused()) {
			    					owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
			                        changed = true;
			                    }
			                }
		                }
		            }
            	} else {
	                final int playlistSize = owner.playlist.size();
	                for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
	                	AudioItem audioItem = owner.playlist.getItem(index);
		                if (audioItem != null) {
			                String uri = audioItem.uri;
			                if (owner.cacheService.contains(uri)) {
			                    CacheItem cacheItem = owner.cacheService.getItem(uri);
			                    if (cacheItem.downloaded) {
			                        boolean foundMedia = false;
			                        if (wifi && (owner.cacheService != null && uri != null && uri.length() > 0 && new File(owner.cacheService.getLocalPath(uri)).exists())) {
			                            foundMedia = true;
			                        }
			                        if (!foundMedia) {
			                            owner.cacheService.setDownloaded(uri, false);
			                            changed = true;
			                        }
			                    }
			                }
		                }
	                }
            	}
        	} else if (owner.playlist != null) {
        		AudioCacheService service = owner.cacheService;
        	}
        	return new Boolean(changed);
        }

        
        @Override 
		protected final void onPostExecute(Object o) {
        	Boolean changed = (Boolean)o;

			// A cancelled task never touches the adapter, because the activity may already have
			// stopped.
			if (!isCancelled()) {
	        	if (changed && owner.recyclerView != null) {
	            	RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
	            	if (adapter != null) {
	            		adapter.notifyDataSetChanged();
	            	}
	        	}
        	}
        }
    }
    

	@Override 
	public void onItemClick(int position) {
    	// Negative positions are ignored.
    	if (position >= 0) {
		    playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
		}
    }


	/**
     * Plays the track at the given index of the current playlist.
	 * 
     * @param index
     */
    private void playTrack(int index) {
    	// keep last track records correctly
    	if (playlist != null) {
            // The index is set before the service receives the list so its current track matches
            // the request.
            playlist.setCurrentIndex(index);
        }
    	
    	// get audio item
        AudioItem audioItem = null;
    	// The item is taken from the adapter. With no adapter nothing plays.
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	if (adapter != null) {
    		audioItem = (AudioItem)adapter.getItem(index);
    	}
    	
    	// verify
    	if (audioItem != null && audioService != null) {
	    	// set current playlist
	    	audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
	
	    	// start playback if and when service starts
	        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", index);
	        this.startService(intent);
	
            // Clearing the cached title view makes refreshPlayerUi load the new title.
            trackTitleView = null;
	        // When not yet bound, the same play intent is used to bind, and the UI syncs in
	        // onServiceConnected.
	        if (!serviceBound) {
	        	// begin to start
	        	serviceStarting = true;
                this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	        } else {
	        	// sync ui
	        	refreshPlayerUi();
	        }
    	}
    }	


    private boolean isPlayingCurrentPlaylist()
    {
    	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when the service is playing this activity's list.
		playing = playing && isPlayingCurrentPlaylist(); 
		// update ui
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	if (playing) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (playing) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
	}


	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
			    	// set current playlist
			    	audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

			    	// start playback if and when service starts
		            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		            // Play resumes at the list's current index, or 0 without a list.
		            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);

                    this.startService(intent);
			        getEventName();
			        getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
		            this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
		            this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// If the service plays this list, it moves the track. Otherwise only the
				// activity's selection moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
                        playlist.previous();
			        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        	if (adapter != null) {
                            adapter.notifyDataSetChanged();
			        	}
					} else {
			            Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			            t.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
			        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        	if (adapter != null) {
                            adapter.notifyDataSetChanged();
			        	}
					} else {
			            Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			            t.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between two states. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
				// then OFF again.
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
	        	case OFF:
	        		// repeat this song
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	        		break;
	        		
	        	case ONE_TRACK:
	        		// repeat entire list
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	        		break;

	        	case ALL_TRACKS:        	
	        		// turn off repeat
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	        		break;
	        	}
			}
		}
	}


	/**
	 * The repeat mode goes to the service, the list, the indicator and the shared preferences
	 * file. loadRepeatMode reads it back from there.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
            audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode; 
		}
    	updateRepeatIndicator(mode);
	    SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", MODE_PRIVATE);
	    if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
	    		editor.putString("REPEAT_MODE", mode.name());
		        editor.commit();
		    }
	    }
	    if ((message != null) && (message.length() > 0)) {
	        showToast(message);
	    }
	}


	/**
	 * Turning shuffle on reshuffles the activity's list. The service's list is reshuffled only
	 * when it holds different items or there is no activity list.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
	    	if (mode == Playlist.ShuffleMode.SHUFFLE) {
	    		playlist.shuffle();
	    	}
		}
		Playlist playlist1 = null;
    	if (audioService != null) {
    		playlist1 = audioService.getPlaylist();
    	}
    	if (playlist1 != null) {
    		playlist1.shuffleMode = mode;
	    	if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playlist1.hasSameOrder(playlist) : true)) {
	    		playlist1.shuffle();
	    	}
    	}
    	updateShuffleIndicator(mode);
	    SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", MODE_PRIVATE);
	    if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
	    		editor.putString("PLAYLIST_MODE", mode.name());
		        editor.commit();
		    }
	    }
	    if ((message != null) && (message.length() > 0)) {
	        showToast(message);
	    }
	}


	/**
	 * valueOf throws for a stored name that is not a ShuffleMode. The fallbacks below are reached
	 * only when the preferences object is null.
	 */
	private Playlist.ShuffleMode loadPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
	    SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", MODE_PRIVATE);
	    if (prefs != null) {
	    	shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	    }
    	if (shuffleMode == null) {
    		if (playlist != null) {
    			shuffleMode = playlist.shuffleMode;
    		} else if (audioService != null) {
    			shuffleMode = audioService.getShuffleMode();
    		} else {
    			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	return shuffleMode;
    }
    
    
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
	        switch (shuffleMode) {
	        case SEQUENTIAL:
	        	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	        	shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	            break;
	        // SHUFFLE keeps the current drawable and only recolors it.
	        case SHUFFLE:
	        	shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	        	break;
	        default:
	        	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	        	shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	            break;
	        }
        }
    }
    

    /**
     * The same rule as loadPlaylistMode applies, with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
	    SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", MODE_PRIVATE);
	    if (prefs != null) {
	    	repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	    }
    	if (repeatMode == null) {
    		if (playlist != null) {
    			repeatMode = playlist.repeatMode;
    		} else if (audioService != null) {
    			repeatMode = audioService.getRepeatMode();
    		} else {
    			repeatMode = Playlist.RepeatMode.OFF;
    		}
    	}
       	return repeatMode;
    }
    
    
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (shuffleButton != null) {
			switch (repeatMode) {
			case OFF:
	        	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	        	shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	            break;
			case ONE_TRACK:
	        	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	           	shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	            break;
			case ALL_TRACKS:
	        	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				shuffleButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
	        	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	        	shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	            break;
			}
        }    	
    }
    

    @Override 
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
	        // Dialog ids: 3 is the "getting track info" progress dialog and 2 is the track info
	        // dialog.
	        case 3 /* progress */:
	            final ProgressDialog progressDialog = new ProgressDialog(this);
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                	// Cancelling stops the fetch and removes dialog 3 so the next
	                	// showDialog(3) builds a fresh one.
	                	if (trackInfoTask != null) {
	                		trackInfoTask.cancel(true);
	                		trackInfoTask = null;
	                        pendingTrackItem = null;
	                        removeDialog(3);
	                     }
	                }
	            });
	            dialog = progressDialog;
	            break;

	        case 2 /* track info */:
	        	LayoutInflater layoutInflater = LayoutInflater.from(this);
	        	trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
	            // Both closing paths clear showingTrackInfo, so the dialog is not shown again
	            // after a restore.
	            dialog = new AlertDialog.Builder(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	showingTrackInfo = false;
	                }
	            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                	showingTrackInfo = false;
	                }
	            }).b();
	            break;

		    default:
                dialog = super.onCreateDialog(id);
                break;
		}
        return dialog;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        // The dialog is refilled from the trackInfo fields every time, which is how it survives a
        // rotation.
        if (id == 2 /* track info */) {
        	// restore from class variables
        	if (showingTrackInfo && trackInfoView != null) {
        		TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        		if (textView != null) {
        			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        				textView.setText(trackInfoTitle);
        			} else {
        				textView.setText(getString(R.string.track_has_no_title));
        			}
        		}

				// artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section is hidden when its text is null or empty. The other sections below
				// follow the same rule.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null ) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null ) {
						artistLine.setVisibility(View.VISIBLE);
					}
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
				} else {
					if (artistHeading != null ) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null ) {
						artistLine.setVisibility(View.GONE);
					}
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
				}

				// album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null ) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null ) {
						albumLine.setVisibility(View.VISIBLE);
					}
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
				} else {
					if (albumHeading != null ) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null ) {
						albumLine.setVisibility(View.GONE);
					}
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
				}

				// year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null ) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null ) {
						yearLine.setVisibility(View.VISIBLE);
					}
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
				} else {
					if (yearHeading != null ) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null ) {
						yearLine.setVisibility(View.GONE);
					}
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
				}

        		// live stream info
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView radioStationInfoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null ) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null ) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
                    if (radioStationInfoTextView != null) {
                        radioStationInfoTextView.setText(trackInfoShoutcast);
                        radioStationInfoTextView.setVisibility(View.VISIBLE);
                    }
				} else {
					if (shoutcastHeading != null ) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null ) {
						shoutcastLine.setVisibility(View.GONE);
					}
                    if (radioStationInfoTextView != null) {
                        radioStationInfoTextView.setVisibility(View.GONE);
                    }
				}

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null ) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // add delayed scroll
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout. Otherwise scrollTo
                            // would act on an unmeasured view.
                            scrollView.post(new Runnable(){
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (descriptionHeading != null ) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null ) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
        	}
        } else if (id == 3 /* progress */) {
        	// Preparing the progress dialog starts the fetch: a stream's status page over HTTP
        	// (unless its uri is lastErrorHtml, which shows the item at once), the tags of a file
        	// or an asset. The helpers Audio208510_TrackResultCallback, _TrackInfoHandler,
        	// _ShowDialogRunnable and _ErrorRunnable take the results.
        	final AudioItem audioItem = pendingTrackItem;
	        if (audioItem != null) {
	        	if (audioItem.type.isLiveStream()) {
                    if (isNewErrorHtml(audioItem.uri)) {
                        HtmlTask htmlTask = new HtmlTask(new Audio208510_TrackResultCallback(this, audioItem));
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackResult.empty());
                    }
	        	} else {
			    	TrackInfoCallback infoHandler = new Audio208510_TrackInfoHandler(this, audioItem);
					if (audioItem.isAsset()){
				        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoHandler);
				        trackInfoTask = assetTask;
				        try {
				        	String trackUri = audioItem.uri;
					        String folder = playlist != null ? playlist.folder : null;
					        // Asset paths are relative to the playlist folder. Folder "birds" with
					        // uri "a.mp3" opens "birds/a.mp3".
					        if (folder != null && !"".equals(folder)) {
					        	trackUri = folder + "/" + trackUri;
					        }
						    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackUri)});
						} catch (IOException e) {
							// An asset that cannot be opened still gets an info dialog with just
							// the title and description.
							e.printStackTrace();
					    	clearTrackInfo();
				            if (handler != null) {
				                handler.post(new Audio208510_ShowDialogRunnable(this, audioItem));
				            }
						}
					} else {
				        FileTrackInfoTask fileTask = new FileTrackInfoTask(infoHandler);
				        trackInfoTask = fileTask;
				        fileTask.execute(new String[]{audioItem.uri});
		        	}
	        	}
	        } else {
				// Nothing to fetch (the screen was rebuilt while fetching): the progress dialog
				// goes and a toast tells that there is no track info.
	            if (handler != null) {
	                handler.post(new Audio208510_ErrorRunnable(this));
	            }
	        }
        }
	}

    
    /**
     * Before API 23 (M) there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
    	return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }
    
    
    private boolean isNewErrorHtml(String uri)
    {
    	// This is true only for a non-null uri that differs from lastErrorHtml. A null uri gives
    	// false.
    	boolean ret = uri != null && !uri.equals(lastErrorHtml);
    	return ret; 
    }


    /**
     * Playback state, position, now-playing text and error messages from the service arrive here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this activity's playlist.
			if (isPlayingCurrentPlaylist()) {
				// this broadcast pertains to current playlist playing
	            if ("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(action)) {
	                String stateName = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
	                intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
	                // valueOf throws on a missing or unknown state name.
	                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
	                switch (playbackState) {
	                case Preparing:
					    if (audioService != null) {
						    // set title
						    setTrackTitle(audioService.getNowPlayingText());
					    }
					    updatePlayPauseButtons(true);
	    				stopBlinking();
		                if (seekBar != null) {
		                	seekBar.setProgress(0);
		                }
		                setCurrentTimeText("0:00");
	                    break;

	                case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
	    				stopBlinking();
	                    // On stop the title is cleared, except when it already shows the no_track
	                    // placeholder.
	                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                    	setTrackTitle("");
	                    }
	                    break;
	
	                case Playing:
					    refreshPlayerUi();
					    updatePlayPauseButtons(true);
	    				stopBlinking();
	    				break;
	
	                case Paused:
					    updatePlayPauseButtons(false);
	    			    startBlinking();
	    				break;
	                }
	
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
		                adapter.notifyDataSetChanged();
					}
        		} else if ("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int progress = intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
				        setCurrentTimeText(TimeFormatter.format(progress));
					}
		        } else if ("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	                String title = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");
	                if (title == null || title.length() == 0) {
	                	title = getString(R.string.no_track);
	                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
	                    // While stopped, a new now-playing text blanks the title unless the title
	                    // shows the placeholder.
	                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		                	title = "";
	                    }
	                }
                    setTrackTitle(title);
				} else if ("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.norridex.de.passaros.offline.bara.broadcast.ERROR".equals(action)) {
	                String errorMessage = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");
	                if(errorMessage != null) {
                        setTrackTitle(errorMessage);
	                }
	            }
			}
        }
    }

    
	/**
	 * The refresh item exists only after onCreateOptionsMenu. Until then the request is remembered
	 * in startProgressWhenReady, and that method replays it.
	 */
	private void startRefreshAnimation() {
        // show spinning icon
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
    	} else {
        	startProgressWhenReady = true;
    	}
	}


	/**
	 * This clears the pending request even when no menu item exists yet, so a later menu build
	 * does not start spinning.
	 */
	private void stopRefreshAnimation() {
    	if (refreshMenuItem != null) {
        	refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

	
	/**
	 * All playlist results arrive here as broadcasts from the manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// This must be computed before the field is replaced below, because it compares
            	// the service's list with the old playlist. It is true when the service has no
            	// list or already plays ours.
            	boolean useForPlayback = audioService != null &&
            			(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            	
            	// The stored shuffle and repeat modes are read first and then written onto the
            	// loaded list, so a loaded file never overrides the user's choice.
            	Playlist.RepeatMode repeatMode = loadRepeatMode();
        		Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
            	// This local variable hides the field. The field is reached through
            	// Audio208510.this until the end of this block.
            	Playlist playlist = Audio208510_PlaylistManager.getCurrentPlaylist();
            	if (playlist != null) {
	            	Audio208510.this.playlist = playlist;	
        			Audio208510.this.playlist.repeatMode = repeatMode;
        			Audio208510.this.playlist.shuffleMode = shuffleMode;
	            	setPlaylistTo(Audio208510.this.playlist);
	
	            	updateTrackList();
	            	updateModeIndicators();

	        	    // The freshly loaded list is written back right away through the playlist
	        	    // manager.
	        	    savePlaylist();

	            	if (useForPlayback) {
	            		// overwrite with loaded playlist
	                    audioService.setPlaylist(Audio208510.this.playlist);
                        audioService.startIndex = 0;
	            	}

	            	refreshPlayerUi();

	        	    if (audioService != null && isPlayingCurrentPlaylist()) {
		            	if (audioService.getState() == AudioService.PlaybackState.Paused) {
		            		startBlinking();
		                }
	        	    }
            	}
            } else if ("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// expand
                expandPlaylist();
            } else if ("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// The same ordering rule as for a loaded list applies: decide on playback use
            	// before the field changes.
            	boolean useForPlayback = audioService != null &&
            			(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            	Playlist.RepeatMode repeatMode = loadRepeatMode();
        		Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
            	Playlist playlist = Audio208510_PlaylistManager.getCurrentPlaylist();
            	if (playlist != null) {
	            	Audio208510.this.playlist = playlist;	
        			Audio208510.this.playlist.repeatMode = repeatMode;
        			Audio208510.this.playlist.shuffleMode = shuffleMode;
	            	setPlaylistTo(Audio208510.this.playlist);
	
	            	updateTrackList();
	            	updateModeIndicators();
					
	            	if (useForPlayback) {
	            		// overwrite with loaded playlist
                        audioService.setPlaylist(Audio208510.this.playlist);
                        audioService.startIndex = 0;
	            	}
	            }
            	// The spinner stops even when the manager had no list to hand back.
            	stopRefreshAnimation();
            } else if ("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String statusString = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS");
            	if (statusString != null) {
            		// valueOf throws on an unknown status name. Only ERROR_EXPANDING has an
            		// effect.
            		switch (PlaylistStatus.valueOf(statusString)) {
	            		case ERROR_EXPANDING:
	                    	stopRefreshAnimation();
							break;
						default:
							break;
	            	}
            	}
            }        	
        }
    }

	
	/**
	 * The adapter is created once and afterwards only given the new list. The scroll position
	 * saved by saveListState is restored.
	 */
	private void updateTrackList() {
	    if (recyclerView != null) {
	    	if (recyclerView.getAdapter() == null) {
		        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio208510));
	    	} else {
    	    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	    	if (adapter != null) {
    		    	adapter.setPlaylist(playlist);
    	    	}
	    	}
		    
		    // restore
		    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		    if (prefs != null) {
		    	int trackIndex = prefs.getInt("listIndex", 0);
		    	if (layoutManager != null) {
		    		layoutManager.scrollToPosition(trackIndex);
		    	}
		    }
		    
	    	if (needsPlaylistRefresh && playlist != null && audioService != null) {
	    		boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist()); 
	    		// Autoplay from the first track happens only when the service is stopped, or
	    		// paused on a different list.
	    		if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
	    			playTrack(0);
	    		}
	    		needsPlaylistRefresh = false;
	    	}
	    }		
	}	


	/**
	 * The manager answers with a LOADED or NOT_LOADED broadcast. NOT_LOADED triggers an expansion.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.action.LOAD", null, this, Audio208510_PlaylistManager.class);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208510_playlist.json");
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        
        // start loading
        startService(intent);
	}


	// stops the blinking of the current time and leaves it visible
	private void stopBlinking() {
		// Blinking is stopped only once the time view exists. The view is left visible so it does
		// not freeze while hidden.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	// blinks the current time while paused
	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}
	

    /**
     * Each tick flips the current time between visible and invisible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable(){
		@Override public void run() {
		    if (currentTimeView != null) {
		        if (blinkVisible) {
		        	currentTimeView.setVisibility(View.VISIBLE);
		        } else {
		        	currentTimeView.setVisibility(View.INVISIBLE);
		        }
		        blinkVisible = blinkVisible ? false : true;
        	}
		}
    });

    
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
	        seekBar.setProgress(0);
		}
        setCurrentTimeText("0:00");
	}

	    
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
	        // One toast is reused so a quick second message replaces the first instead of
	        // queueing.
	        if (toast == null) {
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
	            toast.setText(message);
	            toast.show();
	        }
		}
	}
	

	@Override 
	protected void onToolbarSwatchReady(int swatchColor, int recommendedTextColor) {
		// save toolbar color
		if (swatchColor != -1) {
			// -1 means no swatch color, so the controls keep their background.
			toolbarColor = swatchColor;
	        LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
	        if (musicControlsLayout != null) {
	        	musicControlsLayout.setBackgroundColor(toolbarColor);
		    }
		}
		
		// apply colors
		applyToolbarColors(recommendedTextColor);
	}
	

	private void applyToolbarColors(int recommendedTextColor) {
		// -1 asks for the theme's toolbar colors. The inactive color is a secondary shade derived
		// from the active one.
		if (recommendedTextColor == -1) {
			// default
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				activeColor = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, toolbarThemeResId));
			}
		} else {
			activeColor = recommendedTextColor;
		}
		inactiveColor = activeColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveThemeValue(this, toolbarThemeResId), activeColor);
		}
		
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}
	
	/**
	 * This runs every 1000 ms while playing and stops by not rescheduling once the service reports
	 * it is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable() {
	    @Override 
		public void run() {
	        if (audioService != null && seekBar != null) {
	        	if (seekBar != null)  {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
				        setCurrentTimeText(TimeFormatter.format(position));
					} else {
						// position is -1
						seekBar.setProgress(position);
				        setCurrentTimeText("0:00");
					}
					
		            if (audioService.isPlaying()) {
		                seekBar.postDelayed(progressUpdater, 1000);
		            }
	        	}
	        }
	    }
	};

	
	/**
	 * permissionRequestCode carries the sound kind (1 ringtone, 2 notification, 3 alarm).
	 * pendingSoundType carries the playlist position. Both return to -1 once the request is
	 * resolved or cancelled.
	 */
	private void requestWriteStorageAndSet(int permissionRequestCodeValue, int selectedIndex){
    	permissionRequestCode = permissionRequestCodeValue;
    	pendingSoundType = selectedIndex;

		// write is true when the permission is missing.
		boolean write = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
	    if (write) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            showConfirmDialog(getString(R.string.file_save_permission_request),
	                new DialogInterface.OnClickListener() {
	                    @Override 
						public void onClick(DialogInterface dialog, int button) {
	                        switch (button) {
	                        case DialogInterface.BUTTON_NEGATIVE: // "Cancel"
	                        	permissionRequestCode = -1;
	                        	pendingSoundType = -1;
	                            break;
	                        case DialogInterface.BUTTON_POSITIVE: // "Get Access"
	                            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	                            // The request code 1, 2 or 3 is what onRequestPermissionsResult
	                            // maps back to a RingtoneManager type.
	                            ActivityCompat.requestPermissions(Audio208510.this, permissions, permissionRequestCode);
	                            break;
	                        default:
	                        	permissionRequestCode = -1;
	                        	pendingSoundType = -1;
	                            break;
	                        }
	                    }
	                },
	                new DialogInterface.OnCancelListener() {
	                    @Override 
						public void onCancel(DialogInterface dialog) {
	                    	permissionRequestCode = -1;
	                    	pendingSoundType = -1;
	                    }
	                }
	            );
	        } else {
	            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	            ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
	        }
		} else {
	        // The permission is already granted, so the sound is set immediately and the pending
	        // state is cleared.
	        switch (permissionRequestCode) {
	            case 1:
	                setItemAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
	                break;
	            case 2:
	                setItemAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
	            	break;
	            case 3:
	                setItemAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
	                break;
	        }
	        permissionRequestCode = -1;
	        pendingSoundType = -1;
	    }
	}

	
    /**
     * Each entry uses the action as its group id and the playlist position as its item id.
     * onContextItemSelected relies on both. The ringtone entry appears only with telephony.
     */
    @Override 
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist != null) {
	    	if (playlist.isValidIndex(index)) {
			    AudioItem audioItem = playlist.getItem(index);
	            if (audioItem != null) {
	    		    menu.setHeaderTitle(audioItem.title);

	                // add track info to context menu
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
	            } else {
	            	// no audio item
	        	    menu.setHeaderTitle(R.string.audio_context_menu_title);
	            }
		        if (ringtoneMenuEnabled && hasTelephony()) {
				    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		        }
		        if (notificationMenuEnabled) {
				    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		        }
		        if (alarmMenuEnabled) {
				    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		        }
		        if (shareMenuEnabled) {
        		    menu.add(4, index, 0, R.string.audio_context_menu_share);
		        }

	    	}
		}
    }
    
    
    /**
     * A null telephony service counts as having telephony, so only a device that reports
     * PHONE_TYPE_NONE is treated as unable to ring.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)(this.getSystemService(TELEPHONY_SERVICE));
        boolean hasTelephony =  (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the settings screen opened by requestWriteSettingsPermission. If access was
        // granted and a request is still pending, the flow continues with the storage permission
        // step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
            	if (permissionRequestCode != -1 && pendingSoundType != -1) {
            		requestWriteStorageAndSet(permissionRequestCode, pendingSoundType);
            	}
            } else {
            	permissionRequestCode = -1;
            	pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The position and sound kind are stored before the dialog so the result path can find them.
     * Every dismissal other than "Get Access" clears them.
     */
    private void requestWriteSettingsPermission(int permissionRequestCodeValue, int selectedIndex){
    	permissionRequestCode = permissionRequestCodeValue;
    	pendingSoundType = selectedIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override 
				public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE: // "Cancel"
                    	permissionRequestCode = -1;
                    	pendingSoundType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: // "Get Access"
                        // This opens the per-app screen for modifying system settings. The package
                        // uri must name this app's package.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norridex.de.passaros.offline.bara"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                    	permissionRequestCode = -1;
                    	pendingSoundType = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override 
				public void onCancel(DialogInterface dialog) {
                	permissionRequestCode = -1;
                	pendingSoundType = -1;
                 }
            }
        );
	}
    
    
	/**
	 * One listener serves both buttons and tells them apart by the button constant.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener){
        new AlertDialog.Builder(this).b(message)
        .a(buttonListener)
        .b(buttonListener)
        .setOnCancelListener(cancelListener)
        .b()
        .show();
	}
    
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only codes 1 to 3 belong to this activity. The pending state is cleared afterwards
        // whatever the result.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
            }
        }
    	permissionRequestCode = -1;
    	pendingSoundType = -1;
    }
    

	@Override
	protected void onUserLeaveHint() {}
	
	
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
	
}
