package com.cynelor.laguratihpurwasih;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with one MediaPlayer per track: a bundled asset from the app's
 * assets under the playlist's audioFolder, a remote file or a live stream from its URL. Commands
 * arrive as started intents (START, PLAY, PAUSE, STOP, PREVIOUS, NEXT); state, track, now-playing
 * text, seeks and errors go out as local broadcasts. A bound client gets the service itself
 * through a ServiceBinder.
 */
public class AudioService extends Service {
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * The running service, for the playlist manager's callbacks from its worker thread.
     */
    private static volatile AudioService runningService;

    /**
     * Where the next prepared track starts, in milliseconds. It is used once, then reset to 0.
     */
    public int resumePosition;
    private Playlist playlist;
    private State state = State.Stopped;
    private int playerType;
    private MediaPlayer player;
    /**
     * The item the player holds, which may differ from the playlist's current item after the
     * list's cursor has moved.
     */
    private AudioItem currentItem;
    private boolean streaming;
    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A play request for a playlist this service does not hold waits here until the playlist
     * manager hands that playlist over.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    /**
     * Called by the playlist manager on its worker thread; the running service takes the playlist
     * on the main thread if it waits for it.
     */
    static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        final AudioService service = runningService;
        if (service != null && loadedPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loadedPlaylist);
                }
            });
        }
    }

    /**
     * An expanded playlist is taken like a loaded one.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra("com.cynelor.laguratihpurwasih.extra.PLAYER_TYPE", playerType);
            if (getPlayAction().equals(action)) {
                int index = intent.getIntExtra("com.cynelor.laguratihpurwasih.extra.TRACK_INDEX", -1);
                String playlistId = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.PLAYLIST_ID");
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    // From a download-and-play notification: the playlist is loaded first.
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    pendingTitle = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.TITLE");
                    PendingIntent loadIntent = intent.getParcelableExtra(
                            "com.cynelor.laguratihpurwasih.extra.PLAYLIST_LOAD_INTENT");
                    if (loadIntent != null) {
                        try {
                            loadIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            pendingPlaylistId = null;
                        }
                    }
                } else {
                    play(index);
                }
            } else if (getPauseAction().equals(action)) {
                if (state == State.Playing) {
                    player.pause();
                    setState(State.Paused);
                }
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                if (playlist != null && playlist.moveToPrevious()) {
                    playTrack(playlist.getCurrentIndex());
                }
            } else if (getNextAction().equals(action)) {
                if (playlist != null && playlist.moveToNext(Playlist.MoveReason.MANUAL)) {
                    playTrack(playlist.getCurrentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, or the playlist's current track for a negative index. The track
     * the player already holds resumes when paused and is left alone otherwise.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        if (state != State.Stopped && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        playTrack(index);
    }

    /**
     * A waiting request is played once its playlist arrives. Its title finds the track when the
     * saved list no longer holds it at the same index.
     */
    private void playPending(Playlist loadedPlaylist) {
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loadedPlaylist.id)) {
            return;
        }
        int index = pendingTrackIndex;
        AudioItem item = loadedPlaylist.getItem(index);
        if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
            index = -1;
            for (int i = 0; i < loadedPlaylist.size(); i++) {
                if (pendingTitle.equals(loadedPlaylist.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        if (loadedPlaylist.isValidIndex(index)) {
            pendingPlaylistId = null;
            playlist = loadedPlaylist;
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        broadcast(new Intent("com.cynelor.laguratihpurwasih.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.cynelor.laguratihpurwasih.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.cynelor.laguratihpurwasih.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(State.Preparing);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (resumePosition > 0) {
                    mp.seekTo(resumePosition);
                }
                resumePosition = 0;
                mp.start();
                setState(State.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The playlist's repeat mode decides: the same track, the next one, or the end.
                if (playlist.moveToNext(Playlist.MoveReason.TRACK_ENDED)) {
                    playTrack(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                return true;
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                broadcast(new Intent("com.cynelor.laguratihpurwasih.broadcast.POSITION_CHANGED")
                        .putExtra("com.cynelor.laguratihpurwasih.extra.SEEK_POSITION", mp.getCurrentPosition()));
            }
        });
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.audioFolder));
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
                streaming = false;
            } else {
                player.setDataSource(item.path);
                streaming = true;
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
        }
    }

    /**
     * The track cannot be played: the player stops, then ERROR names the track.
     */
    private void fail() {
        AudioItem item = currentItem;
        stop();
        String name = item.title != null && item.title.length() > 0 ? item.title : item.path;
        broadcast(new Intent("com.cynelor.laguratihpurwasih.broadcast.ERROR")
                .putExtra("com.cynelor.laguratihpurwasih.extra.ERROR_MESSAGE",
                        getString(R.string.unable_to_play_track, name)));
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
        streaming = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent("com.cynelor.laguratihpurwasih.broadcast.STATE_CHANGED")
                .putExtra("com.cynelor.laguratihpurwasih.extra.STATE", newState.name())
                .putExtra("com.cynelor.laguratihpurwasih.extra.PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    State getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * This app plays every track from its own source, so no cached copy is looked up whichever
     * way this is set.
     */
    void setCachingEnabled(boolean enabled) {
    }

    int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the player reads a remote file or a live stream from its URL.
     */
    boolean isStreaming() {
        return player != null && streaming;
    }

    /**
     * True once a track is prepared, while it plays or is paused.
     */
    boolean hasTrack() {
        return player != null && (state == State.Playing || state == State.Paused);
    }

    /**
     * The title of the track the player holds, or its path without a title; empty without one.
     */
    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title
                : (currentItem.path != null ? currentItem.path : "");
    }

    /**
     * POSITION_CHANGED follows once the player has reached the position.
     */
    void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
        }
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return "com.cynelor.laguratihpurwasih.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.cynelor.laguratihpurwasih.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.cynelor.laguratihpurwasih.audio.action.STOP";
    }

    String getPreviousAction() {
        return "com.cynelor.laguratihpurwasih.audio.action.PREVIOUS";
    }

    String getNextAction() {
        return "com.cynelor.laguratihpurwasih.audio.action.NEXT";
    }
}
