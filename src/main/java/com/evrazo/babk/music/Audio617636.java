/*
 * Runs a music screen that lists one playlist's tracks, drives an audio playback service, and
 * keeps each track's download state in line with an audio cache service. onStart binds both
 * services and registers four local broadcast receivers. onStop saves an expandable playlist,
 * cancels the cache sync, unbinds and unregisters. The playlist is either built straight from
 * resource arrays in onCreate or loaded and expanded by a playlist manager service, whose results
 * come back as broadcasts. The activity's playlist field is compared with the service's via isSame
 * to decide whether the controls reflect real playback or sit idle. Context menu actions pass
 * track indexes as menu item ids through permission prompts, a settings screen and dialogs 2
 * (info) and 3 (progress).
 */
package com.evrazo.babk.music;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as click listener for the control buttons and as the track list adapter's row-click and
 * context-menu callback. The adapter is created in refreshPlaylistAdapter with this activity in
 * all three listener slots.
 */
public class Audio617636 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
    private static boolean enabledByDefault = true;

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Position of this activity's class in the activity_000_classes array, worked out once in
     * onCreate and left at -1 when no entry matches. ActivityTitles.getTitle uses it to build the
     * fallback share text.
     */
    int classIndex = -1;
    private int toolbarColor;
    /**
     * Pending sound request carried across the write-settings screen and the storage permission
     * prompt. 1 is ringtone, 2 notification, 3 alarm, and -1 means nothing is pending.
     */
    private int requestCode = -1;
    /**
     * Playlist index of the track waiting to become a sound. It is reset to -1 together with
     * requestCode whenever a request finishes or is declined.
     */
    private int trackIndex = -1;
    /**
     * Last text put in the title view, kept even while the view is not found. The receivers
     * compare it with the no_track string, and it is saved under "StatusText" so a recreated
     * activity shows the same title.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask syncTask;

    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState and reapplied after the description text is laid out, and each freshly
     * filled dialog resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text fields that onPrepareDialog copies into dialog 2. Each empty or null field hides its
     * heading, divider and value rows. All of them survive recreation through the instance state
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // track whose information is currently being retrieved
    AudioItem trackInfoItem;
    /**
     * Running metadata lookup behind the progress dialog. Cancelling dialog 3 or destroying the
     * activity cancels it, and finished lookups set it back to null.
     */
    MetadataTask metadataTask;
    /**
     * Address of the last stream whose lookup gave empty metadata. isNewSource compares against it
     * so the same dead stream is not queried twice. It is written from a posted runnable and read
     * when dialog 3 is prepared.
     */
    volatile String lastFailedSource;
    /**
     * True while the info dialog should be on screen. It is cleared by the dialog's OK and cancel
     * handlers. A saved true value makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Whether the playlist comes from the playlist manager rather than straight from the resource
     * arrays. It decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private CacheBinding cacheBinding;
    /**
     * When true, the next service connection or adapter refresh starts track 0, unless
     * autoPlayTrack names a track first.
     */
    private boolean playFirstPending;

    /**
     * Set while a bind to the audio service is in progress, so onStart and playTrack do not bind a
     * second time before onServiceConnected sets serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Set when the activity hands over a non-configuration instance during a configuration change,
     * and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh progress view should expand once the options menu exists.
     * showRefreshMenu can run before onCreateOptionsMenu has found refreshMenuItem.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item. Only expandable playlists set it.
     */
    private boolean needRefreshAction;

    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Single Toast reused by showToast, so a new message replaces the text of the one showing
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Colors for the control icons and texts. applyThemeColors replaces them from the toolbar
     * theme or the toolbar swatch. Accent is used for inactive shuffle and repeat indicators,
     * primary for active ones.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private boolean serviceBound = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Phase of the pause blink. Each tick applies it to the elapsed-time view and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread. It posts dialog swaps out of task callbacks so
     * they run on the UI thread after the current callback returns.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. The first service
     * connection or adapter refresh that has both a playlist and a service consumes it and resets
     * it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects the activity to the playback service. It refreshes the controls, restarts the pause
     * blink, and reconciles the two playlists. A service already holding a non-empty list that
     * isSame as this one has its instance adopted here, so both sides share one current index. An
     * empty service list is replaced by this activity's list. A pending auto-play or play-first
     * request then starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // The blink is not driven by broadcasts on reconnect, so a track left paused under
            // this playlist has to start blinking here.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSame(audioPlaylist)) {
                        // Adopting the service's instance keeps its current track and shuffle
                        // order. Pushing the activity's copy instead would reset them.
                        playlist = audioPlaylist;
                        audioService.playlistPosition = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playlistPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over the generic play-first
                // request. Both flags are cleared so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Runs after onStart binds the cache service. It makes the service use the shared
            // cache file, asks the loader to merge this activity's own cache file into it, and
            // then starts a cache sync against the result.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // switch the service to the shared cache file, saving any other open cache first
            // The shared cache file is always loaded. If the service holds a different, named
            // cache, that one is saved and closed before the switch. A loaded cache with an empty
            // name is replaced without saving.
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                if (cacheService.cache != null) {
                    if (!cacheFilename.equals(cacheService.currentKey)) {
                        if (cacheService.currentKey == null || cacheService.currentKey.length() <= 0) {
                            cacheService.switchCache(cacheFilename, true);
                        } else {
                            cacheService.save(cacheService.currentKey);
                            cacheService.close(cacheService.currentKey);
                            cacheService.switchCache(cacheFilename, false);
                        }
                    }
                } else {
                    cacheService.switchCache(cacheFilename, false);
                }
            }

            // merge this activity's own cache file into the shared one
            // Hands the activity's own cache file to the loader, which merges it into the shared
            // cache and deletes it. This is skipped if that file is already loaded or is itself
            // the shared file.
            String activityCacheFilename = "Audio617636_cache.dat";
            if (activityCacheFilename.length() > 0 && !AudioCacheService.isLoaded(cacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(cacheService.currentKey)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.example.babk.music.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.example.babk.music.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // The sync needs cacheService, so it can only start here once the binding exists.
            // AudioCacheServiceReceiver runs it again when the cache finishes loading.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // blinks the elapsed time while playback is paused
    private Ticker blinker = new Ticker(new Runnable() {
        @Override
        public final void run() {
            // A missing view skips the flip, so the phase only advances while the elapsed-time
            // view exists. With blinkVisible starting false, the first tick hides the text and the
            // second shows it.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the elapsed time.
     * updatePlaybackUi starts it. It reposts itself only while isPlaying is true, so a pause or
     * stop ends the loop after one more update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                // A position of -1 means the service has no position yet, so the elapsed time
                // shows 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                // call again if audio is still playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // runs the cache sync again, replacing one that is still running
    private void startCacheSync() {
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        syncTask.owner = this;
        syncTask.execute();
    }

    // brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's playlist and
         * services through it from the worker thread.
         */
        Audio617636 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean statesChanged = false;

            Playlist playlist = owner.playlist;
            if (playlist != null && owner.cacheService != null) {
                final String state = Environment.getExternalStorageState();
                // Read-only storage still counts, since the sync only checks that cached files
                // exist and does not write them.
                boolean accessibleCache = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // Queued downloads are only started while connected. Without a connection they
                // stay queued for a later sync.
                boolean syncCacheState = ConnectivityUtil.isConnected();
                if (owner.audioService != null) {
                    // Playback state is only written for this list's current track. A service
                    // playing another list gets the empty item, and the checks at the state update
                    // also require playingThisPlaylist.
                    boolean playingThisPlaylist = owner.playlist.isSame(owner.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (playingThisPlaylist)
                        currentTrack = owner.audioService.getCurrentItem();
                    else
                        currentTrack = AudioItem.empty();

                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack;
                            // Addresses are normalized and compared ignoring case. A track or
                            // current item with no address is never treated as current.
                            if (currentTrack != null && item.uri != null && currentTrack.uri != null) {
                                isCurrentTrack = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri));
                            } else {
                                isCurrentTrack = false;
                            }

                            if (owner.cacheService.contains(uri)) {
                                CacheItem cachedItem = owner.cacheService.getItem(uri);
                                // check whether the cached file still exists and mark the state accordingly
                                if (cachedItem.downloaded) {
                                    // The flag says downloaded, but storage is unavailable or the
                                    // file is gone, so the flag is cleared and the row must be
                                    // redrawn.
                                    if (!(accessibleCache && owner.hasCachedFile(cachedItem.fileName))) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        statesChanged = true;
                                    }
                                } else if (cachedItem.state == CacheItem.Status.DOWNLOADED) {
                                    if (accessibleCache && owner.hasCachedFile(cachedItem.fileName)) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    statesChanged = true;
                                }

                                // The status is read from the item fetched before the corrections
                                // above, and it decides whether a download is started or a stale
                                // playback state is reset.
                                CacheItem.Status status = cachedItem.state;
                                if (syncCacheState && status == CacheItem.Status.QUEUED) {
                                    // Live streams and items that are not cacheable are left
                                    // queued rather than downloaded.
                                    if (item.isCacheable() && !item.kind.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentTrack)) {
                                    owner.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    statesChanged = true;
                                }
                            }

                            // The current track's state is written on every pass while playing or
                            // paused. A stopped player leaves it as it was.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    statesChanged = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    statesChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.contains(uri)) {
                                CacheItem cachedItem = owner.cacheService.getItem(uri);
                                if (cachedItem.downloaded) {
                                    if (accessibleCache && owner.hasCachedFile(cachedItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setDownloaded(uri, false);
                                } else if (cachedItem.state == CacheItem.Status.DOWNLOADED) {
                                    if (accessibleCache && owner.hasCachedFile(cachedItem.fileName)) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                statesChanged = true;
                            }
                        }
                    }
                }
            }

            return statesChanged;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread. A cancelled or replaced sync, or one that changed nothing,
            // leaves the list as it is.
            if (!this.isCancelled() && result) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Shows the outcome SetRingtoneService broadcasts after setting a track as a sound. On error,
     * the ERROR_MESSAGE extra is put into the unable_to_set_sound text.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.babk.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set));
            }
            else if ("com.example.babk.music.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound,
                        intent.getStringExtra("com.example.babk.music.extra.ERROR_MESSAGE")));
            }
        }
    }

    /**
     * Registered in onStart for the cache service's LOADED broadcast and removed in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // the shared cache has finished loading, so the tracks are synced with what it holds
            startCacheSync();
        }
    }

    /**
     * Handles results from the playlist manager service. A loaded or expanded list replaces the
     * activity's playlist, gets the stored modes, and is pushed to the playback service. A failed
     * load triggers an expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.babk.music.Audio617636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because the comparison must use
                // the playlist this activity showed before the load. A service that is idle or
                // playing that same list gets the new copy pushed below.
                boolean stopStart = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                // The modes are read before the playlist field changes. They come from preferences
                // first, which default to SEQUENTIAL and OFF, so a freshly loaded list cannot
                // override the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio617636_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Lets the service adopt the new list while keeping its current track. The
                    // stopStart push below then covers an idle service or one whose list matched
                    // the old one.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded list, now carrying the stored modes, is written back through the
                    // manager.
                    savePlaylist();

                    if (stopStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                    if (cacheBound) {
                        startCacheSync();
                    }
                }
            } else if ("com.example.babk.music.Audio617636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from the resource arrays. Its
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.example.babk.music.Audio617636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean stopStart = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio617636_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (stopStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistPosition = 0;
                    }
                    if (cacheBound) {
                        startCacheSync();
                    }
                }
                hideRefreshMenu();
            } else if (!"com.example.babk.music.Audio617636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.babk.music.Audio617636.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.example.babk.music.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns playback service broadcasts into control updates. Every broadcast is dropped while the
     * service is playing a different playlist, so another screen's playback never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.example.babk.music.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.babk.music.extra.STATE");
                intent.getIntExtra("com.example.babk.music.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant, since valueOf throws
                // on a null or unknown name.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the pause button at once and restarts the time at 0:00
                    // before the track has any position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears the title unless it already says no_track, which
                        // is kept so the idle message stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows show per-track play state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.babk.music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.babk.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.example.babk.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.babk.music.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.example.babk.music.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.babk.music.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.example.babk.music.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Builds the share and now-playing line for a track. With a title, any artist, album and year
     * go in parentheses after it, joined by commas. For example, "Song", artist "A", no album and
     * year "1999" give "Song (A, 1999)". A remote track adds a space and its address. Without a
     * title, the address alone is used. A non-empty result is wrapped in the listening_to string,
     * and an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem current) {
        String title = "";
        if (current != null) {
            String mediaTitle = current.title;
            if (mediaTitle != null && mediaTitle.length() > 0)
            {
                String artist = current.artist;
                String album = current.album;
                String year = current.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    mediaTitle = mediaTitle + " (";
                    if (hasArtist) {
                        mediaTitle = mediaTitle + artist;
                        if (hasAlbum) {
                            mediaTitle = mediaTitle + ", " + album;
                        }
                        if (hasYear) {
                            mediaTitle = mediaTitle + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        mediaTitle = mediaTitle + album;
                        if (hasYear) {
                            mediaTitle = mediaTitle + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        mediaTitle = mediaTitle + year;
                    }
                    mediaTitle = mediaTitle + ")";
                }

                if (current.isRemote()) {
                    if (mediaTitle.length() > 0)
                        mediaTitle = mediaTitle + " ";
                    mediaTitle = mediaTitle + current.uri;
                }

                title = mediaTitle;
            } else {
                String url = current.uri;
                if (url != null && url.length() > 0)
                    title = current.uri;
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    /**
     * Second step of setting a track as a sound, after write-settings access. The request is
     * recorded first so the permission result can finish it. Without storage write permission, it
     * asks, with a confirm dialog first when a rationale is due, and returns.
     * onRequestPermissionsResult then completes the request. With the permission, codes 1, 2 and 3
     * set ringtone, notification or alarm, and the pending request is cleared.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        this.requestCode = requestCode;
        this.trackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored requestCode doubles as the permission request
                                        // code, so onRequestPermissionsResult can tell which sound
                                        // type was asked for.
                                        ActivityCompat.requestPermissions(Audio617636.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio617636.this.requestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        Audio617636.this.requestCode = -1;
                                        Audio617636.this.trackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio617636.this.requestCode = -1;
                                Audio617636.this.trackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        switch (requestCode) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        this.requestCode = -1;
        this.trackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAgeMillis is passed along as
     * the MAX_AGE_MILLISECS extra. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent serviceIntent = new Intent("com.example.babk.music.Audio617636.PlaylistManager.action.LOAD", null, this, Audio617636_PlaylistManager.class);
        serviceIntent.putExtra("com.example.babk.music.PlaylistManager.extra.FILENAME", "Audio617636_playlist.json");
        serviceIntent.putExtra("com.example.babk.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * A null source gives false. Otherwise the source is new unless it equals the last one that
     * gave empty metadata.
     */
    private boolean isNewSource(String source) {
        boolean isNew = false;

        if (source != null) {
            if (!source.equals(lastFailedSource)) {
                isNew = true;
            }
        }

        return isNew;
    }

    /**
     * Clears the in-flight task state first. The dialog swap from progress (3) to info (2) is then
     * posted to the handler rather than done inside the task callback. A source that gave empty
     * metadata is recorded as failed, so it is not asked again.
     */
    private void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Only metadata equal by reference to StreamMetadata.empty() marks the source
                    // as failed. A later lookup for that address then skips the network and shows
                    // the empty info at once.
                    if (metadata == StreamMetadata.empty() && isNewSource(track.uri))
                        lastFailedSource = track.uri;
                }
            });
        }
    }

    /**
     * Fills the info dialog fields for a stream. With real metadata, the stream's own title
     * follows the track title after a blank line, and a block of online status, current and unique
     * listeners, peak, maximum and bitrate lines is built. Artist, album and year are set empty so
     * those rows stay hidden.
     */
    private void fillTrackInfo(AudioItem track, StreamMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String newLine = System.getProperty("line.separator");

            if (metadata.getTitle().length() > 0)
                trackInfoTitle = track.title + newLine + newLine + metadata.getTitle();
            else
                trackInfoTitle = track.title;

            shoutcast = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newLine)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newLine)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        }
        else {
            // stream does not have shoutcast metadata
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = track.description;
    }

    // makes the service use the given playlist, keeping its current track where possible
    private void syncServicePlaylist(Playlist p) {
        if (audioService != null && p != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.validate();
                Playlist current = playlist;
                boolean listsAreEqual = true;
                // Compares the activity's playlist field with the service's field by field. Both
                // callers assign p to that field first. Lists that are identical or equal in every
                // field skip the index repair.
                if (current != audioPlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(audioPlaylist.type, current.type) ||
                                !ObjectUtils.equal(audioPlaylist.id, current.id) ||
                                !ObjectUtils.equal(audioPlaylist.title, current.title) ||
                                !ObjectUtils.equal(audioPlaylist.folder, current.folder) ||
                                !ObjectUtils.equal(audioPlaylist.shuffleMode, current.shuffleMode) ||
                                !ObjectUtils.equal(audioPlaylist.currentTrack, current.currentTrack) ||
                                !ObjectUtils.equal(audioPlaylist.repeatMode, current.repeatMode) ||
                                !ObjectUtils.equal(audioPlaylist.lastUpdated, current.lastUpdated) ||
                                !ObjectUtils.equal(audioPlaylist.items, current.items) ||
                                !ObjectUtils.equal(audioPlaylist.shuffleOrder, current.shuffleOrder)) {
                            listsAreEqual = false;
                        }
                    } else {
                        listsAreEqual = false;
                    }
                }
                if (!listsAreEqual) {
                    // A list that is not isSame with the service's is not pushed here. The
                    // caller's stopStart branch decides that case.
                    if (!audioPlaylist.isSame(p)) {
                        return;
                    }
                    // Repairs the current index when the service's recorded index does not point
                    // at the item it is playing. It searches p first for an equal item, then for
                    // the same address ignoring case. An index left at -1 fails isValidIndex and p
                    // keeps its own index.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // first look for the same item
                            if (p.items != null && currentItem != null) {
                                for (int i = 0, max = p.items.size(); i < max; ++i) {
                                    if (currentItem.equals(p.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            // then for the same address, ignoring case
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (p.items != null && uri != null) {
                                    for (int i = 0, max = p.items.size(); i < max; ++i) {
                                        if (uri.equalsIgnoreCase(p.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (p.isValidIndex(index)) {
                        p.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, so its rows show the track as
                // playing or paused.
                p.playerState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.playlistPosition = 0;
        }
    }

    /**
     * Applies a shuffle mode to both this activity's list and the service's list, updates the
     * indicator, persists the choice under PLAYLIST_MODE, and shows the toast if one is given.
     * Turning shuffle on reshuffles this list and hands the service a copy of the same order when
     * it fits.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // regenerate the shuffled list
                playlist.shuffle();
            }
        }

        Playlist p;
        if (audioService != null) {
            p = audioService.getPlaylist();
        } else {
            p = null;
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // reuse this activity's shuffle order when it fits the service's playlist
                boolean handled = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        // The order fits when the service's list is empty or has as many items as
                        // the order. For example, a 12-entry order is copied onto a 12-item list,
                        // but a 10-item list reshuffles itself.
                        if (p.items == null || p.items.size() == 0 || playlist.shuffleOrder.size() == p.items.size()) {
                            // A copy, so a later reshuffle of either list leaves the other's order
                            // alone.
                            p.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            handled = true;
                        }
                    }
                }
                if (!handled) {
                    // regenerate the shuffled list
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a stored mode is in place before any later
                // getShuffleMode call reads it.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shuffle on is drawn in the primary color. Sequential and any other mode get the shuffle icon
     * in the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to this list, redraws the indicator, persists it
     * under REPEAT_MODE, and shows the toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF and any other mode use the plain repeat icon in the accent color. ONE_TRACK switches to
     * the repeat-one icon, and ALL_TRACKS uses the plain icon, both in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Both buttons report to okListener, which tells them apart by the which argument. Dismissing
     * by back or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when the service is playing this playlist, and play otherwise, so exactly
     * one of the two is visible. The buttons are looked up lazily in case onCreate ran before the
     * controls were inflated.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean useMediaPlay = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (useMediaPlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (useMediaPlay)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a bound cache service or with a null or empty name. Otherwise checks the path
     * the cache service gives for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * First step of setting a track as a sound on devices where settings writes need approval. It
     * records the request and, on OK, opens the system write-settings screen for this package with
     * request code 50. onActivityResult picks it up from there. Declining or cancelling clears the
     * pending request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.requestCode = requestCode;
        this.trackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio617636.this.requestCode = -1;
                                Audio617636.this.trackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio617636.this.requestCode = -1;
                        Audio617636.this.trackIndex = -1;
                    }
                }
        );
    }

    /**
     * Empty or null text shows nothing. The toast is created once with empty text and then reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means take the toolbar theme's text color, and primaryColor keeps its old
     * value when there is no toolbar theme. The accent starts equal to the primary and is replaced
     * by the theme's secondary color when a toolbar theme exists. Both colors are then tinted onto
     * the controls.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, themeResId));
                this.primaryColor = color;
            }
        }
        else {
            this.primaryColor = color;
        }

        this.accentColor = this.primaryColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, themeResId), this.primaryColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null)
            t.setTextColor(this.primaryColor);

        // the currently playing position
        t = (TextView) findViewById(R.id.time_current);
        if (t != null)
            t.setTextColor(this.primaryColor);

        // previous
        v = (ImageView) findViewById(R.id.prev);
        if (v != null)
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        // next
        v = (ImageView) findViewById(R.id.next);
        if (v != null)
            v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // the total track length
        t = (TextView) findViewById(R.id.time_total);
        if (t != null)
            t.setTextColor(this.primaryColor);
    }

    /**
     * Sends a track to SetRingtoneService as ringtone, notification or alarm. It needs mounted
     * external storage, a playlist and a valid index. Live streams are refused. The result comes
     * back through SetRingtoneReceiver.
     */
    private void setTrackAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    track = playlist.getItem(index);
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (track != null) {
                if (track.kind.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.babk.music.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.example.babk.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.babk.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes index current, hands the playlist to the service and sends a play intent for that
     * index. It does nothing when the adapter has no item there or the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistPosition = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.example.babk.music.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached view makes updatePlaybackUi find it again and, once the
                // service is prepared, replace the title with the new now-playing text. The title
                // check treats a null view as stale.
                titleView = null;
                // Binding with the play intent starts the UI link if it was lost. When already
                // bound, the controls are refreshed straight away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    // determine if the service is playing this particular playlist
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;

        if (audioService != null) {
            if (playlist != null && playlist.isSame(audioService.getPlaylist())) {
                isPlaying = true;
            }
        }

        return isPlaying;
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the alarm, notification and ringtone types have names. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        final int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }

            default: {
                throw new java.lang.IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resourceId);
    }

    /**
     * The text is stored even when the view cannot be found, so saved state and the later title
     * checks still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. It first seeds
     * the manager with an empty automatic list carrying the stored modes and this class name. Then
     * it sends the array resource ids and the JSON file name, with saving after expansion. The
     * refresh progress shows until PLAYLIST_EXPANDED or an ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        final Intent serviceIntent = new Intent("com.example.babk.music.Audio617636.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio617636_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio617636/playlist_0";
        expander.type = Playlist.Type.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio617636_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.example.babk.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio617636_track_files);
        serviceIntent.putExtra("com.example.babk.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio617636_track_titles);
        serviceIntent.putExtra("com.example.babk.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio617636_track_descriptions);
        serviceIntent.putExtra("com.example.babk.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio617636_track_types);
        serviceIntent.putExtra("com.example.babk.music.PlaylistManager.extra.FILENAME", "Audio617636_playlist.json");
        serviceIntent.putExtra("com.example.babk.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshMenu();
    }

    /**
     * Creates the track list adapter or gives the existing one the current playlist, restores the
     * saved scroll position, and then consumes a pending auto-play or play-first request. Playback
     * starts only when the service is stopped, or is paused on a different list, so a paused track
     * of this list is left as it is.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean listsAreEqual = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !listsAreEqual)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean listsAreEqual = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !listsAreEqual)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Preferences file holding the shuffle and repeat modes, separate from the activity-private
     * preferences used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.babk.music.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins. getStoredShuffleMode defaults to SEQUENTIAL whenever preferences
     * exist, so the playlist and service fallbacks only apply if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode. The stored value defaults to OFF, so the fallbacks only apply
     * without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored text is not a ShuffleMode constant name.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Scrolls to the first fully visible row that saveListPosition stored, or row 0 if none was
     * stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index, in activity-private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == RecyclerView.NO_POSITION)
                visibleIndex = 0;

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Before API 23 settings writes need no separate approval, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean returnValue = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            returnValue = Settings.System.canWrite(this);
        }

        return returnValue;
    }

    /**
     * Treats a device as having phone service unless the telephony manager exists and reports
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;

        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasService = false;
        }

        return hasService;
    }

    /**
     * The first tick comes one interval later. The running flag keeps repeated calls, such as a
     * reconnect plus a Paused broadcast, from scheduling two tick chains.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before the options menu exists, refreshMenuItem is null and the pending flag stays set.
     * onCreateOptionsMenu then calls this again to expand the action view.
     */
    private void showRefreshMenu() {
        startProgressPending = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressPending = false;
        }
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressPending = false;
    }

    /**
     * Brings the controls in line with the service. While the service plays this list, the seek
     * bar is enabled and, once prepared, sized to the duration, positioned and polled each second
     * during playback. A seek listener is also attached. Otherwise everything resets to 0:00 and
     * no_track, and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    final int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is only replaced when the view was just re-found, no text was set,
                    // or it shows no_track, so an error message set by the receiver survives a
                    // refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1)
                        setTotalTime(TimeFormatter.format(total));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Seeks only while this list is the one playing. The elapsed time follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the list through its static current playlist, so the playlist is set there
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        final Intent serviceIntent = new Intent("com.example.babk.music.Audio617636.PlaylistManager.action.SAVE", null, this, Audio617636_PlaylistManager.class);
        serviceIntent.putExtra("com.example.babk.music.PlaylistManager.extra.FILENAME", "Audio617636_playlist.json");
        Audio617636_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The time view is left visible so a pause that ends mid-blink does not leave the time hidden.
     * Nothing happens while the view has not been found yet.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position comes from a row that is no longer in the list and is ignored.
        if (position < 0)
            return;

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * info) and its item id carries the track index, which onContextItemSelected reads back. The
     * ringtone entry only appears on devices with phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService())
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.canNavigateUp(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio617636_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Result of the write-settings screen opened with request code 50. If access was granted and a
     * request is still pending, it moves on to the storage permission step. Otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        if (request == 50) {
            if (canWriteSettings()) {
                if (requestCode != -1 && trackIndex != -1) {
                    requestRingtonePermission(requestCode, trackIndex);
                }
            } else {
                requestCode = -1;
                trackIndex = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop go to the playback service as intents.
     * Previous and next go to the service while it plays this list, and otherwise only move this
     * list's cursor. The shuffle indicator toggles two ways, and the repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at this list's current index, or at 0 when there is no
                    // playlist.
                    intent.putExtra("com.example.babk.music.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.babk.music.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Nothing is playing from this list, so only the highlighted track moves and
                    // the rows are redrawn.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // toggle the shuffle mode
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? getString(R.string.audio_shuffle_is_off) : getString(R.string.audio_shuffle_is_on));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the track context actions, using the group id as the action and the item id as the
     * track index. Sound entries go through write-settings access and the storage permission.
     * Share sends a text. Groups 11 to 19 cover download with auto-play, download, cancel, play,
     * pause, stop, rewind and delete. Group 6 opens the info lookup. Unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneMenuEnabled) {
                            // Writing system settings is checked first. Without that access the
                            // settings screen comes before the storage permission, and
                            // onActivityResult chains the two.
                            if (canWriteSettings())
                                requestRingtonePermission(1, itemId);
                            else
                                requestWriteSettings(1, itemId);
                        }
                        break;

                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings())
                                requestRingtonePermission(2, itemId);
                            else
                                requestWriteSettings(2, itemId);
                        }
                        break;

                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings())
                                requestRingtonePermission(3, itemId);
                            else
                                requestWriteSettings(3, itemId);
                        }
                        break;

                    case 4:
                        if (shareMenuEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(itemId);
                                if (track != null) {
                                    String title = buildNowPlayingText(track);
                                    if (title.length() == 0)
                                        title = getString(R.string.listening_to, ActivityTitles.getTitle(this, classIndex));
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, title);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    case 11:
                        // download the track and play it when done
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null && track.isCacheable() && !track.kind.isLiveStream()) {
                                // Two separate request codes keep the auto-play and playlist-load
                                // pending intents from matching each other, since PendingIntents
                                // with the same code and equal intents are reused.
                                int playRequestCode = RequestCodeGenerator.next();
                                Playlist current = playlist;
                                String title = track.title;
                                Intent playIntent = new Intent("com.example.babk.music.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.example.babk.music.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.example.babk.music.extra.PLAYER_TYPE", 0);
                                if (current != null) {
                                    playIntent.putExtra("com.example.babk.music.extra.PLAYLIST_ID", current.id);
                                }
                                playIntent.putExtra("com.example.babk.music.extra.PLAYLIST_MANAGER_PREFIX", Audio617636_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.example.babk.music.extra.TITLE", title);
                                }
                                // The playlist load intent travels inside the play intent as a
                                // PendingIntent extra.
                                Intent loadIntent = Audio617636_PlaylistManager.createLoadIntent(this, "Audio617636_playlist.json");
                                playIntent.putExtra("com.example.babk.music.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // With the cache service bound, the download starts directly
                                    // with the auto-play intent. Otherwise the same request is
                                    // sent as a DOWNLOAD intent, which starts the service.
                                    if (cacheService != null) {
                                        cacheService.download(track.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.example.babk.music.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.example.babk.music.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.example.babk.music.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.example.babk.music.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case 12:
                        // download the track
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null && track.isCacheable() && !track.kind.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.example.babk.music.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.babk.music.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.example.babk.music.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.download(track.uri);
                                }
                            }
                        }
                        break;

                    case 13:
                        // cancel a queued or running download
                        if (playlist != null && cacheService != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                AudioCacheService service = cacheService;
                                String uri = track.uri;
                                if (service.cache != null && uri != null && uri.length() > 0) {
                                    CacheItem.Status state = service.cache.getState(uri);
                                    // Only queued or running downloads are cancelled. The cancel
                                    // intent names the active cache file so the downloader can
                                    // update the right entry.
                                    if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                        Intent intent = new Intent("com.example.babk.music.FileDownloader.action.CANCEL", null,
                                                service.getApplicationContext(), FileDownloader.class);
                                        intent.putExtra("com.example.babk.music.extra.FROM_URI", uri);
                                        intent.putExtra("com.example.babk.music.extra.TIMESTAMP", System.currentTimeMillis());
                                        intent.putExtra("com.example.babk.music.extra.AUDIO_CACHE_FILENAME", service.currentKey);
                                        service.startService(intent);
                                    }
                                }
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        playTrack(itemId);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        break;

                    case 16:
                        // Pause and stop act only when this track is the current one of the list
                        // the service is playing, so a stale menu cannot stop another list.
                        if (audioService != null && playlist != null
                                && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playlistPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;

                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playlistPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;

                    case 18:
                        // rewind the track
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            // Rewinding the playing track seeks the player to 0 and clears the
                            // stored progress. For any other track only the stored progress is
                            // cleared, which needs the cache service.
                            if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playlistPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 19:
                        // delete the downloaded file
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                if (cacheService == null) {
                                    // Without a bound cache service, the deletion is sent as a
                                    // DELETE intent, which starts the service.
                                    Intent intent = new Intent("com.example.babk.music.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.babk.music.extra.FROM_URI", track.uri);
                                    startService(intent);
                                } else {
                                    cacheService.delete(track.uri);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    // The track is recorded before dialog 3 is shown, because its onPrepareDialog
                    // reads trackInfoItem to choose and start the metadata lookup.
                    trackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires the buttons and list, restores info dialog and title state, and
     * reads the auto-play extra. It then gets the playlist either from the manager or straight
     * from the resource arrays, depending on expandability and on whether the manager is already
     * busy. Finally it loads the content ad and applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio617636_activity_title);

        // The controls live in a stub that is inflated here, and the stub is hidden if inflation
        // returns no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // get references to controls
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null)
            b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.next);
        if (b != null)
            b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null)
            b.setOnClickListener(this);
        b = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (b != null)
            b.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // cache the index of this activity in the activity class list
        if (classIndex == -1) {
            final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            final String targetClassName = getClass().getName();
            int result = -1;
            for (int i = 0, n = classes.length; i < n; ++i) {
                final String className = getPackageName() + "." + classes[i];
                if (targetClassName.equals(className)) {
                    result = i;
                    break;
                }
            }
            classIndex = result;
        }

        boolean shouldExpand = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedSource = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved track means a metadata lookup was in flight when the activity went away, so
            // the playlist must be available at once to start it again.
            shouldExpand = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the manager is idle, an expandable playlist is requested from it. A fixed one is
        // built here from the four resource arrays and shown at once.
        if (!Audio617636_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. A max age of 0 forces an immediate
                // load when a metadata dialog must be shown again.
                if (showingTrackInfo || shouldExpand)
                    maxAgeMillis = 0; // immediately load the playlist if reshowing a metadata dialog
                else
                    maxAgeMillis = 86400000L;

                loadPlaylist(maxAgeMillis);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio617636/playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
                final Resources resources = getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio617636_track_files),
                        resources.getStringArray(R.array.Audio617636_track_titles),
                        resources.getStringArray(R.array.Audio617636_track_descriptions),
                        resources.getStringArray(R.array.Audio617636_track_types));

                expander.type = Playlist.Type.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is already loading or expanding, so its broadcast will deliver the list.
            // Only a fresh start works out expandability, and an expansion in progress shows the
            // refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio617636_PlaylistManager.isExpanding(this))
                showRefreshMenu();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        // The rotation is recorded while the default display is available.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the first coloring come from the toolbar theme, and onToolbarSwatchReady can
        // recolor later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track info view, and closing it by OK or cancel clears showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops a running lookup and removes
     * the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar when visible, and removed otherwise. The refresh item is
     * kept only for expandable playlists, and a refresh requested before the menu existed is
     * applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                showRefreshMenu();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * The lookup is cancelled before the service reference is dropped so no callback opens a
     * dialog on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items whose flag stays true are treated as fully handled. The shuffle items, unknown items,
     * and repeat items chosen with no playlist are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hasClickHandler = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                hasClickHandler = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                hasClickHandler = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    hasClickHandler = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    hasClickHandler = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    hasClickHandler = false;
                }
                break;
            case R.id.refresh: {
                saveListPosition();
                // The list position is saved first so the rebuilt list can scroll back to it in
                // refreshPlaylistAdapter.
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Prefers the service's now-playing text, skipping the no_track message, plus the
            // address of a remote item. Otherwise it uses this list's current track. The activity
            // title is the last fallback, so the shared text is never empty.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.isPrepared()) {
                    String mediaTitle = audioService.getNowPlayingText();
                    if (mediaTitle != null && mediaTitle.length() > 0 && !mediaTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, mediaTitle);
                    }

                    final AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (title.length() > 0)
                            title += " ";

                        title += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem current = playlist.getCurrentItem();
                    title = buildNowPlayingText(current);
                }
                // always make sure there is a title to share
                if (title.length() == 0)
                    title = getString(R.string.listening_to, ActivityTitles.getTitle(this, classIndex));

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;
            }
            default:
                hasClickHandler = false;
                break;
        }
        return hasClickHandler || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved whenever the screen leaves the foreground.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Dialog 2 copies the saved info fields into the view and hides each empty row. Dialog 3
     * starts the lookup for trackInfoItem. Live streams use StreamInfoTask unless they failed
     * before, asset tracks read tags from the asset file, and other tracks use ShoutcastInfoTask.
     * Every path ends by swapping the progress dialog for the info dialog, and a missing track
     * just removes the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView t = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    t.setText(title);
                }

                View heading;
                View divider;
                TextView value;

                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                divider = this.trackInfoView.findViewById(R.id.artist_line);
                value = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoArtist);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                divider = this.trackInfoView.findViewById(R.id.album_line);
                value = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoAlbum);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                divider = this.trackInfoView.findViewById(R.id.year_line);
                value = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoYear);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                value = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoShoutcast);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                divider = this.trackInfoView.findViewById(R.id.description_line);
                value = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoDescription);
                        value.setVisibility(View.VISIBLE);
                        // restore the saved scroll position once the text is laid out
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem track = trackInfoItem;
            if (track != null) {
                // A live stream that already gave empty metadata goes straight to the info dialog
                // with empty metadata.
                if (track.kind.isLiveStream()) {
                    if (isNewSource(track.uri)) {
                        trackInfoItem = track;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamMetadata metadata) {
                                showTrackInfo(track, metadata);
                            }
                        });
                        metadataTask = task;
                        task.execute(track.uri);
                        return;
                    }
                    showTrackInfo(track, StreamMetadata.empty());
                    return;
                }

                trackInfoItem = track;
                // Shared by the asset and network lookups. It closes the progress dialog, falls
                // back to the playlist title when the tag title is empty, and opens the info
                // dialog scrolled to the top.
                final MetadataTask.Listener callback = new MetadataTask.Listener() {
                    @Override
                    public void onTrackInfo(String title, String artist, String album, String year) {
                        metadataTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    metadataTask = task;
                    try {
                        String assetPath = track.uri;
                        String folder = playlist.folder;
                        // Assets live under the playlist's folder when one is set. For example,
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        if (folder != null && !"".equals(folder))
                            assetPath = folder + "/" + assetPath;
                        final AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        task.execute(afd);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        metadataTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(track, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                metadataTask = task;
                task.execute(track.uri);
                return;
            }

            if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is shown. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem submenuItem = submenu.findItem(id);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem submenuItem = submenu.findItem(id);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 finish the sound request that requestRingtonePermission stored, but only on
     * a grant. The pending request is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.requestCode = -1;
        this.trackIndex = -1;
    }

    /**
     * Coming back to an expandable list, an EXPANDED status triggers a new expansion, and a SAVED
     * one reloads the saved list if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio617636_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is captured only while it is showing. The other fields are
     * saved in any case, so a recreated dialog 2 or a restarted lookup finds them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastFailedSource);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reread on each start so a preference change while stopped takes effect.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // The START action binds and creates the playback service without asking it to play.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.example.babk.music.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.babk.music.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters and nulls
        // them, so every start registers them once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.babk.music.broadcast.STATE_CHANGED");
            filter.addAction("com.example.babk.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.babk.music.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.babk.music.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.babk.music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.babk.music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.babk.music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.babk.music.Audio617636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.babk.music.Audio617636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.babk.music.Audio617636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.babk.music.Audio617636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.babk.music.Audio617636.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.babk.music.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        // Shows the idle state until the service connects, and then refreshes again from
        // onServiceConnected.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It cancels the
     * sync, stops the blink, unbinds both services, unregisters the receivers and drops the cached
     * views so the next start finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio617636_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // The audio service's reconnection in onStart blinks a paused track again.
        stopBlinking();

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int baseToolbarColor) {
        // -1 means no toolbar color is available, so the control background keeps its layout
        // color. The themed colors are applied from the base toolbar color in either case.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            final LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(baseToolbarColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
