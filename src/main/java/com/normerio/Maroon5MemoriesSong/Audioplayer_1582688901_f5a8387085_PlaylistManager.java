/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file
 * through Playlist.PlaylistFile and checks its age, EXPAND builds a new playlist from the current
 * one plus four string-array resources and can save it, and SAVE writes the current playlist to a
 * file. Each step records a PlaylistStatus both in a field and in shared preferences, and the
 * static helpers read that stored status for other components. Results go out as local broadcasts,
 * and the loaded or expanded playlist is held in a static field that EXPAND and SAVE work from.
 * CANCEL is caught in onStartCommand on the main thread, and onDestroy cancels any work still
 * running.
 */
package com.normerio.Maroon5MemoriesSong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582688901_f5a8387085_PlaylistManager extends IntentService {
    private static final String PACKAGE_PREFIX = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582688901_f5a8387085" + ".PlaylistManager.";
    private static final String PREFS_NAME = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582688901_f5a8387085.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.";
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * The volatile fields are written by onHandleIntent on the worker thread and read or changed
     * by onStartCommand and onDestroy on the main thread, so each thread must see the other's
     * cancel flags and handler references.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile fileHandler = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; EXPAND and SAVE both act on whatever it holds.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Assigned in onCreate, and every broadcast in this class goes through it, so onCreate must
     * run before onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audioplayer_1582688901_f5a8387085_PlaylistManager() {
        super("Audioplayer_1582688901_f5a8387085_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which makes loadPlaylist skip the age check; an intent without this
     * extra gets one day (86400000 ms) in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582688901_f5a8387085_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loaded, was not cancelled and is fresh enough;
     * otherwise it returns null with the status set to NOT_FOUND, ERROR_LOADING or STALE. The
     * clock is read before load, so time spent loading does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistFile();
        if (fileHandler == null) return playlist;
        try {
            long currentTimestampMillisecs = System.currentTimeMillis();
            fileHandler.load(this, filename);
            // A failure is ERROR_LOADING. On cancel the status is left as the caller set it
            // (LOADING), and the caller's cancellation check then decides CANCELLED_LOADING.
            if (fileHandler.isCancelled() || fileHandler.isFailed()) {
                if (fileHandler.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: with a max age of 86400000 and a file changed 90000000 ms ago the result is
            // STALE; a lastModified ahead of the clock gives a negative age, which also counts as
            // STALE.
            long ageInMillisecs = currentTimestampMillisecs - fileHandler.lastModified;
            if (maxAgeMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = fileHandler.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent publishes it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Lets any component with a context check progress without binding to the service, and returns
     * UNKNOWN when no status has been stored yet. valueOf needs the stored text to be an exact
     * constant name, which setStatus writes through name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING. Otherwise the
     * status goes SAVING, then SAVED or ERROR_SAVING, and each outcome sends its matching
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        fileHandler = new Playlist.PlaylistFile(playlist);
        if(fileHandler == null) return;
        try {
            fileHandler.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step. broadcastError and the NOT_LOADED broadcast
     * read the field, so the status must be set before either is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        // commit writes synchronously, so the stored status is updated before the caller goes on
        // to broadcast.
        editor.commit();
    }

    /**
     * The status extra is taken from the current field. The file name and playlist id are added
     * only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so callers checking either one
     * see an expansion in progress.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The file handler is flagged as cancelled only while it is still loading or saving and
        // the service status is not SAVING. A running or pending expander is cancelled in every
        // case.
        if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isLoading() || fileHandler.isSaving())) {
            fileHandler.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation wins over the load result: the CANCEL flag, a cancelled file handler or
            // a cancelled expander reports CANCELLED_LOADING even when a playlist came back.
            if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Published before the broadcast, so receivers calling getCurrentPlaylist get this
                // playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            } else {
                // NOT_LOADED carries the status that loadPlaylist left, such as STALE or
                // NOT_FOUND, so receivers can tell the reasons apart.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            Playlist expanded = null;
            if(playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Missing ids default to 0, so the caller must give all four array ids. The arrays are
            // passed to expand in the order files, titles, descriptions, types.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int musicTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saving follows only when SAVE_AFTER_EXPANDING is true and the name is not empty. A
            // null name still passes this test, then fails inside savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = ("".equals(fileName) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Checked before any resources are read, so a CANCEL that arrived while this intent
            // was queued skips the work.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descs = resources.getStringArray(descResId);
                        String[] types = resources.getStringArray(musicTypesResId);
                        // Copies the source playlist's metadata onto the expander, so the built
                        // playlist keeps it.
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expander.icon = playlist.icon;
                        expander.version = playlist.version;
                        expanded = expander.expand(files, titles, descs, types).build();
                    }
                }
            }
            // A cancel during expand wins over any result, and currentPlaylist stays as it was.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                // EXPANDED is set before any save, so with saveAfterExpanding the status then
                // moves on to SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expanded, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and handles a missing playlist or file name itself.
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService hands intents to its worker thread one at a time, so a CANCEL queued
        // behind a running job would arrive too late. It is caught here on the main thread to flag
        // the running job. It is still passed to super, so it also reaches onHandleIntent, where
        // it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileHandler != null) {
                fileHandler.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy then cancels any file handler or expander still
            // active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
