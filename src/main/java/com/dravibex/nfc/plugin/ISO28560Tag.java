/*
 * Decodes the raw bytes of an ISO 28560-2 style tag into an ISO28560Tag carrying an item id, a
 * content parameter list and an ISIL. getTag turns the bytes into a string of '0' and '1'
 * characters, skips the first byte and walks a chain of data objects. Each object has a small
 * header giving a compaction type, an object id and a byte length. Its bits go to ParseTagData by
 * compaction type, or, when the type is 0, to ParseContentParam or ParseISIL by id. Ids 1 to 3 are
 * stored in the matching field, and the block status byte alone sets Secured.
 */
package com.dravibex.nfc.plugin;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.BitSet;

/**
 * Instances are built and filled only by getTag. Fields whose object never appears on the tag stay
 * null, and Valid stays false until an object with id 1, 2 or 3 is stored.
 */
class ISO28560Tag {
    final static String TAG = "ISO28560 Decoder";

    /**
     * Decimal parameter numbers, each followed by a comma, as built by ParseContentParam when
     * object 2 uses compaction type 0.
     */
    public String ContentParamList;
    public String ISIL;
    public String ItemID;
    public boolean Secured;
    public String TagFormatName;
    /**
     * True once at least one object with id 1, 2 or 3 was stored, even if its decoded text is
     * empty.
     */
    public boolean Valid = false;

    static ISO28560Tag getTag(byte[] tagID, byte blockStatus)
    {
        ISO28560Tag result = new ISO28560Tag();

        String binary = "";
        // BitSet.valueOf stores bit 0 of each byte at the lowest index, so the inner loop reads
        // bits 7 down to 0 to build each byte most significant bit first. Every byte of the tag is
        // read, trailing all-zero bytes included.
        BitSet bitSet = BitSet.valueOf(tagID);
        for(int i = 0; i < tagID.length * 8; i+=8)
        {
            for(int b = 7; b >= 0; b--)
            {
                binary += bitSet.get(i+b) ? "1" : "0";
            }
        }

        boolean success = false;

        // Parsing starts at bit 8, so the first byte of the tag is never read as object data.
        int pos = 8;
        int maxlength = binary.length();

        // Object header layout, traced for the bytes 0x11 0x02: bit 0 gives ext=0, the next three
        // bits 001 give type 1, and the next four bits 0001 give id 1. No extended id or extended
        // length follows, so the next byte gives a length of 2, and the following 16 bits are
        // decoded as an integer into ItemID.
        while(pos < maxlength)
        {
            boolean extPresent = binary.substring(pos, pos+1).equals("1");
            pos++;

            int objectType = Integer.parseInt(binary.substring(pos, pos + 3), 2);
            pos += 3;

            int objectLength;
            int objectID = Integer.parseInt(binary.substring(pos, pos + 4), 2);
            pos += 4;

            if(objectID == 15){
                // an extended object id is present
                objectID = Integer.parseInt(binary.substring(pos, pos + 8), 2);
                pos += 8;
            }
            else if(objectID == 0){
                // end of tag
                break;
            }

            // Holds a count of extra bytes that follow the object data. Those bytes are skipped,
            // not decoded.
            int extObjectLength = 0;
            if(extPresent){
                extObjectLength = Integer.parseInt(binary.substring(pos, pos + 8), 2);
                pos += 8;
            }
            // The length is always counted in whole bytes, so objectData below is always a
            // multiple of 8 bits long.
            objectLength = Integer.parseInt(binary.substring(pos, pos + 8), 2);
            pos += 8;

            // parse the data
            String result_data = "";
            // An object whose data runs past the end of the tag stops parsing. Objects already
            // stored are kept, and Valid still reflects them.
            if(pos + objectLength * 8 > binary.length())
            {
                break;
            }

            String objectData = binary.substring(pos, pos + objectLength * 8);
            pos += objectLength * 8;

            // A nonzero compaction type decides the decoding for any id, so object 2 or 3 with a
            // nonzero type is decoded by ParseTagData rather than by the dedicated parsers.
            if(objectType != 0){
                result_data = ParseTagData(objectType, objectData);
            }
            else{
                // With type 0, ids other than 2 and 3 leave result_data empty. Object 1 with type
                // 0 therefore stores an empty ItemID.
                switch (objectID){
                    case 2:
                        result_data = ParseContentParam(objectData);
                        break;
                    case 3:
                        result_data = ParseISIL(objectData);
                        break;
                }
            }

            if(extPresent){
                pos += 8 * extObjectLength;
            }

            // Ids other than 1 to 3 are decoded and then dropped. A repeated id overwrites the
            // value stored for its earlier occurrence.
            switch(objectID){
                case 1:
                    result.ItemID = result_data;
                    success = true;
                    break;
                case 2:
                    result.ContentParamList = result_data;
                    success = true;
                    break;
                case 3:
                    result.ISIL = result_data;
                    success = true;
                    break;
            }
        }

        // a block status of 7 marks the tag as secured
        if(blockStatus == 0x07)
        {
            result.Secured =true;
        }
        else
        {
            result.Secured = false;
        }
        result.TagFormatName = "ISO 28560-2";
        result.Valid = success;

        return result;
    }

