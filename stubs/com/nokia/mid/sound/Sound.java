// Stand-in for the Nokia API (com.nokia.mid.sound.Sound), written for running the game on MicroEmulator; holds only the members the game calls.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A sound played through MMAPI. Errors are ignored, as the game does.
 */
public class Sound {

    private Player player;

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
        } catch (MediaException e) {
            player = null;
        } catch (IOException e) {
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
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.setMediaTime(0);
            player.setLoopCount(loops == 0 ? -1 : loops);
            player.start();
        } catch (MediaException e) {
        } catch (IllegalStateException e) {
        } catch (IllegalArgumentException e) {
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (MediaException e) {
        } catch (IllegalStateException e) {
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
        } catch (IllegalStateException e) {
        }
    }
}
