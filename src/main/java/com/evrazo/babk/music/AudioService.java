/*
 * Owns one current Playlist and at most one MediaPlayer. Transport intents arrive in
 * onStartCommand. PLAY for another list's id parks the request and fires that list's load intent;
 * the playlist manager later hands the list in through the static instance, and the handover is
 * posted to the main thread. Each track gets a new MediaPlayer, prepared asynchronously:
 * onPrepared starts it, and onCompletion asks the playlist for the next index. setState copies the
 * state into the playlist and broadcasts it, so bound screens and the list see the same state.
 */
package com.evrazo.babk.music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The activity binds to it for the player's
 * state and sends it the transport actions as started intents; every change is reported by a
 * local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.example.babk.music.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String EXTRA_PREFIX = "com.example.babk.music.extra.";
    private static final String BROADCAST_PREFIX = "com.example.babk.music.broadcast.";

    // the live service, for the playlist manager's static calls
    private static volatile AudioService instance;

    public int playlistPosition;
    // Callers only ever set false: a list handed over by the playlist manager never starts
    // playing by itself.
    private boolean autoPlay;

    private Playlist playlist;
    /**
     * Starts Stopped, and after that only setState changes it.
     */
    private State state = State.Stopped;
    /**
     * Null whenever no track is loaded; a new player is created for each track.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True only while a remote address is played directly, not an asset or a downloaded copy.
     */
    private boolean streaming;
    /**
     * Taken from each PLAY intent and echoed in every STATE_CHANGED broadcast; the service itself
     * does not interpret it.
     */
    private int playerType;
    // a play request waiting for its playlist to be loaded
    private String pendingPlaylistId;
    /**
     * The track index parked with pendingPlaylistId; once the list arrives it goes through play(),
     * so an invalid index falls back as play() decides.
     */
    private int pendingTrack = -1;
    private Handler handler;

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    // The manager calls from its worker thread, so the list is handed over on the main thread.
    private static void handOver(final Playlist playlist) {
        // instance is read once into a local, so an onDestroy that clears it cannot slip in
        // between the null check and the post.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistReady(playlist);
                }
            });
        }
    }

    private void playlistReady(Playlist p) {
        // A pending request comes first: the loaded list replaces the current one and the parked
        // track plays. Any other list, or the same list while stopped, is dropped.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(p.id)) {
            pendingPlaylistId = null;
            playlist = p;
            play(pendingTrack);
        }
        else if (!isStopped() && p.isSame(playlist)) {
            // keep the session on the new copy of the list, on the same track
            for (int i = 0; i < p.size(); ++i) {
                // Matching by address lets the new copy's current index follow the playing track
                // even if items moved; if the track is gone, the copy keeps its own index.
                if (AudioItem.isSame(p.getItem(i), currentItem)) {
                    p.setCurrentIndex(i);
                    break;
                }
            }
            // The copy never went through setState, so it takes the player's state directly.
            p.playerState = state;
            playlist = p;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A main-looper handler makes handOver's posts run on the same thread as onStartCommand.
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so that no new handover is posted to a service being torn down; a post
        // already queued still runs.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and matches none of the branches.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // With no id, or the current list's id, the track plays at once. For example, id "b"
            // while list "a" is loaded parks the index until "b" arrives.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // the track belongs to another list: load it and play once it is handed over
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                // Without a load intent, the request stays parked until a list with that id is
                // handed over.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            // Ignored unless playing, so a pause during Preparing has no effect.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            // playTrack does nothing if getItem gives null for the index the playlist returns.
            if (playlist != null)
                playTrack(playlist.previous());
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null)
                playTrack(playlist.next(Playlist.AdvanceReason.MANUAL));
        }
        // START_NOT_STICKY: after killing the service, the system does not restart it with a null
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * A valid index plays that track, or resumes it when it is the paused one. Without a valid
     * index a paused track resumes, otherwise the current track (or the first) plays.
     */
    private void play(int index) {
        if (playlist == null)
            return;
        if (playlist.isValidIndex(index)) {
            // The paused track resumes only when the same address is asked for, so asking for it
            // again does not restart it from the beginning.
            if (state == State.Paused && AudioItem.isSame(playlist.getItem(index), currentItem))
                resume();
            else
                playTrack(index);
        }
        else if (state == State.Paused) {
            resume();
        }
        else {
            index = playlist.getCurrentIndex();
            // For example, with index -1 a paused track resumes; when stopped, the list's current
            // index plays, or track 0 if that index is also rejected.
            playTrack(playlist.isValidIndex(index) ? index : 0);
        }
    }

    private void resume() {
        player.start();
        setState(State.Playing);
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        // The old player is released before the new one is built, so no more than one MediaPlayer
        // exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        streaming = false;

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                // Asset addresses are relative to the playlist's folder, when it names one; folder
                // "music" with "a.mp3" opens "music/a.mp3".
                if (playlist.folder != null && playlist.folder.length() > 0)
                    path = playlist.folder + "/" + path;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns,
                // so closing it here does not stop playback.
                afd.close();
            }
            else {
                // a downloaded copy in the shared cache is played instead of the stream
                String path = null;
                // Only the map registered as audio_cache.dat is consulted for downloaded copies.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                if (item.isRemote() && cache != null && cache.isDownloaded(item.uri))
                    path = cache.getPath(item.uri);
                // The cached path is used only while the file still exists. Otherwise the address
                // is passed as is: a remote one streams, and a local path or content URI plays
                // directly.
                if (path != null && new File(path).exists()) {
                    player.setDataSource(path);
                }
                else {
                    player.setDataSource(item.uri);
                    streaming = item.isRemote();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An unreadable source stops playback and reports the track with an ERROR broadcast.
            fail();
            return;
        }

        // The state and track-change broadcasts go out before preparation starts; onPrepared or
        // onError follows later.
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcastNowPlayingText();
        player.prepareAsync();
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        broadcastNowPlayingText();
    }

    // the current track cannot be played: stop and report it
    private void fail() {
        // stop() leaves currentItem in place, so the message still names the failed track.
        String title = getTitle(currentItem);
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        // audio_unable_to_play takes the title as its format argument.
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_unable_to_play, title));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State state) {
        this.state = state;
        // Mirrors the state into the list, so anything holding the Playlist sees the same player
        // state.
        if (playlist != null)
            playlist.playerState = state;
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static String getTitle(AudioItem item) {
        // Falls back to the address when the title is null or empty.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparation ends; the player never rests in a prepared but
        // idle state.
        mp.start();
        setState(State.Playing);
    }

    // At a track's end the playlist picks the next one as the repeat and shuffle modes say.
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A -1 from the playlist stops playback; any other index plays that track.
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (index == -1)
            stop();
        else
            playTrack(index);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    // playing from the network rather than from an asset or a downloaded file
    public boolean isStreaming() {
        // False once the player is released, even if the last track was streamed.
        return player != null && streaming;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        // Only Playing and Paused have a prepared player; in any other state, duration and
        // position report -1.
        return state == State.Playing || state == State.Paused;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // POSITION_CHANGED carries the requested position, not the one the player actually
            // reached.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    // the track's title (its address without one), or "no track" when no track is loaded
    public String getNowPlayingText() {
        // Keyed on the player rather than the state, so a track still Preparing already shows its
        // title.
        return player != null ? getTitle(currentItem) : getString(R.string.no_track);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist these report SEQUENTIAL and OFF, and setRepeatMode does nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public String getPlayAction() {
        // These getters expose the private action strings, for building the transport intents that
        // onStartCommand handles.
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
}