    /**
     * Turns a bit map into parameter numbers: the bit at index i stands for parameter i + 3. For
     * example, "0101" yields "4,6,", with a trailing comma always present when any bit is set, and
     * an all-zero or empty input yields "".
     */
    private static String ParseContentParam(String binary)
    {
        String result = "";
        for(int i = 0; i < binary.length(); i++)
        {
            if(binary.charAt(i) == '1')
            {
                result += Integer.toString(i + 3) + ",";
            }
        }
        return result;
    }

    /**
     * Decodes a stream of codes drawn from three tables: upper Latin and lower Latin with 5-bit
     * codes, and numeric with 4-bit codes. Decoding starts in upper Latin. Reserved codes either
     * lock onto another table, changing both the table and the code width for all later codes, or
     * shift to it for one code only. lockedTable and lockedLength remember where a single shift
     * returns to.
     */
    private static String ParseISIL(String binary)
    {
        String result = "";
        int length = 5;
        int singleShift = 0;
        int source = 0;
        int lockedTable = 0;
        int lockedLength = 5;

        int i = 0;
        try
        {
            // Trailing bits fewer than the current code width are ignored as padding.
            while(i + length <= binary.length())
            {
                String value = binary.substring(i, i + length);
                i += length;
                byte b = Byte.parseByte(value, 2);

                // a pending single-character shift returns to the locked table after this character
                int nextSource = source;
                // The shifted code has already been read with the shifted width, so restoring
                // lockedLength here only affects the next read. If the shifted code is itself a
                // shift or lock code, its own case overrides nextSource.
                if(singleShift != 0)
                {
                    singleShift = 0;
                    nextSource = lockedTable;
                    length = lockedLength;
                }

                switch(source)
                {
                    case 0:
                    {
                        // upper Latin builtin table
                        switch(b)
                        {
                            case 0:
                            {
                                result += "-";
                                source = nextSource;
                                break;
                            }
                            case 27:
                            {
                                result += ":";
                                source = nextSource;
                                break;
                            }
                            case 28:
                            {
                                // Code 28 locks onto lower Latin. Codes 29 to 31 below either
                                // shift to lower Latin or lock or shift to numeric, which switches
                                // to 4-bit codes.
                                source = 1;
                                lockedTable = 1;
                                length = 5;
                                lockedLength = 5;
                                break;
                            }
                            case 29:
                            {
                                source = 1;
                                singleShift = 1;
                                length = 5;
                                break;
                            }
                            case 30:
                            {
                                source = 2;
                                lockedTable = 2;
                                length = 4;
                                lockedLength = 4;
                                break;
                            }
                            case 31:
                            {
                                source = 2;
                                singleShift = 1;
                                length = 4;
                                break;
                            }
                            default:
                            {
                                // Letter codes map to 64 plus the code, for example 00001 gives
                                // 65, which is 'A'.
                                result += new String(new byte[] { Byte.parseByte("10" + value, 2) }, "US-ASCII");
                                source = nextSource;
                                break;
                            }
                        }
                        break;
                    }
                    case 1:
                    {
                        // lower Latin builtin table
                        switch(b)
                        {
                            case 0:
                            {
                                result += "-";
                                source = nextSource;
                                break;
                            }
                            case 27:
                            {
                                result += "/";
                                source = nextSource;
                                break;
                            }
                            case 28:
                            {
                                source = 0;
                                lockedTable = 0;
                                length = 5;
                                lockedLength = 5;
                                break;
                            }
                            case 29:
                            {
                                source = 0;
                                singleShift=1;
                                length = 5;
                                break;
                            }
                            case 30:
                            {
                                source = 2;
                                lockedTable = 2;
                                length = 4;
                                lockedLength = 4;
                                break;
                            }
                            case 31:
                            {
                                source = 2;singleShift = 1;
                                length = 4;
                                break;
                            }
                            default:
                            {
                                // Lower Latin maps to 96 plus the code, for example 00001 gives
                                // 97, which is 'a'.
                                result += new String(new byte[] { Byte.parseByte("11" + value, 2) }, "US-ASCII");
                                source = nextSource;
                                break;
                            }
                        }
                        break;
                    }
                    case 2:
                    {
                        // numerical builtin table
                        switch(b)
                        {
                            // In numeric, codes 12 to 15 switch back to the 5-bit Latin tables: 12
                            // and 14 lock onto upper and lower Latin, while 13 and 15 shift to
                            // them for one code.
                            case 0:
                            {
                                result += "0";
                                source = nextSource;
                                break;
                            }
                            case 11:
                            {
                                result += ":";
                                source = nextSource;
                                break;
                            }
                            case 10:
                            {

                                result += "-";
                                source = nextSource;
                                break;
                            }
                            case 12:
                            {
                                source = 0;lockedTable = 0;
                                length = 5;
                                lockedLength = 5;
                                break;
                            }
                            case 13:
                            {
                                source = 0;
                                singleShift=1;
                                length = 5;
                                break;
                            }
                            case 14:
                            {
                                source = 1;
                                lockedTable = 1;
                                length = 5;
                                lockedLength = 5;
                                break;
                            }
                            case 15:
                            {
                                source = 1;
                                singleShift=1;
                                length = 5;
                                break;
                            }
                            default:
                            {
                                // Numeric maps to 48 plus the 4-bit code, for example 0101 gives
                                // 53, which is '5'.
                                result += new String(new byte[] { Byte.parseByte("11" + value, 2) }, "US-ASCII");
                                source = nextSource;
                                break;
                            }
                        }
                        break;
                    }
                    default:
                    {
                        source = nextSource;
                        break;
                    }
                }
            }
        }
        catch(UnsupportedEncodingException ex)
        {
            // Whatever was decoded before the exception is still returned.
            Log.e(TAG, "UnsupportedEncodingException when parsing ISIL " + ex.getMessage(), ex);
        }

        Log.v(TAG, "ISIL parsed as " + result);
        return result;
    }

