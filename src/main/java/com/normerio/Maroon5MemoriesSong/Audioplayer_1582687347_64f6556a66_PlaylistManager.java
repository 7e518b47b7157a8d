/*
 * Loads a playlist from a file, expands the current playlist with entries taken from string-array
 * resources, and saves it back to a file, reporting each outcome as a local broadcast. Requests
 * arrive as intents that onHandleIntent processes one at a time on the worker thread, while cancel
 * requests are acted on at once in onStartCommand on the calling thread. Progress is kept both in
 * a volatile field and in private SharedPreferences, so other components can query it through the
 * static readers. The loaded or expanded playlist is held in a static field shared across the
 * package, and AudioService is told about it before the matching broadcast goes out.
 */
package com.normerio.Maroon5MemoriesSong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582687347_64f6556a66_PlaylistManager extends IntentService {
	public static final String EXTRA_FILENAME = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS			= "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.STATUS";
    private static final String ACTION_LOAD = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582687347_64f6556a66.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582687347_64f6556a66.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582687347_64f6556a66.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582687347_64f6556a66.PlaylistManager.action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582687347_64f6556a66.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582687347_64f6556a66.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582687347_64f6556a66.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582687347_64f6556a66.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582687347_64f6556a66.PlaylistManager.broadcast.ERROR";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. Used only when a load intent carries no
	 * max-age extra; createLoadIntent always puts 0 instead.
	 */
	private static final long EXPIRED_FILE_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * These three fields are volatile because onStartCommand and onDestroy write or read them on
	 * the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Mirrors the persisted status so broadcasts can report it without reading preferences again.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives a single service instance; load and expand set it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A missing key gives UNKNOWN. The stored string is only ever written from stat.name() by
	 * saveStatus, so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus retVal;
		SharedPreferences prefs = c.getSharedPreferences(
				"com.normerio.Maroon5MemoriesSong.Audioplayer_1582687347_64f6556a66.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			retVal = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		} else {
			retVal = PlaylistStatus.UNKNOWN;
		}
		return retVal;
	}
	
	/**
	 * EXPANDING counts here and also in isSavingOrExpanding, so during an expansion both checks
	 * return true.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus stat = readStatus(c);
		return (stat == PlaylistStatus.LOADING ||
				stat == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus stat = readStatus(c);
		return (stat == PlaylistStatus.SAVING ||
				stat == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * commit writes synchronously, so the new status is already stored when the broadcast that
	 * follows is sent.
	 */
	private void saveStatus(String key, PlaylistStatus stat) {
		SharedPreferences prefs = getSharedPreferences(
				"com.normerio.Maroon5MemoriesSong.Audioplayer_1582687347_64f6556a66.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();			
			if (edit != null) {
				edit.putString(key, stat.name());
				edit.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		saveStatus(STATUS_KEY, stat);
	}
	
	/**
	 * Carries the current status name so a receiver can tell which stage failed; the file name and
	 * playlist id are added only when known.
	 */
	private void sendErrorBroadcast(String fileName, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistID != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582687347_64f6556a66_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audioplayer_1582687347_64f6556a66_PlaylistManager() {
		super("Audioplayer_1582687347_64f6556a66_PlaylistManager");
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a worker thread that runs
	 * independently from other application logic.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the file name is checked, so readers see the load as
				// started even when it fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXPIRED_FILE_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation overrides the load result: even if a playlist came back, it is not
				// made current. AudioService.onPlaylistLoaded has already run inside loadPlaylist
				// by this point.
				if (cancelled || (fileTask != null && fileTask.isCancelled()) ||
						(expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				if (p != null) {
					if (p != null) {
						Intent loadIntent = new Intent();
						loadIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(p);
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						loadIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(loadIntent);
					}
				} else {					
					// loadPlaylist returned null, so the status it stored (NOT_FOUND, STALE or
					// ERROR_LOADING) is sent along so the receiver knows why.
					Intent loadIntent = new Intent();
					loadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadIntent.putExtra(EXTRA_STATUS, status.name());
					loadIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = Audioplayer_1582687347_64f6556a66_PlaylistManager.getCurrentPlaylist();
				// Expansion needs a playlist already made current by an earlier load or expand.
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String playlistID = source.id;
				// All four resource IDs must name string arrays; a missing extra leaves 0, which
				// is not a valid resource ID.
				final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// An empty file name turns saving off. A null name still reads the flag, and
				// savePlaylist then rejects the name and reports ERROR_SAVING.
				if (!"".equals(fileName))
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist p = null;
				// The cancel flag is checked only before the expander starts; a cancel during
				// expansion is caught by the isCancelled check after it returns.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, (source != null) ? source.id : null);
					return;
				} else {
					if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts with the source's id and title plus its source
							// lists, and build turns the expanded result into a new Playlist.
							expandTask = new Playlist.PlaylistExpander(
									source.id,
									source.title);
							if (expandTask != null) {
								final String[] files = resources.getStringArray(filesID);
								final String[] titles = resources.getStringArray(titlesID);
								final String[] descriptions = resources.getStringArray(descriptionsID);
								final String[] trackTypes = resources.getStringArray(trackTypesID);
								expandTask.sourceFiles = source.sourceFiles;
								expandTask.sourceDescriptions = source.sourceDescriptions;
								expandTask.sourceTitles = source.sourceTitles;
								expandTask.sourceTrackTypes = source.sourceTrackTypes;
								p = expandTask.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
				}
				// onStartCommand or onDestroy may have called expandTask.cancel while expand ran;
				// in that case any result is dropped and the source stays current.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistID);
				} else {
					if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before it replaces the
						// source as current.
						AudioService.onPlaylistExpanded(p);
						if (p != null) {
							Intent loadIntent = new Intent();
							loadIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(p);
							loadIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(loadIntent);
						}
						// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after
						// expand-and-save the stored status is a save status, not EXPANDED.
						if (save) {
							savePlaylist(p, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistID);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The current playlist may be null here; savePlaylist then reports ERROR_SAVING.
				Playlist p = getCurrentPlaylist();
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand, below.
			}
		}
	}

	/**
	 * On success this stores SAVED, sends the saved broadcast and returns. A null playlist, a null
	 * or empty name, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String fileName) {
		if (p != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistFile(p);
			if (fileTask == null) {
				return;
			}
			try {
				fileTask.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(fileName, null);
	}

	/**
	 * Returns a playlist only when the file loaded without cancel or failure and passes the age
	 * check; otherwise it returns null, and the status it stored explains why.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist retVal = null;
		fileTask = new Playlist.PlaylistFile();
		if (fileTask != null) {
			try {
				final long now = System.currentTimeMillis();
				fileTask.load(this, fileName);
				// A cancel without failure leaves the status at LOADING; onHandleIntent then sees
				// the cancel and stores CANCELLED_LOADING.
				if (fileTask.isCancelled() || fileTask.isFailed()) {
					if (fileTask.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// For example, with a max age of 86,400,000 a file changed 2 hours ago has an
					// age of 7,200,000 and is FRESH; one changed 25 hours ago is STALE. A negative
					// age, from a timestamp ahead of now, is also STALE unless the max age is 0 or
					// less.
					final long fileAge = now - fileTask.lastModified;
					if (maxAgeMillisecs <= 0 ||
							fileAge >= 0 && fileAge <= maxAgeMillisecs) {					
						retVal = fileTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(retVal);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retVal;
	}

	private void sendSavedBroadcast(String fileName) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent reaches onHandleIntent, so every broadcast sender finds
		// the manager set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A file task is left running while the status is SAVING, so a save in progress can
		// finish. Loads, and saves reached under any other status, are cancelled.
		if (status != PlaylistStatus.SAVING && fileTask != null &&
				(fileTask.isLoading() || fileTask.isSaving())) {
			fileTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}
		if (expandTask != null &&
				(expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Matches the start of the action and broadcast constants above, but not of the EXTRA_
	 * constants, which leave out the Audioplayer segment.
	 */
	public static String getActionPrefix() {
		return "com.normerio.Maroon5MemoriesSong.Audioplayer_1582687347_64f6556a66.PlaylistManager.";
	}
}
