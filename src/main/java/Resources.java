/*
 * The game's resources and utilities: packs in the jar and their entries, the string table, sounds
 * on channels through MMAPI, random numbers, the sine table and the record stores.
 *
 * A pack is a jar resource ("/3", "/2_EN", ...) made by src/main/packs/packs.py: an unsigned short
 * entry count, then each entry as an int byte length and its bytes (big-endian).
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class Resources implements PlayerListener {

    /** The entries of the open pack, null when none is open. */
    static byte[][] pack;
    /** The entry the reads below walk through, and the read position in it. */
    static byte[] section;
    static int position;
    /** Entries kept after their pack is closed, by entry index (sprite slots stay below 64). */
    static byte[][] cache = new byte[64][];

    /** The string table: string id i is strings[i]. */
    static String[] strings = new String[0];

    /** The sound bank (pack "/7"), one MIDI file per sound id; null until loaded. */
    static byte[][] sounds;
    /** The player on each channel, and the sound id it holds (-1 for none). */
    static Player[] channels = new Player[2];
    static int[] currentSounds = {-1, -1};
    /** Per channel: 0 no sound loaded, 1 loaded and idle (prefetched, stopped or ended), 2 started. */
    static int[] soundStates = new int[2];
    private static final Resources listener = new Resources();

    private static final Random random = new Random();

    /** sin(i * 360 / 2048 degrees) in fixed point, 4096 = 1; 512 is 90 degrees, so cos(a) = sinTable[512 - a & 2047]. */
    static final short[] sinTable = new short[2048];

    static {
        for (int i = 0; i < 2048; i++) {
            sinTable[i] = (short) Math.floor(Math.sin(i * Math.PI / 1024) * 4096 + 0.5);
        }
    }

    /** Reads a whole pack from the jar into its entries. */
    static byte[][] readPack(String name) {
        try {
            DataInputStream in = new DataInputStream(Resources.class.getResourceAsStream(name));
            byte[][] entries = new byte[in.readUnsignedShort()][];
            for (int i = 0; i < entries.length; i++) {
                in.readFully(entries[i] = new byte[in.readInt()]);
            }
            in.close();
            return entries;
        } catch (IOException e) {
            throw new RuntimeException("pack " + name + ": " + e);
        }
    }

    /** Opens pack name ("/3", "/2_" + language code, ...); one pack is open at a time. */
    static void openPack(String name) {
        pack = readPack(name);
    }

    static void closePack() {
        pack = null;
        section = null;
    }

    /** Starts reading entry index of the open pack from its first byte. */
    static void openSection(int index) {
        section = pack[index];
        position = 0;
    }

    /** Reads one unsigned byte (0 to 255); callers cast to byte where they want it signed. */
    static int readUnsignedByte() {
        return section[position++] & 0xFF;
    }

    /** Reads an unsigned big-endian short (0 to 65535); callers cast to short where they want it signed. */
    static int readShort() {
        position += 2;
        return (section[position - 2] & 0xFF) << 8 | section[position - 1] & 0xFF;
    }

    static void readBytes(byte[] into, int offset, int length) {
        System.arraycopy(section, position, into, offset, length);
        position += length;
    }

    static void skipBytes(int count) {
        position += count;
    }

    /** The low bits bits of value. */
    static int lowBits(int value, int bits) {
        return value & (1 << bits) - 1;
    }

    /** Entry index as an image (PNG bytes) from the open pack. */
    static Image readImage(int index) {
        return Image.createImage(pack[index], 0, pack[index].length);
    }

    /**
     * The bytes of entry index for the sprite class: from the open pack, else from the entries kept
     * by keepEntry.
     */
    static byte[] getSpriteData(int index) {
        return pack != null ? pack[index] : cache[index];
    }

    /** Keeps entry index of the open pack after the pack is closed. */
    static void keepEntry(int index) {
        cache[index] = pack[index];
    }

    /** Gives back a kept entry. */
    static void releaseEntry(int index) {
        cache[index] = null;
    }

    /** Gives back every kept entry. */
    static void releaseCache() {
        cache = new byte[64][];
    }

    /**
     * Loads the string table in entry index of the open pack: an unsigned short count, then each
     * string as an unsigned short byte length and its UTF-8 bytes. String k gets id firstId + k.
     */
    static void loadStrings(int index, int firstId) {
        openSection(index);
        int count = readShort();
        if (strings.length < firstId + count) {
            String[] grown = new String[firstId + count];
            System.arraycopy(strings, 0, grown, 0, strings.length);
            strings = grown;
        }
        try {
            for (int k = 0; k < count; k++) {
                int length = readShort();
                strings[firstId + k] = new String(section, position, length, "UTF-8");
                position += length;
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Loads the string table of the text pack name ("/2_EN", ...). */
    static void loadStrings(String name) {
        openPack(name);
        loadStrings(0, 0);
        closePack();
    }

    static String getString(int id) {
        return strings[id];
    }

    /** String id as UTF-8 bytes. */
    static byte[] getBytes(int id) {
        try {
            return strings[id].getBytes("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** text with its "%s" replaced by value. */
    static String format(String text, String value) {
        int at = text.indexOf("%s");
        return at < 0 ? text : text.substring(0, at) + value + text.substring(at + 2);
    }

    /** A random int from min up to but not including max. */
    static int randomInt(int min, int max) {
        return min + random.nextInt(max - min);
    }

    /** Frees every channel and (re)reads the sound bank. */
    static void loadSounds() {
        for (int channel = 0; channel < channels.length; channel++) {
            unloadSound(channel);
        }
        sounds = readPack("/7");
    }

    /** Loads sound id on channel, ready to start, unless the channel already holds it. */
    static void prefetchSound(int id, int channel) {
        if (currentSounds[channel] == id && channels[channel] != null && channels[channel].getState() != Player.CLOSED) {
            return;
        }
        unloadSound(channel);
        if (sounds == null) {
            loadSounds();
        }
        try {
            channels[channel] = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
            // MicroEmulator hands back a closed player when the host has no sound device.
            if (channels[channel].getState() == Player.CLOSED) {
                throw new MediaException("no sound device");
            }
            channels[channel].addPlayerListener(listener);
            channels[channel].realize();
            channels[channel].prefetch();
            currentSounds[channel] = id;
            soundStates[channel] = 1;
        } catch (Exception e) {
            unloadSound(channel);
        }
    }

    /**
     * Plays sound id on channel from its start, loops times (0 or -1: until stopped), replacing what
     * the channel held. Returns false when the sound could not be started.
     */
    static boolean playSound(int id, int channel, int loops) {
        prefetchSound(id, channel);
        try {
            stopSound(channel);
            channels[channel].setMediaTime(0);
            channels[channel].setLoopCount(loops > 0 ? loops : -1);
            channels[channel].start();
            soundStates[channel] = 2;
            return true;
        } catch (Exception e) {
            unloadSound(channel);
            return false;
        }
    }

    static boolean isPlaying(int channel) {
        return channels[channel] != null && channels[channel].getState() == Player.STARTED;
    }

    static void stopSound(int channel) {
        try {
            if (isPlaying(channel)) {
                channels[channel].stop();
                soundStates[channel] = 1;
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
        soundStates[channel] = 0;
    }

    /** A sound that ends or stops by itself leaves its channel loaded and idle. */
    public void playerUpdate(Player player, String event, Object data) {
        if (END_OF_MEDIA.equals(event) || STOPPED.equals(event)) {
            for (int channel = 0; channel < channels.length; channel++) {
                if (channels[channel] == player) {
                    soundStates[channel] = 1;
                }
            }
        }
    }

    /** Opens (creating it if needed) record store id; GameState.closeRecords() closes it. */
    static void openRecord(int id) throws RecordStoreException {
        GameState.recordStore = RecordStore.openRecordStore(String.valueOf(id), true);
    }

    /** The data saved in record store id, which is left open. */
    static byte[] readRecord(int id) throws RecordStoreException {
        openRecord(id);
        return GameState.recordStore.getRecord(1);
    }

    /** Saves data as the record of record store id, which is left open. */
    static void writeRecord(int id, byte[] data) throws RecordStoreException {
        openRecord(id);
        if (GameState.recordStore.getNumRecords() == 0) {
            GameState.recordStore.addRecord(data, 0, data.length);
        } else {
            GameState.recordStore.setRecord(1, data, 0, data.length);
        }
    }
}
