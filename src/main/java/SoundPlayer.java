/*
 * Plays six audio tracks through MMAPI Players or Nokia Sound objects, chosen per track by
 * trackKinds. The object is also its own worker thread: it waits on its monitor and, when
 * GameCanvas.musicRequest is 1, clears it and plays GameCanvas.requestedTrack, ending once
 * GameCanvas.exiting is set; notifyWorker wakes it. init must run first, as it creates the arrays,
 * reads the resources and starts the thread. Loading, stopping and playing raise locked while they
 * work.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer extends Thread implements PlayerListener {

    String[] mimeTypes = {"audio/amr", "audio/wav", "audio/midi"};
    /**
     * Two entries per track: a format code (0–2 index mimeTypes for a Player, 3 or 4 make a Sound)
     * and a loop flag; track 1 reads entries 2 and 3, MIDI and looping.
     */
    int[] trackKinds = {2, 0, 2, 1, 2, 0, 2, 0, 2, 0, 2, 1};
    String[] trackPaths = {"/34", "/18", "/7", "/16", "/9", "/12"};
    volatile boolean locked = true;
    volatile SoundPlayer worker;
    volatile int currentTrack;
    volatile int closedTrack;
    Player[] players;
    byte[][] trackData;
    ByteArrayInputStream[] trackStreams;
    Sound[] sounds = new Sound[6];

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (GameCanvas.instance.exiting) {
            return;
        }
        // Only the current track restarts, and only when its loop flag is 1.
        if (event == PlayerListener.END_OF_MEDIA) {
            if (currentTrack != -1 && trackKinds[(currentTrack << 1) + 1] == 1) {
                try {
                    players[currentTrack].start();
                } catch (Exception ex) {
                }
            }
        }
    }

    SoundPlayer() {
        worker = this;
    }

    final void init() {
        currentTrack = -1;
        closedTrack = -1;
        players = new Player[6];
        trackData = new byte[6][];
        trackStreams = new ByteArrayInputStream[6];
        for (int i = 0; i < 6; i++) {
            if (trackPaths[i].length() > 0) {
                try {
                    trackData[i] = GameCanvas.instance.readResource(trackPaths[i]);
                    trackStreams[i] = new ByteArrayInputStream(trackData[i]);
                } catch (Exception ex) {
                }
            }
        }
        // musicRequest is cleared before the thread starts and locked drops only after, so
        // notifyWorker stays silent until the worker runs.
        GameCanvas.instance.musicRequest = -1;
        worker.start();
        worker.setPriority(Thread.MIN_PRIORITY);
        locked = false;
    }

    final void loadAll() {
        for (int i = 0; i < 6; i++) {
            loadTrack(i);
        }
    }

    private void loadTrack(int track) {
        // Saving and restoring locked lets calls nested in playTrack keep the outer lock; the
        // stream is rewound so a closed player can be rebuilt from the same bytes.
        boolean wasLocked = this.locked;
        this.locked = true;
        try {
            if (trackKinds[track << 1] == 3) {
                sounds[track] = new Sound(GameCanvas.instance.readByteArray(0 + track), 1);
            } else if (trackKinds[track << 1] == 4) {
                sounds[track] = new Sound(trackData[track], 5);
            } else {
                trackStreams[track].reset();
                players[track] = Manager.createPlayer(trackStreams[track], mimeTypes[trackKinds[track << 1]]);
                players[track].addPlayerListener(this);
                players[track].realize();
            }
        } catch (Exception ex) {
        }
        this.locked = wasLocked;
    }

    final void stopTrack(int track) {
        // -1 means the current track: it is remembered in closedTrack and currentTrack becomes -1.
        // Players are closed and nulled and must be reloaded; Sound objects are only stopped.
        if (track == -1) {
            if (currentTrack == -1) {
                return;
            }
            track = currentTrack;
            closedTrack = currentTrack;
            currentTrack = -1;
        }
        boolean wasLocked = this.locked;
        this.locked = true;
        if (players[track] != null || sounds[track] != null) {
            if (trackKinds[track << 1] == 3 || trackKinds[track << 1] == 4) {
                try {
                    sounds[track].stop();
                } catch (Exception ex) {
                }
            } else {
                try {
                    players[track].close();
                    Thread.sleep(1L);
                } catch (Exception ex) {
                }
                players[track] = null;
                System.gc();
            }
        }
        this.locked = wasLocked;
    }

    final void playTrack(int slot, int mode) {
        boolean wasLocked = this.locked;
        this.locked = true;
        if (players[slot] == null && sounds[slot] == null) {
            loadTrack(slot);
        }
        // Mode 2 preloads: it prefetches a player and marks it current without starting it.
        if (mode == 2) {
            if (closedTrack != -1 && players[closedTrack] == null) {
                loadTrack(closedTrack);
            }
            try {
                if (trackKinds[slot << 1] != 3 && trackKinds[slot << 1] != 4) {
                    players[slot].prefetch();
                    currentTrack = slot;
                }
            } catch (Exception ex) {
            }
        } else {
            try {
                // A different track stops the current one first; a player already running is
                // stopped and rewound before starting again, and the closed track is then
                // reloaded.
                if (currentTrack != slot) {
                    stopTrack(-1);
                }
                if (trackKinds[slot << 1] == 3 || trackKinds[slot << 1] == 4) {
                    sounds[slot].play(1);
                    sounds[slot].setGain(191);
                } else {
                    try {
                        if (players[slot].getState() == Player.STARTED) {
                            players[slot].stop();
                            Thread.sleep(1L);
                            System.gc();
                            players[slot].setMediaTime(-1L);
                        }
                    } catch (Exception ex) {
                    }
                    players[slot].start();
                    try {
                        ((VolumeControl) players[slot].getControl("VolumeControl")).setLevel(75);
                    } catch (Exception ex) {
                    }
                    if (closedTrack != -1 && players[closedTrack] == null) {
                        loadTrack(closedTrack);
                    }
                }
                currentTrack = slot;
            } catch (Exception ex) {
            }
        }
        this.locked = wasLocked;
    }

    final void notifyWorker() {
        if (locked || GameCanvas.instance.musicRequest == -1) {
            return;
        }
        synchronized (this) {
            try {
                worker.notify();
            } catch (Exception ex) {
            }
        }
    }

    public final void run() {
        while (!GameCanvas.instance.exiting) {
            if (GameCanvas.instance.musicRequest == 1) {
                GameCanvas.instance.musicRequest = -1;
                playTrack(GameCanvas.instance.requestedTrack, 1);
            }
            synchronized (this) {
                try {
                    // Checked again inside the monitor notifyWorker notifies on, so a request made
                    // since the last check is not slept through.
                    if (GameCanvas.instance.musicRequest != 1) {
                        worker.wait();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }
}
