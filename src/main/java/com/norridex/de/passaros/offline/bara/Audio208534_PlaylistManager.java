/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through broadcasts. Each job writes its progress to a status
 * that is kept both in a field and in private SharedPreferences, so other components can query it
 * through the static getters without binding. The static current playlist is filled by a load or
 * an expand, and is read by the expand and save jobs. A cancel intent is caught in onStartCommand
 * on the main thread. There it flags the running loader or expander while the worker is still
 * busy.
 */
package com.norridex.de.passaros.offline.bara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio208534_PlaylistManager extends IntentService {

    /**
     * Actions accepted by this service; any other action is queued and then ignored.
     */
    static final String ACTION_LOAD = "com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.action.CANCEL";
    
    /**
     * Each broadcast carries CATEGORY_DEFAULT; error and not-loaded broadcasts also carry the
     * status name in EXTRA_STATUS.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
    	"com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
    	"com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED =
    	"com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_ERROR =
    	"com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.broadcast.ERROR";
    
    static final String BROADCAST_PLAYLIST_SAVED =
    	"com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String EXTRA_FILENAME = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS";
    
    /**
     * Preferences file that holds the last status under the SM_PREFS_STATUS key.
     */
    static final String PM_PREFS = "com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager";
    static final String SM_PREFS_STATUS = "STATUS";

    /**
     * Process-wide playlist shared between jobs and callers; it is replaced only after a
     * successful load or expand, before the matching broadcast is sent.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once set by a cancel intent, the shown code never clears this, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio208534_PlaylistManager() {
        super("Audio208534_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Reads the persisted status rather than the field, so it works from any component; with no
     * stored value it gives UNKNOWN, and valueOf throws IllegalArgumentException if the stored
     * text is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = context.getSharedPreferences(PM_PREFS, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(SM_PREFS_STATUS)) {
    		playlistStatus = PlaylistStatus.valueOf(prefs.getString(SM_PREFS_STATUS,
    				PlaylistStatus.UNKNOWN.name()));
    	}
    	return playlistStatus;
    }
    
    static boolean isExpanding(final ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus playlistStatus = getStatus(context);
    	return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus playlistStatus = getStatus(context);
    	return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// While a save is in progress the loader is not flagged; otherwise a running load is
    	// marked cancelled, and a running or pending expansion is cancelled before the service
    	// goes away.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && playlistLoader.isRunning()) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	Playlist playlist = null;
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
            	// A null or empty filename fails at once; with a null name the error broadcast
            	// simply omits EXTRA_FILENAME.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
	                playlist = loadPlaylist(filename, maxAgeMillis);
	                // Cancellation is checked only after loading has returned, so a cancelled load
	                // reports CANCELLED_LOADING even if a playlist came back; an expander left
	                // from an earlier expand job also counts.
	                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
	                		playlistExpander != null && playlistExpander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	} else {
	            		if (playlist != null) {
		            		if (playlist != null) {
		            			final Intent intent2 = new Intent();
		            			intent2.setAction(BROADCAST_PLAYLIST_LOADED);
		            			intent2.addCategory(Intent.CATEGORY_DEFAULT);
		            			// The playlist is stored before the broadcast so receivers can
		            			// fetch it with getCurrentPlaylist; the status stays FRESH as set
		            			// in loadPlaylist.
		            			Audio208534_PlaylistManager.currentPlaylist = playlist;
		            			intent2.putExtra(EXTRA_FILENAME, filename);
		            			sendBroadcast(intent2);
		            		}
	            		} else {
	            			final Intent intent2 = new Intent();
	            			intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            			intent2.addCategory(Intent.CATEGORY_DEFAULT);
	            			// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
	            			// ERROR_LOADING, or still LOADING when the loader stopped without
	            			// throwing.
	            			intent2.putExtra(EXTRA_STATUS, status.name());
	            			intent2.putExtra(EXTRA_FILENAME, filename);
	            			sendBroadcast(intent2);
		                }
	            	}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	Playlist expanded = null;
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on the playlist from a previous load or expand; with none, the
            	// job ends in ERROR_EXPANDING with an error broadcast that carries no ids.
            	final Playlist oldPlaylist = Audio208534_PlaylistManager.currentPlaylist;
            	String playlistId = null;
            	if (oldPlaylist != null) {
            		playlistId = oldPlaylist.id;
	            	// Resource ids default to 0, which is never a valid resource id, so
	            	// getStringArray throws Resources.NotFoundException unless the caller supplies
	            	// all four ids.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this test; savePlaylist then rejects it and reports
	            	// ERROR_SAVING.
	            	final boolean saveAfterExpanding = !("".equals(filename)) &&
	            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, oldPlaylist.id);
	            	} else if (oldPlaylist != null) {
	            		final Resources res = getResources();
	            		if (res != null) {
		            		playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
		            		if (playlistExpander != null) {
		            			final String[] files = res.getStringArray(filesResId);
		                		final String[] titles = res.getStringArray(titlesResId);
		                		final String[] descriptions = res.getStringArray(descriptionsResId);
		                		final String[] trackTypes = res.getStringArray(trackTypeResId);
		                		// The expander copies the old playlist's metadata, so the rebuilt
		                		// playlist keeps its id, name, description, version and
		                		// last-modified time.
		                		playlistExpander.lastModified = oldPlaylist.lastModified;
		                		playlistExpander.version = oldPlaylist.version;
		                		playlistExpander.description = oldPlaylist.description;
		                		playlistExpander.name = oldPlaylist.name;
		                		expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		            		}
	            		}
	            	}
	            	// Checked before the result so that a cancel arriving mid-expansion wins over
	            	// a partly built playlist.
	            	if (playlistExpander != null && playlistExpander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	} else if (expanded != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		if (expanded != null) {
	            			final Intent intent2 = new Intent();
	            			intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            			intent2.addCategory(Intent.CATEGORY_DEFAULT);
	            			Audio208534_PlaylistManager.currentPlaylist = expanded;
	            			intent2.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	            			sendBroadcast(intent2);
	            		}
	            		// Saving runs after the EXPANDED broadcast, so listeners see EXPANDED
	            		// first and then SAVED or an error.
	            		if (saveAfterExpanding) {
	            			savePlaylist(expanded, filename);
	            		}
	                } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current; if none is loaded, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(Audio208534_PlaylistManager.currentPlaylist,
            			intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null unless the file loads and is fresh enough. If the loader is cancelled without
     * throwing, the status stays LOADING; if it fails, the status becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
        	try {
        		// The time is taken before loading, so the load's own duration does not add to the
        		// age. With the default max age of 86,400,000 ms, a file stamped 90,000,000 ms
        		// earlier gives STALE and a null result.
        		final long timeNow = System.currentTimeMillis();
        		playlistLoader.load(this, filename);
	        	if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
		        	final long playlistAge = timeNow - playlistLoader.timestamp;
		        	// A non-positive max age disables the staleness check.
		            if (maxAgeMillis <= 0L || playlistAge >= 0L && playlistAge <= maxAgeMillis) {
			        	playlist = playlistLoader.toPlaylist(this);
		            	setStatus(PlaylistStatus.FRESH);
		            } else {
		            	setStatus(PlaylistStatus.STALE);
		            }
	        	} else if (playlistLoader.isFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
    	// Invalid input fails without creating a loader, and it is reported by an error broadcast.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the field means a later cancel or onDestroy acts on this saving loader and not
		// on the earlier loading one.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can flag a job that is
        // still running on the worker; the cancel intent is still passed on and is then ignored in
        // onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (playlistLoader != null) {
        		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
        	if (playlistExpander != null) {
        		playlistExpander.cancel();
        	}
        	// Asks the service to stop; onDestroy then repeats the cancellation for any job still
        	// marked running.
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The field is always updated first; commit writes the preferences synchronously, so getStatus
     * in another component sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
    	status = newStatus;
    	final SharedPreferences prefs = getSharedPreferences(PM_PREFS, MODE_PRIVATE);
    	if (prefs != null) {
	        final SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString(SM_PREFS_STATUS, newStatus.name());
	        	editor.commit();
	        }
    	}
    }
    
    private void broadcastError(final String filename, final String playlistId) {
    	final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so every caller sets the failure status before calling
		// this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
    }
}
