/*
 * Stand-in for the phone's Nokia sound API class com.nokia.mid.sound.Sound, which no registry
 * serves: hands the WAV data to the host's MMAPI player (javax.microedition.media). Where the
 * machine cannot play it, the sound stays silent rather than throwing.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Sound {

    private Player player;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    /**
     * The game hands in type 5, WAV data.
     */
    public void init(byte[] data, int type) {
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.realize();
        } catch (Exception noAudio) {
            player = null;
        }
    }

    /**
     * Plays the clip loop times from the start; 0 repeats it until stop.
     */
    public void play(int loop) {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loop == 0 ? -1 : loop);
            player.start();
        } catch (Exception noAudio) {
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception noAudio) {
        }
    }

    /**
     * Gain 0..255 is set as volume level 0..100 where the player has a volume control.
     */
    public void setGain(int gain) {
        VolumeControl volume = player == null ? null : (VolumeControl) player.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(gain * 100 / 255);
        }
    }
}
