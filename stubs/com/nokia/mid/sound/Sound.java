// Stand-in for the Nokia API (com.nokia.mid.sound.Sound), written for running the game on MicroEmulator; holds only the members the game calls.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A sound played through MMAPI. Errors are ignored, as the game does.
 */
public class Sound {

    private Player player;

    private int loopCount = 1;

    public Sound(byte[] data, int type) {
        String contentType;
        if (type == 5) {
            contentType = "audio/x-wav";
        } else {
            contentType = "audio/midi";
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data),
                    contentType);
            player.realize();
        } catch (Exception e) {
            // MediaException, IOException, or a runtime exception from
            // MicroEmulator when there is no audio device.
            player = null;
        }
    }

    /**
     * Plays the sound loops times; 0 plays it forever.
     */
    public void play(int loops) {
        if (player == null) {
            return;
        }
        int count = loops == 0 ? -1 : loops;
        try {
            player.stop();
        } catch (Exception e) {
        }
        try {
            player.setMediaTime(0);
        } catch (Exception e) {
        }
        // The loop count is only set when it changes: a Player plays once
        // by default, and MicroEmulator's wav player starts its clip looping
        // count extra times as soon as setLoopCount is called.
        if (count != loopCount) {
            try {
                player.setLoopCount(count);
                loopCount = count;
            } catch (Exception e) {
            }
        }
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    /**
     * Sets the volume, 0..255.
     */
    public void setGain(int gain) {
        if (player == null) {
            return;
        }
        if (gain < 0) {
            gain = 0;
        } else if (gain > 255) {
            gain = 255;
        }
        try {
            Control control = player.getControl("VolumeControl");
            if (control instanceof VolumeControl) {
                ((VolumeControl) control).setLevel(gain * 100 / 255);
            }
        } catch (Exception e) {
        }
    }
}
