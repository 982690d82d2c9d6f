/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, which handles
 * one intent at a time. Each step writes its status both to a field and to private
 * SharedPreferences, so the static status checks can read it from any component without an
 * instance. The current playlist lives in a static field that LOAD and EXPAND replace and that
 * EXPAND and SAVE read. Results go out as local broadcasts. CANCEL is handled in onStartCommand on
 * the main thread, by setting flags that the worker checks after each step.
 */
package com.zalveto.bili;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio465196_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and kept across service restarts within the process; null until a
     * load, an expansion or setCurrentPlaylist stores one.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker; broadcastError and the not-loaded broadcast read this in-memory copy,
     * not the stored one.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only by a CANCEL intent and not reset afterwards in this instance, so a later
     * LOAD or EXPAND handled by the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    public Audio465196_PlaylistManager() {
        super("Audio465196_PlaylistManager");
        // Only the in-memory value starts as UNKNOWN; the stored status keeps its old value until
        // setStatus runs.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds an explicit LOAD intent aimed at this service, carrying the file name that
     * onHandleIntent requires to be non-empty.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.zalveto.bili.Audio465196.PlaylistManager.action.LOAD", null, context, Audio465196_PlaylistManager.class);
        intent.putExtra("com.zalveto.bili.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns the age check off, so any loadable file is accepted. If this extra
        // is missing, onHandleIntent uses one day.
        intent.putExtra("com.zalveto.bili.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only when the file loads, is not cancelled and passes the age check,
     * and in that case sets FRESH. Otherwise it returns null with STALE, NOT_FOUND or
     * ERROR_LOADING, or with the status unchanged (LOADING) when the loader was cancelled or
     * failed without throwing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is read before the load, so a slow load does not add to the file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                Playlist playlist = null;
                if (!this.loader.isCancelled() && this.loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    final long age = currentTimeMillis - this.loader.lastModified;
                    // Example: with the default one-day limit (86,400,000 ms), a file modified two
                    // hours ago has an age of 7,200,000 and is accepted, while one modified two
                    // days ago is STALE. A lastModified in the future gives a negative age and is
                    // STALE unless the limit is 0 or less.
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        playlist = new Playlist(this.loader, this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the method returns; onHandleIntent stores
                        // the result in currentPlaylist afterwards.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                else {
                    return null;
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }
    
    /**
     * Reads the stored status rather than a field, so callers need no running instance; a missing
     * key gives UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.zalveto.bili.Audio465196.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * Actions and broadcasts use this prefix. Extra keys use the shorter
     * "com.zalveto.bili.PlaylistManager.extra." prefix.
     */
    public static String getActionPrefix() {
        return "com.zalveto.bili.Audio465196.PlaylistManager.";
    }
    
    /**
     * Replaces the playlist that later EXPAND and SAVE intents use, without changing the status or
     * sending a broadcast.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio465196_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Writes the playlist to a private app file. MODE_PRIVATE replaces any existing file of that name. A
     * null playlist, a null name or an empty name ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVE has already set SAVING, but the EXPAND path reaches here without it, so it is
            // set again.
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onStartCommand and onDestroy see the save in
            // progress.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                // While the status is SAVING, onDestroy leaves this loader's state alone.
                this.loader.state = Playlist.PlaylistLoader.LoadState.SAVING;
                DataOutputStream dataOutputStream = null;
                try {
                    // openFileOutput can throw FileNotFoundException, an IOException, which falls
                    // through to the outer catch and ERROR_SAVING.
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
                    this.loader.write(dataOutputStream);
                    this.loader.state = Playlist.PlaylistLoader.LoadState.DONE;
                }
                catch (IOException e) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.FAILED;
                    // The state is marked FAILED first, and the exception is rethrown so that the
                    // outer catch reports the error.
                    throw e;
                }
                finally {
                    // close sits in a nested finally, so it still runs when flush throws. An
                    // exception from either one reaches the outer catch and gives ERROR_SAVING,
                    // even after a write that succeeded.
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.flush();
                        }
                        finally {
                            dataOutputStream.close();
                        }
                    }
                }
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.zalveto.bili.Audio465196.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.zalveto.bili.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                // Returning here skips the error status and broadcast below, which are reached
                // only for bad arguments or a caught IOException.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so getStatus called from another thread sees the new value once
     * this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.zalveto.bili.Audio465196.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * All failure kinds share one ERROR action, and the STATUS extra tells them apart; the file
     * name and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.zalveto.bili.Audio465196.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalveto.bili.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.zalveto.bili.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.zalveto.bili.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio465196_PlaylistManager.currentPlaylist;
    }
    
    /**
     * This check and the two below read the stored status, not the field, so they work from any
     * component.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here, because every handler path broadcasts through it and onCreate runs
        // before the first onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A load or save still in progress is flagged CANCELLED, unless the status is SAVING, so
        // an active write is not marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.state == Playlist.PlaylistLoader.LoadState.LOADING || this.loader.state == Playlist.PlaylistLoader.LoadState.SAVING)) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || this.expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // LOADING is stored first, so isLoadingOrExpanding reports true for the whole load.
        if ("com.zalveto.bili.Audio465196.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.zalveto.bili.PlaylistManager.extra.FILENAME");
            // If the extra is absent, files up to one day old are accepted.
            final long maxAgeMillisecs = intent.getLongExtra("com.zalveto.bili.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation wins over the load result. A cancelled expander left over from an
            // earlier EXPAND in this instance also makes this load end as cancelled.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.zalveto.bili.Audio465196.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is switched before the broadcast, so receivers calling
                // getCurrentPlaylist get the new playlist.
                Audio465196_PlaylistManager.currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra("com.zalveto.bili.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.zalveto.bili.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.playlistId);
                this.broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            final Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.zalveto.bili.Audio465196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The STATUS extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
            // the loader was cancelled or failed without an exception.
            notLoadedIntent.putExtra("com.zalveto.bili.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.zalveto.bili.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
        }
        else if ("com.zalveto.bili.Audio465196.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist currentPlaylist = Audio465196_PlaylistManager.currentPlaylist;
            Playlist expandedPlaylist = null;
            if (currentPlaylist != null) {
                final String playlistId = currentPlaylist.playlistId;
                // An id extra that is absent reads as 0, and getStringArray(0) throws
                // Resources.NotFoundException, which nothing here catches.
                final int filesResId = intent.getIntExtra("com.zalveto.bili.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.zalveto.bili.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.zalveto.bili.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.zalveto.bili.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.zalveto.bili.PlaylistManager.extra.FILENAME");
                // An empty name disables saving. A null name still allows it, and savePlaylist
                // then rejects it with ERROR_SAVING and an error broadcast.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.zalveto.bili.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // The break skips the null assignment only after a successful build; every other
                // path through the block leaves expandedPlaylist null.
                expansion: {
                    // A CANCEL that arrived before expansion began stops it before any resources
                    // are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.playlistId);
                        return;
                    }
                    else {
                        if (currentPlaylist != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                this.expander = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.name);
                                if (this.expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expanded playlist copies these fields from the current
                                    // one, and its tracks come from the four parallel resource
                                    // arrays.
                                    this.expander.prefix = currentPlaylist.prefix;
                                    this.expander.path = currentPlaylist.path;
                                    this.expander.folder = currentPlaylist.folder;
                                    this.expander.category = currentPlaylist.category;
                                    expandedPlaylist = this.expander.setTracks(files, titles, descriptions, trackTypes).build();
                                    break expansion;
                                }
                            }
                        }
                        expandedPlaylist = null;
                    }
                }
                // An expander cancelled while it was building discards its result, even when build
                // returned a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist. currentPlaylist is switched to it
                    // just below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.zalveto.bili.Audio465196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio465196_PlaylistManager.currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.zalveto.bili.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    // The save runs after the EXPANDED broadcast, so the status moves on to SAVING
                    // and then SAVED or ERROR_SAVING, and receivers get PLAYLIST_SAVED or ERROR
                    // after PLAYLIST_EXPANDED.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else {
                // With no current playlist there is nothing to expand, so the error carries
                // neither a file name nor a playlist id.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        }
        else if ("com.zalveto.bili.Audio465196.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves the shared playlist. If none is set, savePlaylist ends with ERROR_SAVING.
            this.savePlaylist(Audio465196_PlaylistManager.currentPlaylist, intent.getStringExtra("com.zalveto.bili.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.zalveto.bili.Audio465196.PlaylistManager.action.CANCEL".equals(action)) {}
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so it can flag a load or
        // expansion the worker is already running. The CANCEL intent still goes to super, which
        // queues it, and onHandleIntent ignores it.
        if (intent != null && "com.zalveto.bili.Audio465196.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
