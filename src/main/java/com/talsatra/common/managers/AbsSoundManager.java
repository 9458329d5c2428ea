package com.talsatra.common.managers;

import android.media.MediaPlayer;
import android.util.Log;

import com.talsatra.common.BaseTalsaTraApplication;

/**
 * Abstract class for Creating all sound managers, which operates
 * SoundPools or simple methods with {@link MediaPlayer}
 */
public abstract class AbsSoundManager {

    private static final String LOG_TAG = "AbsSoundManager";

    /**
     * Creates instance of {@link AbsSoundManager}
     */
    protected AbsSoundManager() {

    }

    /**
     * Simple Sound player. Plays the given sound resource with {@link MediaPlayer}
     * and releases the player when playback completes.
     *
     * @param soundID - sound id from R.raw.id
     */
    protected void playSound(final int soundID) {
        Log.d(LOG_TAG, "playSound() ");
        try {
            // MediaPlayer.create returns null when the resource cannot be prepared; the call then
            // fails into the catch below.
            this.mMediaPlayer = MediaPlayer.create(BaseTalsaTraApplication.getContext(), soundID);
            // Fixed volume of 0.4 on both channels.
            this.mMediaPlayer.setVolume(0.4f, 0.4f);
            this.mMediaPlayer.start();
            this.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mp) {
                    // Frees the player once playback completes.
                    mp.release();
                }
            });
        } catch (Exception e) {
            // Failures are only logged. No sound plays and nothing is thrown.
            Log.e(LOG_TAG, "playSound() Failed " + e.getMessage());
            e.printStackTrace();
        }
    }

    private MediaPlayer mMediaPlayer;
}
