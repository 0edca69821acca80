/*
 * Checks ISO28560Tag.getTag by feeding it tag memory written as space-separated hex plus a
 * block-status byte, then asserting on the decoded public fields: item ID, content-parameter list,
 * ISIL, secured flag, format name and validity. Every test builds its input through read, and
 * itemID narrows that to the item ID with block status 0. The tests pin down cases such as
 * compaction schemes, padding, extended object IDs, truncated data and tags with nothing
 * recognisable.
 */
package com.dravibex.nfc.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ISO28560TagTest {

    /** Reads a tag given as hex bytes, the way the plug-in hands them to getTag. */
    private static ISO28560Tag read(int blockStatus, String hex) {
        // Splits on single spaces only, so a doubled, leading or trailing space yields an empty
        // part and parseInt throws NumberFormatException.
        String[] parts = hex.split(" ");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // parseInt gives 0 to 255 for two hex digits, and the cast keeps the low eight bits,
            // so "E9" (233) becomes the signed byte -23, as the tag bytes would arrive.
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return ISO28560Tag.getTag(bytes, (byte) blockStatus);
    }

    /**
     * Uses block status 0, since these cases care only about the item ID.
     */
    private static String itemID(String hex) {
        return read(0, hex).ItemID;
    }

    @Test
    public void decodesTheStandardsWorkedTag() {
        // offset byte 0, item ID as an integer, content parameters, then an object 4 that is not kept
        ISO28560Tag tag = read(0, "00 91 00 05 1C BE 99 1A 14 02 01 D0 14 02 04 B3 00");
        assertEquals("123456789012", tag.ItemID);
        // The list is comma-terminated, with a trailing comma after the last number.
        assertEquals("3,4,6,", tag.ContentParamList);
        assertNull(tag.ISIL);
        assertEquals("ISO 28560-2", tag.TagFormatName);
        assertTrue(tag.Valid);
    }

    @Test
    public void decodesItemIDInEachCompaction() {
        assertEquals("", itemID("00 01 01 41"));
        assertEquals("1234", itemID("00 11 02 04 D2"));
        // trailing zero bytes are data too
        assertEquals("256", itemID("00 11 02 01 00"));
        assertEquals("", itemID("00 01 00"));
        assertEquals("AB", itemID("00 31 02 08 80"));
        assertEquals("A12", itemID("00 41 03 07 1C A0"));
        assertEquals("ABC1234", itemID("00 51 07 83 0A 1B 16 4C DA 7F"));
    }

    @Test
    public void numericItemIDDropsOnlyThePadNibble() {
        assertEquals("31415", itemID("11 21 03 31 41 5F 00"));
        assertEquals("2718", itemID("11 21 02 27 18 00"));
    }

    @Test
    public void octetAndUtf8ItemIDsDecodeBytesAbove0x7F() {
        assertEquals("caf\u00e9", itemID("11 61 04 63 61 66 E9 00"));
        assertEquals("Gr\u00f6\u00dfe\u20ac", itemID("11 71 0A 47 72 C3 B6 C3 9F 65 E2 82 AC 00"));
    }

    @Test
    public void listsContentParametersBySetBit() {
        assertEquals("3,18,", read(0, "00 02 02 80 01").ContentParamList);
    }

    @Test
    public void decodesISIL() {
        // upper, latch to lower, shift to numeric
        assertEquals("DE-Heu1", read(0, "00 03 06 21 40 8E 16 BF 1F").ISIL);
        // every latch and shift code of the three tables, and their punctuation
        assertEquals("A:-b37-:0Bcx-/C59yZ",
                read(0, "00 03 12 0E C1 D1 7C FC F5 61 A2 F1 F6 01 BE 8F EB E9 CE 67 9A").ISIL);
    }

    @Test
    public void blockStatus7MarksTheTagSecured() {
        // Only status 7 and status 6 are exercised here; other status values are not covered by
        // these assertions.
        assertTrue(read(7, "00 11 01 05").Secured);
        assertFalse(read(6, "00 11 01 05").Secured);
    }

    @Test
    public void skipsExtendedObjectIDAndOffsetPadding() {
        // object 16 behind the extended ID byte, then item ID with offset 2 and its padding
        ISO28560Tag tag = read(0, "00 0F 10 01 FF 91 02 01 07 AA BB 02 01 80");
        assertEquals("7", tag.ItemID);
        assertEquals("3,", tag.ContentParamList);
    }

    @Test
    public void stopsAtEndOfTagOrAtDataPastTheEnd() {
        ISO28560Tag ended = read(0, "00 11 01 05 00 02 01 80");
        assertEquals("5", ended.ItemID);
        // ContentParamList stays null when decoding ends before any content-parameter object is
        // read.
        assertNull(ended.ContentParamList);

        ISO28560Tag cut = read(0, "00 11 01 05 02 05 80");
        assertEquals("5", cut.ItemID);
        assertNull(cut.ContentParamList);
        // Data running past the end stops decoding without undoing Valid, because the item ID was
        // already read.
        assertTrue(cut.Valid);
    }

    @Test
    public void isNotValidWithoutItemIDContentOrISIL() {
        ISO28560Tag tag = read(0, "00 14 01 05");
        assertFalse(tag.Valid);
        // The format name is set even when the tag is not valid, so it does not depend on
        // validity.
        assertEquals("ISO 28560-2", tag.TagFormatName);
    }
}
