/*
 * The game's resources and utilities: sounds on channels through MMAPI.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class Resources {

    /** The sound data by sound id; an id with no data plays nothing. */
    static byte[][] sounds = new byte[0][];
    /** The MIME type of each sound's data. */
    static String[] soundTypes = new String[0];
    /** The player on each channel, and the sound id it holds (-1 for none). */
    static Player[] channels = new Player[2];
    static int[] currentSounds = {-1, -1};

    /** Plays sound id on channel, loops times (-1 for ever), replacing what the channel held. */
    static void playSound(int id, int channel, int loops) {
        if (id < 0 || id >= sounds.length || sounds[id] == null) {
            return;
        }
        try {
            if (currentSounds[channel] != id || channels[channel] == null) {
                unloadSound(channel);
                channels[channel] = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), soundTypes[id]);
                channels[channel].realize();
                channels[channel].prefetch();
                currentSounds[channel] = id;
            } else {
                channels[channel].stop();
                channels[channel].setMediaTime(0);
            }
            channels[channel].setLoopCount(loops);
            channels[channel].start();
        } catch (Exception e) {
            unloadSound(channel);
        }
    }

    static boolean isPlaying(int channel) {
        return channels[channel] != null && channels[channel].getState() == Player.STARTED;
    }

    static void stopSound(int channel) {
        try {
            if (isPlaying(channel)) {
                channels[channel].stop();
            }
        } catch (Exception e) {
        }
    }

    /** Stops and frees the channel's player. */
    static void unloadSound(int channel) {
        stopSound(channel);
        if (channels[channel] != null) {
            channels[channel].close();
            channels[channel] = null;
        }
        currentSounds[channel] = -1;
    }
}
