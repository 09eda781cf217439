/*
 * Turns the leading ASCII run of a string into bytes, four at a time. Each 32-bit group is mixed
 * with a xorshift stream, raised to the keyLow power modulo keyHigh, mixed with an LCG stream, and
 * written back as four bytes. Both streams are fields, so each encode call continues from where
 * the last one left off and the same message can give different output.
 */
package app.board;

public class TokenEncoder {
    public final long keyLow;
    public final long keyHigh;
    public final XorState xorState;
    public final LcgState lcgState;

    public TokenEncoder(int[] key) {
        keyLow = key[0] & 0xffffffffL;
        keyHigh = key[1] & 0xffffffffL;
        xorState = new XorState(key[2]);
        lcgState = new LcgState(key[3]);
    }

    public byte[] encode(final String message) {
        int count;
        // Stops at the first char that is 0 or 128 and above, so "ab" followed by a non-ASCII char
        // yields count 2.
        for (count = 0; count < message.length() && message.charAt(count) < 128 && message.charAt(count) > 0; count++) {
            // count the leading ASCII characters
        }
        // Rounds up to a multiple of 4: count 5 gives 8, and count 0 gives an empty result.
        int len = count+3>>2 << 2;
        byte[] bytes = new byte[len];
        int i;
        for (i = 0; i < count; i++) {
            bytes[i] = (byte)message.charAt(i);
        }
        for (; i < len; i++) {
            bytes[i] = 0;
        }
        i = 0;
        int j = 0;
        while (i < len) {
            // Packs the group little endian, with the first char as the low byte.
            long val = bytes[i++] + (bytes[i++] << 8) + (bytes[i++] << 16) + (bytes[i++] << 24);

            // XOR shift
            xorState.value ^= xorState.value << 17;
            xorState.value ^= xorState.value >>> 13;
            xorState.value ^= xorState.value << 5;
            // The mask mixes in only the low 7 bits of each of the three lower bytes.
            val ^= (xorState.value & 0x7f7f7fL);

            long result = 1;
            long b = keyLow, m = keyHigh;
            // Square and multiply, giving val^keyLow mod keyHigh. Both keys were taken as unsigned
            // 32-bit values.
            while (b > 0) {
                if ((b & 1) != 0) result = result * val % m;
                b >>= 1;
                val = val * val % m;
            }

            // The int product wraps on overflow.
            lcgState.value = 1234567 + lcgState.value*69069;

            result ^= (lcgState.value >>> 16)&0xFFFF;

            // Writes the result as base-224 digits, lowest first, each offset by 32. The output
            // goes over the group just read, since j never passes i.
            bytes[j++] = (byte)(result % 224 + 32 & 0xff); result /= 224;
            bytes[j++] = (byte)(result % 224 + 32 & 0xff); result /= 224;
            bytes[j++] = (byte)(result % 224 + 32 & 0xff); result /= 224;
            bytes[j++] = (byte)(result + 32 & 0xff);
        }
        return bytes;
    }

    public class LcgState {
        public int value;

        public LcgState(int initValue) {
            value = initValue;
        }
    }

    public class XorState {
        public int value;

        public XorState(int initValue) {
            value = initValue;
        }
    }
}
