/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling one
 * intent at a time and reporting each outcome through local broadcasts. Each step records a
 * PlaylistStatus in a volatile field and also in private SharedPreferences under "STATUS", so
 * static helpers such as getStatus and isLoadingOrExpanding can read progress from any context. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE intents
 * then read, so a LOAD or a setCurrentPlaylist call has to come first. A CANCEL intent is handled
 * in onStartCommand on the main thread, where it flags whatever loader or expander is running.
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

public class Audioplayer_1582684681_b9b919ca11_PlaylistManager extends IntentService
{
   private static final String PREFIX = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582684681_b9b919ca11.PlaylistManager.";
   private static final String PREFERENCES_NAME = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582684681_b9b919ca11.PlaylistManager";
   private static final String ACTION_LOAD = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582684681_b9b919ca11.PlaylistManager.action.LOAD";
   private static final String ACTION_SAVE = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582684681_b9b919ca11.PlaylistManager.action.SAVE";
   private static final String ACTION_EXPAND = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582684681_b9b919ca11.PlaylistManager.action.EXPAND";
   private static final String ACTION_CANCEL = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582684681_b9b919ca11.PlaylistManager.action.CANCEL";
   private static final String BROADCAST_PLAYLIST_LOADED = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582684681_b9b919ca11.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582684681_b9b919ca11.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582684681_b9b919ca11.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582684681_b9b919ca11.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_ERROR = "com.normerio.Maroon5MemoriesSong.Audioplayer_1582684681_b9b919ca11.PlaylistManager.broadcast.ERROR";
   private static final String EXTRA_STATUS = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.STATUS";
   private static final String EXTRA_FILENAME = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_PLAYLIST_ID = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.normerio.Maroon5MemoriesSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * Written on the worker thread by setStatus and read in onDestroy on the main thread, hence
    * volatile. broadcastError copies its name into every error broadcast.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a CANCEL intent and never cleared, so LOAD and EXPAND intents handled later by
    * this same instance also report a cancellation.
    */
   private volatile boolean cancelled;
   /**
    * Holds the running load or save job so that onStartCommand and onDestroy can set its
    * cancelMode from the main thread.
    */
   private volatile Playlist.PlaylistFile loader;
   /**
    * Holds the running expansion so that a CANCEL intent or onDestroy can call cancel on it.
    */
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Static, so it outlives any one service instance and is shared by every intent that follows.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager broadcastManager;
   
   public Audioplayer_1582684681_b9b919ca11_PlaylistManager()
   {
      super("Audioplayer_1582684681_b9b919ca11_PlaylistManager");
   }