    /**
     * Decodes object data by compaction type, which comes from a 3-bit field. Type 0 is handled by
     * the caller, and types 1 to 7 each have a case here.
     */
    private static String ParseTagData(int objecttype, String binary) {
        String result = "";

        switch (objecttype) {
            case 1: {
                // Reads the whole bit string as one unsigned binary number, for example
                // "0000000100000000" gives "256".
                result = Long.toString(Long.parseLong(binary, 2), 10);
                break;
            }
            case 2: {
                // Each 4-bit group is appended as its decimal value. A final group of 1111 is
                // treated as padding, so 0001 0010 0011 1111 gives "123".
                for (int i = 0, l = binary.length() - 4; i < binary.length(); i += 4) {
                    short value = Short.parseShort(binary.substring(i, i + 4), 2);
                    if (i != l || value != 15) // check if not last (padding) character
                    {
                        result += Short.toString(value);
                    }
                }
                break;
            }
            case 3: {
                try {
                    // Each 5-bit group gets the prefix 010, giving 64 plus the group, for example
                    // 00001 gives 'A'. A value of 64 is skipped in any position, not only at the
                    // end, and leftover bits fewer than 5 are ignored.
                    for (int i = 0, l = binary.length() - 5; i <= l; i += 5) {
                        byte value = Byte.parseByte("010" + binary.substring(i, i + 5), 2);
                        if (value != 64) // check if not padding string
                        {
                            result += new String(new byte[]{value}, "US-ASCII");
                        }
                    }
                }
                catch (UnsupportedEncodingException ex) {
                    Log.e(TAG, "UnsupportedEncodingException when parsing ISIL " + ex.getMessage(), ex);
                    // On failure the partial text is dropped and the object decodes to an empty
                    // string.
                    result = "";
                }
                break;
            }
            case 4: {
                try {
                    // Each 6-bit group with its top bit set keeps its own value, 32 to 63, and one
                    // with the top bit clear becomes 64 plus the group, 64 to 95. For example
                    // 100000 gives a space, dropped only in the last position, and 000001 gives
                    // 'A'.
                    for (int i = 0, l = binary.length() - 6; i <= l; i += 6) {
                        byte value = Byte.parseByte((binary.charAt(i) == '1' ? "00" : "01") + binary.substring(i, i + 6), 2);
                        if (i != l || value != 32) // don't append space char in last position
                        {
                            result += new String(new byte[]{value}, "US-ASCII");
                        }
                    }
                }
                catch (UnsupportedEncodingException ex) {
                    Log.e(TAG, "UnsupportedEncodingException when parsing ISIL " + ex.getMessage(), ex);
                    result = "";
                }
                break;
            }
            case 5: {
                try {
                    // Each 7-bit group is one ASCII character, and a DEL (127) in the last
                    // position is dropped as padding.
                    for (int i = 0, l = binary.length() - 7; i <= l; i += 7) {
                        byte value = Byte.parseByte("0" + binary.substring(i, i + 7), 2);
                        if (i != l || value != 127) // check if not DEL character at the end.
                        {
                            result += new String(new byte[]{value}, "US-ASCII");
                        }
                    }
                }
                catch (UnsupportedEncodingException ex) {
                    Log.e(TAG, "UnsupportedEncodingException when parsing ISIL " + ex.getMessage(), ex);
                    result = "";
                }
                break;
            }
            case 6: {
                try {
                    // The bit string is always a whole number of bytes, so every 8-bit group fills
                    // one array slot with no remainder. The bytes are then read as ISO-8859-1 here
                    // and as UTF-8 in type 7.
                    byte[] value = new byte[binary.length() / 8];
                    for (int i = 0, l = binary.length(); i < l; i += 8) {
                        value[i / 8] = (byte) Integer.parseInt(binary.substring(i, i + 8), 2);
                    }
                    result = new String(value, "ISO-8859-1");
                }
                catch (UnsupportedEncodingException ex) {
                    // Unlike types 3 to 5, the result is already empty when this is reached, since
                    // it is only set after the conversion succeeds.
                    Log.e(TAG, "UnsupportedEncodingException when parsing ISIL " + ex.getMessage(), ex);
                }
                break;
            }
            case 7: {
                try {
                    byte[] value = new byte[binary.length() / 8];
                    for (int i = 0, l = binary.length(); i < l; i += 8) {
                        value[i / 8] = (byte) Integer.parseInt(binary.substring(i, i + 8), 2);
                    }
                    result = new String(value, "UTF-8");
                }
                catch (UnsupportedEncodingException ex) {
                    Log.e(TAG, "UnsupportedEncodingException when parsing ISIL " + ex.getMessage(), ex);
                }
                break;
            }
        }

        return result;
    }
}
