/*
 * Checks the Resources helpers against the packs shipped with the game: string lookup and
 * formatting, sprite data, reads in order through a section, the bounds of randomInt, four points
 * of the sine table, and a record written and read back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The resource class's rules: the shipped packs read back, random ranges, the sine table, records. */
public class ResourcesTest {

    @Test
    public void packReadsBackStringsEntriesAndNumbersInOrder() {
        Resources.loadStrings("/2_EN");
        assertEquals("BACK", Resources.getString(2));
        // The race table (entry 1) is loaded over the menu table's ids.
        Resources.openPack("/2_EN");
        Resources.loadStrings(1, 0);
        // format puts the argument into the looked-up text, so the expected sentence carries the
        // 3.
        assertEquals("YOU FINISHED IN POSITION 3.", Resources.format(Resources.getString(169), "3"));
        Resources.openPack("/7");
        assertEquals('M', Resources.getSpriteData(5)[0]);
        Resources.openPack("/2_EN");
        // readShort and readUnsignedByte move one cursor through section 0, so these five reads
        // must stay in this order.
        Resources.openSection(0);
        assertEquals(512, Resources.readShort());
        assertEquals(1, Resources.readShort());
        assertEquals('-', Resources.readUnsignedByte());
        assertEquals(6, Resources.readShort());
        assertEquals('S', Resources.readUnsignedByte());
        Resources.closePack();
    }

    @Test
    public void randomIntStaysInsideItsRange() {
        for (int i = 0; i < 1000; i++) {
            // The upper bound is exclusive: values run from 398 to 404, and 1000 draws check that.
            int value = Resources.randomInt(398, 405);
            assertTrue(String.valueOf(value), value >= 398 && value < 405);
        }
    }

    @Test
    public void sineTableHasQuarterTurnValues() {
        assertEquals(0, Resources.sinTable[0]);
        // Index 512 is a quarter turn, so a full turn takes 2048 entries, with a peak of 4096.
        assertEquals(4096, Resources.sinTable[512]);
        assertEquals(0, Resources.sinTable[1024]);
        assertEquals(-4096, Resources.sinTable[1536]);
    }

    @Test
    public void recordIsWrittenAndReadBack() throws Exception {
        // Records need the running MIDlet, so the game is started first.
        GameStartTest.startGame();
        byte[] data = {3, 1, 4, 1, 5};
        Resources.writeRecord(9, data);
        assertArrayEquals(data, Resources.readRecord(9));
    }
}
