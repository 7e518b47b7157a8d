/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, choosing the job from the intent action and reporting each outcome through local
 * broadcasts. Every status change is kept in a volatile field and also written to
 * SharedPreferences, so static helpers can read the state from any component, even after the
 * service is gone. A loaded or expanded playlist is held in the static sharedPlaylist, and EXPAND
 * and SAVE read from it, so a successful load or setSharedPlaylist must come first. Cancellation
 * arrives through onStartCommand on the main thread and raises flags that the worker checks after
 * each long step.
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

public class Audioplayer_1582686034_43b4a6c728_PlaylistManager extends IntentService {
    
    /**
     * Actions handled by onHandleIntent; CANCEL also has effect in onStartCommand before it is
     * queued.
     */
    public static final String ACTION_LOAD = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582686034_43b4a6c728.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582686034_43b4a6c728.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582686034_43b4a6c728.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582686034_43b4a6c728.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582686034_43b4a6c728.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582686034_43b4a6c728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582686034_43b4a6c728.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582686034_43b4a6c728.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =  "com.normerio.Maroon5MemoriesSong.Audioplayer_1582686034_43b4a6c728.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
     */
    public static final String EXTRA_PLAYLIST_ID  = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME     = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS       = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.STATUS";

    /**
     * Preferences file and key that hold the name of the current PlaylistStatus constant.
     */
    private static final String STATE_PREFS_NAME = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582686034_43b4a6c728.PlaylistManager";
    private static final String STATE_PREF_STATUS= "STATUS";

    public static String getActionPrefix() { return "com.normerio.Maroon5MemoriesSong.Audioplayer_1582686034_43b4a6c728.PlaylistManager."; }

