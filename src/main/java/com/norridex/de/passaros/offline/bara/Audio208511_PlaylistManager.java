package com.norridex.de.passaros.offline.bara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists on one worker thread, one intent at a
 * time. Each step's status is written to shared preferences and reported by broadcast.
 */
public class Audio208511_PlaylistManager extends IntentService {

	// Stuff to do with general intent actions and data
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and read by the worker, so it must stay volatile.
	 */
	private volatile boolean cancelled;
	static final String EXTRA_STATUS = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID";
	
	// Stuff to do with preferences
	private static final String PREF_FILE = "com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";	
	
	// Stuff to do with broadcast actions
	static final String BROADCAST_PLAYLIST_LOADED = "com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.broadcast.ERROR";
	
	// Stuff to do with intent actions
	static final String ACTION_LOAD = "com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.action.CANCEL";
	
	// Stuff to do with action LOAD
	static final String EXTRA_MAX_AGE_MILLISECS = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Stuff to do with action EXPAND
	static final String EXTRA_FILES_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Operation objects
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;	
    
    /**
     * Static, so it is shared by every instance and outlives the service. Receivers of the LOADED
     * and EXPANDED broadcasts read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist currentPlaylist_) {
    	currentPlaylist = currentPlaylist_;
    }
    
    public Audio208511_PlaylistManager() {
        super("Audio208511_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent. Queued intents run one at a
            // time, so a cancel queued behind a long load would only run after the load had
            // finished.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED; //cancel the playlist file operation
            	if (playlistExpander != null) playlistExpander.cancel();
            	stopSelf();
            }
    	}
    	
    	// The cancel intent is still queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	// Make sure all operations are cancelled. For ongoing saves to take place don't cancel the file operation.
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isRunning())) {
    			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
    		}
    	}
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	
            	setStatus(PlaylistStatus.LOADING);
            	
            	// Grab input parameters from intent
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to 1000*60*60*24 = 86,400,000 ms, one day. A value of 0 or less turns
            	// off the age check.
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

            	// If no filename was passed in then broadcast error and end.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}

            	// Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and returns null for all but
            	// FRESH.
            	final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            	
            	// If task was cancelled while it was running then broadcast error and end.
            	if (cancelled || 
            			(playlistFile != null && playlistFile.isCancelled()) ||
            			(playlistExpander != null && playlistExpander.isCancelled()) 
            			) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
            	}
            	
            	if (loadedPlaylist != null) {
            		
	            	// If a playlist was loaded successfully then keep it and broadcast it.
	            	
	            	if (loadedPlaylist != null) {
	            		final Intent outIntent = new Intent();
	        	        outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        	        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	// Assigned before sendBroadcast so that receivers calling
		            	// getCurrentPlaylist get the new playlist. The status stays FRESH, as set
		            	// by loadPlaylist.
		            	currentPlaylist = loadedPlaylist;
	        	        outIntent.putExtra(EXTRA_FILENAME, filename);
	        	        sendBroadcast(outIntent);                    	
	            	}
	            	
            	} else {
	            	
                	// Otherwise broadcast PLAYLIST_NOT_LOADED with the current status
            		
	        		final Intent outIntent = new Intent();
	    	        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    	        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        // Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
	    	        outIntent.putExtra(EXTRA_STATUS, status.name());
	    	        outIntent.putExtra(EXTRA_FILENAME, filename);
	    	        sendBroadcast(outIntent);
            	}
            	
            } else if (ACTION_EXPAND.equals(action)) {
            	
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Get current playlist loaded in memory
            	final Playlist currentLoadedPlaylist = currentPlaylist;
            	if (currentLoadedPlaylist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            		return;
            	}
            	
            	// Get id of current loaded playlist
            	final String playlistId = currentLoadedPlaylist.id;

            	// Get resource ids of track data tables
            	final int tracksFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	// A missing extra leaves the id 0, which getStringArray rejects with
            	// Resources.NotFoundException, so the caller must pass all four ids.
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            	final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	// An empty filename turns off saving. A null filename still reaches savePlaylist,
            	// which broadcasts ERROR_SAVING.
            	if ("".equals(expandedPlaylistFilename)) saveAfterExpanding = false;
            	
            	// Expand the current playlist unless the task was cancelled.
            	final Playlist expandedPlaylist;
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, currentLoadedPlaylist.id);
                	return;
            	} else if (currentLoadedPlaylist == null) 
            		expandedPlaylist = null;
            	else {
            		
        			final Resources res = getResources();
        			if (res != null) {

        				// Create a new playlist expander object to do playlist expanding
                		playlistExpander = new Playlist.PlaylistExpander(currentLoadedPlaylist.id, currentLoadedPlaylist.name);
                		if (playlistExpander != null) {
                        	
                        	// Get arrays of track data from resources
                        	final String[] tracksFilesArray = res.getStringArray(tracksFilesResId);
                        	final String[] titlesArray = res.getStringArray(titlesResId);
                        	final String[] descriptionsArray = res.getStringArray(descriptionsResId);
                        	final String[] trackTypesArray = res.getStringArray(trackTypesResId);
                        	
                            // Copy the current playlist's properties to the expander
                        	playlistExpander.description = currentLoadedPlaylist.description;
                        	playlistExpander.version = currentLoadedPlaylist.version;
                        	playlistExpander.items = currentLoadedPlaylist.items;
                        	playlistExpander.lastModified = currentLoadedPlaylist.lastModified;
                        	
                			// Expand the playlist with the track data
                        	expandedPlaylist = playlistExpander.expand(
                        			tracksFilesArray, 
                        			titlesArray, 
                        			descriptionsArray, 
                        			trackTypesArray).build();
                		} else expandedPlaylist = null;
        			} else expandedPlaylist = null;
            	}
            	
            	// If task was cancelled while it was running then broadcast error and end.
            	if (playlistExpander != null && playlistExpander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
            		return;
            	}

            	if (expandedPlaylist != null) {
            		
	            	// If a playlist was expanded successfully then
            		// set it as the current playlist, set status to EXPANDED and broadcast the event.
	            	
	            	setStatus(PlaylistStatus.EXPANDED);
	            	
            		if (expandedPlaylist != null) {
            		
	        		final Intent intent2 = new Intent();
	        	        intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        	        intent2.addCategory(Intent.CATEGORY_DEFAULT);
		            	// Replaces the in-memory playlist before broadcasting, so receivers see
		            	// the expanded version.
		            	currentPlaylist = expandedPlaylist;
	        	        intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	        	        sendBroadcast(intent2);
	        	        
            		}
	        	    
	            	// Save the expanded playlist if requested
	            	if (saveAfterExpanding)
	            		savePlaylist(expandedPlaylist, expandedPlaylistFilename);
	            	
            	} else {
	            	
                	// Expanding failed, so broadcast an error
            		
	                final String filename = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(filename, playlistId);
            	}

            } else if (ACTION_SAVE.equals(action)) {
            	
            	// SAVING is set before the worker starts saving so that onDestroy leaves the file
            	// operation alone.
            	setStatus(PlaylistStatus.SAVING);
            	
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
            	
            	// this is handled in onStartCommand

            }
        }
    }

    /**
     * Loads the playlist from the given file. Returns null if the file is missing,
     * too old or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

    	Playlist loadedPlaylist = null;
    	playlistFile = new Playlist.PlaylistLoader();
    	if (playlistFile == null) return null;
    	
       	try {
       		long timeNow = System.currentTimeMillis();

       		// load playlist file data
            playlistFile.load(this, filename);
        	// A cancelled load yields null, and the status stays LOADING. A failed load yields null with ERROR_LOADING.
        	if (playlistFile.isCancelled()) return null;
        	if (playlistFile.isFailed()) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		return null;
        	}
        	
        	// calculate the age of the file
    		long age = timeNow - playlistFile.timestamp;
    		
    		// if playlist is too old or has an invalid time stamp then set as stale.
    		if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) { 
            	setStatus(PlaylistStatus.STALE);
    		} else {
    			
    			// Convert the data in the playlist file into a playlist data structure
            	loadedPlaylist = playlistFile.toPlaylist(this);
            	setStatus(PlaylistStatus.FRESH);
    		}
    	} catch (FileNotFoundException e) {
        	setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException e) {
    		e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
    	}

    	return loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
     * Nothing is written in that case.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
    	
    	if (playlistToSave == null) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    		return;
    	}

    	if (filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    		return;
    	}
    	
    	// Set before the file object is replaced so that onDestroy, seeing SAVING, does not cancel
    	// the write.
    	setStatus(PlaylistStatus.SAVING);
    	playlistFile = new Playlist.PlaylistLoader(playlistToSave);
    	if (playlistFile == null) return;
    	
    	try {
	        // Save the playlist data
	        playlistFile.save(this, filename);
        	setStatus(PlaylistStatus.SAVED);

    		final Intent outIntent = new Intent();
	        outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        outIntent.putExtra(EXTRA_FILENAME, filename);
	        sendBroadcast(outIntent);
    	} catch (IOException e) {
    		e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	}
    }

	/**
	 * broadcastError reads the status field, so callers must set the status first. commit writes
	 * synchronously, so readStatus called right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status_) {
		status = status_;
		
		// Save to preferences
		SharedPreferences pref = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (pref == null) return;
		SharedPreferences.Editor editor = pref.edit();
		if (editor == null) return;
		
		// Save status in preferences
		editor.putString(PREF_STATUS, status_.name());
		editor.commit();
	}
    
	/**
	 * The filename and id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) outIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(outIntent);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (pref == null) return status;
		
		// Read saved status
		if (pref.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Also true while expanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Also true while expanding, since an expand may end by saving.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
}
