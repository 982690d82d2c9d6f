package com.zalveto.bili;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Playback service. It plays the items of one playlist with a MediaPlayer, is driven by the
 * START/PLAY/PAUSE/STOP/PREVIOUS/NEXT actions, is read by bound clients through a ServiceBinder,
 * and reports its state through local broadcasts.
 */
public class AudioService extends Service {
    /**
     * Player states. Their names are sent as the STATE extra of STATE_CHANGED.
     */
    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.zalveto.bili.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.zalveto.bili.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.zalveto.bili.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.zalveto.bili.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.zalveto.bili.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.zalveto.bili.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.zalveto.bili.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.zalveto.bili.extra.PLAYLIST_LOAD_INTENT";

    /**
     * A failed track is tried again while retryCount is below this.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * The running instance, for the playlist manager's static calls. Set in onCreate, cleared in
     * onDestroy; only touched on the main thread.
     */
    private static AudioService instance;

    /**
     * Retries used on the current track. Clients reset it before they ask for a track; a
     * successful prepare resets it too.
     */
    public int retryCount;

    private Playlist playlist;
    /**
     * The item the player holds, kept apart from the playlist, which clients may replace.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Read by clients from background threads too.
     */
    private volatile State state = State.Stopped;
    private volatile boolean prepared;
    private boolean playFromCache;

    /**
     * A PLAY for a playlist not held here waits for that playlist: its id and the track to play.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * Hands a playlist that the manager loaded to the running service (on the main thread).
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && loaded != null)
                    instance.takePlaylist(loaded);
            }
        });
    }

    /**
     * Hands the expanded playlist to the running service (on the main thread). A service that
     * holds a playlist keeps it; the client hands over the expanded one itself.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && expanded != null)
                    instance.takePlaylist(expanded);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        state = State.Stopped;
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null
                    && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // Not the playlist held here: ask for it to be loaded, play once it arrives
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException ignored) {
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            pendingPlaylistId = null;
            stop();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null)
                playIndex(playlist.previous());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null)
                playIndex(playlist.next(Playlist.Advance.MANUAL));
        }
        // com.zalveto.bili.audio.action.START only brings the service up for binding.

        return START_NOT_STICKY;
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

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist. What is playing goes on playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether a client would rather have tracks played from the download cache.
     */
    public void setPlayFromCache(boolean playFromCache) {
        this.playFromCache = playFromCache;
    }

    /**
     * The current item's title, "" when there is none.
     */
    public String getNowPlayingText() {
        if (currentItem != null && currentItem.title != null)
            return currentItem.title;
        return "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Position in milliseconds, -1 when nothing is prepared.
     */
    public int getCurrentPosition() {
        if (prepared && player != null)
            return player.getCurrentPosition();
        return -1;
    }

    /**
     * Duration in milliseconds, -1 when nothing is prepared.
     */
    public int getDuration() {
        if (prepared && player != null)
            return player.getDuration();
        return -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Whether the current item is a live stream.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    /**
     * Seeks a prepared track and reports the new position.
     */
    public void seekTo(int position) {
        if (prepared && player != null) {
            player.seekTo(position);
            Intent intent = new Intent("com.zalveto.bili.broadcast.POSITION_CHANGED");
            intent.putExtra("com.zalveto.bili.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * The repeat mode belongs to the playlist; without one there is nothing to set.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    /**
     * Takes a playlist from the manager. It becomes the playlist here when a PLAY waits for its id
     * (and the waiting track then plays), or when none is held.
     */
    private void takePlaylist(Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.playlistId)) {
            playlist = loaded;
            int index = pendingIndex;
            pendingPlaylistId = null;
            pendingIndex = -1;
            play(index);
        } else if (playlist == null) {
            playlist = loaded;
        }
    }

    /**
     * Plays a track. Index -1 resumes a paused track, or else plays the playlist's current track
     * (the first when none). A paused track asked for again is resumed.
     */
    private void play(int index) {
        if (state == State.Paused && player != null
                && (index == -1
                || (playlist != null && AudioItem.isSame(playlist.getItem(index), currentItem)))) {
            if (playlist != null && index != -1)
                playlist.setCurrentIndex(index);
            if (prepared) {
                player.start();
                setState(State.Playing);
            } else {
                // Paused while preparing: onPrepared starts it
                setState(State.Preparing);
            }
            return;
        }
        if (index == -1 && playlist != null) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playIndex(index);
    }

    /**
     * Makes the track at index current and prepares it; an index without an item stops playback.
     */
    private void playIndex(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        retryCount = 0;

        Intent trackIntent = new Intent("com.zalveto.bili.broadcast.TRACK_CHANGED");
        trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackIntent);
        Intent textIntent = new Intent("com.zalveto.bili.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.zalveto.bili.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);

        prepareCurrent();
    }

    /**
     * Starts preparing currentItem in a new player: assets from the playlist's folder, other items
     * by their URL.
     */
    private void prepareCurrent() {
        releasePlayer();
        setState(State.Preparing);

        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                try (AssetFileDescriptor fd = getAssets().openFd(folder + "/" + currentItem.uri)) {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                mediaPlayer.setDataSource(currentItem.uri);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            onFailure(e.getMessage());
        }
    }

    /**
     * Tries the current track again while retries are left; then stops and reports an error that
     * names the track.
     */
    private void onFailure(String reason) {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            prepareCurrent();
            return;
        }
        stop();
        String message = "Unable to play " + getNowPlayingText();
        if (reason != null && reason.length() > 0)
            message += ": " + reason;
        Intent intent = new Intent("com.zalveto.bili.broadcast.ERROR");
        intent.putExtra("com.zalveto.bili.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // onPrepared leaves the track paused
            setState(State.Paused);
        }
    }

    /**
     * Releases the player and goes to Stopped.
     */
    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        Intent intent = new Intent("com.zalveto.bili.broadcast.STATE_CHANGED");
        intent.putExtra("com.zalveto.bili.extra.STATE", newState.name());
        intent.putExtra("com.zalveto.bili.extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            if (mediaPlayer != player)
                return;
            prepared = true;
            retryCount = 0;
            // A pause asked for while preparing keeps the track paused
            if (state != State.Paused) {
                mediaPlayer.start();
                setState(State.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (mediaPlayer != player)
                return;
            int next = playlist != null ? playlist.next(Playlist.Advance.AUTOMATIC) : -1;
            if (next == -1)
                stop();
            else
                playIndex(next);
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            if (mediaPlayer == player)
                onFailure(null);
            // Handled, so no completion follows
            return true;
        }
    };
}
