/*
 * Plays a looping background track only while the caller wants music and the app holds audio
 * focus. setPlaying records the wish and requests or abandons focus. The focus listener pauses on
 * any loss and resumes on regain. start() checks wanted, focused and released before touching the
 * lazily created MediaPlayer. release() is final: afterwards the released flag turns setPlaying
 * and focus callbacks into no-ops.
 */
package com.selroro.game;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

final class GameMusic {
    private final Context context;
    private final AudioManager audio;
    private final AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    private final AudioManager.OnAudioFocusChangeListener listener =
            this::focusChanged;
    private MediaPlayer player;
    private AudioFocusRequest request;
    private boolean wanted, focused, released;

    GameMusic(Context context) {
        this.context = context; audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    void setPlaying(boolean play) {
        // Repeated calls with the same value do nothing, so focus is requested once per transition
        // to playing.
        if (released || wanted == play) return;
        wanted = play;
        if (play) acquire();
        else { pause(); abandon(); }
    }

    private void acquire() {
        int result = Build.VERSION.SDK_INT >= 26
                ? audio.requestAudioFocus((request != null ? request :
                        (request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(attributes).setOnAudioFocusChangeListener(listener)
                                .setWillPauseWhenDucked(true).build())))
                : audio.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        focused = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (focused) start();
    }

    private void focusChanged(int change) {
        if (released) return;
        // Anything other than a full gain, including transient loss or a duck, counts as unfocused
        // and pauses. A permanent loss also gives up the focus request.
        focused = change == AudioManager.AUDIOFOCUS_GAIN;
        if (focused && wanted) start(); else pause();
        if (change == AudioManager.AUDIOFOCUS_LOSS) abandon();
    }

    private void start() {
        if (!wanted || !focused || released) return;
        try {
            if (player == null) {
                player = MediaPlayer.create(context, R.raw.midnight_gap, attributes, 0);
                if (player == null) return;
                player.setLooping(true); player.setVolume(0.5f, 0.5f);
                // Playback errors are marked handled, and the handler pauses and drops focus
                // without releasing the player.
                player.setOnErrorListener((failed, what, extra) -> { pause(); abandon(); return true; });
            }
            player.start();
        } catch (RuntimeException ignored) {
            pause(); abandon();
        }
    }

    private void pause() {
        try { if (player != null && player.isPlaying()) player.pause(); } catch (IllegalStateException ignored) {}
    }
    private void abandon() {
        if (Build.VERSION.SDK_INT >= 26) { if (request != null) audio.abandonAudioFocusRequest(request); }
        else audio.abandonAudioFocus(listener);
        focused = false;
    }
    void release() {
        wanted = false; pause(); abandon(); released = true;
        if (player != null) { player.release(); player = null; }
    }
}
