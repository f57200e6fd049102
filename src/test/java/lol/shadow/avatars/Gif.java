/*
 * Builds an animated GIF89a file in memory from palette-indexed frames. write emits the header,
 * logical screen size and colour table, then a looping application extension. For each frame it
 * writes a graphic control block, an image descriptor and LZW image data, and it ends with the
 * trailer. short16 writes every 16-bit field low byte first. The LZW stream never lets its code
 * table grow, so every code stays 3 bits wide.
 */
package lol.shadow.avatars;

import java.io.ByteArrayOutputStream;

/** Test helper: writes a looping GIF of equal-sized frames with one colour table. */
final class Gif {
    /** Each frame holds one palette index per pixel; delay in hundredths of a second. */
    static byte[] write(int width, int height, int[] palette, int[][] frames, int delay) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("GIF89a".getBytes());
        short16(out, width);
        short16(out, height);
        // The header promises exactly four colours, so palette must hold four entries. Each frame
        // index must be 0 to 3, since a larger value would spill into the bits of the next 3-bit
        // code.
        out.write(0xF1); // a global table of 4 colours
        out.write(0);
        out.write(0);
        for (int colour : palette) {
            // ByteArrayOutputStream.write keeps only the low eight bits, so these three calls emit
            // red, green and blue of a 0xRRGGBB value without any masking.
            out.write(colour >> 16);
            out.write(colour >> 8);
            out.write(colour);
        }
        out.writeBytes(new byte[] {0x21, (byte) 0xFF, 11});
        out.writeBytes("NETSCAPE2.0".getBytes());
        // A sub-block of three bytes: 1, then a 16-bit loop count of zero, which makes viewers
        // repeat the animation forever; the final 0 ends the extension.
        out.writeBytes(new byte[] {3, 1, 0, 0, 0});
        for (int[] frame : frames) {
            // Graphic control extension of four bytes with no flags set; the delay written next
            // applies to the image that follows it.
            out.writeBytes(new byte[] {0x21, (byte) 0xF9, 4, 0});
            short16(out, delay);
            out.writeBytes(new byte[] {0, 0, 0x2C});
            short16(out, 0);
            short16(out, 0);
            short16(out, width);
            short16(out, height);
            // No local colour table. The next byte, 2, is the LZW minimum code size, so 4 is the
            // clear code, 5 is the end code and codes start 3 bits wide.
            out.write(0);
            out.write(2);
            // Codes of 3 bits: a clear code before every two pixels keeps the table from growing.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int bits = 0, count = 0;
            for (int i = 0; i < frame.length; ++i) {
                // Trace for pixels a, b: clear at bits 0-2, a at 3-5, b at 6-8. count reaches 9,
                // one byte is flushed and one bit of b carries over to the next byte.
                if (i % 2 == 0) { bits |= 4 << count; count += 3; }
                bits |= frame[i] << count;
                count += 3;
                while (count >= 8) { data.write(bits & 0xFF); bits >>>= 8; count -= 8; }
            }
            // The end code follows the last pixel; the loop below then flushes what is left, and
            // the last byte is padded with zero bits.
            bits |= 5 << count;
            count += 3;
            while (count > 0) { data.write(bits & 0xFF); bits >>>= 8; count -= 8; }
            byte[] packed = data.toByteArray();
            // Image data goes out in sub-blocks of at most 255 bytes, each preceded by its length.
            // 600 bytes become 255, 255 and 90, and the 0 written after the loop ends the frame.
            for (int at = 0; at < packed.length; at += 255) {
                int n = Math.min(255, packed.length - at);
                out.write(n);
                out.write(packed, at, n);
            }
            out.write(0);
        }
        out.write(0x3B);
        return out.toByteArray();
    }

    /**
     * Little-endian order; values above 65535 keep only their low 16 bits.
     */
    private static void short16(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write(value >> 8);
    }
}