   /**
    * Max age 0 turns off the staleness check in loadPlaylist, which requires 0 < maxAge. An intent
    * built without this extra gets the default of 86400000 ms in onHandleIntent instead.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1582684681_b9b919ca11_PlaylistManager.class);
      i.putExtra(EXTRA_FILENAME, filename);
      i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return i;
   }

   /**
    * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. Each case
    * except cancelled sets its own status. A cancelled load leaves the status as LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAge)
   {
      // The assignment publishes the new loader to the field before load starts, so a cancel can
      // reach it while the load is running.
      if ((loader = new Playlist.PlaylistFile()) != null)
      {
         try
         {
            // The time is taken before load, so the age is measured from when the load began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() &&
                !loader.isFailed())
            {
               // Example: with maxAge 86400000 and a file last modified 90000000 ms before now,
               // age exceeds maxAge and the result is STALE. A negative age, meaning a
               // modification time after now, is STALE as well.
               long age = (now - loader.lastModified);
               if ((0L < maxAge) &&
                   ((age < 0L) ||
                    (maxAge < age)))
               {
                  setStatus(PlaylistStatus.STALE);
                  return null;
               }
               Playlist playlist = loader.toPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }
            else if (loader.isFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return null;
   }

   /**
    * Reads the persisted value rather than the field, so callers without a service instance see
    * the latest setStatus. valueOf throws IllegalArgumentException if the stored string isn't a
    * PlaylistStatus constant name.
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper)
   {
      SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if ((prefs != null) &&
          prefs.contains("STATUS"))
      {
         String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         return PlaylistStatus.valueOf(status);
      }
      return PlaylistStatus.UNKNOWN;
   }

   public static String getPrefix()
   {
      return PREFIX;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
    * error broadcast. Only a completed save broadcasts PLAYLIST_SAVED.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if ((playlist != null) &&
          (filename != null) &&
          !("".equals(filename)))
      {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistFile(playlist);
         if (loader == null)
         {
            return;
         }
         try
         {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      saveStatus("STATUS", status);
   }

   private void broadcastPlaylistSaved(String filename)
   {
      Intent i = new Intent();
      i.setAction(BROADCAST_PLAYLIST_SAVED);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(i);
   }

   private void saveStatus(String key, PlaylistStatus status)
   {
      SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(key, status.name());
            // commit writes synchronously, so a getStatus call made right after setStatus already
            // sees the new value.
            editor.commit();
         }
      }
   }

   private void broadcastError(String filename, String playlistId)
   {
      Intent i = new Intent();
      i.setAction(BROADCAST_ERROR);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      // The status field is read here, so every caller sets the failure status before calling this
      // method.
      i.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         i.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(i);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
   }

   /**
    * Reads the persisted status, so the result reflects the last setStatus of any instance.
    */
   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return ((status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING));
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return ((status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING));
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Must be set before any broadcast. IntentService runs onCreate before it delivers intents
      // to onHandleIntent.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A loader whose status is SAVING is left to finish. Any other load or save still in
      // progress is flagged cancelled, and a pending or running expansion is always cancelled.
      if (!PlaylistStatus.SAVING.equals(status) &&
           (loader != null) &&
          (loader.isLoading() ||
           loader.isSaving()))
      {
         loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
      }
      if ((expander != null) &&
          (expander.isPending() ||
           expander.isRunning()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            // LOADING is set before the filename is checked, so isLoadingOrExpanding returns true
            // for the whole attempt.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86400000 ms (one day) applies only when the extra is absent.
            // createLoadIntent always sends 0.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((filename == null) ||
                "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked before the result, so a playlist returned by a load that was
            // cancelled late is still reported as CANCELLED_LOADING.
            if (cancelled ||
                 ((loader != null) &&
                  loader.isCancelled()) ||
                 ((expander != null) &&
                  expander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
            else if (playlist != null)
            {
               // broadcast that the playlist has been loaded
               if (null != playlist)
               {
                  Intent i = new Intent();
                  i.setAction(BROADCAST_PLAYLIST_LOADED);
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  // currentPlaylist is replaced only on success, so a failed load keeps the
                  // earlier playlist.
                  currentPlaylist = playlist;
                  i.putExtra(EXTRA_FILENAME, filename);
                  i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(i);
               }
            }
            else
            {
               // broadcast that the playlist couldn't be loaded
               Intent i = new Intent();
               i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               i.addCategory(Intent.CATEGORY_DEFAULT);
               // This carries STALE, NOT_FOUND or ERROR_LOADING.
               i.putExtra(EXTRA_STATUS, status.name());
               i.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(i);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the playlist kept by an earlier LOAD, EXPAND or
            // setCurrentPlaylist.
            Playlist regularPlaylist = currentPlaylist;
            if (regularPlaylist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            String playlistId = regularPlaylist.id;
            // All four array ids default to 0 when absent, and each is passed unchecked to
            // getStringArray, so callers supply all of them.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The save runs only when the extra is true and the filename isn't empty. A null
            // filename passes this test and is then rejected by savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = (!("".equals(filename)) &&
                                          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist playlist = null;
            if (cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, regularPlaylist.id);
               return;
            }
            else if (regularPlaylist != null)
            {
               Resources resources = getResources();
               if ((resources != null) &&
                   ((expander = new Playlist.PlaylistExpander(regularPlaylist.id, regularPlaylist.title)) != null))
               {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  {
                     {
                        expander.description = regularPlaylist.description;
                        expander.author = regularPlaylist.author;
                        expander.category = regularPlaylist.category;
                        expander.icon = regularPlaylist.icon;
                     }
                  }
                  // The description, author, category and icon copied above carry the original
                  // playlist's details into the expanded one.
                  playlist = expander.expand(files, titles, descriptions, trackTypes).build();
               }
            }
            // Cancellation is checked before success, so a cancel during expansion reports
            // CANCELLED_EXPANDING even if a playlist was built.
            if ((expander != null) &&
                expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            }
            else if (playlist != null)
            {
               setStatus(PlaylistStatus.EXPANDED);
               {
                  AudioService.onPlaylistExpanded(playlist);
               }
               if (playlist != null)
               {
                  // broadcast that the playlist has been expanded
                  if (null != playlist)
                  {
                     Intent i = new Intent();
                     i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     i.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces currentPlaylist, so a later SAVE writes the
                     // expanded form.
                     currentPlaylist = playlist;
                     i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(i);
                  }
               }
               // The save runs on the same worker thread after the expanded broadcast, and its
               // SAVED or ERROR_SAVING status replaces EXPANDED.
               if (saveAfterExpanding)
               {
                  savePlaylist(playlist, filename);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // SAVING is set here and set again inside savePlaylist when the inputs are valid.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // handled in onStartCommand()
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // onStartCommand runs on the main thread while onHandleIntent may be busy, so cancellation
      // has to happen here. The CANCEL intent still goes to super and reaches onHandleIntent,
      // where it does nothing.
      if ((intent != null) &&
          ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         if (loader != null)
         {
            loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
         }
         if (expander != null)
         {
            expander.cancel();
         }
         // Stopping the service leads to onDestroy, which repeats the cancellation for any job
         // still running.
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