    /**
     * Static, so it outlives each service instance within the process; it is set by a successful
     * LOAD, a successful EXPAND or setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while the worker thread is using them.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so every later request handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1582686034_43b4a6c728_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1582686034_43b4a6c728_PlaylistManager");
    }

    /**
     * A maxAge of 0 makes the load accept the file however old it is, while an intent without this
     * extra falls back to 86400000 ms (one day) in onHandleIntent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1582686034_43b4a6c728_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    
    /**
     * Returns null when the load is cancelled, fails, finds no file or finds a stale one, and sets
     * the matching status; on cancel the status stays LOADING for the caller to change. A fresh
     * playlist is handed to AudioService before it is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader == null) return null;

        Playlist playlist = null;
        try {
            // Taken before the load so that a slow read does not add to the measured age.
            final long timeNow = System.currentTimeMillis();
            fileLoader.load(this, filename);
            if (fileLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (fileLoader.isCancelled() || fileLoader.isFailed()) return playlist;
            // Example: maxAge 86400000 and a file modified two hours earlier gives age 7200000,
            // which is FRESH; a lastModified in the future gives a negative age, which is STALE
            // when maxAge is positive.
            final long age = timeNow - fileLoader.lastModified;
            // a non-positive maxAge accepts the file regardless of its age
            if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                playlist = fileLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else setStatus(PlaylistStatus.STALE);
        } catch (FileNotFoundException exc)    { setStatus(PlaylistStatus.NOT_FOUND);     }
          catch (IOException exc)              { exc.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }

        return playlist;
    }

    /**
     * Returns UNKNOWN if no status has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATE_PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATE_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Lets other code provide the source for EXPAND or SAVE without running a load.
     */
    static void setSharedPlaylist(Playlist playlist) { Audioplayer_1582686034_43b4a6c728_PlaylistManager.sharedPlaylist = playlist; }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast and
     * writes nothing.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) { setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); return; }
        setStatus(PlaylistStatus.SAVING);
        // Replacing fileLoader lets cancellation reach the save's loader, although onDestroy
        // leaves it alone while the status is SAVING.
        fileLoader = new Playlist.PlaylistFile(playlist);
        if (fileLoader == null) return;

        try {
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException exc) {  exc.printStackTrace(); setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); }
    }

    /**
     * The field is set before the preference so that broadcastError, which reads status, reports
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATE_PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so readStatus called from another component sees the value at
     * once.
     */
    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status is the reason sent to receivers; filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() { return sharedPlaylist; }

    /**
     * These read the stored status rather than an instance, so callers need no reference to the
     * running service.
     */
    static boolean isExpanding(final ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus current = readStatus(context);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus current = readStatus(context);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, and onCreate runs before any intent is
        // handled.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish, while a running load, or a save whose status is
        // no longer SAVING, is flagged cancelled.
        if (status != PlaylistStatus.SAVING && (fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())))
            fileLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Jobs run in arrival order, so a queued EXPAND sees the sharedPlaylist left by an earlier
        // LOAD.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This default applies only when the extra is absent; createLoadIntent always puts 0.
            final long maxAge     = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Any of the three cancel flags wins, even if a playlist was loaded, and receivers
                // get CANCELLED_LOADING through the error broadcast.
                if (cancelled ||
                    fileLoader != null && fileLoader.isCancelled() ||
                    this.expander != null && this.expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast is sent, so a receiver calling
                        // getSharedPlaylist gets this playlist.
                        Audioplayer_1582686034_43b4a6c728_PlaylistManager.sharedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME,    filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS,   status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                    return;
                }
            } else { setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); return; }
        } else if (ACTION_EXPAND.equals(action)) {
            // The status is EXPANDING before the source check, so isExpanding is true for the
            // whole step.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist srcPlaylist = Audioplayer_1582686034_43b4a6c728_PlaylistManager.sharedPlaylist;
            if (srcPlaylist == null) { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); return; }
            final String    srcPlaylistID  = srcPlaylist.id;
            // All four resource extras must be present: 0 is not a valid resource id, and
            // getStringArray throws Resources.NotFoundException for it.
            final int       filesResID     = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int       titlesResID    = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int       descrsResID    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int       typesResID     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String    filename       = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving; a null one still passes this check, and
            // savePlaylist then ends as ERROR_SAVING.
            final boolean   saveAfter      = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist newPlaylist  = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, srcPlaylist.id);
                return;
            } else if (srcPlaylist != null) {
                final Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                    if (expander != null) {
                        final String[] files        = res.getStringArray(filesResID);
                        final String[] titles       = res.getStringArray(titlesResID);
                        final String[] descriptions = res.getStringArray(descrsResID);
                        final String[] trackTypes   = res.getStringArray(typesResID);

                        // The expander is given the source playlist's own source data along with
                        // the new resource arrays.
                        expander.sourceFiles       = srcPlaylist.sourceFiles;
                        expander.sourceTitles      = srcPlaylist.sourceTitles;
                        expander.sourceDescriptions = srcPlaylist.sourceDescriptions;
                        expander.sourceTrackTypes   = srcPlaylist.sourceTrackTypes;

                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that arrives during expand discards the result, and sharedPlaylist keeps
            // the source playlist.
            if (this.expander != null && this.expander.isCancelled()) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, srcPlaylistID); return; }
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before sharedPlaylist is replaced.
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the source only after AudioService has it,
                    // and before receivers are told.
                    Audioplayer_1582686034_43b4a6c728_PlaylistManager.sharedPlaylist = newPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);
                }

                // The save runs on the same worker pass, so its SAVED or ERROR_SAVING status
                // follows EXPANDED.
                if (saveAfter) savePlaylist(newPlaylist, filename);
            } else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, srcPlaylistID); }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever sharedPlaylist holds at the time the request is handled.
            setStatus(PlaylistStatus.SAVING);
            final Playlist srcPlaylist = Audioplayer_1582686034_43b4a6c728_PlaylistManager.sharedPlaylist;
            savePlaylist(srcPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    
/**
 * Runs on the main thread, so a CANCEL takes effect while the worker is still busy; the intent is
 * still passed on and later reaches the empty CANCEL branch.
 */
@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null)
                    fileLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                if (this.expander != null) this.expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
