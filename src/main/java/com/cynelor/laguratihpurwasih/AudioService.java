package com.cynelor.laguratihpurwasih;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist. SKELETON: behaviour is written under its own issue.
 */
public class AudioService extends Service {
    public enum State { Preparing, Playing, Paused, Stopped }

    public int resumePosition;
    private Playlist playlist;
    private State state = State.Stopped;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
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

    void setCachingEnabled(boolean enabled) {
    }

    int getCurrentPosition() {
        return -1;
    }

    int getDuration() {
        return -1;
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

    boolean isStreaming() {
        return false;
    }

    boolean hasTrack() {
        return false;
    }

    String getNowPlayingText() {
        return "";
    }

    void seekTo(int position) {
    }

    AudioItem getCurrentItem() {
        return null;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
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
