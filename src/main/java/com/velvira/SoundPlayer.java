/*
 * Plays a raw sound resource and vibrates for 50 ms. Each call starts a new thread that only posts
 * the real work back to the main thread, where the MediaPlayer is created and started. The static
 * list keeps each player referenced while it plays, and the completion listener releases the
 * player and removes it.
 */
package com.velvira;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.util.ArrayList;

public class SoundPlayer {

    /**
     * Only touched on the main thread, from both the add and the completion listener, so access is
     * not synchronized.
     */
    static ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();

    public static void playErrorSound() {
        playSound(R.raw.zeal_error);
    }

    public static void playStartSound() {
        playSound(R.raw.zeal_start);
    }

    public static void playEndSound() {
        playSound(R.raw.zeal_end);
    }

    public static void playSound(final int soundResId) {
        ThreadUtils.startThread(new Runnable() {
            @Override
            public void run() {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        final MediaPlayer player = MediaPlayer.create(VelviRa.getAppContext(), soundResId);
                        players.add(player);
                        try {
                            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // Releases before removing, so a finished player never stays
                                    // in the list unreleased.
                                    player.release();
                                    players.remove(player);
                                }
                            });
                            player.start();
                        }
                        catch (IllegalArgumentException | SecurityException | IllegalStateException ex) {
                            // Failures are logged, and the vibration below still runs.
                            Logger2.logException(ex);
                        }

                        Vibrator v = (Vibrator) VelviRa.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrates even when playback failed, because this step sits outside the
                        // try block.
                        v.vibrate(50);
                    }
                });
            }
        });
    }

}
